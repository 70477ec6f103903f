/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message.api;

import java.util.Date;

/** A date field (DDMMYYYY). */
public interface IMessageFieldDate extends IMessageField<Date> {
}
