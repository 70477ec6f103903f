/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator;

/** Where a field stands in the message. */
public interface IFieldLocalizer {
    /** Physical line of the field, from 1. */
    int getLineNumber();
}
