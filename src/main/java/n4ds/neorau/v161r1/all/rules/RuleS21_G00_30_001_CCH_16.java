/*
 * Rejects a 13-character NIR in an S21.G00.30 block when the six characters from position 8 are
 * all 9, with a blocking failure. run reads field 0 as the NIR when it is alphanumeric, measures
 * its length, and compares that slice with "999999" using the Operators helpers. NIRs of any other
 * length pass, and so do absent ones. On failure the private getSubject picks the field to report,
 * and a field located at the block's first line is created instead when it returns null.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

// Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.
public class RuleS21_G00_30_001_CCH_16 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * MESSAGE holds the same text that run passes to RuleFailure in both failure branches, so the
	 * three copies must change together.
	 */
	public static final int ID = 52;
	public static final String MESSAGE = "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_001_CCH_16(StandardAccessor modelAccessor)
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
	 * Returns field 0 when it is alphanumeric, else null. A null block gives null rather than an
	 * exception.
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
		// The length test gates the slice. Only when isPresent holds and stringLength equals 13 is
		// substring(nir, 8, 6) compared with 999999, and neq makes an exact match the failing
		// case. A 12- or 14-character NIR short-circuits to true and passes whatever its digits.
		result = (BuiltinFunctions.isPresent(nir) && Operators.eq(BuiltinFunctions.stringLength(nir == null ? null : nir),
									   BigDecimal.valueOf(13)) ? Operators.neq(BuiltinFunctions.substring(nir == null ? null : nir, BigDecimal.valueOf(8),
											   BigDecimal.valueOf(6)),
							 "999999") : true);
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// Field 0 is read again to choose the failure's target. When it is absent, a
			// null-valued field with the subject's qualified id is created at the block's first
			// line.
			if (this.getSubject(context) == null)
			{
				IMessageField<?> subject;
				subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
														 new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject,
							 context, "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.");
			}
			else
			{
				ruleResult = new RuleFailure(this, this.getSubject(context),
							 context, "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.");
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
		return "S21.G00.30.001/CCH-16";
	}

	public List<FieldDescription> getUsedData()
	{
		// Throws on every call, so callers must not rely on it for this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
