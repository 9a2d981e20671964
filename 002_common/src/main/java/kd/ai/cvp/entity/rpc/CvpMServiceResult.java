/*
 * Immutable microservice reply, created by the constructor or by one of the two factories. The
 * factories fix status and errorCode to match each other and leave progress null.
 */
package kd.ai.cvp.entity.rpc;

/**
 * 微服务接口的统一返回：成功时 data 为结果，失败时 data 为错误信息
 */
public class CvpMServiceResult {
    private final String requestId;
    private final String errorCode;
    private final boolean status;
    private final String progress;
    private final Object data;

    public CvpMServiceResult(String requestId, String errorCode, boolean status, String progress, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.status = status;
        this.progress = progress;
        this.data = data;
    }

    public static CvpMServiceResult OK(String requestId, Object data) {
        // Success always carries error code "0", status true and no progress.
        return new CvpMServiceResult(requestId, "0", true, null, data);
    }

    public static CvpMServiceResult ERROR(String requestId, String errorCode, String message) {
        // The message is placed in data, so readers must check status before treating data as a
        // result.
        return new CvpMServiceResult(requestId, errorCode, false, null, message);
    }

    public String getRequestId() { return requestId; }
    public String getErrorCode() { return errorCode; }
    public boolean getStatus() { return status; }
    public String getProgress() { return progress; }
    public Object getData() { return data; }
}
