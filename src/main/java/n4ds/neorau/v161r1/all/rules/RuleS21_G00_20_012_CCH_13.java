/*
 * Validates one S21.G00.20 block as a blocking rule. When the index-0 field is "DGFIP" or "DGFiP"
 * and the index-7 field is present and equals "05", the field at index 9 must be absent. Otherwise
 * the rule passes. run reads the three values from the block itself through null-tolerant streams
 * and maps the boolean outcome to IRule.SUCCESS or to a RuleFailure carrying MESSAGE. The
 * descriptions are resolved once in the constructor and then shared by the getters and run.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings({"app:UnoptimizedDeclaration", "UnnecessaryFullyQualifiedName"})
public class RuleS21_G00_20_012_CCH_13 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	// Block description used by the engine to select blocks for this rule.
	private final BlockDescription context;
	// Failure subject, and the qualified id given to a placeholder field when the block has no
	// value for it.
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 42;
	public static final String MESSAGE = "Vous avez renseigné la rubrique « SIRET payeur - S21.G00.20.012 » alors que la rubrique « Identifiant Organisme - S21.G00.20.001 » est renseignée avec la valeur « DGFiP » (ou « DGFIP ») et la rubrique « Mode de paiement - S21.G00.20.010 » avec la valeur « 05 - prélèvement SEPA ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	// The descriptions come from the accessor once, so its ids must resolve at construction.
	public RuleS21_G00_20_012_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
		this.ruleCriticity = RuleCriticity.BLOCKING; // specified criticity: RuleCriticity.BLOCKING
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

	// Alphanumeric field at index 9 or null, and also null for a null block; the failure branches
	// of run use it.
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_20_012 = null;
		{
			Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
			Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = blockStream
					.map(b -> b.getField(9))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_20_012 = s21_G00_20_012Stream
					.findFirst()
					.orElse(null);
		}
		return s21_G00_20_012;
	}

	// First line of the block, used to place a placeholder subject; the context must not be null.
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block = context;
		IMessageBlock root;
		root = block;
		// All three values come from this block and not from its parents, each read through a
		// one-element stream that turns a missing field into null.
		IMessageFieldAlphanum s21_G00_20_001 = null;
		{
			Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
			Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = blockStream
					.map(b -> b.getField(0))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_20_001 = s21_G00_20_001Stream
					.findFirst()
					.orElse(null);
		}
		// Field at index 7, compared below with the literal "05".
		IMessageFieldAlphanum s21_G00_20_010 = null;
		{
			Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
			Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = blockStream
					.map(b -> b.getField(7))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_20_010 = s21_G00_20_010Stream
					.findFirst()
					.orElse(null);
		}
		IMessageFieldAlphanum s21_G00_20_012 = null;
		{
			Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
			Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = blockStream
					.map(b -> b.getField(9))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
			s21_G00_20_012 = s21_G00_20_012Stream
					.findFirst()
					.orElse(null);
		}
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Only the two listed spellings trigger the check, so "dgfip" does not. Example: 001
		// "DGFiP", 010 "05" and 012 filled gives a failure; the same with 012 empty passes; 010
		// "02" passes whatever 012 holds. The isPresent tests come before the comparisons, so
		// absent values only make the guard false.
		result = ((BuiltinFunctions.isPresent(s21_G00_20_001)
				&& Operators
				.in(s21_G00_20_001, Arrays.asList("DGFIP", "DGFiP"))
				&& BuiltinFunctions.isPresent(s21_G00_20_010)) && Operators.eq(s21_G00_20_010, "05")) ? BuiltinFunctions.isAbsent(s21_G00_20_012) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no subject value, a null-valued field is built at the block's first line, so
			// the failure has a location to report.
			if (getSubject(context) == null) { // explicit SpecialCase handling
				IMessageField<?> subject = messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(),
						null,
						new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else { // normal handling
				// The block's own field is reported as the failure's subject.
				IMessageField metaSubject = getSubject(context);
				ruleResult = new RuleFailure(this, metaSubject, context, MESSAGE);
			}
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Textual rule code reported alongside the numeric ID.
		return "S21.G00.20.012/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
