/*
 * One field of an information extraction plan, with its own name and number and, for table fields,
 * the owning table's name and number.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取方案的字段：fisTableField "true" 表示表格字段
 */
public class MserviceRetCoreVO {
    /**
     * Kept as a string, so the table-field flag has to be matched against the text "true" rather
     * than read as a boolean.
     */
    private String fisTableField;
    private String ftableName;
    private String ftableNumber;
    private String fname;
    private String fnumber;

    public String getFisTableField() { return fisTableField; }
    public void setFisTableField(String fisTableField) { this.fisTableField = fisTableField; }
    public String getFtableName() { return ftableName; }
    public void setFtableName(String ftableName) { this.ftableName = ftableName; }
    public String getFtableNumber() { return ftableNumber; }
    public void setFtableNumber(String ftableNumber) { this.ftableNumber = ftableNumber; }
    public String getFname() { return fname; }
    public void setFname(String fname) { this.fname = fname; }
    public String getFnumber() { return fnumber; }
    public void setFnumber(String fnumber) { this.fnumber = fnumber; }
}
