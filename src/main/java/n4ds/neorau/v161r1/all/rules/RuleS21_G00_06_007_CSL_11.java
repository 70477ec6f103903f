/*
 * Checks the value of the field at index 5 of an S21.G00.06 block with a
 * LigneDistributionControleurUtilNeorau controller and turns the controller's verdict into the
 * rule result. Each run creates its own controller, feeds it the field's text through
 * controleLigneDistribution, and then asks getResultatRetourControle for the verdict. A negative
 * verdict gives a blocking failure on that field with the controller's messages as text. A missing
 * field or null value passes.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_06_007_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ;

	public static final int ID = 35 ;

	public static final String MESSAGE = "Error" ;

	private MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor ;

	/**
	 * Public constant holding the single field id tied to this rule.
	 */
	public static final String[] USED_DATA = new String[] {"S21.G00.06.007"} ;

	public RuleS21_G00_06_007_CSL_11(final StandardAccessor modelAccessor) {


		// Descriptions are looked up once per instance and returned by the getters below.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.007");	
		this.messageElementFactory = new MessageElementFactory(modelAccessor) ;
		this.modelAccessor = modelAccessor ;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
	    return context ;
	}

	public RuleCriticity getCriticity() {
	    return ruleCriticity ;
	}

	@Override
	public String getCode() {
		return "S21.G00.06.007/CSL-11";
	}
	public FieldDescription getSubject() {
		return subject ;
	}
	
	/**
	 * Returns the index-5 field only when it is an IMessageFieldAlphanum; a null block, a missing
	 * field or another field type give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageBlock  ctxt = context;
	
		IMessageFieldAlphanum s21_G00_06_007 = null ;
	
	
	
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
	
		Stream<IMessageFieldAlphanum> s21_G00_06_007Stream = ctxtStream.map(b -> b.getField(5))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	
		s21_G00_06_007 = s21_G00_06_007Stream.findFirst().orElse(null);
	
		return s21_G00_06_007;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	

	@Override
	public IRuleResult run(final IMessageBlock block) {

		// Reads index 5 straight from the block, so a null block is not allowed here.
		IMessageField<?> rubriqueTraitee = block.getField(5);

		// This rule uses the Neorau variant of the controller, created fresh so no state crosses
		// calls.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

		// A missing field or a field without a value leaves nothing to control, so the rule
		// succeeds.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			// The result is read only after the control has run. The failure message comes from
			// the controller, and MESSAGE is not used.
			if (!controleur.getResultatRetourControle())
				return new RuleFailure((IRule) this, (IMessageField) rubriqueTraitee,
						block,
						controleur.messagesRetourControleToString() );

			else return IRule.SUCCESS;
		}
		else return IRule.SUCCESS;

	}

}
