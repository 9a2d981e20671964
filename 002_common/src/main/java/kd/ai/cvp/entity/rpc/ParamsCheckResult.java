/*
 * Immutable parameter-check outcome, built only through its two factories.
 */
package kd.ai.cvp.entity.rpc;

/**
 * 参数校验结果：NO 表示校验不通过，msg 为原因
 */
public class ParamsCheckResult {
    /**
     * Inverted flag: true means the check failed, so callers reject when isNoStatus() returns
     * true.
     */
    private final boolean noStatus;
    private final String msg;

    private ParamsCheckResult(boolean noStatus, String msg) {
        this.noStatus = noStatus;
        this.msg = msg;
    }

    public static ParamsCheckResult OK() {
        // OK carries an empty message rather than null.
        return new ParamsCheckResult(false, "");
    }

    public static ParamsCheckResult NO(String msg) {
        return new ParamsCheckResult(true, msg);
    }

    public boolean isNoStatus() { return noStatus; }
    public String getMsg() { return msg; }
}
