/*
 * Validates the field at index 9 of one S21.G00.30 block by passing its text to a
 * LigneDistributionControleurUtil, then maps the controller's verdict to a blocking result. The
 * field is read directly with no type filter. The failure text is built from the controller's
 * messages instead of MESSAGE.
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

public class RuleS21_G00_30_010_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context ;
	private final FieldDescription subject ;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 11 ;
	public static final String MESSAGE = "Error" ;
	private MessageElementDescription deepestAncestor ;
	/**
	 * Names the single field code this rule reads; getUsedData throws rather than returning it.
	 */
	public static final String[] USED_DATA = {
		"S21.G00.30.010"
		} ;
	private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_010_CSL_11(StandardAccessor modelAccessor) {

		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.010");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
    }

	@Override
	public int getUniqueId() {
		return ID ;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor ;
	}

	public BlockDescription getContext() {
		return context ;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity ;
	}

	public String getCode() {
		// Concatenating onto the String yields S21.G00.30.010/CSL-11.
		return "S21.G00.30.010" + '/' + "CSL-11";
	}

	public FieldDescription getSubject() {
		return subject ;
	}

	private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_010 = null ;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_010Stream = ctxtStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		s21_G00_30_010 = (IMessageFieldAlphanum) s21_G00_30_010Stream.findFirst().orElse(null) ;
		return s21_G00_30_010 ;		
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine() ;
	}

	public IRuleResult run(IMessageBlock block) {
		IMessageField<?> rubriqueTraitee = block.getField(9);
		// A new controller is made for each call, so no verdict is shared between blocks.
		// controleLigneDistribution must run before getResultatRetourControle is read.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		// The rule passes without running the controller when the field is missing or has no
		// string value. It also passes when context is null, where context was set from
		// getBlockDescription in the constructor.
		if (context != null && rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			if (controleur.getResultatRetourControle() == false) {
				// Reports the checked field and its block, with the controller's joined messages
				// as the failure text.
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			} else {
				return IRule.SUCCESS;
			}
		} else {
			return IRule.SUCCESS;
		}
	}
}
