/*
 * Checks the contact name field at index 0 of an S20.G00.07 block. The same string goes to two
 * helper checkers, IdentiteControleurUtil and NomControleurUtil. A missing field or a null value
 * passes. When either checker reports failure, the identity checker's messages are added to the
 * name checker's list, and the joined text becomes the failure message in place of MESSAGE.
 * Failures are BLOCKING.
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

public class RuleS20_G00_07_001_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 12;
	public final static String MESSAGE = "Error";
	
	private MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	/**
	 * Names the single field id this rule reads, matching the subject description looked up in the
	 * constructor.
	 */
	public static final String[] USED_DATA ={
		"S20.G00.07.001"
	};

	public RuleS20_G00_07_001_CSL_11(StandardAccessor modelAccessor) {
		super();
		
		this.context = modelAccessor.getBlockDescription("S20.G00.07");
		this.subject = modelAccessor.getFieldDescription("S20.G00.07.001");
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
		return "S20.G00.07.001/CSL-11";
	}



	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Returns the field at index 0 cast to alphanumeric. It returns null when the block is null,
	 * the field is missing, or the field has another type.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
				
		IMessageFieldAlphanum s20_G00_07_001 = null;
		
		{
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
			Stream<IMessageFieldAlphanum> s20_G00_07_001Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s20_G00_07_001 = s20_G00_07_001Stream.findFirst().orElse(null);
		}
		
		return s20_G00_07_001;
	}

	/**
	 * The block must be non-null, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();		
	}	

	@Override
	public IRuleResult run(IMessageBlock block){
		// Unlike the stream lookup in getSubject, this call needs a non-null block.
		IMessageField<?> field1 = block.getField(0);
		// New checker instances are created on every call, so each run starts from its own checker
		// objects.
		IdentiteControleurUtil controleurIdentite = new IdentiteControleurUtil();
		NomControleurUtil controleurNom = new NomControleurUtil();
		
		
		
		// An absent field or a null value counts as nothing to check and passes.
		if(field1==null || field1.getValueAsString()==null) {
			return IRule.SUCCESS;
		}
		
		String nomPrenomContact = field1.getValueAsString();
		
		// Both checks always run on the same string before either result is read, so both message
		// lists are filled.
		controleurIdentite.controleIdentite(nomPrenomContact);
		controleurNom.controleNom(nomPrenomContact);
		
		// fails as soon as either check fails; all messages are reported together
		if(!controleurIdentite.getResultatRetourControle() | !controleurNom.getResultatRetourControle()) {
			
			// Identity messages are appended after the name checker's own messages. The returned
			// text therefore lists name messages first, then identity messages.
			for(String msg : controleurIdentite.getMessagesRetourControle()) {
				controleurNom.getMessagesRetourControle().add(msg);
			}
			
			// The failure is attached to the contact field itself, and its text comes from the
			// merged checker messages.
			return new RuleFailure(this,field1,block, controleurNom.messagesRetourControleToString());
		}

		return IRule.SUCCESS;
	}
}
