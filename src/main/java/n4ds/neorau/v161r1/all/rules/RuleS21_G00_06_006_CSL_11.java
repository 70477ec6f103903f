/*
 * Checks the value of the field at index 4 of an S21.G00.06 block by passing its text to a
 * LigneDistributionControleurUtil and turning that controller's verdict into the rule result. run
 * builds a fresh controller for each call, runs controleLigneDistribution on the value, and then
 * reads getResultatRetourControle. A false verdict becomes a blocking failure on that field,
 * carrying the controller's own messages rather than MESSAGE. An absent field or a null value
 * counts as success.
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

public class RuleS21_G00_06_006_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ;

	public static final int ID = 1 ;

	public static final String MESSAGE = "Error" ;

	private MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor ;

	/**
	 * Public constant holding the single field id tied to this rule.
	 */
	public static final String[] USED_DATA = new String[] {"S21.G00.06.006"} ;

	public RuleS21_G00_06_006_CSL_11(final StandardAccessor modelAccessor) {


		// The block and field descriptions are resolved once here and served by the getters below.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.006");	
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
		return "S21.G00.06.006/CSL-11";
	}
	public FieldDescription getSubject() {
		return subject ;
	}
	
	/**
	 * Returns the index-4 field only when it is an IMessageFieldAlphanum; a null block, a missing
	 * field or another field type give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageBlock  ctxt = context;
	
		IMessageFieldAlphanum s21_G00_06_006 = null ;
	
	
	
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
	
		Stream<IMessageFieldAlphanum> s21_G00_06_006Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	
		s21_G00_06_006 = s21_G00_06_006Stream.findFirst().orElse(null);
	
		return s21_G00_06_006;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	

	@Override
	public IRuleResult run(final IMessageBlock block) {

		// The block is dereferenced directly, so run needs a non-null block.
		IMessageField<?> rubriqueTraitee = block.getField(4);

		// A new controller per call keeps one block's verdict and messages out of the next.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();

		// Both checks matter: the field may be absent, or present with no value. Either way there
		// is nothing to check, and the rule passes.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			// The verdict is read only after controleLigneDistribution has run on the value. The
			// failure text is whatever the controller collected, not MESSAGE.
			if (!controleur.getResultatRetourControle())
				return new RuleFailure((IRule) this, (IMessageField) rubriqueTraitee,
						block,
						controleur.messagesRetourControleToString() );

			else return IRule.SUCCESS;
		}
		else return IRule.SUCCESS;

	}

}
