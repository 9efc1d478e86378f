package co.melnoria.components.e57vpz.data;

import org.slf4j.Logger;

/**
 * Logging context that translates messages before logging them.
 */
public interface LoggingContext {

    /**
     * Logs the internationalized message as a debug record if verbose.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message to translate
     */
    void debug(Logger logger, String message);

    /**
     * Logs the message as a debug record if verbose.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message pattern to translate
     * @param args    the message arguments
     */
    void debug(Logger logger, String message, Object... args);

    /**
     * Internationalizes and logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message to translate
     */
    void info(Logger logger, String message);

    /**
     * Logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message pattern to translate
     * @param args    the message arguments
     */
    void info(Logger logger, String message, Object... args);

    /**
     * Internationalizes and logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message to translate
     */
    void warn(Logger logger, String message);

    /**
     * Logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message pattern to translate
     * @param args    the message arguments
     */
    void warn(Logger logger, String message, Object... args);

    /**
     * Internationalizes and logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message to translate
     */
    void error(Logger logger, String message);

    /**
     * Logs the message.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message pattern to translate
     * @param args    the message arguments
     */
    void error(Logger logger, String message, Object... args);

    /**
     * Logs the message with stack trace.
     *
     * @param logger  the logger to which the message is dispatched
     * @param message the message pattern to translate
     * @param error   the thrown exception
     */
    void error(Logger logger, String message, Throwable error);

    /**
     * Logs the exception's description with stack trace.
     *
     * @param logger the logger to which the message is dispatched
     * @param error  the thrown exception
     */
    void error(Logger logger, Throwable error);
}
