/*
 * Diploma fields as key and display-name pairs for OPM-Diploma; keys repeat across enums, so a key
 * alone does not identify the template.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 毕业证书识别字段
 */
public enum DiplomaEnum implements PersetEnum {
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    BIRTH_DATE("birthDate", "出生日期"),
    SCHOOL("school", "学校名称"),
    MAJOR("major", "专业"),
    GRADUATION_DATE("graduationDate", "毕业日期"),
    CERTIFICATE_NUMBER("certificateNumber", "证书编号");

    private final String key;
    private final String value;

    DiplomaEnum(String key, String value) {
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
