/*
 * Looks up a local message for an error code from the template test call, covering codes 1001 to
 * 1003.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 模板测试接口（/template/test）错误码对应的本地提示
 */
public enum AlgoInfoConvertTestEnum {
    TEMPLATE_DATA_ERROR(1001, "模板标注信息不完整，请先完成参照字段和识别区域的标注。"),
    ANCHOR_MATCH_FAILED(1002, "测试图片与模板图片的参照字段匹配失败，请上传与模板版式一致的图片。"),
    IMAGE_UNREADABLE(1003, "测试图片无法识别，请上传清晰的图片。");

    private final int code;
    private final String message;

    AlgoInfoConvertTestEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * An unlisted code, including 1004 or 1005, which the publishing enum knows, yields the empty
     * string.
     */
    public static String getMessage(int errorCode) {
        for (AlgoInfoConvertTestEnum item : values()) {
            if (item.code == errorCode) {
                return item.message;
            }
        }
        return "";
    }
}
