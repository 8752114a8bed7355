package oracle.imaging.axf.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error with a TCM code. Its message is the code's text from the AxfMessages bundle, formatted
 * with the arguments; the cause's message follows it.
 */
public class AxfException extends Exception {

    private static final String BUNDLE = "oracle.imaging.axf.resources.AxfMessages";

    private final String code;
    private final Object[] arguments;

    public AxfException(String code) {
        this(code, null, null);
    }

    public AxfException(String code, Object[] arguments) {
        this(code, arguments, null);
    }

    public AxfException(String code, Throwable cause) {
        this(code, null, cause);
    }

    public AxfException(String code, Object[] arguments, Throwable cause) {
        super(code, cause);
        this.code = code;
        this.arguments = arguments;
    }

    @Override
    public String getMessage() {
        String text = code;
        try {
            text = code + ": " + MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(code), arguments);
        } catch (MissingResourceException e) {
            // no text for this code: the code stands alone
        }
        if (getCause() != null) {
            text = text.length() > 0 ? text + ": " + getCause().getMessage() : getCause().getMessage();
        }
        return text;
    }
}
