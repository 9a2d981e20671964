// Stand-in of the host platform (not the real host): only what the project calls.
// A file service over one subfolder (attachment/, image/ or temp/) of the stand-in's file root
// (setting cvp.stub.file.root); a url/path is the path inside that subfolder.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import stub.host.FileServiceExt;
import stub.host.Host;

public class FileService {
    private final String folder;

    public FileService(String folder) {
        this.folder = folder;
    }

    public boolean exists(String url) {
        return url != null && !url.isEmpty() && file(url).isFile();
    }

    public void delete(String path) {
        if (path != null && !path.isEmpty()) {
            file(path).delete();
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path).toPath());
        } catch (IOException | RuntimeException e) {
            KDException ex = new KDException(BosErrorCode.downloadFailed);
            ex.initCause(e);
            throw ex;
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    public String upload(FileItem item) {
        String path = item.path == null || item.path.isEmpty()
                ? "upload/" + UUID.randomUUID().toString().replace("-", "") + "/" + item.fileName : item.path;
        File f = file(path);
        try (InputStream in = item.in) {
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("upload failed: " + path, e);
        }
        return path;
    }

    private File file(String url) {
        return new File(Host.fileRoot(), folder + "/" + url.replaceFirst("^/+", ""));
    }
}
