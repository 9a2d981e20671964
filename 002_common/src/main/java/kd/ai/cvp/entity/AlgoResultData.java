/*
 * Mutable result envelope for algorithm-service and microservice calls. It holds a request id, an
 * integer error code, a description and an untyped data payload.
 */
package kd.ai.cvp.entity;

/**
 * 算法服务及微服务接口的统一返回结果，errorCode为0表示成功
 */
public class AlgoResultData {
    private String requestId;
    private int errorCode;
    private String description;
    /**
     * Untyped, so any payload shape fits; readers must know the concrete type before casting it.
     */
    private Object data;

    public AlgoResultData() {
    }

    /**
     * Delegates to the four-argument constructor with data left null, for replies that carry only
     * a code and a message.
     */
    public AlgoResultData(String requestId, int errorCode, String description) {
        this(requestId, errorCode, description, null);
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
