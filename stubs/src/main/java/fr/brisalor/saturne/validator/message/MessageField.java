/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageField;

/** A field read from a message: its text, the value that text reads as (null when it doesn't), its line. */
public abstract class MessageField<T> implements IMessageField<T> {

    private final FieldDescription description;
    private final String text;
    private final T value;
    private final IFieldLocalizer localizer;

    protected MessageField(FieldDescription description, String text, T value, IFieldLocalizer localizer) {
        this.description = description;
        this.text = text;
        this.value = value;
        this.localizer = localizer;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        return text;
    }

    @Override
    public FieldDescription getStandardFieldDescription() {
        return description;
    }

    @Override
    public IFieldLocalizer getFieldLocalizer() {
        return localizer;
    }
}
