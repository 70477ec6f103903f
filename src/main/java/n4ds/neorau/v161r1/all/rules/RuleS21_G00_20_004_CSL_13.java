/*
 * Checks that field index 3 of an S21.G00.20 block (S21.G00.20.004) passes the BBAN key test in
 * ExternalFunctions.isBban. The structure matches the IBAN rule: the constructor resolves
 * descriptions once, run reads the single field, hands it to isBban and turns the boolean into
 * IRule.SUCCESS or a blocking RuleFailure. On failure with no field in the block, the error is
 * pinned to an empty field at the block's first line.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_20_004_CSL_13 implements IRuleWithId, StructureConstants {	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID=27;
	/**
	 * Duplicated as literals in both failure branches of run, so all three must change together.
	 */
	public static final String MESSAGE="Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé BBAN.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	
	/**
	 * Every description is taken from the S21.G00.20 level, so the rule depends on nothing above
	 * its own block.
	 */
	public RuleS21_G00_20_004_CSL_13(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.20");
		subject = modelAccessor.getFieldDescription("S21.G00.20.004");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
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
	 * Null comes back for a null block, a missing field or a non-alphanumeric one; run treats null
	 * as the signal to build an empty field.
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
	 * Requires a non-null block because getFirstLine is called on it without a check.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	/**
	 * Only field index 3 is read, and the outcome is whatever isBban returns for it.
	 */
	@SuppressWarnings("serial")
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt=context;
		
		final IMessageBlock root=ctxt;
		
		// Champ: S21.G00.20.004
		final Stream<IMessageBlock> ctxtStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Streaming over an optional block turns a null context into a null field instead of an
		// exception.
		final Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream
			.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult=null;
		Boolean result = false;
		
		// An absent field is passed to isBban as null, so the result for a missing account is
		// decided there.
		result = ExternalFunctions.isBban(s21_G00_20_004 == null ? null :s21_G00_20_004);;
		
		// Unboxing result here throws if isBban ever returns null.
		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null) {

			// No field exists at index 3, so one with a null value is created from the subject
			// description and positioned at the block's first line for reporting.
			final IMessageField<?> subject=messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, subject, context, "Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé BBAN.");
		} else {
			// The failure references the real field, so its position and value come from the
			// message.
			ruleResult=new RuleFailure(this, this.getSubject(context), context, "Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé BBAN.");
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.20.004/CSL-13";
	}
	/**
	 * Always throws UnsupportedOperationException; the rule's inputs cannot be obtained through
	 * this method.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
