/*
 * Unchecked processing failure; as a RuntimeException it passes through process without a throws
 * clause, carrying a message, a cause or both.
 */
package co.melnoria.components.e57vpz.engine;

public class ProcessorException extends RuntimeException {

    public ProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessorException(String message) {
        super(message);
    }

    public ProcessorException(Throwable cause) {
        super(cause);
    }
}
