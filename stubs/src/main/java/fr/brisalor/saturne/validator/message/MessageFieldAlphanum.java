/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

/** An alphanumeric field: its value is its text. */
public class MessageFieldAlphanum extends MessageField<String> implements IMessageFieldAlphanum {

    public MessageFieldAlphanum(FieldDescription description, String text, IFieldLocalizer localizer) {
        super(description, text, text, localizer);
    }
}
