/*
 * Fields of the ID card portrait side as key and display-name pairs, mapped from OPM-IDCardFront,
 * which is spelled with a capital ID.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证人像面识别字段
 */
public enum IDCFEnum implements PersetEnum {
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATION("nation", "民族"),
    BIRTH("birth", "出生"),
    ADDRESS("address", "住址"),
    ID_NUMBER("idNumber", "公民身份号码");

    private final String key;
    private final String value;

    IDCFEnum(String key, String value) {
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
