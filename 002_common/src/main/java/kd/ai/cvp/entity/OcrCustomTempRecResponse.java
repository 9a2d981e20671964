/*
 * Response sent to the test control for a custom template run. It combines the file url, table
 * definitions passed back as stored, and the recognition output.
 */
package kd.ai.cvp.entity;

import java.util.List;

import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrResult;

/**
 * 自建模板测试结果，发送给测试控件
 */
public class OcrCustomTempRecResponse {
    private String url;
    private List<CustomTableInfo> tableField;
    /**
     * ocrData wraps its own OcrResult, and jsonData holds an OcrResult directly; the two are set
     * independently and may refer to the same result.
     */
    private AlgoData ocrData;
    private OcrResult jsonData;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public List<CustomTableInfo> getTableField() { return tableField; }
    public void setTableField(List<CustomTableInfo> tableField) { this.tableField = tableField; }
    public AlgoData getOcrData() { return ocrData; }
    public void setOcrData(AlgoData ocrData) { this.ocrData = ocrData; }
    public OcrResult getJsonData() { return jsonData; }
    public void setJsonData(OcrResult jsonData) { this.jsonData = jsonData; }
}
