/*
 * Requires that a S21.G00.56 block whose S21.G00.56.002 error type is "02" also carries the
 * amounts named in MESSAGE; a breach is blocking. run reads the error type and the .004, .005 and
 * .015 amounts from the block itself. It reads the declaration nature S20.G00.05.001 from the
 * block five parent levels up. The nature decides which amount must accompany .005: .004 for any
 * nature other than "11", and .015 for nature "11". Any other error type, or a missing one, passes
 * without further checks.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * [S21.G00.56.002/CCH-12] Vous avez déclaré la rubrique "Type d'erreur - S21.G00.56.002" avec la valeur "02 - 
 */
public class RuleS21_G00_56_002_CCH_12 implements IRuleWithId, StructureConstants {

	/**
	 * Rectification sur taux" sans renseigner les rubriques  "Rémunération nette fiscale déclarée le mois de l’erreur – S21.G00.56.004" (ou "Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S21.G00.56.015" pour une nature de la déclaration (S20.G00.05.001) valorisée à "11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO") et "Régularisation du taux de prélèvement à la source – S21.G00.56.005". Ceci n'est pas admis.
	 */
	
	/* meta */
    private final RuleCriticity ruleCriticity;
    /**
     * Describes the block type passed to run; the nature field lives outside it, at the S20.G00.05
     * level.
     */
    private final BlockDescription context;
    /**
     * The error-type field is the subject, so failures point at it even though the missing data
     * are the amounts.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /* meta */
    
    /* id and errors messages */
    public static final int ID = 95;
	public static final String MESSAGE = "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"02 - Rectification sur taux\" sans renseigner les rubriques  \"Rémunération nette fiscale déclarée le mois de l’erreur – S21.G00.56.004\" (ou \"Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S21.G00.56.015\" pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\") et \"Régularisation du taux de prélèvement à la source – S21.G00.56.005\". Ceci n'est pas admis.";
    /* id and errors messages */

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
 	public RuleS21_G00_56_002_CCH_12(StandardAccessor modelAccessor) {
    	this.context = modelAccessor.getBlockDescription("S21.G00.56");
    	this.subject = modelAccessor.getFieldDescription("S21.G00.56.002") ;
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
	 	// Set to the S20.G00.05 level because run reads the nature there as well as fields from
	 	// the context block.
	 	this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }	
	
	/* meta methods */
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
     * Finds the error-type field in slot 1 as an alphanumeric field. It returns null for a null
     * block, an empty slot or a field of another type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_56_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
		return s21_G00_56_002;
    }
	
	/**
	 * Supplies the block's first line as the location when the error-type field has to be built
	 * with no value.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	/* meta methods */

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		final IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
 
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// A null block, an empty slot or a non-alphanumeric field leaves the error type null.
		// isPresent then fails and the whole check yields true.
		final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

		// walk up five parent levels to reach the S20.G00.05 block
		Stream<IMessageBlock> ancestorCtxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		// Each step moves up one parent and drops nulls. If fewer than five ancestors exist, the
		// nature is null, and the outcome then depends on how Operators.eq and Operators.neq treat
		// a null field.
		Stream<IMessageBlock> _s21_G00_50Stream = ancestorCtxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		// The nature is taken from slot 0 of the block reached after five steps, and only if that
		// slot holds an alphanumeric field.
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream004 = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		// The amounts are read from the context block as numeric fields: .004 from slot 3, .005
		// from slot 4 and .015 from slot 11. A field of another type counts as absent.
		Stream<IMessageFieldNum> s21_G00_56_004Stream = ctxtStream004.map(b -> b.getField(3)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		final IMessageFieldNum s21_G00_56_004 = s21_G00_56_004Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream005 = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> s21_G00_56_005Stream = ctxtStream005.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		final IMessageFieldNum s21_G00_56_005 = s21_G00_56_005Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream015 = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> s21_G00_56_015Stream = ctxtStream015.map(b -> b.getField(11)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		final IMessageFieldNum s21_G00_56_015 = s21_G00_56_015Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Examples: type "02", a nature other than "11", and both .004 and .005 present gives
		// true. The same case with .005 missing gives false. Nature "11" with .015 and .005
		// present passes even without .004, because .004 is only required for other natures. Type
		// "01" gives true whatever the amounts are.
		result =
				BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "02") ?
						(Operators.neq(s20_G00_05_001, "11") && BuiltinFunctions.isPresent(s21_G00_56_004) && BuiltinFunctions.isPresent(s21_G00_56_005))
								|| (Operators.eq(s20_G00_05_001, "11") && BuiltinFunctions.isPresent(s21_G00_56_015) && BuiltinFunctions.isPresent(s21_G00_56_005)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// This branch keeps the failure attached to S21.G00.56.002 when the block has no
			// error-type field, by placing a valueless field at the block's first line.
			if (getSubject(context) == null) {

				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); // need to create an imaginary subject

				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {

				// A fresh lookup of the subject field is attached here, not the s21_G00_56_002
				// value read earlier; both come from the same slot of the same block.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}
	
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override public String getCode() {
		// Identifies the rule in reports and matches the code in the class javadoc.
		return "S21.G00.56.002/CCH-12";
	}
	
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not ask this rule for its inputs.
		throw new UnsupportedOperationException("shouldn't be used");
	}
 	
 	/**
	 * @return the deepest common ancestor (MessageElementDescription) usually a block
	 */
	@Override
    public MessageElementDescription getDeepestAncestor() {
        // Returns the S20.G00.05 description set in the constructor, the highest level that run
        // reads.
        return deepestAncestor;
    }

}
