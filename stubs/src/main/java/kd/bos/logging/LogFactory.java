// Stand-in for the host platform: loggers write warnings and errors to the error stream.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Debug and info messages are dropped and the rest printed to stderr, while platform
            // loggers write to their configured log.
            @Override
            public void debug(String message) {
            }

            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void warn(String message, Throwable t) {
                warn(message + ": " + t);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                error(message + ": " + t);
            }

            @Override
            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
