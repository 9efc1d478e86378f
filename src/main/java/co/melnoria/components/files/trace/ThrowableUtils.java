package co.melnoria.components.files.trace;

import java.util.Objects;

/**
 * Helpers for reading a {@link Throwable}'s message and cause chain.
 */
public final class ThrowableUtils {

    /**
     * Returns the throwable's message chain joined with {@code " => "}, each
     * step prefixed by the fully-qualified exception class name, e.g.
     * {@code "java.io.IOException: read failed => java.net.SocketException:
     * Connection reset"}. Returns {@code null} when {@code throwable} is
     * {@code null}.
     */
    public static String describe(Throwable throwable) {
        return describeChain(throwable, true);
    }

    /**
     * Every caller in this class passes true, so output always uses fully-qualified class names.
     */
    private static String describeChain(Throwable throwable, boolean fullName) {
        if (Objects.isNull(throwable)) {
            return null;
        } else {
            StringBuilder result = new StringBuilder();
            Throwable current = throwable;
            result.append(describeOne(current, fullName));
            // Ends the walk if getCause returns the throwable itself, which an overridden getCause
            // could do.
            while (current.getCause() != null && current != current.getCause()) {
                current = current.getCause();
                result.append(" => ").append(describeOne(current, fullName));
            }
            return result.toString();
        }
    }

    private static String describeOne(Throwable throwable, boolean fullName) {
        StringBuilder result = new StringBuilder();
        if (fullName) {
            result.append(throwable.getClass().getName());
        } else {
            result.append(throwable.getClass().getSimpleName());
        }
        // A null message leaves just the class name, with no trailing ": ".
        if (throwable.getMessage() != null) {
            result.append(": ").append(throwable.getMessage());
        }
        return result.toString();
    }

    /**
     * Walks the cause chain and returns the deepest throwable, or
     * {@code throwable} itself when it has no cause. Returns {@code null}
     * for {@code null} input.
     */
    private static Throwable rootCause(Throwable throwable) {
        if (Objects.isNull(throwable)) {
            return null;
        } else {
            Throwable current = throwable;
            // Same self-cause guard as describeChain; a chain of one element returns the input.
            while (current.getCause() != null && current != current.getCause()) {
                current = current.getCause();
            }
            return current;
        }
    }

    /**
     * Returns {@code true} when any throwable in {@code throwable}'s cause
     * chain is an instance of {@code type}.
     */
    public static boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
        // A null throwable gives false.
        return Objects.nonNull(findCause(throwable, type));
    }

    /**
     * Walks the cause chain and returns the first throwable (inclusive)
     * that is an instance of {@code type}, or {@code null} when none does.
     */
    private static <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        if (Objects.isNull(throwable)) {
            return null;
        } else {
            Throwable current = throwable;
            // Stops at the first match or at the last cause. The last element can end the loop
            // without matching, so it is tested again below.
            while (current.getCause() != null && !type.isInstance(current)) {
                current = current.getCause();
            }
            if (type.isInstance(current)) {
                return type.cast(current);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the message of the deepest cause in {@code throwable}'s chain.
     * {@code throwable} must not be {@code null}.
     */
    public static String rootMessage(Throwable throwable) {
        // rootCause returns null for null input, so a null argument throws NullPointerException
        // here. The result is null when the deepest cause carries no message.
        return rootCause(throwable).getMessage();
    }
}
