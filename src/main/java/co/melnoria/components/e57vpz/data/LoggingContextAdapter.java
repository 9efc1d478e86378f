/*
 * Implements every LoggingContext method by translating the key through Messages, passing the text
 * through the subclass's logMessage formatter and dispatching it to the SLF4J logger at the
 * matching level. Subclasses decide through uselog whether anything is logged at all, and through
 * verbose whether debug records pass; info, warn and error ignore verbose.
 */
package co.melnoria.components.e57vpz.data;

import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.e57vpz.i18n.Messages;

import org.slf4j.Logger;

/**
 * Logging context adapter to the application logger.
 */
public abstract class LoggingContextAdapter implements LoggingContext {

    @Override
    public void debug(Logger logger, String message) {
        // Both gates apply: uselog false suppresses every level, while verbose false suppresses
        // only debug.
        if (uselog()) {
            if(verbose()) {
                logger.debug(logMessage(Messages.getMessage(message)));
            }
        }
    }

    @Override
    public void debug(Logger logger, String message, Object... args) {
        if (uselog()) {
            if (verbose()) {
                logger.debug(logMessage(Messages.getMessage(message, args)));
            }
        }
    }

    @Override
    public void info(Logger logger, String message) {
        if (uselog()) {
            logger.info(logMessage(Messages.getMessage(message)));
        }
    }

    @Override
    public void info(Logger logger, String message, Object... args) {
        if (uselog()) {
            logger.info(logMessage(Messages.getMessage(message, args)));
        }
    }

    @Override
    public void warn(Logger logger, String message) {
        if (uselog()) {
            logger.warn(logMessage(Messages.getMessage(message)));
        }
    }

    @Override
    public void warn(Logger logger, String message, Object... args) {
        if (uselog()) {
            logger.warn(logMessage(Messages.getMessage(message, args)));
        }
    }

    @Override
    public void error(Logger logger, String message) {
        if (uselog()) {
            logger.error(logMessage(Messages.getMessage(message)));
        }
    }

    @Override
    public void error(Logger logger, String message, Object... args) {
        if (uselog()) {
            logger.error(logMessage(Messages.getMessage(message, args)));
        }
    }

    /**
     * The message is translated without arguments, and the throwable is passed to SLF4J as the
     * last parameter so its stack trace is printed.
     */
    @Override
    public void error(Logger logger, String message, Throwable error) {
        if (uselog()) {
            logger.error(logMessage(Messages.getMessage(message)), error);
        }
    }

    /**
     * The text comes from ThrowableUtils.describe, not from Messages, so it is not translated.
     */
    @Override
    public void error(Logger logger, Throwable error) {
        if (uselog()) {
            logger.error(logMessage(ThrowableUtils.describe(error)), error);
        }
    }

    /**
     * Tells if logging is enabled.
     *
     * @return true if the loggers are to be called
     */
    protected abstract boolean uselog();

    /**
     * Checks if verbose mode. If not, debug messages are not logged.
     *
     * @return true if verbose
     */
    protected abstract boolean verbose();

    /**
     * Formats a logging message.
     *
     * @param message the message to format
     * @return the formatted message
     */
    protected abstract String logMessage(String message);
}
