/*
 * Five VAT invoice fields for OPM-Invoice; AMOUNT here is labelled as the amount before tax.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 增值税发票五要素识别字段
 */
public enum InvoiceFivEnum implements PersetEnum {
    INVOICE_CODE("invoiceCode", "发票代码"),
    INVOICE_NUMBER("invoiceNumber", "发票号码"),
    INVOICE_DATE("invoiceDate", "开票日期"),
    AMOUNT("amount", "不含税金额"),
    CHECK_CODE("checkCode", "校验码");

    private final String key;
    private final String value;

    InvoiceFivEnum(String key, String value) {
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
