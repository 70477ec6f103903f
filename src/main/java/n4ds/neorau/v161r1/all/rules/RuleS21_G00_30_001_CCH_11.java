/*
 * Checks that the department code in an S21.G00.30 block's NIR field is consistent with the birth
 * year in its date field, and reports a blocking failure otherwise. run reads field 0 as the NIR
 * and field 5 as the date, keeping each only if it is alphanumeric. It then evaluates a nested let
 * expression built from BuiltinFunctions and Operators. On failure it reads field 0 again through
 * the private getSubject to choose what the failure points at, and creates a located field when
 * there is none.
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class RuleS21_G00_30_001_CCH_11 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 50;
	public static final String MESSAGE = "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_001_CCH_11(StandardAccessor modelAccessor)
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
	 * Returns field 0 of the block when it is alphanumeric, else null. A null block gives an empty
	 * stream and so null, without throwing. run uses this null to decide whether the failure needs
	 * a created field.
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
	 * Calls getFirstLine on the block directly, so it must be given a non-null block.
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
		// A field 0 that is not alphanumeric is filtered out and leaves nir null, the same as an
		// absent field.
		nirStream = ctxtStream.map(b -> b.getField(0))
			   .filter(IMessageFieldAlphanum.class::isInstance)
			   .map(IMessageFieldAlphanum.class::cast)
			   .filter(Objects::nonNull);
		nir = nirStream.findFirst().orElse(null);
		IMessageFieldAlphanum dateNaissance = null;
		Stream<IMessageBlock> dateBlockStream;
		dateBlockStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> dateNaissanceStream;
		// Field 5 is read the same way, so a missing or non-alphanumeric date leaves dateNaissance
		// null.
		dateNaissanceStream = dateBlockStream.map(b -> b.getField(5))
			   .filter(IMessageFieldAlphanum.class::isInstance)
			   .map(IMessageFieldAlphanum.class::cast)
			   .filter(Objects::nonNull);
		dateNaissance = dateNaissanceStream.findFirst().orElse(null);
		final IMessageFieldAlphanum nirField = nir;
		final IMessageFieldAlphanum dateNaissanceField = dateNaissance;
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The department test runs only when the NIR is present and the four date digits from
		// position 5 are not 9999. In every other case the result is true and the block passes, so
		// a date whose year digits read 9999 passes whatever the NIR holds.
		result = BuiltinFunctions.isPresent(nirField)
				 && !Operators.eq(BuiltinFunctions.digitStr(dateNaissanceField == null ? null : dateNaissanceField, BigDecimal.valueOf(5), BigDecimal.valueOf(4)),
						   BigDecimal.valueOf(9999))
				 ? ((Boolean)Operators.let(BuiltinFunctions.substring(nirField == null ? null : nirField, BigDecimal.valueOf(6), BigDecimal.valueOf(2)), new Function<String,Boolean>() {
					public Boolean apply(final String codeDepartement)
					{
						return ((Boolean)Operators.let(BuiltinFunctions.digitStr(dateNaissanceField == null ? null : dateNaissanceField, BigDecimal.valueOf(5), BigDecimal.valueOf(4)), new Function<BigDecimal,Boolean>() {
							public Boolean apply(final BigDecimal annee)
							{
								// Three cases fail: 2A or 2B before 1976, 20 from 1976 on, and 96
								// from 1968 on. Traced: code 20 with annee 1980 gives !lt(1980,
								// 1976) true, so false is returned. Code 2A with 1980 gives !ge
								// false, so it passes. Code 96 with 1967 gives !lt false, so it
								// passes.
								if ((Operators.in(codeDepartement, Arrays.asList(new String[]{"2A",
											   "2B"})) && !Operators.ge(annee, BigDecimal.valueOf(1976))) || ((Operators.eq(codeDepartement, "20") && !Operators.lt(annee, BigDecimal.valueOf(1976))) || (Operators.eq(codeDepartement, "96") && !Operators.lt(annee, BigDecimal.valueOf(1968)))))
								{
									return false;
								}
								else
								{
									return true;
								}
							}
						}));
					}
				}))
				 : true;
		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// getSubject reads field 0 again to pick the failure's target. When that field is
			// absent, a field with the subject's qualified id and a null value is created and
			// placed at the block's first line, so the failure still carries a located field.
			if (this.getSubject(context) == null)
			{
				IMessageField<?> subject;
				subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null,
														 new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject,
							 context, "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.");
			}
			else
			{
				ruleResult = new RuleFailure(this, this.getSubject(context),
							 context, "Le département de naissance mentionné dans le NIR du salarié n'existait pas au moment où le salarié est né. Se reporter au cahier technique, rubrique S21.G00.30.001 pour plus de précisions.");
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
		return "S21.G00.30.001/CCH-11";
	}

	public List<FieldDescription> getUsedData()
	{
		// Throws on every call, so callers must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}
}
