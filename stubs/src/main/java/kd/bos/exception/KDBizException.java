// Stand-in of the host platform (not the real host): only what the project calls.
// A message-only exception carries an ErrorCode with an empty code.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
