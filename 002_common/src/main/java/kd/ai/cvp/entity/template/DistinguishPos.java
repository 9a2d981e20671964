/*
 * Annotations of a custom template: the recognition areas and the tables.
 */
package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 自建模板的标注：识别区域与表格
 */
public class DistinguishPos {
    /**
     * Both lists start empty, so an unannotated template yields non-null lists unless a setter
     * replaces them.
     */
    private List<Text> recognitionArea = new ArrayList<>();
    private List<Table> table = new ArrayList<>();

    public List<Text> getRecognitionArea() { return recognitionArea; }
    public void setRecognitionArea(List<Text> recognitionArea) { this.recognitionArea = recognitionArea; }
    public List<Table> getTable() { return table; }
    public void setTable(List<Table> table) { this.table = table; }
}
