/*
 * Checks one S21.G00.69 block and fails with a blocking message when the block carries a value in
 * either of two fields (indexes 2 and 3) together with a value in any of eight others (indexes 4
 * to 11). The message text forbids declaring an identifying-data change and a contract-modality
 * change in the same block. The rule engine hands the block to run, which reads each field by
 * position, combines the isPresent/isAbsent checks, and either returns the shared SUCCESS result
 * or builds a RuleFailure. That failure is tied to the field at index 0, or to a placeholder when
 * that field is missing.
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

/**
 * SUCCESS, used in run, is not declared here, so it comes from one of the implemented interfaces.
 */
public class RuleS21_G00_69_001_CCH_15 implements IRuleWithId, StructureConstants {
 
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

    /**
     * Fixed numeric identity returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 119;
    /**
     * Attached unchanged to every RuleFailure this rule produces.
     */
    public static final String MESSAGE = "Vous avez déclaré au sein d'un même bloc \u00ab\u00a0Changements des éléments relatifs à l'attribution des droits retraite - S21.G00.69\u00a0\u00bb des donnés identifiantes et des données de modalités de contrat (se référer au principe (b) du paragraphe 4.4.12.2 : \u00ab Interdiction de déclarer dans un même bloc le changement d\u2019une donnée identifiante et le changement d\u2019une modalité \u00bb). Ceci n'est pas admis.";
    
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves every model description once, when the rule is built, so run only reads fields and
     * does no further lookups. The criticity is always BLOCKING.
     */
    public RuleS21_G00_69_001_CCH_15(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.69");
        this.subject = modelAccessor.getFieldDescription("S21.G00.69.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Looked up with getFieldDescription, but with the block's own code rather than a field
        // code.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");        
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
     * Returns the field at index 0 only when it is a date field. A null block, a missing field or
     * a field of any other type all give null, which run treats as "no subject to point at".
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        
        
        IMessageBlock ctxt = context;

		IMessageFieldDate doss_S21_G00_69_001 = null;
		
		// Wrapping the block in a zero- or one-element stream lets a null block fall through to
		// orElse(null) instead of throwing.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of( ctxt);

		
		Stream<IMessageFieldDate> doss_S21_G00_69_001Stream =  ctxtStream.map(b -> b.getField(0))
					.filter(IMessageFieldDate.class::isInstance)
					.map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_001 = doss_S21_G00_69_001Stream.findFirst().orElse(null);

        return doss_S21_G00_69_001;
    }

    /**
     * The block's first line becomes the position of the placeholder subject. Unlike the field
     * reads, this dereferences the block directly, so it needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {

		
        
        IMessageBlock root = context;

		// les variables
	
	
		IMessageBlock ctxt = context;

		//****************
		// Récupération des variables
		//****************

		IMessageFieldDate doss_S21_G00_69_003 = null;

		// A stream can be consumed only once, so each field read below opens a fresh one over the
		// same block. A null block makes every read null.
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// Field positions are zero-based indexes into the block, offset by one from the variable
		// names: index 2 backs the variable named 003, index 3 backs 004, and so on.
		Stream<IMessageFieldDate> doss_S21_G00_69_003Stream =  ctxtStream.map(b -> b.getField(2))
					.filter(IMessageFieldDate.class::isInstance)
					.map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_003 = doss_S21_G00_69_003Stream.findFirst().orElse(null);

		// The fields from index 3 on are read as alphanumeric, except index 4, which is a date. A
		// field of an unexpected type is filtered out and ends up null, just like a missing one.
		IMessageFieldAlphanum doss_S21_G00_69_004 = null;

		Stream<IMessageBlock> ctxtStream1 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_004Stream =  ctxtStream1.map(b -> b.getField(3))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_004 = doss_S21_G00_69_004Stream.findFirst().orElse(null);

		IMessageFieldDate doss_S21_G00_69_005 = null;

		Stream<IMessageBlock> ctxtStream2 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldDate> doss_S21_G00_69_005Stream =  ctxtStream2.map(b -> b.getField(4))
					.filter(IMessageFieldDate.class::isInstance)
					.map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_005 = doss_S21_G00_69_005Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_006 = null;

		Stream<IMessageBlock> ctxtStream3 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_006Stream =  ctxtStream3.map(b -> b.getField(5))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_006 = doss_S21_G00_69_006Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_007 = null;

		Stream<IMessageBlock> ctxtStream4 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_007Stream =  ctxtStream4.map(b -> b.getField(6))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_007 = doss_S21_G00_69_007Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_008 = null;

		Stream<IMessageBlock> ctxtStream5 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_008Stream =  ctxtStream5.map(b -> b.getField(7))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_008 = doss_S21_G00_69_008Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_009 = null;

		Stream<IMessageBlock> ctxtStream6 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_009Stream =  ctxtStream6.map(b -> b.getField(8))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_009 = doss_S21_G00_69_009Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_011 = null;

		Stream<IMessageBlock> ctxtStream7 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// Index 9 backs the variable named 011. No variable named 010 is read, so from here on the
		// index is two below the name.
		Stream<IMessageFieldAlphanum> doss_S21_G00_69_011Stream =  ctxtStream7.map(b -> b.getField(9))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_011 = doss_S21_G00_69_011Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_012 = null;

		Stream<IMessageBlock> ctxtStream8 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_012Stream =  ctxtStream8.map(b -> b.getField(10))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_012 = doss_S21_G00_69_012Stream.findFirst().orElse(null);

		IMessageFieldAlphanum doss_S21_G00_69_013 = null;

		Stream<IMessageBlock> ctxtStream9 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> doss_S21_G00_69_013Stream =  ctxtStream9.map(b -> b.getField(11))
					.filter(IMessageFieldAlphanum.class::isInstance)
					.map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);

		doss_S21_G00_69_013 = doss_S21_G00_69_013Stream.findFirst().orElse(null);


	
        IRuleResult ruleResult = null;
        // If neither index 2 nor 3 is present the block passes outright. Otherwise it passes only
        // if all of indexes 4 to 11 are absent. For example, a value at index 2 plus a value at
        // index 7 fails, while a value at index 2 alone passes.
        Boolean result = false;

		
		//** On génére le résultat **//
	
			result = !BuiltinFunctions.isPresent(doss_S21_G00_69_003) && !BuiltinFunctions.isPresent(doss_S21_G00_69_004) ?
				true
			
		:
	        	
        	BuiltinFunctions.isAbsent(doss_S21_G00_69_005) && BuiltinFunctions.isAbsent(doss_S21_G00_69_006) && BuiltinFunctions.isAbsent(doss_S21_G00_69_007) && BuiltinFunctions.isAbsent(doss_S21_G00_69_008) && BuiltinFunctions.isAbsent(doss_S21_G00_69_009) && BuiltinFunctions.isAbsent(doss_S21_G00_69_011) && BuiltinFunctions.isAbsent(doss_S21_G00_69_012) && BuiltinFunctions.isAbsent(doss_S21_G00_69_013)
        	;

		if (result) {
			ruleResult = SUCCESS;
		} else {
	            // The failure must name a field. When index 0 is missing or not a date, a field is
	            // created from the subject description with a null value, located at the block's
	            // first line.
	            if (getSubject(context) == null) {
	                IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
	                        getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
	                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
	            } else {
	                // Here getSubject(context) re-reads the block and returns the same index-0
	                // date field that the test above found non-null.
	                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
	            }
			
		}
        return ruleResult;
    }

    /**
     * Always BLOCKING, as set in the constructor.
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Built from the subject field's code plus the rule suffix.
        return "S21.G00.69.001/CCH-15";
    }
    
    /**
     * Throws on every call, so callers cannot use it to list the fields this rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor from the block code S21.G00.69.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
