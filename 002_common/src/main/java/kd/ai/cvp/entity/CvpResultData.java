/*
 * Immutable page-operation result. It is built only through its static factories, because the
 * constructor is private; each factory fixes the code to one of the two private constants.
 */
package kd.ai.cvp.entity;

/**
 * 页面操作结果：code "100" 成功，"0" 校验不通过
 */
public class CvpResultData {
    private static final String CODE_OK = "100";
    private static final String CODE_ERROR = "0";

    private final String code;
    private final String message;

    private CvpResultData(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static CvpResultData resultOk() {
        // Success with an empty message rather than null.
        return new CvpResultData(CODE_OK, "");
    }

    public static CvpResultData resultOk(String message) {
        return new CvpResultData(CODE_OK, message);
    }

    public static CvpResultData resultError(String message) {
        // The only factory that yields the error code; it pairs that code with the given message.
        return new CvpResultData(CODE_ERROR, message);
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }
}
