/*
 * Fields of the ID card emblem side, mapped from OPM-IdCardBack, which AlgoApiEnum sends to the
 * same path as the front.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证国徽面识别字段
 */
public enum IDCBEnum implements PersetEnum {
    ISSUE_AUTHORITY("issueAuthority", "签发机关"),
    START_DATE("startDate", "有效期起始日期"),
    END_DATE("endDate", "有效期截止日期");

    private final String key;
    private final String value;

    IDCBEnum(String key, String value) {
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
