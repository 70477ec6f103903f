/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

/** The outcome of a rule: Boolean.TRUE when the rule holds. */
public interface IRuleResult {
    Object getResult();
}
