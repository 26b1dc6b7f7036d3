/*
 * Routes the library's log calls to java.util.logging, one JUL logger per tag. error maps to
 * SEVERE, info to INFO, debug to FINE and trace to FINEST.
 */
package logging;

import java.util.logging.Level;

/**
 * The library's log, written through java.util.logging under the given tag.
 */
public final class Logger {

    private Logger() {
    }

    private static void log(Level level, String tag, String message, Throwable throwable) {
        java.util.logging.Logger.getLogger(tag).log(level, message, throwable);
    }

    public static boolean isDebugEnabled() {
        // Looks at the root logger only, so a level set on one tag's logger does not change the
        // answer.
        return java.util.logging.Logger.getLogger("").isLoggable(Level.FINE);
    }

    public static void error(String tag, String message) {
        log(Level.SEVERE, tag, message, null);
    }

    public static void error(String tag, Throwable throwable) {
        // String.valueOf turns a null message into the text "null" instead of passing null on; the
        // throwable itself is still attached.
        log(Level.SEVERE, tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void info(String tag, String message) {
        log(Level.INFO, tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(Level.FINE, tag, message, null);
    }

    public static void trace(String tag, String message) {
        log(Level.FINEST, tag, message, null);
    }
}
