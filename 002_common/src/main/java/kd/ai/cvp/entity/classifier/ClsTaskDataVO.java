/*
 * Collects per-file results. The list starts empty and mutable, so callers append through
 * getResults.
 */
package kd.ai.cvp.entity.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合识别器测试结果：每个文件一条
 */
public class ClsTaskDataVO {
    private List<ClsMServiceSingleData> results = new ArrayList<>();

    public List<ClsMServiceSingleData> getResults() { return results; }
    public void setResults(List<ClsMServiceSingleData> results) { this.results = results; }
}
