/*
 * A table annotation: its name and ordered column names. For example, tableName items with
 * tableListName [qty, price] describes two columns.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 标注的表格：表格名称及列名
 */
public class Table {
    private String tableName;
    private List<String> tableListName;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<String> getTableListName() { return tableListName; }
    public void setTableListName(List<String> tableListName) { this.tableListName = tableListName; }
}
