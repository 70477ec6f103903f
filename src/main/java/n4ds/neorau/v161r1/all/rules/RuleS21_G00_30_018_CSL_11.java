/*
 * Blocking check on block S21.G00.30 that hands the text of the field at index 16 to a new
 * MailControleurUtil2 and maps its answer to a rule result. The constructor resolves the block and
 * field descriptions once, and run is called per block. The rule passes when the field, its value
 * or the resolved block description is missing. When the controller reports false, the failure
 * text comes from messagesRetourControleToString, so MESSAGE is not used by run.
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

public class RuleS21_G00_30_018_CSL_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId for this rule.
	 */
	public final static int ID = 28;
	public final static String MESSAGE = "Mel incorrect.";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_018_CSL_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.018");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	public static final String[] USED_DATA = new String[]{"S21.G00.30.018"};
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
		return "S21.G00.30.018/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}


	/**
	 * Returns field 16 only when it is alphanumeric; a null block or a field of another type
	 * yields null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;IMessageFieldAlphanum subjectField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream
			.map(b -> b.getField(16))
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

		// Read by position as a plain IMessageField, so getValueAsString works whatever the
		// field's concrete type.
		IMessageField<?> rubriqueTraitee = block.getField(16);

		// Created on every call, so each block is checked by its own controller instance.
		MailControleurUtil2 controleur = new MailControleurUtil2();

		// Besides the field and its value, this also tests the block description resolved in the
		// constructor; if that is null, every block passes.
		if (rubriqueTraitee != null && context != null && rubriqueTraitee.getValueAsString() != null){

			// Must run before the result flag and messages below are read, since they hold this
			// call's outcome.
			controleur.controleMail(rubriqueTraitee.getValueAsString());

			if (controleur.getResultatRetourControle()){
			   return IRule.SUCCESS;

			}else{
				 // Points the failure at the checked field and block, using the controller's text.
				 return new RuleFailure(
						  this,
						  rubriqueTraitee,
						  block,
						  controleur.messagesRetourControleToString()
						  );
			}

		}else{
			return IRule.SUCCESS;
		}

    }

}
