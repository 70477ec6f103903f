/*
 * Rejects an S21.G00.30 block whose NIR is a 1 or 2 followed by twelve 9s, and reports a blocking
 * failure with a fixed message. run reads field 0 as the NIR when it is alphanumeric and tests it
 * with BuiltinFunctions.matchesString. On failure it attaches the result to that field. When the
 * private getSubject finds no such field, it uses a field created at the block's first line
 * instead. The other public methods return values fixed in the constructor.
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

public class RuleS21_G00_30_001_CCH_13 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * MESSAGE holds the same text that run writes out literally in both failure branches, so a
	 * change to the wording must be made in all three places.
	 */
	public static final int ID = 51;
	public static final String MESSAGE = "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S21.G00.30.020) et ne pas renseigner de NIR.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_001_CCH_13(StandardAccessor modelAccessor)
	{
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId()
	{
		return ID;
	}

	public BlockDescription getContext()
	{
		return context;
	}

	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * A null block or a non-alphanumeric field 0 gives null, not an exception.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum nir = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> nirStream;
		nirStream = ctxtStream.map(b -> b.getField(0))
			   .filter(IMessageFieldAlphanum.class::isInstance)
			   .map(IMessageFieldAlphanum.class::cast)
			   .filter(Objects::nonNull);
		nir = nirStream.findFirst().orElse(null);
		return nir;
	}

	/**
	 * Needs a non-null block, because it calls getFirstLine directly.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		final IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		IMessageFieldAlphanum nir = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> nirStream;
		nirStream = ctxtStream.map(b -> b.getField(0))
			   .filter(IMessageFieldAlphanum.class::isInstance)
			   .map(IMessageFieldAlphanum.class::cast)
			   .filter(Objects::nonNull);
		nir = nirStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// An absent NIR passes. A present one fails when it matches the pattern of a leading 1 or
		// 2 followed by twelve 9s. For example, 1999999999999 fails, while 1999999999998 has only
		// eleven 9s after the 1, so it does not match and passes.
		result = (BuiltinFunctions.isPresent(nir) ? !BuiltinFunctions.matchesString(nir == null ? null : nir, "(1|2)[9]{12}") : true);
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// Field 0 is read again to pick the failure's target. When it is absent, a null-valued
			// field with the subject's qualified id is created and placed at the block's first
			// line.
			if (this.getSubject(context) == null)
			{
				IMessageField<?> subject;
				subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
														 new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject,
							 context, "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S21.G00.30.020) et ne pas renseigner de NIR.");
			}
			else
			{
				ruleResult = new RuleFailure(this, this.getSubject(context),
							 context, "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit. SI vous ne connaissez pas le NIR du salarié, veuillez renseigner un Numéro Technique Temporaire (S21.G00.30.020) et ne pas renseigner de NIR.");
			}
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.001/CCH-13";
	}

	public List<FieldDescription> getUsedData()
	{
		// Throws on every call, so callers must not use it on this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
