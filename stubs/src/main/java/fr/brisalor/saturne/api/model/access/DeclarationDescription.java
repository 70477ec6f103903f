/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.api.model.access;

/** A declaration type of the standard, selected by the nature and type of S20.G00.05. */
public interface DeclarationDescription {
    String getName();
}
