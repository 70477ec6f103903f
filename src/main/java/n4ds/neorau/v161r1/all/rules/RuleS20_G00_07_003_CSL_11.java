/*
 * Checks the field at index 2 of an S20.G00.07 block, handled under the id S20.G00.07.003, with
 * MailControleurUtil. A missing field or a null value passes. Otherwise the checker's boolean
 * result decides the outcome. On failure, the checker's messages, joined by
 * messagesRetourControleToString, become the failure text in place of MESSAGE. Failures are
 * BLOCKING and are attached to the checked field within the given block.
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

public class RuleS20_G00_07_003_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 33;
	public final static String MESSAGE = "Error";
	
	private MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	/**
	 * Names the single field id this rule reads, matching the subject description looked up in the
	 * constructor.
	 */
	public static final String[] USED_DATA ={
		"S20.G00.07.003"
	};
	

	public RuleS20_G00_07_003_CSL_11(StandardAccessor modelAccessor) {
		super();
		
		this.context = modelAccessor.getBlockDescription("S20.G00.07");
		this.subject = modelAccessor.getFieldDescription("S20.G00.07.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
				
		this.modelAccessor = modelAccessor;
		
		// A failure of this rule is reported as BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}



	public int getUniqueId() {
		return ID;
	}
	
	/**
	 * Always throws UnsupportedOperationException, so callers must not depend on it.
	 */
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



	@Override
	public String getCode() {
		return "S20.G00.07.003/CSL-11";
	}



	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Returns the field at index 2 cast to alphanumeric. It returns null when the block is null,
	 * the field is missing, or the field has another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
				
		IMessageFieldAlphanum s20_G00_07_003 = null;
		
		{
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
			Stream<IMessageFieldAlphanum> s20_G00_07_003Stream = ctxtStream.map(b->b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s20_G00_07_003 = s20_G00_07_003Stream.findFirst().orElse(null);
		}
		
		return s20_G00_07_003;
	}

	/**
	 * The block must be non-null, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();		
	}
	
	@Override
	public IRuleResult run(IMessageBlock block){
		// The block must be non-null here, because getField is called on it directly.
		IMessageField<?> rubriqueTraitee = block.getField(2);
		// A new checker is created on every call, so its result and messages relate only to this
		// block.
		MailControleurUtil controleurMail = new MailControleurUtil();

		// Nothing to check: an absent field or a null value passes.
		if(rubriqueTraitee==null || rubriqueTraitee.getValueAsString()==null) {
			return IRule.SUCCESS;
		}
		
		// The result and messages are read from this checker afterwards, so this call must come
		// before them.
		controleurMail.controleMail(rubriqueTraitee.getValueAsString());
		
		if(controleurMail.getResultatRetourControle()) {
			return IRule.SUCCESS;
		}
		
		// The failure points at the checked field and carries only the checker's messages.
		return new RuleFailure(this,rubriqueTraitee,block, controleurMail.messagesRetourControleToString());
	}
}
