/*
 * Payment record fields for OPM-PaymentRecord; payerName and payeeName share keys with the bank
 * receipt enum but carry different display names.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 付款记录识别字段
 */
public enum PaymentRecordEnum implements PersetEnum {
    PAYER_NAME("payerName", "付款方"),
    PAYEE_NAME("payeeName", "收款方"),
    AMOUNT("amount", "金额"),
    PAYMENT_DATE("paymentDate", "付款日期"),
    PURPOSE("purpose", "用途");

    private final String key;
    private final String value;

    PaymentRecordEnum(String key, String value) {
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
