/*
 * Checks that the date in field 3 of a block is no later than the last day of the month of a
 * reference date. That reference date is field 4 of the ancestor five levels up. run gathers both
 * dates through streams and passes whenever either one is missing. Otherwise it compares the end
 * date with BuiltinFunctions.lastDayOfMonth of the reference date using Operators.le. A failure is
 * a RuleFailure with MESSAGE, reported at NOT_BLOCKING criticity, attached to the end-date field
 * or to a value-less placeholder at the block's first line.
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

/**
 * rule code : S21.G00.54.004/SIG-12
 * La rubrique "S21.G00.54.004 - Date de fin de la période de
 * rattachement" doit être inférieure ou égale à la dernière journée
 * du mois déclaré - Se reporter au paragraphe " Les contrôles appliqués
 * aux rubriques de datation de la déclaration " de la partie 4 du présent
 * cahier technique.
 */
public class RuleS21_G00_54_004_SIG_12 implements IRuleWithId, StructureConstants {

	// ---- Features ----------------------------------------------------------------------------

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 90;
	/**
	 * Unlike the sibling rules, the message only refers the reader to the dating-controls
	 * paragraph instead of restating the rule.
	 */
	public static final String MESSAGE = "Se reporter au paragraphe \" Les contrôles appliqués aux rubriques de datation de la déclaration \" de la partie 4 du présent cahier technique.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	// ---- Constructors ------------------------------------------------------------------------

	public RuleS21_G00_54_004_SIG_12(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.54");
		this.subject = modelAccessor.getFieldDescription("S21.G00.54.004");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// NOT_BLOCKING, while the two CCH-11 rules beside it use BLOCKING.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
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
	 * Returns field 3 of the context as a date, or null when it is absent, not a date, or the
	 * context is null. It is the same field that run tests.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		var endDate = (IMessageFieldDate)null;
		var block = context;
		
		var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var endDateStream = blockStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		endDate = endDateStream.findFirst().orElse(null);
		return endDate;
		 
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		// Precondition: context is non-null, or this throws NullPointerException.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		var block = context;
		
		var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var endDateStream = blockStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		var endDate = endDateStream.findFirst().orElse(null);
		
		// A second stream is built from the same context because the first one was consumed when
		// reading the end date.
		var blockStream1 = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		// Climbs the parent chain five times; a null parent at any step empties the stream, so the
		// reference date comes out null.
		var s21G50BlockStream = blockStream1
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G50BlockStream = s21G50BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G50BlockStream = s21G50BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G50BlockStream = s21G50BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G50BlockStream = s21G50BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		// Field 4 of the fifth ancestor, kept only if it is a date field.
		var s20G05FieldStream = s21G50BlockStream
				.map(b -> b.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		var s20G05Field = s20G05FieldStream.findFirst().orElse(null);
		
		var ruleResult = (IRuleResult)null;
		var result = false;
		// The end date is compared with the last day of the reference date's month, so any day
		// within that month passes. Example: with a reference date in a 30-day month, an end date
		// on day 30 passes and day 1 of the next month fails.
		result = BuiltinFunctions.isPresent(endDate) && BuiltinFunctions.isPresent(s20G05Field)
				? Operators.le((IMessageField) endDate, BuiltinFunctions.lastDayOfMonth(s20G05Field)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
			);
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, (getSubject(context)), context, MESSAGE);
		}

		return ruleResult;
	}

	// ---- Setters/getters ---------------------------------------------------------------------

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.54.004/SIG-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not use this method; it throws UnsupportedOperationException on every call.
		throw new UnsupportedOperationException ("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
