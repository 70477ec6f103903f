/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;

import java.util.Set;

/** Gives the rules of a block in a declaration. */
public interface IRuleRegistry {
    Set<? extends IRule> getRulesForContext(BlockDescription block, DeclarationDescription declaration);
}
