/*
 * Checks that two coded statuses in an S21.G00.68 block agree. When field 006 is present and
 * equals "01", field 005 must be present and equal "03" or "04"; otherwise a blocking RuleFailure
 * is produced. Both fields are pulled from the block with the same stream pattern, and the
 * condition is evaluated once. A failure is attached to field 006 or to a placeholder for it. Any
 * other value of 006, or its absence, passes without looking at 005.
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

public class RuleS21_G00_68_006_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Identifier returned by getUniqueId, distinct from 111, 113 and 114 used by the neighbouring
	 * rules.
	 */
	public static final int ID = 112;

	public static final String MESSAGE = "Le statut conventionnel du salarié n'est pas compatible avec son statut catégoriel. Un « cadre (article 4 et 4 bis) » au sens du statut catégoriel ne peut avoir un autre statut conventionnel que « cadre dirigeant (votant au collège employeur des élections prud'homales) » ou « autres cadres au sens de la convention collective (ou du statut pour les régimes spéciaux) ».";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_68_006_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.68");
		this.subject = modelAccessor.getFieldDescription("S21.G00.68.006");
		
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.68");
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
	 * Returns field 006 (index 5), or null when the block is null or the value is missing or not
	 * alphanumeric. run calls this again on failure rather than reusing its local variable.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_68_006 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_68_006Stream = ctxtStream
			.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		
		s21_G00_68_006 = s21_G00_68_006Stream.findFirst().orElse(null);
			
		return s21_G00_68_006;
	}
	/**
	 * Needs a non-null block. The reported line is the block's first line, not the line where the
	 * field appears.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
			
		return context.getFirstLine();
	}

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Field 006 sits at index 5 and field 005 at index 4, each one below its field number.
		Stream<IMessageFieldAlphanum> s21_G00_68_006Stream = ctxtStream
			.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_68_006 = s21_G00_68_006Stream.findFirst()
				.orElse(null);
		
		// A stream can be consumed only once, so a fresh one is built over the same block before
		// field 005 is read.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_68_005Stream = ctxtStream
			.map(b -> b.getField(4))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_68_005 = s21_G00_68_005Stream.findFirst()
				.orElse(null);
		
        IRuleResult ruleResult = null;

        Boolean result = false;
		// Example: 006="01" with 005="04" passes. 006="01" with 005="02", or with 005 missing,
		// fails. 006="02" passes whatever 005 holds, because the ternary falls to true.
		result = (BuiltinFunctions.isPresent(s21_G00_68_006)
				&& Operators.eq(s21_G00_68_006, "01")) ? (BuiltinFunctions
						.isPresent(s21_G00_68_005)
						&& Operators.in(s21_G00_68_005,
								Arrays.asList("03", "04")))
								: true;
        
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
        	IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
        			getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        	ruleResult = new RuleFailure<IMessageField<?>>(this, subject, context, MESSAGE);
        } else {
        	ruleResult = new RuleFailure<IMessageField<?>>(this, getSubject(context), context, MESSAGE);
        }
        
        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.68.006/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
    	// Always throws UnsupportedOperationException, so the list of used fields is not available
    	// from this rule.
    	throw new UnsupportedOperationException("shouldn't be used");
    }
    
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
