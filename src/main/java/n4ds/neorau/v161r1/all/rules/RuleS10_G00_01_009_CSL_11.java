/*
 * Checks the S10.G00.01 field at position 8 by passing its string value to a distribution-line
 * controller and turning a rejection into a blocking failure. run makes a new controller on every
 * call, runs controleLigneDistribution on the value, and then reads the verdict and the joined
 * messages from that controller. A field that is missing, or whose value is null, passes with no
 * check. The other methods give the engine the rule's id, code, criticity and descriptions.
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

public class RuleS10_G00_01_009_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 14;
	/**
	 * run's failures use the controller's messages instead of this constant.
	 */
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Holds the subject id; getUsedData does not expose it and always throws.
	 */
	public static final String[ ] USED_DATA = {  "S10.G00.01.009"  };

	public RuleS10_G00_01_009_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.009");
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
		return "S10.G00.01.009/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns position 8 only when it is an alphanumeric field. A null block, a missing field or
	 * another field type yield null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageFieldAlphanum s10_G00_01_009 = null;
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_01_009Stream = ctxt.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_009 = __s10_G00_01_009Stream.findFirst().orElse(null);

		return s10_G00_01_009;
    }

	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock root = context;
		return root.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
	
		// Position 8 is read as a generic field because only getValueAsString is needed.
		IMessageField<?> rubriqueTraitee=context.getField(8);
		// Created fresh per call, so no verdict or message carries over from another block.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();
		// Without a field or a string value there is nothing to check, and the rule passes.
		if ((rubriqueTraitee!=null) && (rubriqueTraitee.getValueAsString() != null)){
			
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
					
			// Must follow controleLigneDistribution. A false verdict gives a failure on the field,
			// whose text is every controller message joined together.
			if (!controleur.getResultatRetourControle()) {
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			}
		
		}
		return IRule.SUCCESS;
	}
}
