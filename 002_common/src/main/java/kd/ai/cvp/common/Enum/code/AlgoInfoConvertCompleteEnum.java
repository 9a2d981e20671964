/*
 * Looks up a local message for an error code returned by the template publishing calls, covering
 * codes 1001, 1004 and 1005.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 模板发布接口（/template/create、/template/synchronize、/template/query）错误码对应的本地提示
 */
public enum AlgoInfoConvertCompleteEnum {
    TEMPLATE_DATA_ERROR(1001, "模板标注信息不完整，请先完成参照字段和识别区域的标注后再发布。"),
    TEMPLATE_NOT_EXIST(1004, "算法服务中不存在该模板，请重新发布。"),
    TEMPLATE_IMAGE_ERROR(1005, "模板图片无法解析，请重新上传模板图片后再发布。");

    private final int code;
    private final String message;

    AlgoInfoConvertCompleteEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Compares codes by value; 1004 gives the re-publish prompt, and an unlisted code such as 1002
     * gives the empty string.
     */
    public static String getMessage(int errorCode) {
        for (AlgoInfoConvertCompleteEnum item : values()) {
            if (item.code == errorCode) {
                return item.message;
            }
        }
        return "";
    }
}
