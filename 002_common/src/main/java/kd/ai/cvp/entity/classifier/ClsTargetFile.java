/*
 * Mutable description of one file to classify and recognise. It holds the file's location,
 * identity, name, type, size and storage kind, and none of these is validated here. Callers may
 * leave the id or storage type unset and rely on later defaults.
 */
package kd.ai.cvp.entity.classifier;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 待组合识别的文件
 */
public class ClsTargetFile {
    private String filePath;
    /**
     * May be empty; ClassifierOperateTest.operate then assigns a random hyphen-free UUID.
     */
    private String fileId;
    private String fileName;
    private String fileType;
    /**
     * Size is a string, so no numeric parsing is done here.
     */
    private String fileSize;
    /**
     * May be null; ClassifierOperateTest.operate fills in StorageTypeEnum.ATT in that case.
     */
    private StorageTypeEnum storageType;

    /**
     * Lets an instance be built through setters alone.
     */
    public ClsTargetFile() {
    }

    /**
     * Sets all six fields at once; no argument is checked.
     */
    public ClsTargetFile(String filePath, String fileId, String fileName, String fileType, String fileSize,
                         StorageTypeEnum storageType) {
        this.filePath = filePath;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.storageType = storageType;
    }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public StorageTypeEnum getStorageType() { return storageType; }
    public void setStorageType(StorageTypeEnum storageType) { this.storageType = storageType; }
}
