/*
 * Checks that an S21.G00.30 block carries either the field at index 8 alone or the fields at
 * indexes 10 and 11 together, and never a mix. The constructor resolves the block and field
 * descriptions from the StandardAccessor once. run then reads the three fields, evaluates the
 * condition with BuiltinFunctions, and returns IRule.SUCCESS or a blocking RuleFailure carrying
 * MESSAGE. If the block has no field at index 8, the failure is attached to a placeholder field
 * built by the MessageElementFactory.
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

public class RuleS21_G00_30_009_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity ;
    /**
     * Resolved once in the constructor: context is the block this rule runs on, and subject is the
     * field description a failure is attached to when the block lacks that field.
     */
    private final BlockDescription context ;
    private final FieldDescription subject ;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 57 ;
    public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal." ;
	private final MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_009_CCH_12(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.009");
        messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID ;
    }

    public BlockDescription getContext() {
        return context ;
    }

    public FieldDescription getSubject() {
        return subject ;
    }

    /**
     * Returns the index-8 field only when ctxt is non-null and that field is an
     * IMessageFieldAlphanum. A null block, a missing field or a field of another type all give
     * null, which run treats as needing a placeholder subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_009 = null ;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		s21_G00_30_009 = (IMessageFieldAlphanum) s21_G00_30_009Stream.findFirst().orElse(null) ;
		return s21_G00_30_009;		
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine() ;
    }

    public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor ;
    }

    public IRuleResult run(IMessageBlock ctxt) {
		IMessageBlock root = ctxt ;
		// Each field needs its own stream because a Stream can be consumed only once, so every
		// variable is null unless the block holds an alphanumeric field at that index.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		IMessageFieldAlphanum s21_G00_30_009 = (IMessageFieldAlphanum) s21_G00_30_009Stream.findFirst().orElse(null) ;
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_011Stream = ctxtStream1.map(b -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		IMessageFieldAlphanum s21_G00_30_011 = (IMessageFieldAlphanum) s21_G00_30_011Stream.findFirst().orElse(null) ;
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_012Stream = ctxtStream2.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		IMessageFieldAlphanum s21_G00_30_012 = (IMessageFieldAlphanum) s21_G00_30_012Stream.findFirst().orElse(null) ;
		IRuleResult ruleResult = null ;
		Boolean result = false ;
		// Because == binds tighter than &&, this is two checks. Presence at index 8 must equal
		// absence of both 10 and 11, and 10 and 11 must be present together. Index 8 alone gives
		// true==true and false==false, which succeeds. Indexes 10 and 11 without 8 give
		// false==false and true==true, which succeeds. Index 8 with only 10 gives true==false,
		// which fails. None of the three gives false==true, which also fails.
		result = BuiltinFunctions.isPresent(s21_G00_30_009) == (BuiltinFunctions.isAbsent(s21_G00_30_011) && BuiltinFunctions.isAbsent(s21_G00_30_012)) 
&& BuiltinFunctions.isPresent(s21_G00_30_011) == BuiltinFunctions.isPresent(s21_G00_30_012) ;
		if(result) {
			ruleResult =  IRule.SUCCESS ;
		} else {
			if(getSubject(ctxt) == null) {
					// The placeholder has the subject's fully qualified id, a null value and a
					// localizer at the block's first line, so RuleFailure still points at a field
					// and a line.
					IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt))) ;
					ruleResult = new RuleFailure(this,
								(IMessageField<?>) subject, ctxt,
								MESSAGE);
			} else {
				ruleResult = new RuleFailure(this,
                                (IMessageField<?>) getSubject(ctxt), ctxt,
                                MESSAGE);
			}
		}
        return ruleResult ;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity ;
    }

    public String getCode() {
		// The left operand is a String, so '/' is appended as a character, giving
		// S21.G00.30.009/CCH-12.
		return "S21.G00.30.009" + '/' + "CCH-12";
        
    }

	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

}
