/*
 * Subtype of VpzFormatException that carries only a message.
 */
package co.melnoria.e57scan;

public class NotCompatibilityModeException extends VpzFormatException {

    public NotCompatibilityModeException(String message) {
        super(message);
    }
}
