/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;

/** A date field: DDMMYYYY text, a real date of the calendar, as a Date at midnight. */
public class MessageFieldDate extends MessageField<Date> implements IMessageFieldDate {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("ddMMuuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    public MessageFieldDate(FieldDescription description, String text, IFieldLocalizer localizer) {
        super(description, text, parse(text), localizer);
    }

    /** The date that a DDMMYYYY text gives, or null. */
    private static Date parse(String text) {
        if (text == null || !text.matches("\\d{8}")) {
            return null;
        }
        try {
            return Date.from(LocalDate.parse(text, FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
