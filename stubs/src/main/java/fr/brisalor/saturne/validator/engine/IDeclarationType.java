/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

/** A declaration type of a KB. */
public interface IDeclarationType {
    int getId();
}
