/*
 * Immutable name-value pair for one GET query parameter; neither part is encoded or checked here.
 */
package kd.ai.cvp.entity.param;

/**
 * 算法服务GET请求的查询参数
 */
public class OcrParam {
    private final String name;
    private final String value;

    public OcrParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
