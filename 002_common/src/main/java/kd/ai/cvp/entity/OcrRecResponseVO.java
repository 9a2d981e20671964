/*
 * Pairs a recognised file's url with an untyped data payload, so the result shape of any preset
 * template can be returned.
 */
package kd.ai.cvp.entity;

/**
 * 预置模板测试结果：识别的文件url与识别数据
 */
public class OcrRecResponseVO {
    private String url;
    private Object data;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
