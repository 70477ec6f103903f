/*
 * Checks that the date at position 0 of a S21.G00.31 block (S21.G00.31.001) does not come after
 * the last day of the month given by the S20.G00.05.005 date. run climbs four parent links from
 * the block to reach the S20.G00.05 block and reads its position 4. When either date is missing,
 * the check is skipped and the rule succeeds. The constructor resolves the metadata once, and the
 * getters return it with ID 68 and NOT_BLOCKING criticity. A failure is anchored on the checked
 * field, or on a placeholder at the block's first line if the field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_31_001_SIG_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	* Unique ID of this rule
	*/
	public static final int ID = 68;
	
	/**
	* Hard coded message
	*/
	public static final String MESSAGE = "La date renseign\u00e9e n'est pas inf\u00e9rieure ou \u00e9gale au dernier jour civil du mois principal d\u00e9clar\u00e9 (S20.G00.05.005). Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_31_001_SIG_11(final StandardAccessor modelAccessor) {
		//We need to get metadata for this rule that are in model or annotations
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Names the S20.G00.05 block, the furthest ancestor run climbs to for the reference date.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// A failed comparison is reported as non-blocking.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}
	
	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Returns position 0 only when it is a date field, otherwise null; a null block also gives
	 * null.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		//@S21.G00.31.001@
		return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
			.map(b -> b.getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Requires a non-null block and supplies the line used to locate a synthesized subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context) {
		/* @formatter:off */
		final IMessageBlock root = context;
		final IMessageFieldDate s21_G00_31_001      = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		// Four getParent steps lead from S21.G00.31 through S21.G00.30, S21.G00.11 and S21.G00.06
		// to S20.G00.05. Any missing link makes every later local null instead of throwing.
		final IMessageBlock _s21_G00_30             = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getParent()).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageBlock _s21_G00_11             = (_s21_G00_30 == null ? Stream.<IMessageBlock>empty() : Stream.of(_s21_G00_30)).map(b -> b.getParent()).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageBlock _s21_G00_06             = (_s21_G00_11 == null ? Stream.<IMessageBlock>empty() : Stream.of(_s21_G00_11)).map(b -> b.getParent()).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageBlock _s20_G00_05             = (_s21_G00_06 == null ? Stream.<IMessageBlock>empty() : Stream.of(_s21_G00_06)).map(b -> b.getParent()).filter(Objects::nonNull).findFirst().orElse(null);
		// Position 4 of S20.G00.05 is kept only if it is a date field; otherwise it is null and
		// the rule later succeeds.
		final IMessageFieldDate s20_G00_05_005      = (_s20_G00_05 == null ? Stream.<IMessageBlock>empty() : Stream.of(_s20_G00_05)).map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		/* @formatter:on */
		IRuleResult ruleResult = null;
		//If subject is null, we can not find error else it could be considered as an error
		Boolean result = false;
		// Both dates must be present for the comparison to run; otherwise the rule succeeds.
		// Example: if lastDayOfMonth gives 2015-03-31 for a reference date in March 2015, then
		// 2015-03-31 passes and 2015-04-02 fails.
		result = BuiltinFunctions.isPresent(s21_G00_31_001) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le(s21_G00_31_001, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			//If we don't find subject of the standard message, we will create it and select best line number to
			//apply field localisation style that client desires (absolute or sequential prototype)
			final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// The existing date field becomes the subject of the failure.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Textual code of the rule, paired with the numeric ID 68.
		return "S21.G00.31.001/SIG-11";
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
