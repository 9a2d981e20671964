/*
 * Mutable bean of start-up settings for the recognition test control. Every field is independent
 * and stays null or zero until its setter is called.
 */
package kd.ai.cvp.entity;

/**
 * 识别测试控件的初始化数据
 */
public class OCRRecVO {
    private String url;
    /**
     * Primitive long, so an unset bill id reads as 0 rather than null.
     */
    private long billid;
    /**
     * Upload size ceiling; its unit is whatever the filling code uses, and an unset value reads 0.
     */
    private int fileSizeMax;
    private String traceId;
    private String viewType;
    // OcrRecEnum 的类型
    private int type;
    private String markdownName;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getBillid() { return billid; }
    public void setBillid(long billid) { this.billid = billid; }
    public int getFileSizeMax() { return fileSizeMax; }
    public void setFileSizeMax(int fileSizeMax) { this.fileSizeMax = fileSizeMax; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getViewType() { return viewType; }
    public void setViewType(String viewType) { this.viewType = viewType; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getMarkdownName() { return markdownName; }
    public void setMarkdownName(String markdownName) { this.markdownName = markdownName; }
}
