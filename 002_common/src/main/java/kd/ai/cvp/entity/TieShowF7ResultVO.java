/*
 * One key-value pair from an F7 selection, matching a front-end field key to the name of the
 * chosen record.
 */
package kd.ai.cvp.entity;

/**
 * 信息提取F7选择结果：key为前端字段标识，value为选中基础资料的名称
 */
public class TieShowF7ResultVO {
    private String key;
    private String value;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
