/*
 * Checks one S21.G00.20 block. When the field at index 7 (the subject, S21.G00.20.010) is present
 * and equals "05", the field at index 2 (S21.G00.20.003) must also be present. An absent subject,
 * or any other value, passes. The engine gets the block description from getContext and calls run
 * once for each matching block. run returns IRule.SUCCESS or a RuleFailure carrying MESSAGE, tied
 * either to the subject field or to a field built at the block's first line. Failures are graded
 * NOT_BLOCKING, and run reads no block other than the one it is given.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;

/* *********************************** Rule n°38 ************************************ */

/**
 * Rule 38
 *
 */
public class RuleS21_G00_20_010_SIG_13 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to NOT_BLOCKING in the constructor and returned by getCriticity, so every failure of
     * this rule is graded non-blocking.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Same value as the literal returned by getUniqueId; the two are independent literals and have
     * to be kept equal by hand.
     */
    public static final int ID = 38;
    /**
     * Warning text attached to every RuleFailure this rule produces.
     */
    public static final String MESSAGE =
            "Vous n’avez pas déclaré de BIC. Nous attirons votre attention que pour certaines banques cela pourrait faire échec de votre paiement et la responsabilité de cet échec vous sera imputable.";

    /**
     * Set to the S21.G00.20 element, the same one as the context, because run reads fields of the
     * current block only and never climbs to a parent.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_010_SIG_13(final StandardAccessor modelAccessor) {
        super();
        // Descriptions are resolved once, by identifier, when the rule is built; getContext and
        // getSubject then hand back these same objects on every call.
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 38;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Private overload that finds the subject in an actual message block rather than in the model.
     * It returns the field at index 7, or null when the block itself is null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock _this = context;
        @SuppressWarnings("unused")
        final IMessageBlock $this = _this;

        final IMessageFieldAlphanum s21_G00_20_010 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(7));

        final IMessageFieldAlphanum _return = s21_G00_20_010;
        return _return;
    }

    /**
     * A failure with no subject field to point at is placed at the first line of the evaluated
     * block.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        final IMessageBlock _this = context;
        @SuppressWarnings("unused")
        final IMessageBlock $this = _this;
        @SuppressWarnings("unused")
        final IMessageBlock rootBlock = _this;

        // Index 7 is the same position getSubject reads, so the tested value and the field
        // reported on failure are the same element.
        final IMessageFieldAlphanum s21_G00_20_010 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(7));

	    // Index 2 holds the field that becomes mandatory when the condition fires.
	    final IMessageFieldAlphanum s21_G00_20_003 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(2));

	    IRuleResult ruleResult = null;

		Boolean result = false;

		// Only a present subject equal to "05" makes the check conditional. For example, 010 =
		// "05" with 003 absent gives false and a failure, while 010 = "05" with 003 present gives
		// true. An absent 010, or any other code, short-circuits to true.
		result = BuiltinFunctions.isPresent(s21_G00_20_010) == true && Operators.eq(s21_G00_20_010, "05") == true ? BuiltinFunctions.isPresent(s21_G00_20_003) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
	        // When getSubject yields null, a synthetic field is created with the subject's full
	        // identifier, a null value and the block's first line. This way the failure still
	        // names the right element and a position.
	        if (getSubject(context) == null) {
	            IMessageField _subject = (IMessageField) this.messageElementFactory.createMessageField(
	                    getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	
	            ruleResult = new RuleFailure(this,_subject, context, MESSAGE);
	        } else {
	            // Otherwise the failure points at the real subject field read from the block.
	            ruleResult = new RuleFailure(this,(IMessageField) getSubject(context), context, MESSAGE);
	        }
		}
		
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Rule code made of the subject identifier and the check label, as reported to the engine.
        return "S21.G00.20.010/SIG-13";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

	@Override
	public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
	}
}
