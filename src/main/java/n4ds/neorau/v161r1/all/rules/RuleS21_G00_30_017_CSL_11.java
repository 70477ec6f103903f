/*
 * Blocking check on block S21.G00.30 that passes the text of the field at index 15 to a
 * LigneDistributionControleurUtilNeorau and maps its answer to a rule result. Descriptions for the
 * block and for field S21.G00.30.017 are resolved once in the constructor, and run is called per
 * block. Apart from the field index, the id and the code, it matches the .016 rule; only the order
 * of its success and failure branches differs. A missing field or a null value passes.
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

public class RuleS21_G00_30_017_CSL_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Rule id returned by getUniqueId; it differs from the .016 rule's 16 so the two can be told
	 * apart.
	 */
	public final static int ID = 34;
	public final static String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_017_CSL_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.017");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	public static final String[] USED_DATA = new String[]{"S21.G00.30.017"};
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public String getCode() {
		return "S21.G00.30.017/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}


	/**
	 * Yields field 15 cast to IMessageFieldAlphanum, or null when the block is null or that field
	 * is not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;IMessageFieldAlphanum subjectField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream
			.map(b -> b.getField(15))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			subjectField = subjectFieldStream.findFirst().orElse(null);
		}
		return subjectField;

	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	public IRuleResult run(IMessageBlock block) {

		// Taken by position with the wildcard type, so no alphanumeric cast is needed before
		// reading its string value.
		IMessageField<?> rubriqueTraitee = block.getField(15);

		// A new controller on each call, so the verdict read below belongs only to this block's
		// value.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

		// The null-value test is made before the controller is called, so it is never handed null.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			// Runs the check that fills the controller's result flag and message list, which are
			// read just after.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			if (controleur.getResultatRetourControle()){
			   return IRule.SUCCESS;

			}else{
			 // Reports the field and its block, with the controller's message text in place of
			 // MESSAGE.
			 return new RuleFailure(
					  this,
					  rubriqueTraitee,
					  block,
					  controleur.messagesRetourControleToString()
					  );
			}



		}else{
			// Missing field or null value counts as success.
			return IRule.SUCCESS;
		}

    }

}
