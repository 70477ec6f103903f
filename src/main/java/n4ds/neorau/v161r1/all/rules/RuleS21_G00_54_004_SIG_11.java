/*
 * Checks that a date in an S21.G00.54 block is no later than the last day of the month of a
 * reference date held in the enclosing S20.G00.05 block. run reads the subject date at index 3 of
 * the current block. It climbs five parents (S21.G00.50, S21.G00.30, S21.G00.11, S21.G00.06, then
 * S20.G00.05) to fetch the reference at index 4, then compares the two. Missing either date makes
 * the block pass. A failure is non-blocking and attached to the subject or to a field built at the
 * block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Date;
import java.util.List;

/* *********************************** Rule n°80 ************************************ */

/**
 * Rule 80
 *
 */
public class RuleS21_G00_54_004_SIG_11 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to NOT_BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Must match the literal in getUniqueId; the two are separate literals.
     */
    public static final int ID = 80;
    /**
     * Same generic dating text as the S21.G00.48 rule; it points to the specification rather than
     * to this particular comparison.
     */
    public static final String MESSAGE =
            "Se reporter au paragraphe \" Les contrôles appliqués aux rubriques de datation de la déclaration \" de la partie 4 du présent cahier technique.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_54_004_SIG_11(final StandardAccessor modelAccessor) {
        super();
        this.context = modelAccessor.getBlockDescription("S21.G00.54");
        this.subject = modelAccessor.getFieldDescription("S21.G00.54.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S20.G00.05 is the block reached at the top of the climb in run, so it is declared as the
        // deepest ancestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 80;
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
     * Private overload that returns the date field at index 3, the one run compares, or null when
     * the block itself is null.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock _this = context;
        @SuppressWarnings("unused")
        final IMessageBlock $this = _this;

        final IMessageFieldDate s21_G00_54_004 = null == _this ? null : ((IMessageFieldDate)_this.getField(3));

        final IMessageFieldDate _return = s21_G00_54_004;
        return _return;
    }

    /**
     * Failures without a subject field are placed at the first line of the evaluated block.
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

        // Index 3 holds the subject date; getSubject reads the same position.
        final IMessageFieldDate s21_G00_54_004 = null == _this ? null : ((IMessageFieldDate)_this.getField(3));

        // walk up the block hierarchy to the enclosing S20.G00.05 block
        final IMessageBlock s21G00_50Block = ((IMessageBlock)_this.getParent());
        final IMessageBlock s21G00_30Block = ((IMessageBlock)s21G00_50Block.getParent());
        final IMessageBlock s21G00_11Block = ((IMessageBlock)s21G00_30Block.getParent());
        final IMessageBlock s21G00_06Block = ((IMessageBlock)s21G00_11Block.getParent());
        // Five getParent steps fix the rule to this exact nesting below S20.G00.05; a different
        // hierarchy needs a different chain here.
        final IMessageBlock s20G00_05Block = ((IMessageBlock)s21G00_06Block.getParent());
        // Index 4 of the S20.G00.05 block is the reference date whose month bounds the subject.
        final IMessageFieldDate s20_G00_05_005 = null == s20G00_05Block ? null : ((IMessageFieldDate)s20G00_05Block.getField(4));

        IRuleResult ruleResult = null;

		Boolean result = false;

		// le includes the end-of-month day itself. With a reference date of 2 February in a
		// non-leap year, the bound is 28 February, so 28 February passes and 1 March fails. An
		// absent subject or reference date makes the ternary yield true.
		result = BuiltinFunctions.isPresent(s21_G00_54_004) == true && BuiltinFunctions.isPresent(s20_G00_05_005) == true ? Operators.le(s21_G00_54_004, BuiltinFunctions.lastDayOfMonth((null == s20_G00_05_005 ? null : (Date)s20_G00_05_005.getValue()))) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
	        // When getSubject yields null, a synthetic field with the subject's full identifier
	        // and a null value is built at the block's first line, so the failure still names
	        // S21.G00.54.004.
	        if (getSubject(context) == null) {
	            IMessageField _subject = (IMessageField) this.messageElementFactory.createMessageField(
	                    getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	
	            ruleResult = new RuleFailure(this,_subject, context, MESSAGE);
	        } else {
	            // Otherwise the failure is attached to the subject date field read from the block.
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
        // Rule code made of the subject identifier and the check label.
        return "S21.G00.54.004/SIG-11";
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
