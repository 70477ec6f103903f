/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.List;

/** A rule checked on an occurrence of its context block. */
public interface IRule {

    /** The result of a rule that holds. */
    IRuleResult SUCCESS = () -> Boolean.TRUE;

    IRuleResult run(IMessageBlock context);

    /** "S21.G00.30.001/CCH-11": subject field and rule code. */
    String getCode();

    RuleCriticity getCriticity();

    BlockDescription getContext();

    FieldDescription getSubject();

    List<FieldDescription> getUsedData();

    MessageElementDescription getDeepestAncestor();
}
