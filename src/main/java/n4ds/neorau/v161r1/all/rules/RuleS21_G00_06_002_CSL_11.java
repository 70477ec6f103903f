/*
 * Checks a S21.G00.06 block by passing its alphanumeric fields at indexes 0 and 1 to
 * ExternalFunctions.isSiretWith2Params, and reports a blocking failure when that call returns
 * false. The constructor resolves the block and subject descriptions once from the model accessor.
 * On each call, run reads the two fields and, on failure, charges the result to the index-1 field.
 * When that field is missing, it charges a placeholder built by the message element factory
 * instead. The getters only hand back values fixed at construction.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

import n4ds.neorau.v161r1.common.ExternalFunctions;

/**
 * S21.G00.06.002/CSL-11 :  Le NIC du siège ne respecte pas la clé NIC.
 */
 
public class RuleS21_G00_06_002_CSL_11 implements IRuleWithId,StructureConstants {

	/**
	 * Criticité.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Champ contexte.
	 */
	private final BlockDescription context;
	/**
	 * Champ sujet.
	 */
	private final FieldDescription subject;
	/**
	 * Element factory
	 */
	private final MessageElementFactory messageElementFactory;
		
	/**
	 * Identifiant d'instanciation permettant une unicité d'execution de la règle.
	 */
	public static final int ID= 10;
	
	/**
	 * Message de la règle.
	 */
	public static final String MESSAGE = "Le NIC du siège ne respecte pas la clé NIC.";
	
	/**
	 * Le fils le plus profond de la règle.
	 */
	private final MessageElementDescription deepestAncestor;
	
	/**
	 * Model accesseur.
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Contructeur.
	 * @param modelAccessor accès au model 
	 */
	public RuleS21_G00_06_002_CSL_11(StandardAccessor modelAccessor)
 {
		// Descriptions are looked up by their identifier strings; the failure branch of run uses
		// the subject description's full qualified id to name its placeholder field.
		context=modelAccessor.getBlockDescription("S21.G00.06");
		subject=modelAccessor.getFieldDescription("S21.G00.06.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
		// Fixed at BLOCKING for every instance; getCriticity returns it unchanged.
		ruleCriticity = RuleCriticity.BLOCKING;
		
	}

	/**
	 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getUniqueId()
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getContext()
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getSubject()
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the block's field at index 1 only when it is an IMessageFieldAlphanum, otherwise
	 * null; a null block gives an empty stream and so also null. run calls it to decide which
	 * field the failure points at.
	 */
	private  IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageFieldAlphanum s21_G00_06_002= null;
		Stream<IMessageBlock> ctxtStream=(context==null)? Stream.empty(): Stream.of(context);
		var s21_G00_06_002Stream=  ctxtStream.map(b->  b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_06_002=s21_G00_06_002Stream.findFirst().orElse(null);
		
		return s21_G00_06_002;
	}
	
	/**
	 * Needs a non-null block, since it reads the block's first line directly to place a
	 * placeholder field.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return  context.getFirstLine();
	}
	
	/**
	 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {
 
 
		IMessageBlock ctxt= context; 
		
		IMessageBlock root=ctxt;
		Stream<IMessageBlock> ctxtStream0 = (ctxt==null)? Stream.empty() : Stream.of(ctxt);
		// A field that is absent or not alphanumeric is filtered out and leaves null; the lookup
		// for index 1 below repeats this with a fresh stream because a stream can only be consumed
		// once.
		var s21_G00_06_001Stream0 = ctxtStream0.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_001=s21_G00_06_001Stream0.findFirst().orElse(null);
		
		Stream<IMessageBlock> ctxtStream1 = (ctxt==null)? Stream.empty() : Stream.of(ctxt);
		var s21_G00_06_002Stream1 = ctxtStream1.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_002=s21_G00_06_002Stream1.findFirst().orElse(null);
		
		IRuleResult ruleResult=null;
		
		Boolean result= false;
		
		// Only a true return passes the rule; false, including whatever the call returns for null
		// inputs, goes to the failure branch.
		result= ExternalFunctions.isSiretWith2Params((s21_G00_06_001==null) ? null :  s21_G00_06_001,(s21_G00_06_002==null) ? null :  s21_G00_06_002);
		
		if(result) {
			
		     //Règle passée
		     ruleResult=IRule.SUCCESS;
		
		}else {
			
			//Robustesse
			if(getSubject(context)==null) {
				IMessageField<?> subject= (IMessageField<?>) 
						messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,  new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult=new RuleFailure(this, subject, context,MESSAGE);
			}
			else{
			//Des échecs
		     ruleResult=new RuleFailure(this, getSubject(context), context,MESSAGE);
			}
		}
	
	    return ruleResult;
		
	}
	/**
	 * @see fr.brisalor.saturne.validator.engine.IRule#getCriticity()
	 */
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	/**
	 * @see fr.brisalor.saturne.validator.engine.IRule#getCode()
	 */
	@Override
	public String getCode() {
		return "S21.G00.06.002/CSL-11";
	}
	/**
	 * @see fr.brisalor.saturne.validator.engine.IRule#getUsedData()
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers cannot use this method to learn which fields the rule reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	/**
	 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getDeepestAncestor()
	 */
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}	
}
