/*
 * Seven passport fields as key and display-name pairs, reached through OPM-Passport in
 * AlgoMapClassEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 护照识别字段
 */
public enum PassportEnum implements PersetEnum {
    PASSPORT_NUMBER("passportNumber", "护照号码"),
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATIONALITY("nationality", "国籍"),
    BIRTH_DATE("birthDate", "出生日期"),
    ISSUE_DATE("issueDate", "签发日期"),
    EXPIRY_DATE("expiryDate", "有效期至");

    private final String key;
    private final String value;

    PassportEnum(String key, String value) {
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
