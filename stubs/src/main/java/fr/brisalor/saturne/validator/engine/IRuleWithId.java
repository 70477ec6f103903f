/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

/** A rule with its unique id in the KB. */
public interface IRuleWithId extends IRule {
    int getUniqueId();
}
