// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private String errorCode;
    private String message;
    private boolean status;
    private T data;

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.errorCode = "0";
        r.status = true;
        r.data = data;
        return r;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
