/*
 * Request body for the complex document extraction open interface: a file url plus two extraction
 * switches.
 */
package kd.ai.cvp.entity.ie;

/**
 * 复杂文档提取开放接口的请求体
 */
public class ComplexExtractVO {
    private String fileUrl;
    private boolean extractTable;
    private boolean extractImageInDoc;

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    /**
     * Both flags are primitive, so they read false when the request omits them.
     */
    public boolean getExtractTable() { return extractTable; }
    public void setExtractTable(boolean extractTable) { this.extractTable = extractTable; }
    public boolean getExtractImageInDoc() { return extractImageInDoc; }
    public void setExtractImageInDoc(boolean extractImageInDoc) { this.extractImageInDoc = extractImageInDoc; }
}
