/*
 * Start-up data for the comparison page's custom control. The constructor fixes the operation
 * type, attachment url and bill id, and the file, plan and task values are optional and set
 * afterwards.
 */
package kd.ai.cvp.entity.tda;

import java.util.List;
import java.util.Map;

/**
 * 差异比对页面自定义控件的初始化数据
 */
public class InitCustomVO {
    private final String operateType;
    private final String attUrl;
    private final String billId;
    /**
     * Raw Maps, so any file description shape is accepted without type checks.
     */
    private Map baseFile;
    private Map compareFile;
    /**
     * Primitive, so an unset plan id reads 0.
     */
    private long planId;
    // 信息提取页面：可选方案与历史详情的任务
    private List<Map<String, Object>> plans;
    /**
     * Untyped, so any history task record the caller holds can be passed through.
     */
    private Object task;

    public InitCustomVO(String operateType, String attUrl, String billId) {
        this.operateType = operateType;
        this.attUrl = attUrl;
        this.billId = billId;
    }

    public String getOperateType() { return operateType; }
    public String getAttUrl() { return attUrl; }
    public String getBillId() { return billId; }
    public Map getBaseFile() { return baseFile; }
    public void setBaseFile(Map baseFile) { this.baseFile = baseFile; }
    public Map getCompareFile() { return compareFile; }
    public void setCompareFile(Map compareFile) { this.compareFile = compareFile; }
    public long getPlanId() { return planId; }
    public void setPlanId(long planId) { this.planId = planId; }
    public List<Map<String, Object>> getPlans() { return plans; }
    public void setPlans(List<Map<String, Object>> plans) { this.plans = plans; }
    public Object getTask() { return task; }
    public void setTask(Object task) { this.task = task; }
}
