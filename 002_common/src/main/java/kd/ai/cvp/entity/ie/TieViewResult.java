/*
 * Immutable answer to an information extraction task query, set once through the constructor.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取任务查询结果
 */
public class TieViewResult {
    private final String taskId;
    private final String status;
    private final String progress;
    /**
     * A full TieExtractData with its own taskId, status and progress. Nothing here keeps those
     * values in step with the fields above.
     */
    private final TieExtractData data;

    public TieViewResult(String taskId, String status, String progress, TieExtractData data) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.data = data;
    }

    public String getTaskId() { return taskId; }
    public String getStatus() { return status; }
    public String getProgress() { return progress; }
    public TieExtractData getData() { return data; }
}
