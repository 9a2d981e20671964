/*
 * Only the anchor is mapped, so fastjson drops any other property of the stored JSON when parsing.
 */
package kd.ai.cvp.entity.renfence;

/**
 * 模板参照字段信息（temprenfenceinfo），anchor 解析为 fastjson 的 JSONObject/JSONArray，按值比较
 */
public class RenfenceInfoVO {
    private Object anchor;

    public Object getAnchor() { return anchor; }
    public void setAnchor(Object anchor) { this.anchor = anchor; }
}
