/*
 * General table recognition fields, namely page number, table and cells, reached through
 * OPM-GeneralTablePreset.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用表格识别字段
 */
public enum GeneralTablePresetEnum implements PersetEnum {
    PAGE_NUMBER("pageNumber", "页码"),
    TABLE("table", "表格"),
    CELLS("cells", "单元格");

    private final String key;
    private final String value;

    GeneralTablePresetEnum(String key, String value) {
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
