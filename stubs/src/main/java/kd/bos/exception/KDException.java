// Stand-in for the host platform: a platform error carrying its error code; its message is the code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
