package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldAlphanum;

import java.util.Collections;
import java.util.List;

/**
  * Règle pour vérifier que la rubrique S21.G00.30.307 est absente
  */
public class RuleS21_G00_30_307_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Criticité de la règle
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Le bloc sur lequel porte la validation
	 */
	private final Block context;
	/**
	 * La donnée sur laquelle porte la règle si elle ne porte pas sur le bloc lui-même
	 */
	private final Field subject;

	/**
	  * Instance de MessageElementFactory permettant de créer les MessageElement quand la règle est en échec
	  */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifiant de la règle
	 */
	public final static int ID = 54;

	/**
	 * Texte retourné en cas de non-conformité
	 */
	public final static String MESSAGE = "Rubrique interdite";

	/**
	 * L'élément le plus profond (le plus imbriqué) dans l'arbre du document de déclaration
	 */
	private final MessageElement deepestAncestor;
	
	/**
	  * Les données utilisées par cette règle
	  */
	private final List<Field> usedData;

	private final ModelAccessorWithNomenclaturesHandling modelAccessor;
	/**
	* Constructeur
	* 
	* @param modelAccessor Accesseur aux informations du modèle de déclaration
	*/
	public RuleS21_G00_30_307_CCH_11(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S21.G00.30");
		this.subject = modelAccessor.getField("S21.G00.30.307");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		usedData = Collections.unmodifiableList(Lists.newArrayList(modelAccessor.getField("S21.G00.30.307")));
		
		deepestAncestor = modelAccessor.getField("S21.G00.30");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	

	/**
	 * Retourne l'identifiant de la règle
	 * 
	 * @return l'identifiant de la règle
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}
	

	/**
	 * Le bloc sur lequel porte la validation
	 * @return le bloc sur lequel porte la validation
	 */
	public Block getContext() {
		return context;
	}

	/**
	 * La donnée sur laquelle porte la règle si elle ne porte pas sur le bloc lui-même
	 * @return la donnée sur laquelle porte la règle si elle ne porte pas sur le bloc lui-même
	 */
	public Field getSubject() {
		return subject;
	}

	private MessageFieldAlphanum getSubject(final MessageBlock context) {
		MessageFieldAlphanum field = null;
		field = context == null ? null : (MessageFieldAlphanum)context.getField(25);
		return field;
	}

	private int getSubjectBestLineNumber(final MessageBlock context) {
		int lineNumber;
		lineNumber = context.getFirstLine();
		return lineNumber;
	}


	@Override
	/**
	 * Méthode de validation de la règle d'id 54 (S21.G00.30.307/CCH-11) :
	 * la rubrique S21.G00.30.307 doit être absente du bloc S21.G00.30.
	 */
	public IRuleResult run(final MessageBlock context) {
		final MessageFieldAlphanum field = context == null ? null : (MessageFieldAlphanum)context.getField(25);
		IRuleResult ruleResult = null;
		Boolean result = false;
	
		result =  BuiltinFunctions.isAbsent(field);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} 
		else {
			if (getSubject(context) == null) {
				final MessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); 
				ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
			}
			else {
				ruleResult = new RuleFailure(this, (MessageField)getSubject(context), context, MESSAGE);
			}
		} 
	
		return ruleResult;
	}

	/**
	 * Retourne la criticité sous forme d'un code définit dans RuleCriticity
	 * 
	 * @return criticité
	 */
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	

	/**
	 * Retourne le code de la règle de validation
	 * 
	 * Chaîne de caractère qui identifie la règle
	 * 
	 * @return Le code de la règle de validation
	 */
	@Override
	public String getCode() {
		return "S21.G00.30.307/CCH-11"; 
	}
	
	/**
	  * Retourne les données utilisées par cette règle.
	  * @return les données utilisées par cette règle
	  */
	@Override
	public List<Field> getUsedData() {
		return usedData;
	}
	
	/**
	 * Retourne l'élément le plus profond (le plus imbriqué) dans l'arbre du document de déclaration impliqué par la règle.
	 * 
	 * @return l'élément le plus profond (le plus imbriqué) dans l'arbre du document de déclaration impliqué par la règle
	 */
	@Override
	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}
}
