// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    /** Whether debug messages are written; the stand-in writes them. */
    default boolean isDebugEnabled() {
        return true;
    }

    /** A debug message with "{}" places filled by the arguments in turn. */
    default void debug(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        debug(message);
    }

    /** A message with "{}" places filled by the arguments in turn. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    default void info(String message, Throwable t) {
        info(message + ": " + t);
    }

    void warn(String message);

    void warn(String message, Throwable t);

    /** A warning with "{}" places filled by the arguments in turn. */
    default void warn(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        warn(message);
    }

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    /** An error with "{}" places filled by the arguments in turn; a last argument that is a Throwable is its cause. */
    default void error(String format, Object... args) {
        String message = format;
        int n = args.length > 0 && args[args.length - 1] instanceof Throwable ? args.length - 1 : args.length;
        for (int i = 0; i < n; i++) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
        if (n < args.length) {
            error(message, (Throwable) args[n]);
        } else {
            error(message);
        }
    }
}
