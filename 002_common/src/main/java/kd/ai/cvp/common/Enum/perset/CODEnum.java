/*
 * Degree certificate fields as key and display-name pairs, mapped from OPM-CertificateOfDegree.
 * Keys such as name and birthDate also appear in other preset enums.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 学位证书识别字段
 */
public enum CODEnum implements PersetEnum {
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    BIRTH_DATE("birthDate", "出生日期"),
    MAJOR("major", "专业"),
    DEGREE("degree", "学位"),
    SCHOOL("school", "授予单位"),
    CERTIFICATE_NUMBER("certificateNumber", "证书编号");

    private final String key;
    private final String value;

    CODEnum(String key, String value) {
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
