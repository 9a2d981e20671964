/*
 * Keeps content as files in one shared temp folder, addressed by generated ids: save writes a
 * stream and returns its id, getInputStream reopens it, and remove and batchRemove delete it.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地临时文件：存于系统临时目录下的cvp_local_temp，id即文件名
 */
public class LocalTempFileCache {

    private static final Log log = LogFactory.getLog(LocalTempFileCache.class);

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "cvp_local_temp");

    private LocalTempFileCache() {
    }

    public static String saveToLocalTempPath(InputStream in) throws IOException {
        return save("", in);
    }

    /**
     * 以前缀加新uuid为id保存
     */
    static String save(String prefix, InputStream in) throws IOException {
        Files.createDirectories(ROOT);
        // Characters other than letters, digits, underscore and hyphen become underscores, and 32
        // hex digits follow. For example, prefix "a.pdf" gives "a_pdf" plus the uuid, and an empty
        // prefix gives just the uuid.
        String id = prefix.replaceAll("[^\\w-]", "_") + UUID.randomUUID().toString().replace("-", "");
        Files.copy(in, ROOT.resolve(id));
        return id;
    }

    public static InputStream getInputStream(String id) throws IOException {
        return Files.newInputStream(ROOT.resolve(id));
    }

    public static void remove(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        // An IOException is only logged, so a failed delete does not stop batchRemove's loop.
        try {
            Files.deleteIfExists(ROOT.resolve(id));
        } catch (IOException e) {
            log.warn("删除本地临时文件失败：" + id, e);
        }
    }

    public static void batchRemove(List<String> ids) {
        ids.forEach(LocalTempFileCache::remove);
    }
}
