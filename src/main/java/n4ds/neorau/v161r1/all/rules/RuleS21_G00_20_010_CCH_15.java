/*
 * Checks one S21.G00.20 block: when the field read at index 7 equals "05", the field read at index
 * 9 must be absent. run pulls both fields out of the block through identical stream pipelines,
 * evaluates that condition, and returns the shared IRule.SUCCESS or a RuleFailure carrying
 * MESSAGE. The failure is always attached to the index-7 field, and a placeholder located at the
 * block's first line stands in when that field is missing. The constructor resolves the context
 * and subject descriptions once; the getters only return them.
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

public class RuleS21_G00_20_010_CCH_15 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 37;

	public static final String MESSAGE = "Le mode de paiement est renseigné à \"05 - prélèvement SEPA\"; donc le SIRET payeur (S21.G00.20.012) ne doit pas être valorisé.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_20_010_CCH_15(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

		// Fixed at construction, so every failure of this rule is reported as blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Repeats run's lookup of the index-7 field. It yields null when the block is null, the field
	 * is missing or the field is not alphanumeric, which lets run decide whether a real field
	 * exists to attach the failure to.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageFieldAlphanum s21_G00_20_010 = null;
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
									.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
		

		return s21_G00_20_010;
	}

	/**
	 * Used only to place a placeholder subject, since the absent field has no line of its own.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		
		IMessageBlock root = ctxt;


		// A null block gives an empty stream, so the lookup ends in null instead of throwing. Each
		// field gets a fresh stream because a stream can be consumed only once.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream1.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);


		IRuleResult ruleResult;

		Boolean result = false;
		// Field 9 matters only when field 7 is present and equals "05"; any other case passes.
		// Example: 7 = "05" with 9 filled gives false, so a failure; 7 = "02" gives true whatever
		// 9 holds.
		result = ((BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField<?>) s21_G00_20_010, "05")) ? BuiltinFunctions.isAbsent(s21_G00_20_012) : true);
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
            // When field 7 is missing, a field with a null value is built from the subject's
            // qualified id, so the failure still points at a location: the block's first line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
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
		return "S21.G00.20.010/CCH-15";
	}

	/**
	 * Throws on every call, so nothing can learn from this rule which fields it reads.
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
