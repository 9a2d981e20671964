/*
 * Describes the fields a template recognises. It holds single-area fields and table fields, each
 * built from immutable key-label pairs, and every list is kept as passed in.
 */
package kd.ai.cvp.entity.rpc;

import java.util.List;

/**
 * 模板的识别字段：识别区域字段与表格字段（表格名称及列名）
 */
public class TemplateFieldInfo {
    private final List<TemplateField> recognitionAreaFields;
    private final List<TemplateTableField> tableFields;

    public TemplateFieldInfo(List<TemplateField> recognitionAreaFields, List<TemplateTableField> tableFields) {
        this.recognitionAreaFields = recognitionAreaFields;
        this.tableFields = tableFields;
    }

    public List<TemplateField> getRecognitionAreaFields() { return recognitionAreaFields; }
    public List<TemplateTableField> getTableFields() { return tableFields; }

    /**
     * A key-label pair, used both for single fields and for table names and column headers.
     */
    public static class TemplateField {
        private final String key;
        private final String label;

        public TemplateField(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() { return key; }
        public String getLabel() { return label; }
    }

    /**
     * A table is a TemplateField for the table itself plus its ordered header columns. For
     * example, table (items, Items) with header [(qty, Qty), (price, Price)] describes two
     * columns.
     */
    public static class TemplateTableField {
        private final TemplateField table;
        private final List<TemplateField> header;

        public TemplateTableField(TemplateField table, List<TemplateField> header) {
            this.table = table;
            this.header = header;
        }

        public TemplateField getTable() { return table; }
        public List<TemplateField> getHeader() { return header; }
    }
}
