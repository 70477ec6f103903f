/*
 * Checks the S10.G00.01 field at position 9 by handing its text to a distribution-line controller
 * and raising a blocking failure when that controller rejects it. On each call run builds its own
 * controller, validates the value with controleLigneDistribution, and then reads the verdict and
 * the formatted messages in that order. A missing field, or one with a null string value, passes.
 * The remaining members supply the engine with the rule's identity, code, criticity and
 * descriptions.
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

public class RuleS10_G00_01_010_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 15;
	/**
	 * Failures from run carry the controller's own message text rather than this constant.
	 */
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Names the subject field; getUsedData does not return it and always throws.
	 */
	public static final String[ ] USED_DATA = {  "S10.G00.01.010"  };

	public RuleS10_G00_01_010_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S10.G00.01.010/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Gives position 9 as an alphanumeric field, or null when the block is null, the field is
	 * missing or it has another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageFieldAlphanum s10_G00_01_010 = null;
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_01_010Stream = ctxt.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_010 = __s10_G00_01_010Stream.findFirst().orElse(null);

		return s10_G00_01_010;
    }

	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock root = context;
		return root.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		// Position 9 is read without a type check, since only its string form is validated.
		IMessageField<?> rubriqueTraitee=context.getField(9);
		// A fresh controller each call keeps the verdict and messages limited to this one value.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();
		// A missing field or a null value skips the check, and the rule reports SUCCESS.
		if ((rubriqueTraitee!=null) && (rubriqueTraitee.getValueAsString() != null)){
			
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
					
			// Read after controleLigneDistribution. On false, the failure points at the field and
			// joins all of the controller's messages into its text.
			if (!controleur.getResultatRetourControle()) {
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			}
		
		}
		return IRule.SUCCESS;
		
	}
}
