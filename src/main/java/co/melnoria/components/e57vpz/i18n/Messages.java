/*
 * Looks a key up in the messages bundle, falling back to the key itself when absent, then formats
 * it with MessageFormat, so braces and apostrophes in fallback text are still interpreted.
 */
package co.melnoria.components.e57vpz.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("co/melnoria/components/e57vpz/i18n/messages");

    public static String getMessage(String pattern, Object... arguments){
        String message = resolve(pattern);
        return MessageFormat.format(message, arguments);
    }

    private static String resolve(String pattern) {
        if (resourceBundle.containsKey(pattern)) {
            return resourceBundle.getString(pattern);
        }
        return pattern;
    }
}
