/*
 * Recognition output keyed by name, with separate maps for single values and tables.
 */
package kd.ai.cvp.entity.distinguish;

import java.util.List;
import java.util.Map;

/**
 * 模板测试的识别结果：text 为识别区域名称 -> 识别值，table 为表格名称 -> 行 -> 单元格
 */
public class OcrResult {
    private Map<String, Object> text;
    /**
     * Each table maps to rows, and each row to cell values. For example,
     * table.get(name).get(0).get(1) is the second cell of the first row.
     */
    private Map<String, List<List<Object>>> table;

    public Map<String, Object> getText() { return text; }
    public void setText(Map<String, Object> text) { this.text = text; }
    public Map<String, List<List<Object>>> getTable() { return table; }
    public void setTable(Map<String, List<List<Object>>> table) { this.table = table; }
}
