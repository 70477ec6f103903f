/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message.api;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.IFieldLocalizer;

/** A field of a message: its typed value (null when the text doesn't read as that type), its text and its line. */
public interface IMessageField<T> {
    T getValue();

    String getValueAsString();

    FieldDescription getStandardFieldDescription();

    IFieldLocalizer getFieldLocalizer();
}
