// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attachment");
    private static final FileService IMAGE = new FileService("image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
