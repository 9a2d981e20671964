/*
 * Mutable record of one complex document extraction history entry. It holds the task's id,
 * callback details, document name and path, status and page count.
 */
package kd.ai.cvp.entity.ie;

import java.util.Map;

/**
 * 复杂文档提取任务的历史记录数据
 */
public class CtieDBvo {
    /**
     * A long here but a String in CtieResultVO, so moving a task id between them needs explicit
     * conversion.
     */
    private long taskId;
    /**
     * Callback details kept as string-to-string pairs; the map may be null when none are set.
     */
    private Map<String, String> callbackInfo;
    private String docName;
    private String docPath;
    private String status;
    /**
     * Primitive, so an unset page count reads 0.
     */
    private int pageCount;

    public long getTaskId() { return taskId; }
    public void setTaskId(long taskId) { this.taskId = taskId; }
    public Map<String, String> getCallbackInfo() { return callbackInfo; }
    public void setCallbackInfo(Map<String, String> callbackInfo) { this.callbackInfo = callbackInfo; }
    public String getDocName() { return docName; }
    public void setDocName(String docName) { this.docName = docName; }
    public String getDocPath() { return docPath; }
    public void setDocPath(String docPath) { this.docPath = docPath; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getPageCount() { return pageCount; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }
}
