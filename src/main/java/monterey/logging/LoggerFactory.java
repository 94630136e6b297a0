/*
 * Creates loggers backed by java.util.logging, each named after the given class.
 */
package monterey.logging;

public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
