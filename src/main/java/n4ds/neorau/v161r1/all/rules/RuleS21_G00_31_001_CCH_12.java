/*
 * Checks a S21.G00.31 block so that its date at position 0 (S21.G00.31.001) is never the only
 * field filled in. run reads positions 0 to 4 by index and succeeds unless the date is present and
 * none of the four alphanumeric fields at positions 1 to 4 are. The constructor resolves the
 * metadata once from the StandardAccessor, and the getters return it with the ID, code and
 * BLOCKING criticity. On failure, the private getSubject finds the field to report. If the block
 * has no such field, a placeholder is built through the MessageElementFactory.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_31_001_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	* Unique ID of this rule
	*/
	public static final int ID = 67;
	
	/**
	* Hard coded message
	*/
	public static final String MESSAGE = "Dans le bloc \"Changements Individu - S21.G00.31\", seule la rubrique \"Date de la modification - S21.G00.31.001\" a \u00e9t\u00e9 renseign\u00e9e. Ceci n'est pas admis.";
	
	/**
	 * Looked up with getFieldDescription under the id of this rule's own block S21.G00.31 and
	 * returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_31_001_CCH_12(final StandardAccessor modelAccessor) {
		//We need to get metadata for this rule that are in model or annotations
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		// Its fully qualified id is what run uses to build a placeholder field when the block
		// holds no date at position 0.
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.31");
		// A failure of this rule is reported as blocking, unlike the date-range rule on the same
		// field.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Returns position 0 only when it is a date field; a null block, an absent field or a field of
	 * another type all give null rather than an exception.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		//@S21.G00.31.001@
		return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context))
			.map(b -> b.getField(0))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}
	
	/**
	 * Used as the sequential location of a synthesized subject, so it needs a non-null block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context) {
		/* @formatter:off */
		final IMessageBlock root = context;
		// Each local is fetched by position through the same null-tolerant stream, so a null
		// block, an absent field or a field of an unexpected type leaves the local null instead of
		// throwing.
		final IMessageFieldDate s21_G00_31_001       = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageFieldAlphanum s21_G00_31_008   = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageFieldAlphanum s21_G00_31_009   = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageFieldAlphanum s21_G00_31_010   = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		final IMessageFieldAlphanum s21_G00_31_011   = (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		/* @formatter:on */
		IRuleResult ruleResult = null;
		//If subject is null, we can not find error else it could be considered as an error
		Boolean result = false;
		// If the date is absent the rule holds. Otherwise at least one of positions 1 to 4 must be
		// present. Example: date 2015-03-12 with positions 1 to 4 all empty gives present ?
		// (false||false||false||false) = false, a failure; the same date with only position 2
		// filled gives true.
		result = BuiltinFunctions.isPresent(s21_G00_31_001) ? (BuiltinFunctions.isPresent(s21_G00_31_008) || BuiltinFunctions.isPresent(s21_G00_31_009) || BuiltinFunctions.isPresent(s21_G00_31_010) || BuiltinFunctions.isPresent(s21_G00_31_011)) : true;
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			//If we don't find subject of the standard message, we will create it and select best line number to
			//apply field localisation style that client desires (absolute or sequential prototype)
			final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// When the date field exists, the failure is anchored on it directly.
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		// Either IRule.SUCCESS or a RuleFailure carrying the fixed MESSAGE text.
		return ruleResult;
	}
	
	public List<FieldDescription> getUsedData() {
		// Callers must not rely on this method: it throws for every call.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Human-readable rule code, distinct from the numeric ID 67.
		return "S21.G00.31.001/CCH-12";
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
	
}
