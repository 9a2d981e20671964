/*
 * Result of combined recognition for one file, which records the outcome, progress text, matched
 * template number, file identity and an untyped payload.
 */
package kd.ai.cvp.entity.classifier;

import com.alibaba.fastjson.JSON;

/**
 * 单个文件的组合识别结果：errorCode 非空表示失败，progress 为处理进度说明
 */
public class ClsMServiceSingleData {
    /**
     * A String, unlike the int code in AlgoResultData, so the absence of an error is null rather
     * than 0.
     */
    private String errorCode;
    private String progress;
    private String templateNumber;
    private String fileId;
    private String fileName;
    private Object data;

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
