/*
 * Validates the S10.G00.02 field at position 1 with two controllers in turn, an identity check and
 * a name check, both run on the same string. If either one rejects the value, the identity
 * controller's messages are added to the name controller's message list, and the name controller
 * formats the text of a single blocking failure tied to the field. A missing field or a null value
 * passes. Both controllers are created per call, so no verdict or message is shared between
 * blocks. The other members give the engine the rule's identity, code, criticity and descriptions.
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

public class RuleS10_G00_02_002_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 9;
	/**
	 * run builds its failure text from the controllers' messages, not from this constant.
	 */
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Holds the subject id only; getUsedData always throws instead of returning it.
	 */
	public static final String[ ] USED_DATA = {  "S10.G00.02.002"  };

	public RuleS10_G00_02_002_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.02");
		this.subject = modelAccessor.getFieldDescription("S10.G00.02.002");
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
		return "S10.G00.02.002/CSL-11";
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns position 1 as an alphanumeric field, or null for a null block, a missing field or a
	 * field of another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock __ctxt = context;
		IMessageFieldAlphanum s10_G00_02_002 = null;
		Stream<IMessageBlock> ctxt = (__ctxt == null) ? Stream.empty() : Stream.of(__ctxt);

		Stream<IMessageFieldAlphanum> __s10_G00_02_002Stream = ctxt.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_02_002 = __s10_G00_02_002Stream.findFirst().orElse(null);

		return s10_G00_02_002;
    }

	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock root = context;
		return root.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		
		
		IMessageField<?> rubriqueTraitee=context.getField(1);
		
		// Two separate controllers; each keeps its own verdict and message list.
		IdentiteControleurUtil controleur = new IdentiteControleurUtil();
		NomControleurUtil controleur2 = new NomControleurUtil();
		
		// Absent field or null value skips both checks, so the rule passes.
		if ((rubriqueTraitee!=null) && (rubriqueTraitee.getValueAsString() != null)){
			String nomPrenomContact=rubriqueTraitee.getValueAsString();
			
			// Both checks run on the same text before either verdict is read, so each controller
			// has its messages ready.
			controleur.controleIdentite(nomPrenomContact);
			controleur2.controleNom(nomPrenomContact);
						
			// The non-short-circuit | evaluates both getters, and a rejection by either controller
			// is enough. Example: identity true and name false give false or true, which is true,
			// so a failure follows.
			if (!controleur.getResultatRetourControle()
				|
				!controleur2.getResultatRetourControle()){
				
				// Each identity message is added to the list the name controller returns, and only
				// then does that controller format the failure text, so the text can report the
				// messages of both checks.
				for(String msg : controleur.getMessagesRetourControle())
					{ controleur2.getMessagesRetourControle().add(msg);}
				return new RuleFailure(this, rubriqueTraitee, context, controleur2.messagesRetourControleToString());
			}
		}
		return IRule.SUCCESS;
		
	}
}
