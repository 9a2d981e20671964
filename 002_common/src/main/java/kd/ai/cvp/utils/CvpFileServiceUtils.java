/*
 * Routes file reads and writes by storage type. TMP goes to the common temporary file cache with a
 * two-hour lifetime, IMG to the image file service, and every other type to the attachment
 * service; attFile2TempFile chains an attachment read into a cache write.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 按存储类型读写文件：ATT附件服务、IMG图片服务、TMP临时文件缓存
 */
public class CvpFileServiceUtils {

    /**
     * 临时文件缓存有效期（秒）
     */
    private static final int TEMP_TIMEOUT = 7200;

    private CvpFileServiceUtils() {
    }

    /**
     * 附件复制到临时文件缓存，返回临时文件url
     */
    public static String attFile2TempFile(String attUrl) throws IOException {
        // The name is the text after the last slash, or the whole url when it has none.
        String fileName = attUrl.substring(attUrl.lastIndexOf('/') + 1);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl)) {
            return tempCache().saveAsUrl(fileName, in, TEMP_TIMEOUT);
        }
    }

    /**
     * 保存文件，返回其url（附件、图片服务为新路径）
     */
    public static String saveFile(StorageTypeEnum type, String fileName, byte[] bytes) {
        if (type == StorageTypeEnum.TMP) {
            return tempCache().saveAsUrl(fileName, bytes, TEMP_TIMEOUT);
        }
        // For non-TMP types the result is the path the file service returns from upload.
        return fileService(type).upload(new FileItem(fileName, "", new ByteArrayInputStream(bytes)));
    }

    /**
     * The caller must close the returned stream, as CommonUtil does with try-with-resources.
     */
    public static InputStream getFileIn(StorageTypeEnum type, String path) throws IOException {
        if (type == StorageTypeEnum.TMP) {
            return tempCache().getInputStream(path);
        }
        return fileService(type).getInputStream(path);
    }

    private static FileService fileService(StorageTypeEnum type) {
        // Every type other than IMG maps to the attachment service; TMP never reaches here from
        // the public methods.
        return type == StorageTypeEnum.IMG ? FileServiceFactory.getImageFileService() : FileServiceFactory.getAttachmentFileService();
    }

    private static TempFileCache tempCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}
