/*
 * Bank receipt fields, each pairing a field key with its display name; AlgoMapClassEnum links this
 * class to OPM-BankReceipt.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行回单识别字段
 */
public enum BRNlpEnum implements PersetEnum {
    PAYER_NAME("payerName", "付款人户名"),
    PAYER_ACCOUNT("payerAccount", "付款人账号"),
    PAYEE_NAME("payeeName", "收款人户名"),
    PAYEE_ACCOUNT("payeeAccount", "收款人账号"),
    AMOUNT("amount", "金额"),
    TRANSACTION_DATE("transactionDate", "交易日期"),
    SUMMARY("summary", "摘要");

    private final String key;
    private final String value;

    BRNlpEnum(String key, String value) {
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
