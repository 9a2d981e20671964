/*
 * Query result for a complex document extraction task. It carries the task id, status, progress
 * text and the layout and page data.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 复杂文档提取任务的查询结果
 */
public class CtieResultVO {
    private String taskId;
    /**
     * Elements are JSONObject subclasses, so every algorithm property survives.
     * CtiePullResultServiceNew stores these same arrays as JSON strings in layoutdata_tag and
     * pageinfo_tag.
     */
    private List<DocTotalRecLayoutDataVO> layoutData;
    private List<ComplexPageInfo> pageInfo;
    private String status;
    private String progress;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public List<DocTotalRecLayoutDataVO> getLayoutData() { return layoutData; }
    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) { this.layoutData = layoutData; }
    public List<ComplexPageInfo> getPageInfo() { return pageInfo; }
    public void setPageInfo(List<ComplexPageInfo> pageInfo) { this.pageInfo = pageInfo; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
}
