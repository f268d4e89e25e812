package kd.fi.er.business.bizinterface.dto;

/**
 * The outcome of a bill check: passed, or failed with the reason shown to the user.
 */
public class CheckResult {
    private final boolean fail;
    private final String message;

    private CheckResult(boolean fail, String message) {
        this.fail = fail;
        this.message = message;
    }

    public static CheckResult success() {
        return new CheckResult(false, null);
    }

    public static CheckResult fail(String message) {
        return new CheckResult(true, message);
    }

    public boolean isFail() {
        return fail;
    }

    public String getMessage() {
        return message;
    }
}
