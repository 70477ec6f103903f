/*
 * Checks the S10.G00.01 field at position 7 by passing its text to a distribution-line controller
 * and reporting that controller's messages as a blocking failure. run builds a fresh controller on
 * every call, calls controleLigneDistribution with the value, and only then reads back the verdict
 * and the messages. A missing field, or one whose string value is null, passes. The remaining
 * methods give the engine the rule's identity, code, criticity and descriptions.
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

public class RuleS10_G00_01_008_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 25;
	/**
	 * Failures raised by run carry the controller's message text rather than this constant.
	 */
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Lists the subject field id; getUsedData does not return it and always throws.
	 */
	public static final String[ ] USED_DATA = {  "S10.G00.01.008"  };

	public RuleS10_G00_01_008_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.008");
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
		return "S10.G00.01.008/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns position 7 as an alphanumeric field, or null for a null block, a missing field or a
	 * field of another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageFieldAlphanum s10_G00_01_008 = null;
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_01_008Stream = ctxt.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_008 = __s10_G00_01_008Stream.findFirst().orElse(null);

		return s10_G00_01_008;
    }

	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock root = context;
		return root.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		
		// Reads position 7 directly, whatever its field type, since only its string value is
		// checked.
		IMessageField<?> rubriqueTraitee=context.getField(7);
		// A new controller on each call, so its verdict and messages concern only this value.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();
		// An absent field or one with no string value skips the check and falls through to
		// SUCCESS.
		if ((rubriqueTraitee!=null) && (rubriqueTraitee.getValueAsString() != null)){
			
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
					
			// The verdict is read only after controleLigneDistribution has run. On false, the
			// failure is tied to the field itself and carries all the controller's messages joined
			// into one text.
			if (!controleur.getResultatRetourControle()) {
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			}
		
		}
		
				
		return IRule.SUCCESS;
	

	} 

}
