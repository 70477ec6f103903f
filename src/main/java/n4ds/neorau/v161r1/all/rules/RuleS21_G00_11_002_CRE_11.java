/*
 * Checks field S21.G00.11.002 of block S21.G00.11 against a reference table, in the form of the
 * other CRE rules: an absent field passes. The v161r1 standard has no rubrique S21.G00.11.002
 * (StdIdxBlocksFields.S21_G00_11 gives it no index; index 1 is S21.G00.11.003), so no field of the
 * block is read: the field is always absent and run always returns IRule.SUCCESS. The failure
 * branch is kept in the siblings' form but is never reached.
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
 * S21.G00.11.002/CRE-11 : contrôle référentiel de la rubrique S21.G00.11.002 (bloc S21.G00.11).
 * <p>
 * Origine : la règle est nommée et exécutée par ExecutorAndCleanerS21_G00_11 (juste après
 * S21.G00.11.001/CME-11, pour tous les types de déclaration qu'il traite et sans type de
 * déclaration), mais sa classe manquait. Elle est écrite sur le modèle des règles CRE du projet
 * (RuleS21_G00_11_015_CRE_11, RuleS21_G00_06_010_CRE_11...) : rubrique absente, succès ;
 * rubrique présente, sa valeur doit figurer dans une table de référence.
 * <p>
 * La rubrique S21.G00.11.002 n'existe pas dans la norme v161r1 (StdIdxBlocksFields.S21_G00_11 ne
 * lui donne aucun index : l'index 1 est celui de S21.G00.11.003 ; le sujet
 * getFieldDescription("S21.G00.11.002") vaut null) : aucune rubrique du bloc n'est lue, la
 * rubrique est toujours absente et la règle réussit toujours (IRule.SUCCESS). Aucune table de
 * référence n'est nommée pour cette rubrique dans la base : la règle n'en consulte aucune.
 */
public class RuleS21_G00_11_002_CRE_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;

	private final BlockDescription context;

	/**
	 * Description de la rubrique S21.G00.11.002 : null, la rubrique n'est pas dans la norme v161r1.
	 */
	private final FieldDescription subject;

	/**
	 * Used only on the failure path, to create a placeholder field.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * This rule's ID (valeur libre prise à la suite des derniers identifiants ajoutés, 140 à 148,
	 * et de S21.G00.06.003/CRE-11, 149)
	 */
	public static final int ID = 150;

	/**
	 * This rule's default message (texte des règles CRE du projet, sans nom de table : aucune
	 * table n'est connue pour cette rubrique)
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de référence. Ceci n'est pas admis.";

	/**
	 * Deepest ancestor element of this rule
	 */
	private final MessageElementDescription deepestAncestor;

	/**
	 * Accessor for Model elements
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Constructor
	 *
	 * @param modelAccessor the model accessor
	 */
	public RuleS21_G00_11_002_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Resolved from the block code S21.G00.11 through getFieldDescription, and returned by
		// getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		// @formatter:off
		this.ruleCriticity = RuleCriticity.BLOCKING;
		// @formatter:on
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * La rubrique S21.G00.11.002 n'a pas d'index dans le bloc S21.G00.11 de la norme v161r1 : aucune
	 * rubrique du bloc n'est lue (l'index 1 porte S21.G00.11.003), le résultat est toujours null
	 * (rubrique absente).
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_11_002;
		s21_G00_11_002 = null;

		return s21_G00_11_002;
	}

	/**
	 * Gives the line used to place the placeholder field: the block's first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <pre>
	 * NeorauV161r1 depth 1: Bloc : S21.G00.11  rubrique traitee : S21.G00.11.002 (hors norme v161r1)
	 * </pre>
	 */
	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock rootBlock = context;
		// Rubrique hors norme v161r1 : toujours absente du bloc.
		IMessageFieldAlphanum s21_G00_11_002 = getSubject(rootBlock);

		// Every branch below assigns this before the return, so it is never returned as null.
		IRuleResult ruleResult = null;
		Boolean result = false;

		// rubrique absente : succès (forme des règles CRE). La rubrique n'étant pas dans la norme,
		// elle est toujours absente : le résultat vaut toujours true.
		result = BuiltinFunctions.isAbsent(s21_G00_11_002);
		if (result) {

			ruleResult = IRule.SUCCESS;
		} else {
			// Branche des règles CRE soeurs, jamais atteinte ici (la rubrique est toujours absente).
			if (getSubject(context) == null) {
				// Creates a field from the subject's fully qualified id with a null value, placed by a
				// SequentialLocalizer at the block's first line.
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

				ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);

			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

			}
		}

		return ruleResult;

	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * element Code
	 */
	@Override
	public String getCode() {
		// Joins the field code and the rule code with a slash, in the form field/rule.
		return "S21.G00.11.002/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, like every rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
