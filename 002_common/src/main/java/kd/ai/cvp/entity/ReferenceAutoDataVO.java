/*
 * Bean exchanged with the reference-field text recognition call. It carries identifying values, a
 * name and the recognised text, plus the raw request payload.
 */
package kd.ai.cvp.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 参照字段文字识别：请求为截取的图片base64，返回识别出的文字
 */
public class ReferenceAutoDataVO {
    /**
     * netWorkCount and id are untyped, so numbers or strings pass through as they were received.
     */
    private Object netWorkCount;
    private Object id;
    private String name;
    private String data;
    /**
     * Not set by the four-argument constructor, so it stays null unless setRequestData is called.
     */
    private String requestData;

    public ReferenceAutoDataVO() {
    }

    public ReferenceAutoDataVO(Object netWorkCount, Object id, String name, String data) {
        this.netWorkCount = netWorkCount;
        this.id = id;
        this.name = name;
        this.data = data;
    }

    public Object getNetWorkCount() { return netWorkCount; }
    public void setNetWorkCount(Object netWorkCount) { this.netWorkCount = netWorkCount; }
    /**
     * Both accessors carry the same JSONField name, so fastjson reads and writes this property as
     * upper-case ID instead of a name derived from the getter.
     */
    @JSONField(name = "ID")
    public Object getID() { return id; }
    @JSONField(name = "ID")
    public void setID(Object id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getRequestData() { return requestData; }
    public void setRequestData(String requestData) { this.requestData = requestData; }
}
