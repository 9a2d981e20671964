/*
 * State sent to the combined-recognizer test control. The constructor fixes the values needed at
 * start-up, and status and claData are filled in later when a test result is shown.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 组合识别器测试控件数据：status 为 init（初始化）或 non_init（测试结果）
 */
public class ClsCustomVO {
    private String operateKey;
    private String attUrl;
    private long classifierId;
    private int fileSizeMax;
    private String status;
    private ClsTaskDataVO claData;

    /**
     * The constructor-set fields have no setters. status and claData stay null until their setters
     * are called.
     */
    public ClsCustomVO(String operateKey, String attUrl, long classifierId, int fileSizeMax) {
        this.operateKey = operateKey;
        this.attUrl = attUrl;
        this.classifierId = classifierId;
        this.fileSizeMax = fileSizeMax;
    }

    public String getOperateKey() { return operateKey; }
    public String getAttUrl() { return attUrl; }
    public long getClassifierId() { return classifierId; }
    public int getFileSizeMax() { return fileSizeMax; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public ClsTaskDataVO getClaData() { return claData; }
    public void setClaData(ClsTaskDataVO claData) { this.claData = claData; }
}
