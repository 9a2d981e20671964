// Stand-in of the host platform (not the real host): only what the project calls.
// Temp files live under <file root>/temp/<url>.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

public class TempFileCache {
    private final FileService files = new FileService("temp");

    public boolean exists(String url) {
        return files.exists(url);
    }

    public InputStream getInputStream(String url) {
        return files.getInputStream(url);
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        return files.upload(new FileItem(fileName, "tempfile/" + UUID.randomUUID().toString().replace("-", ""), in));
    }

    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        return saveAsUrl(fileName, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public void remove(String url) {
        files.delete(url);
    }
}
