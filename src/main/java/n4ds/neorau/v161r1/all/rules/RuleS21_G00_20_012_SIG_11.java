/*
 * Checks one S21.G00.20 block. When the field at index 7 (S21.G00.20.010) is present and equals
 * "06", the subject at index 9 (S21.G00.20.012) must be present. It must also differ from the text
 * formed by joining field 0 of the grandparent block and field 0 of the parent block. Reaching
 * those values means climbing from the current block through its parent (S21.G00.11) to the
 * grandparent (S21.G00.06), so S21.G00.06 is the declared deepest ancestor. run returns
 * IRule.SUCCESS or a non-blocking RuleFailure with MESSAGE, attached to the subject or to a field
 * built at the block's first line.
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

/* *********************************** Rule n°42 ************************************ */

/**
 * Rule 42
 *
 */
public class RuleS21_G00_20_012_SIG_11 implements IRuleWithId, StructureConstants {

    /**
     * Fixed to NOT_BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Must match the literal in getUniqueId; nothing ties the two together.
     */
    public static final int ID = 42;
    /**
     * User-facing text that restates the condition evaluated in run. It has to be edited together
     * with that expression so the two keep describing the same check.
     */
    public static final String MESSAGE =
            "Si le « Mode de paiement - S21.G00.20.010 » est renseigné avec la valeur « 06 – versement réalisé par un autre établissement », la rubrique « SIRET payeur – S21.G00.20.012 » doit être présente et renseignée avec une valeur différente de celle de l'établissement d'affectation (S21.G00.06.001+S21.G00.11.001).";

    /**
     * Declared to the engine through getDeepestAncestor as the highest element this rule depends
     * on.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_012_SIG_11(final StandardAccessor modelAccessor) {
        super();
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // S21.G00.06 is the highest block run reaches, two getParent calls above the evaluated
        // block, so it is declared as the deepest ancestor.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");

        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return 42;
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
     * Private overload that returns the block's field at index 9, the same position run tests as
     * 012, or null when the block itself is null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        final IMessageBlock _this = context;
        @SuppressWarnings("unused")
        final IMessageBlock $this = _this;

        final IMessageFieldAlphanum s21_G00_20_012 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(9));

        final IMessageFieldAlphanum _return = s21_G00_20_012;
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

        // Index 7 holds the code that decides whether the check applies at all.
        final IMessageFieldAlphanum s21_G00_20_010 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(7));

        // Index 9 is the subject: it must be present and differ from the joined establishment
        // value.
        final IMessageFieldAlphanum s21_G00_20_012 = null == _this ? null : ((IMessageFieldAlphanum)_this.getField(9));

        // S21.G00.20 sits under S21.G00.11, itself under S21.G00.06
        final IMessageBlock s21G00_11Block = ((IMessageBlock)_this.getParent());
        // Grandparent of the evaluated block. Its field at index 0 supplies the first part of the
        // compared value.
        final IMessageBlock s21G00_06Block = ((IMessageBlock)s21G00_11Block.getParent());
        final IMessageFieldAlphanum s21_G00_06_001 = null == s21G00_06Block ? null : ((IMessageFieldAlphanum)s21G00_06Block.getField(0));

        final IMessageBlock s21G00_11Parent = ((IMessageBlock)_this.getParent());

        // Field 0 of the direct parent supplies the second part, appended after the grandparent's
        // value by concat.
        final IMessageFieldAlphanum s21_G00_11_001 = null == s21G00_11Parent ? null : ((IMessageFieldAlphanum)s21G00_11Parent.getField(0));

        IRuleResult ruleResult = null;

		Boolean result = false;

		// For example, take 010 = "06", a grandparent field "123456789" and a parent field
		// "00012". The joined value is "12345678900012". An 012 equal to it, or an absent 012,
		// makes result false; any other 012 passes. An absent 010, or any code other than "06",
		// yields true without looking at 012.
		result = BuiltinFunctions.isPresent(s21_G00_20_010) == true && Operators.eq(s21_G00_20_010, "06") == true ? BuiltinFunctions.isPresent(s21_G00_20_012) == true && Operators.neq(s21_G00_20_012, BuiltinFunctions.concat((null == s21_G00_06_001 ? null : (String)s21_G00_06_001.getValue()), (null == s21_G00_11_001 ? null : (String)s21_G00_11_001.getValue()))) == true : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
	        // This branch covers the case where getSubject yields null. A synthetic field carrying
	        // the subject's full identifier and a null value is built so the failure can still be
	        // reported against 012.
	        if (getSubject(context) == null) {
	            IMessageField _subject = (IMessageField) this.messageElementFactory.createMessageField(
	                    getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	
	            ruleResult = new RuleFailure(this,_subject, context, MESSAGE);
	        } else {
	            // When 012 exists, the failure points at that field itself.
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
        return "S21.G00.20.012/SIG-11";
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
