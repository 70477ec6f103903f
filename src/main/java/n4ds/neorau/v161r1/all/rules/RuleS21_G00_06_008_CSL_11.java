/*
 * Checks the value of the field at index 6 of an S21.G00.06 block with a
 * LigneDistributionControleurUtilNeorau controller and maps the verdict onto the rule result. For
 * every call, run creates a controller, passes it the field's text through
 * controleLigneDistribution, and then reads getResultatRetourControle. A false verdict yields a
 * blocking failure on the field, worded by the controller's messages. A field that is missing or
 * has a null value always passes.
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

public class RuleS21_G00_06_008_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ;

	public static final int ID = 0 ;

	public static final String MESSAGE = "Error" ;

	private MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor ;

	/**
	 * Public constant holding the single field id tied to this rule.
	 */
	public static final String[] USED_DATA = new String[] {"S21.G00.06.008"} ;

	public RuleS21_G00_06_008_CSL_11(final StandardAccessor modelAccessor) {


		// Block and field descriptions are resolved once and exposed through the getters.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.008");	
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
		return "S21.G00.06.008/CSL-11";
	}
	public FieldDescription getSubject() {
		return subject ;
	}
	
	/**
	 * Returns the index-6 field only when it is an IMessageFieldAlphanum; a null block, a missing
	 * field or another field type give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageBlock  ctxt = context;
	
		IMessageFieldAlphanum s21_G00_06_008 = null ;
	
	
	
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
	
		Stream<IMessageFieldAlphanum> s21_G00_06_008Stream = ctxtStream.map(b -> b.getField(6))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	
		s21_G00_06_008 = s21_G00_06_008Stream.findFirst().orElse(null);
	
		return s21_G00_06_008;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	

	@Override
	public IRuleResult run(final IMessageBlock block) {

		// Index 6 is read directly from the block, so the block must not be null.
		IMessageField<?> rubriqueTraitee = block.getField(6);

		// A fresh Neorau controller per call keeps verdicts independent between blocks.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

		// With no field or no value there is nothing to control, and the rule succeeds.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			// The control must run before its result is read. On failure the controller's
			// collected messages become the report text.
			if (!controleur.getResultatRetourControle())
				return new RuleFailure((IRule) this, (IMessageField) rubriqueTraitee,
						block,
						controleur.messagesRetourControleToString() );

			else return IRule.SUCCESS;
		}
		else return IRule.SUCCESS;

	}

}
