/*
 * General text spotting fields: the text, its position and a confidence, keyed for
 * OPM-GeneralSpotting.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用文字识别字段
 */
public enum GSEnum implements PersetEnum {
    WORDS("words", "文字内容"),
    LOCATION("location", "文字位置"),
    CONFIDENCE("confidence", "置信度");

    private final String key;
    private final String value;

    GSEnum(String key, String value) {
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
