/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

/** The result of a rule that fails: the rule, the field it blames, the block it ran on and its message. */
public class RuleFailure<F extends IMessageField<?>> implements IRuleResult {

    private final IRule rule;
    private final F field;
    private final IMessageBlock block;
    private final String message;

    public RuleFailure(IRule rule, F field, IMessageBlock block, String message) {
        this.rule = rule;
        this.field = field;
        this.block = block;
        this.message = message;
    }

    @Override
    public Object getResult() {
        return Boolean.FALSE;
    }

    public IRule getRule() {
        return rule;
    }

    public F getField() {
        return field;
    }

    public IMessageBlock getBlock() {
        return block;
    }

    public String getMessage() {
        return message;
    }
}
