/*
 * Resignation certificate fields as key and display-name pairs, reached through
 * OPM-CertificateOfResignation in AlgoMapClassEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 离职证明识别字段
 */
public enum COREnum implements PersetEnum {
    NAME("name", "姓名"),
    ID_NUMBER("idNumber", "身份证号"),
    COMPANY("company", "单位名称"),
    POSITION("position", "职位"),
    ENTRY_DATE("entryDate", "入职日期"),
    LEAVE_DATE("leaveDate", "离职日期");

    private final String key;
    private final String value;

    COREnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
