/*
 * Holder matching the data object of the template-test response; its only content is the
 * OcrResult.
 */
package kd.ai.cvp.entity.distinguish;

/**
 * 模板测试接口返回的data
 */
public class AlgoData {
    private OcrResult ocrResult;

    public OcrResult getOcrResult() { return ocrResult; }
    public void setOcrResult(OcrResult ocrResult) { this.ocrResult = ocrResult; }
}
