/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message.api;

/** An alphanumeric field. */
public interface IMessageFieldAlphanum extends IMessageField<String> {
}
