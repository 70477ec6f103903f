/*
 * Checks one alphanumeric field of an S10.G00.01 block against an external reference table and
 * raises a blocking failure when a present value is not found there. The constructor looks up the
 * block and field descriptions once from the accessor. run extracts the field, asks
 * BuiltinFunctions whether it is present and whether it is in the table, and turns a false answer
 * into a RuleFailure that carries MESSAGE. An absent field passes. The other methods give the
 * engine the rule's identity, code, criticity and descriptions.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS10_G00_01_007_CRE_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 5;
	/**
	 * Fixed text attached to every failure this rule raises; run never changes it.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : \'FR\' ,\'GP\', \'BL\', \'MF\', \'MQ\', \'GF\', \'RE\', \'PM\', \'YT\', \'WF\', \'PF\', \'NC\', \'MC\'. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS10_G00_01_007_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.007");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
		// Criticity is fixed at construction; every failure from this rule is blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns the field at position 6 only when it is alphanumeric. A null block, a missing field
	 * or a field of another type all give null. run does the same lookup itself and calls this
	 * again only on its failure path.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageFieldAlphanum s10_G00_01_007 = null;
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_01_007Stream = ctxt.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_007 = __s10_G00_01_007Stream.findFirst().orElse(null);

		return s10_G00_01_007;
    }

	/**
	 * Location used when no subject field exists: the block's first line. The block must not be
	 * null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock root = context;
		return root.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageBlock root = __ctxt;
		IMessageFieldAlphanum s10_G00_01_007 = null;
		// A null block becomes an empty stream, so the lookup below yields null instead of
		// throwing.
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_01_007Stream = ctxt.map(b -> b.getField(6)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_007 = __s10_G00_01_007Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;
		// A missing field counts as valid, because a false isPresent short-circuits to true and
		// the table lookup runs only for a present field. Example: with no value, result is true
		// and run returns SUCCESS; with a present value that is not in the table, result is false
		// and a failure follows.
		result = BuiltinFunctions.isPresent(s10_G00_01_007) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-PAY-P27V01#1", s10_G00_01_007 == null ? null : s10_G00_01_007) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else if(getSubject(context) == null) {
			IMessageField<?> subject = messageElementFactory.createMessageField( (getSubject()).getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S10.G00.01.007/CRE-11";
	}

	/**
	 * Always throws, so callers must not use this to learn which fields the rule reads.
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
