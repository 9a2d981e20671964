/*
 * Mutable record of one information extraction task. It holds the task id, status, progress, the
 * extracted result and the source file's name and path.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取任务的记录：任务id、状态、进度与提取结果
 */
public class TieExtractData {
    /**
     * A String, the same type used by TieViewResult.
     */
    private String taskId;
    private String status;
    private String progress;
    /**
     * Untyped, so the extraction result passes through in whatever structure it arrives.
     */
    private Object data;
    private String fileName;
    private String filePath;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
}
