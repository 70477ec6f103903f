/*
 * Enforces that an S21.G00.30 block holding the field at index 8 also holds the field at index 9.
 * run reads both fields through filtered streams and evaluates the implication with
 * BuiltinFunctions.isPresent. It returns IRule.SUCCESS or a blocking RuleFailure with MESSAGE. The
 * failure is reported against the index-9 field, or against a placeholder built by the
 * MessageElementFactory at the block's first line when that field is missing.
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

public class RuleS21_G00_30_010_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity ;
    private final BlockDescription context ;
    private final FieldDescription subject ;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 58 ;
    public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis." ;
	private final MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_010_CCH_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		// The subject is the field whose absence is reported, not the field that triggers the
		// check.
		subject = modelAccessor.getFieldDescription("S21.G00.30.010");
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
     * Returns the index-9 field only when ctxt is non-null and the field is an
     * IMessageFieldAlphanum; otherwise it returns null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_010 = null ;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_010Stream = ctxtStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		s21_G00_30_010 = (IMessageFieldAlphanum) s21_G00_30_010Stream.findFirst().orElse(null) ;
		return s21_G00_30_010;		
    }

    /**
     * Failures are located at the block's first line, so context must be non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine() ;
    }

    public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor ;
    }

    public IRuleResult run(IMessageBlock ctxt) {
		IMessageBlock root = ctxt ;
		// Separate streams are needed because each Stream can be traversed once; a null block
		// yields null for both fields.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		IMessageFieldAlphanum s21_G00_30_009 = (IMessageFieldAlphanum) s21_G00_30_009Stream.findFirst().orElse(null) ;
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_010Stream = ctxtStream1.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		IMessageFieldAlphanum s21_G00_30_010 = (IMessageFieldAlphanum) s21_G00_30_010Stream.findFirst().orElse(null) ;
		IRuleResult ruleResult = null ;
		Boolean result = false ;
		// This reads as "index 8 present implies index 9 present". Index 8 present with 9 absent
		// gives false and fails. Index 8 absent gives true whatever 9 holds. Both present gives
		// true.
		result = BuiltinFunctions.isPresent(s21_G00_30_009) ? BuiltinFunctions.isPresent(s21_G00_30_010) : true ;
		if(result) {
			ruleResult =  IRule.SUCCESS ;
		} else {
			// With no alphanumeric field at index 9, the factory builds one with the subject's
			// qualified id, a null value and the block's first line, so RuleFailure still has a
			// field and a line to report.
			if(getSubject(ctxt) == null) {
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
		// The char '/' is appended to the String, giving S21.G00.30.010/CCH-11.
		return "S21.G00.30.010" + '/' + "CCH-11";
        
    }

	public List<FieldDescription> getUsedData() {
		// Always throws; this rule does not expose its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

}
