/*
 * Fields of the driving licence front page, eight key and display-name pairs; AlgoMapClassEnum
 * links them to OPM-DrivingLicenseFront.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 驾驶证正页识别字段
 */
public enum DLFEnum implements PersetEnum {
    LICENSE_NUMBER("licenseNumber", "证号"),
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATIONALITY("nationality", "国籍"),
    ADDRESS("address", "住址"),
    BIRTH_DATE("birthDate", "出生日期"),
    VEHICLE_CLASS("vehicleClass", "准驾车型"),
    VALID_PERIOD("validPeriod", "有效期限");

    private final String key;
    private final String value;

    DLFEnum(String key, String value) {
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
