/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageField;

/** Creates the fields of a message, typed as the standard describes them. */
public class MessageElementFactory {

    private final StandardAccessor accessor;

    public MessageElementFactory(StandardAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * A field of the standard's field fqid, whose text is the value (null gives a placeholder that only localizes the
     * field, as the rules create for an absent subject).
     */
    public IMessageField<?> createMessageField(String fqid, Object value, IFieldLocalizer localizer) {
        FieldDescription description = accessor.getFieldDescription(fqid);
        String text = value == null ? null : value.toString();
        char type = description instanceof Standard.Field ? ((Standard.Field) description).getType() : 'A';
        switch (type) {
            case 'D':
                return new MessageFieldDate(description, text, localizer);
            case 'N':
                return new MessageFieldNum(description, text, localizer);
            default:
                return new MessageFieldAlphanum(description, text, localizer);
        }
    }
}
