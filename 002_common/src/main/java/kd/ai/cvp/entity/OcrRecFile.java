/*
 * Plain bean describing one uploaded test file by its name, size, type and attachment url.
 */
package kd.ai.cvp.entity;

/**
 * 识别测试上传文件信息（附件服务器url）
 */
public class OcrRecFile {
    private String fileName;
    /**
     * Size is kept as a string, so no numeric parsing or unit check happens here.
     */
    private String fileSize;
    private String fileType;
    private String url;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
