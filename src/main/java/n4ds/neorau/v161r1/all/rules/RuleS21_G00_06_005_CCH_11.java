/*
 * Checks how the alphanumeric fields at indexes 3, 7 and 8 of a S21.G00.06 block are filled
 * together, using BuiltinFunctions presence tests. run reads the three fields and folds the tests
 * into one boolean. On false, it reports a blocking failure against the index-3 field, or against
 * a placeholder made by the message element factory when that field is missing. The constructor
 * fixes the descriptions and the criticity used by the getters and by that placeholder.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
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

/**
 * S21.G00.06.005/CCH-11 :  Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.
 * 
 */
 
public class RuleS21_G00_06_005_CCH_11 implements IRuleWithId,StructureConstants {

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
	public static final int ID= 11;
	
	/**
	 * Message de la règle.
	 */
	public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.";
	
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
	public RuleS21_G00_06_005_CCH_11(StandardAccessor modelAccessor)
 {
		// The subject is the field the failure is charged to, and its qualified identifier names
		// the placeholder field built in run.
		context=modelAccessor.getBlockDescription("S21.G00.06");
		subject=modelAccessor.getFieldDescription("S21.G00.06.005");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
	 * Uses the same lookup as the first one in run, for index 3, giving null for a null block or
	 * for a field that is absent or not alphanumeric. run calls it again in the failure branch to
	 * choose the field to blame.
	 */
	private  IMessageFieldAlphanum getSubject(IMessageBlock context){
		IMessageFieldAlphanum s21_G00_06_005= null;
		Stream<IMessageBlock> ctxtStream=(context==null)? Stream.empty(): Stream.of(context);
		var s21_G00_06_005Stream=  ctxtStream.map(b->  b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_06_005=s21_G00_06_005Stream.findFirst().orElse(null);
		
		return s21_G00_06_005;
	}
	
	/**
	 * Needs a non-null block, since it reads the block's first line to place the placeholder
	 * field.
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
		// Each of the three fields is read through its own fresh stream because a stream cannot be
		// reused; a missing or non-alphanumeric field becomes null, and the presence tests below
		// receive it as is.
		var s21_G00_06_005Stream0 = ctxtStream0.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_005=s21_G00_06_005Stream0.findFirst().orElse(null);
		
		Stream<IMessageBlock> ctxtStream1 = (ctxt==null)? Stream.empty() : Stream.of(ctxt);
		var s21_G00_06_010Stream1 = ctxtStream1.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_010=s21_G00_06_010Stream1.findFirst().orElse(null);
		
		Stream<IMessageBlock> ctxtStream2 = (ctxt==null)? Stream.empty() : Stream.of(ctxt);
		var s21_G00_06_011Stream2 = ctxtStream2.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_011=s21_G00_06_011Stream2.findFirst().orElse(null);
		
		IRuleResult ruleResult=null;
		
		Boolean result= false;
		
		// Java's == binds tighter than &&, so this reads (isPresent(f3) == (isAbsent(f7) &&
		// isAbsent(f8))) && (isPresent(f7) == isPresent(f8)). Example: if isPresent(f3) is true,
		// both isAbsent calls are true and both isPresent calls for f7 and f8 are false, the tests
		// are true == true and false == false, and the rule passes. If isPresent(f3) and
		// isPresent(f7) are true but isAbsent(f7) is also false, the first test becomes true ==
		// false, and the rule fails.
		result= BuiltinFunctions.isPresent(s21_G00_06_005)== 
				(BuiltinFunctions.isAbsent(s21_G00_06_010) 
						&& BuiltinFunctions.isAbsent(s21_G00_06_011)) 
				&& BuiltinFunctions.isPresent(s21_G00_06_010)==BuiltinFunctions.isPresent(s21_G00_06_011);
		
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
		return "S21.G00.06.005/CCH-11";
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
