/*
 * A recognition-area annotation. nameList has no initial value, so it is null when the source
 * omits it.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 标注的识别区域：字段名称，nameList 非空时区域内有多个字段
 */
public class Text {
    private String fieldName;
    private List<String> nameList;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public List<String> getNameList() { return nameList; }
    public void setNameList(List<String> nameList) { this.nameList = nameList; }
}
