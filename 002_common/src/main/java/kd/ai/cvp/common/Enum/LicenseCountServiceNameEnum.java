/*
 * Names under which licence usage is counted; getName gives the string form, for example
 * complexDocExtract for COMPLEX_DOC_EXTRACT.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可计数的服务名称
 */
public enum LicenseCountServiceNameEnum {
    // 变量提取、红线条款变更
    EXTRACT_VARIABLES("extractVariables"),
    // 复杂文档提取
    COMPLEX_DOC_EXTRACT("complexDocExtract");

    private final String name;

    LicenseCountServiceNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
