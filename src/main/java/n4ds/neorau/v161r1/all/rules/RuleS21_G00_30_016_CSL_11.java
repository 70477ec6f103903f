/*
 * Blocking check on block S21.G00.30 that hands the text of the block's field at index 14 to a new
 * LigneDistributionControleurUtilNeorau and turns its verdict into a rule result. The constructor
 * resolves the block and field descriptions once from the StandardAccessor, and the engine then
 * calls run once per block. A missing field or a null value passes. Otherwise a false answer from
 * getResultatRetourControle gives a RuleFailure whose text comes from the controller, not from
 * MESSAGE.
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

public class RuleS21_G00_30_016_CSL_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public final static int ID = 16;
	public final static String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_016_CSL_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.016");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	public static final String[] USED_DATA = new String[]{"S21.G00.30.016"};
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

	/**
	 * Joins the subject field id with the check tag CSL-11; the sibling rules on .017 and .018 use
	 * the same tag.
	 */
	public String getCode() {
		return "S21.G00.30.016/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}


	/**
	 * Returns field 14 only when it is alphanumeric; a null block or a field of another type gives
	 * null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;IMessageFieldAlphanum subjectField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream
			.map(b -> b.getField(14))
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

		// Looked up by position as a plain IMessageField, so the check runs on its string value
		// whatever the field's concrete type.
		IMessageField<?> rubriqueTraitee = block.getField(14);

		// Built anew on every run rather than kept in a field, so each block's check starts from a
		// fresh controller instance.
		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

		// With no field or no value there is nothing to check, so the block passes instead of
		// failing on missing data.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){

			// Must come before the result and messages are read below, because those report the
			// outcome of this call.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

			if (!(controleur.getResultatRetourControle())){
			   // The failure points at the checked field inside its block, and its text is
			   // whatever the controller gathered.
			   return new RuleFailure(
						this,
						rubriqueTraitee,
						block,
						controleur.messagesRetourControleToString()
						);


			}else{
				return IRule.SUCCESS;
			}



		}else{
			return IRule.SUCCESS;
		}

    }

}
