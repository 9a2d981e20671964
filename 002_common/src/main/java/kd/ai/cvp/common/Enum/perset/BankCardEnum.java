/*
 * Four bank card fields, each a key with its display name; AlgoMapClassEnum maps OPM-BankCard to
 * this class.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行卡识别字段
 */
public enum BankCardEnum implements PersetEnum {
    CARD_NUMBER("cardNumber", "卡号"),
    BANK_NAME("bankName", "发卡行"),
    CARD_TYPE("cardType", "卡类型"),
    VALID_DATE("validDate", "有效期");

    private final String key;
    private final String value;

    BankCardEnum(String key, String value) {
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
