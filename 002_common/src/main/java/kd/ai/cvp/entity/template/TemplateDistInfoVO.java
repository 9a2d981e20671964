/*
 * Counterpart of TemplateDistInfo that does not map distinguishPos into typed classes, so
 * properties those classes lack are kept.
 */
package kd.ai.cvp.entity.template;

/**
 * 自建模板标注信息（temptageinfo），distinguishPos 解析为 fastjson 的 JSONObject，按值比较
 */
public class TemplateDistInfoVO {
    private Object distinguishPos;

    public Object getDistinguishPos() { return distinguishPos; }
    public void setDistinguishPos(Object distinguishPos) { this.distinguishPos = distinguishPos; }
}
