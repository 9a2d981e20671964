/*
 * Mirrors the template-test response envelope with an int error code and a description. data is
 * typed as AlgoData, so the nested OcrResult can be read directly.
 */
package kd.ai.cvp.entity.distinguish;

/**
 * 模板测试接口（/template/test）的返回
 */
public class OcrAlgoDistingshInfo {
    private int errorCode;
    private String description;
    private AlgoData data;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public AlgoData getData() { return data; }
    public void setData(AlgoData data) { this.data = data; }
}
