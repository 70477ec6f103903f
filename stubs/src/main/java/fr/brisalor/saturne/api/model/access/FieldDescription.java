/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.api.model.access;

/** A field of the standard. */
public interface FieldDescription extends MessageElementDescription {
}
