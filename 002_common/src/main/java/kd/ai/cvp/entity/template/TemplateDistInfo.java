/*
 * Typed wrapper of a custom template's annotation JSON, exposing distinguishPos as a
 * DistinguishPos for field access.
 */
package kd.ai.cvp.entity.template;

/**
 * 自建模板标注信息（temptageinfo）
 */
public class TemplateDistInfo {
    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() { return distinguishPos; }
    public void setDistinguishPos(DistinguishPos distinguishPos) { this.distinguishPos = distinguishPos; }
}
