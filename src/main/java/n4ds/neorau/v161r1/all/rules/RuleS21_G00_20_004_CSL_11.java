/*
 * Checks that field index 3 of an S21.G00.20 block (S21.G00.20.004) passes the IBAN key test done
 * by ExternalFunctions.isIban. The constructor resolves descriptions once, and the engine calls
 * run for each block. run reads the field, delegates the decision entirely to isIban, and returns
 * IRule.SUCCESS or a blocking RuleFailure anchored on that field, or on an empty field at the
 * block's first line when the field is missing.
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

public class RuleS21_G00_20_004_CSL_11 implements IRuleWithId, StructureConstants {	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID=26;
	/**
	 * Same text as the literals passed to RuleFailure in run, so change all three together.
	 */
	public static final String MESSAGE="Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé IBAN.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	
	/**
	 * Context, subject and deepest ancestor all resolve to the same S21.G00.20 level, so this rule
	 * never reads outside its own block.
	 */
	public RuleS21_G00_20_004_CSL_11(final StandardAccessor modelAccessor) {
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
	 * Returns null for a null block, a missing field or a field that is not alphanumeric; run uses
	 * this to pick the failure's anchor.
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
	 * Calls getFirstLine directly, so the block must be non-null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	/**
	 * Reads field index 3 once and lets isIban decide; no other field affects the outcome.
	 */
	@SuppressWarnings("serial")
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt=context;
		
		final IMessageBlock root=ctxt;
		
		// Champ: S21.G00.20.004
		final Stream<IMessageBlock> ctxtStream=(ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// A null context gives an empty stream, so the field value becomes null rather than
		// throwing.
		final Stream<IMessageFieldAlphanum> s21_G00_20_004Stream = ctxtStream
			.map(b -> b.getField(3))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult=null;
		Boolean result = false;
		
		// A missing field reaches isIban as null, so whether an absent account passes depends
		// entirely on that function.
		result = ExternalFunctions.isIban(s21_G00_20_004 == null ? null :s21_G00_20_004);;
		
		// The auto-unboxing of result is where a null return from isIban would throw.
		if(result) {
			ruleResult=IRule.SUCCESS;
		} else if(getSubject(context)==null) {

			// The field is absent from the block, so an empty field is built from the subject
			// description and located at the block's first line so that the failure is still
			// reported against a position.
			final IMessageField<?> subject=messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
			ruleResult=new RuleFailure(this, subject, context, "Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé IBAN.");
		} else {
			// The failure carries the real field, so the reported location and value come from the
			// message itself.
			ruleResult=new RuleFailure(this, this.getSubject(context), context, "Les coordonnées bancaires du compte visé par le télérèglement des cotisations sociales ne respectent pas la clé IBAN.");
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	@Override
	public String getCode() {
		return "S21.G00.20.004/CSL-11";
	}
	/**
	 * Always throws; callers must not use this method to discover which fields the rule depends
	 * on.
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
