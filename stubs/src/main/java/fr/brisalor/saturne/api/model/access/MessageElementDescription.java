/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.api.model.access;

/** A block or a field of the standard. */
public interface MessageElementDescription {
    /** Dotted id, e.g. "S21.G00.30" or "S21.G00.30.001"; the same String instance on every call. */
    String getFullQualifiedId();

    String getId();
}
