/*
 * Checks one S21.G00.20 block. When the block holds a payer value at field index 9 that differs
 * from the establishment identifier, field index 3 (S21.G00.20.004) must be absent. The identifier
 * is field 0 of the block's grandparent joined to field 0 of its parent. The constructor resolves
 * the block and field descriptions once from the StandardAccessor. The engine then calls run for
 * each block; run climbs the tree with getParent, reads the four values and returns IRule.SUCCESS
 * or a blocking RuleFailure anchored on field index 3.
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
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_004_CCH_12 implements IRuleWithId, StructureConstants {	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId; the IBAN and BBAN key rules on the same field use 26 and 27, so the
	 * values must stay distinct.
	 */
	public static final int ID=25;
	/**
	 * Same text as the literal passed to both RuleFailure constructors in run, so editing one
	 * without the other makes them disagree.
	 */
	public static final String MESSAGE="Vous avez déclaré un IBAN dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	
	/**
	 * Every description is resolved here once, so run touches the model only through
	 * messageElementFactory when it must build a failure.
	 */
	public RuleS21_G00_20_004_CCH_12(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.20");
		subject = modelAccessor.getFieldDescription("S21.G00.20.004");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
		this.ruleCriticity=RuleCriticity.BLOCKING;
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
	 * Yields the field at index 3 as an alphanumeric field, or null when the block is null, the
	 * field is missing or it is not alphanumeric; run relies on that null to choose how the
	 * failure is anchored.
	 */
	@SuppressWarnings("serial")
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt=context;

		IMessageFieldAlphanum s21_G00_20_004 = null;
		// Champ: S21.G00.20.004
		
		final Stream<IMessageBlock> ctxtStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream
			.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		return s21_G00_20_004;
	}
	
	/**
	 * Assumes a non-null block, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	/**
	 * Evaluates the rule on one S21.G00.20 block and returns either the shared SUCCESS result or a
	 * new RuleFailure.
	 */
	@SuppressWarnings("serial")
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt=context;
		
		final IMessageBlock root=ctxt;
		
		// Champ: S21.G00.20.012
		final Stream<IMessageBlock> ctxtStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Each value needs its own Stream because a Java stream can be traversed only once; a null
		// context makes every stream empty, so all four values end up null.
		final Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream
			.map(b -> b.getField(9))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		final IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
		
		// Champ: S21.G00.06.001
		final Stream<IMessageBlock> ctxParentStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// The establishment value sits two levels up: parent, then grandparent, dropping nulls at
		// each step, so a block without a grandparent yields null here.
		final Stream<IMessageBlock> parentStream=ctxParentStream
			.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageBlock> grandparentStream = parentStream
			.map(b -> b.getParent()).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = grandparentStream
			.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		final IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
		
		// S21.G00.11.001
				final Stream<IMessageBlock> ctxtStreamB=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
				// Field 0 of the direct parent supplies the second half of the concatenated
				// identifier.
				final Stream<IMessageBlock> parentStreamB=ctxtStreamB
					.map(b -> b.getParent()).filter(Objects::nonNull);
				final Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = parentStreamB
					.map(b -> b.getField(0))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
					
				final IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
				
		// Champ: S21.G00.20.004
		final Stream<IMessageBlock> subjectCtxtStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = subjectCtxtStream
			.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		final IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult=null;
		Boolean result = false;
		
		// The check only applies when field index 9 is present and differs from the concatenation
		// of the two ancestor fields; otherwise the rule passes. Example: with 123456789 and 00012
		// the concatenation is 12345678900012. A payer value of 98765432100015 with S21.G00.20.004
		// present fails, while a payer value of 12345678900012 passes whatever field index 3
		// holds.
		result = (BuiltinFunctions.isPresent(s21_G00_20_012)&&
				Operators.neq(s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null :s21_G00_06_001,s21_G00_11_001==null?null:s21_G00_11_001)))
		?
		BuiltinFunctions.isAbsent(s21_G00_20_004) : true;;
		
		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null) {

			// Field index 3 could not be read from the block, so an empty field is built from the
			// subject description and located at the block's first line, which still lets the
			// failure point into the file.
			final IMessageField<?> subject=messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, subject, context, "Vous avez déclaré un IBAN dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.");
		} else {
			// Usual case: the failure points at the field actually read from the block.
			ruleResult=new RuleFailure(this, this.getSubject(context), context, "Vous avez déclaré un IBAN dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.");
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.20.004/CCH-12";
	}
	/**
	 * Any caller gets an UnsupportedOperationException; this rule does not report its inputs
	 * through this method.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description resolved under S21.G00.06 in the constructor, the level from which
	 * run reads its highest ancestor value.
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
