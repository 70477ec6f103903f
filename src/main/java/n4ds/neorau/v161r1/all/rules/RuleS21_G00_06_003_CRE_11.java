/*
 * Checks field S21.G00.06.003 of an S21.G00.06 block against a reference table, in the form of the
 * other CRE rules: an absent field passes. The v161r1 standard has no rubrique S21.G00.06.003
 * (StdIdxBlocksFields.S21_G00_06 gives it no index), so no field of the block is read: the field
 * is always absent and run always returns IRule.SUCCESS. The failure branch is kept in the
 * siblings' form but is never reached.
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

/**
 * S21.G00.06.003/CRE-11 : contrôle référentiel de la rubrique S21.G00.06.003 (bloc S21.G00.06).
 * <p>
 * Origine : la règle est nommée et exécutée par ExecutorAndCleanerS21_G00_06 (juste après
 * S21.G00.06.002/CSL-11, pour les types de déclaration mensuel et transitoire, avec ou sans
 * individu, et sans type de déclaration ; pas pour le signalement amorçage), mais sa classe
 * manquait. Elle est écrite sur le modèle des règles CRE du projet (RuleS21_G00_06_010_CRE_11,
 * RuleS21_G00_11_015_CRE_11...) : rubrique absente, succès ; rubrique présente, sa valeur doit
 * figurer dans une table de référence.
 * <p>
 * La rubrique S21.G00.06.003 n'existe pas dans la norme v161r1 (StdIdxBlocksFields.S21_G00_06 ne
 * lui donne aucun index ; le sujet getFieldDescription("S21.G00.06.003") vaut null) : aucune
 * rubrique du bloc n'est lue, la rubrique est toujours absente et la règle réussit toujours
 * (IRule.SUCCESS). Aucune table de référence n'est nommée pour cette rubrique dans la base : la
 * règle n'en consulte aucune.
 */
public class RuleS21_G00_06_003_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	/**
	 * Description de la rubrique S21.G00.06.003 : null, la rubrique n'est pas dans la norme v161r1.
	 */
	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ;
	/**
	 * Identifiant numérique rendu par getUniqueId, distinct du code texte de getCode. Valeur libre
	 * prise à la suite des derniers identifiants ajoutés (140 à 148).
	 */
	public static final int ID = 149 ;

	/**
	 * Texte des règles CRE du projet, sans nom de table : aucune table n'est connue pour cette
	 * rubrique.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de référence. Ceci n'est pas admis." ;

	private final MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor ;

	public RuleS21_G00_06_003_CRE_11(StandardAccessor modelAccessor)  {

		// Les descriptions sont résolues une fois par instance.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor) ;
		this.modelAccessor = modelAccessor ;
		
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06") ;
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
	    return context ;
	}
	public FieldDescription getSubject() {
		return subject ;
	}
	
	/**
	 * La rubrique S21.G00.06.003 n'a pas d'index dans le bloc S21.G00.06 de la norme v161r1 : aucune
	 * rubrique du bloc n'est lue (lire un autre index lirait une autre rubrique), le résultat est
	 * toujours null (rubrique absente).
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageFieldAlphanum s21_G00_06_003 = null ;
	
		return s21_G00_06_003;
	}
	
	/**
	 * Ligne d'un champ créé pour le rapport ; le bloc doit être non null.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	

	@Override
	public IRuleResult run(IMessageBlock context) {

		
		IMessageBlock ctxt = context;
		IMessageBlock root =  ctxt;


		// Rubrique hors norme v161r1 : toujours absente du bloc.
		IMessageFieldAlphanum s21_G00_06_003 = getSubject(ctxt);
		
		IRuleResult ruleResult = null;

		Boolean result = false ;

		// rubrique absente : succès (forme des règles CRE). La rubrique n'étant pas dans la norme,
		// elle est toujours absente : le résultat vaut toujours true.
		result = BuiltinFunctions.isAbsent(s21_G00_06_003);

		if( result )
			ruleResult = IRule.SUCCESS ;
		else if( getSubject(context) == null ){
			// Branche des règles CRE soeurs, jamais atteinte ici (la rubrique est toujours absente).
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId() , null, new SequentialLocalizer(getSubjectBestLineNumber(context)) ) ;
			ruleResult = new RuleFailure(this, subject, context,
					MESSAGE);
		}
		else
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject( context ), context, 
				MESSAGE);

		return ruleResult ;
	}




	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code texte de la règle (rubrique/contrôle), distinct de l'identifiant numérique.
		return "S21.G00.06.003/CRE-11";
	}

	public List<FieldDescription> getUsedData() {
		// Lève toujours UnsupportedOperationException, comme toutes les règles.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
