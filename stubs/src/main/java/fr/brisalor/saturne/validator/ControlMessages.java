/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The engine's anomaly messages, taken from a KB's resource bundle by their code. */
public class ControlMessages {

    private final ResourceBundle bundle;

    public ControlMessages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The message of that code, with its {0}, {1}… arguments filled. */
    public String getMessage(String code, Object... arguments) {
        return MessageFormat.format(bundle.getString(code), arguments);
    }
}
