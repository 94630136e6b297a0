package monterey.logging;

import java.util.logging.Level;

/**
 * Logs messages whose arguments fill the %s placeholders of a format, as in String.format. The
 * message is only formatted when its level is enabled.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void trace(String format, Object... args) {
        log(Level.FINEST, null, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void warn(Throwable t, String format, Object... args) {
        log(Level.WARNING, t, format, args);
    }

    private void log(Level level, Throwable t, String format, Object... args) {
        if (delegate.isLoggable(level)) {
            delegate.log(level, (args.length == 0) ? format : String.format(format, args), t);
        }
    }
}
