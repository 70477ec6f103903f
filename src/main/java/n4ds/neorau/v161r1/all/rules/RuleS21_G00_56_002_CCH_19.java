/*
 * Checks one S21.G00.56 block and fails it, with blocking criticity, when the alphanumeric field
 * at index 1 (S21.G00.56.002) equals "02" while the numeric field at index 7 (S21.G00.56.008)
 * is present. run extracts both fields and evaluates the condition. On failure it builds a
 * RuleFailure tied to the subject field S21.G00.56.002, found through the private getSubject
 * lookup, or to a placeholder placed at the block's first line when that field is missing. The
 * descriptions and the factory are resolved once in the constructor and shared by every run call.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * ------------------------------------------------------------------------------------<br />
 * DSL CONTEXT S21.G00.56<br />
 * No other context<br />
 * DSL SUBJECT S21.G00.56.002<br />
 * ------------------------------------------------------------------------------------<br />BLOCKING RULE :
 * when S21.G00.56.002 is "02", S21.G00.56.008 must be absent
 * ------------------------------------------------------------------------------------<br />ID:97
 * <p>
 * S21.G00.56.002/CCH-19 : si la rubrique « Type d'erreur – S21.G00.56.002 » vaut
 * « 02 - Rectification sur taux », la rubrique « Régularisation du montant de la part non
 * imposable du revenu – S21.G00.56.008 » ne doit pas être renseignée.
 * <p>
 * Origine : la règle est nommée et exécutée par ExecutorAndCleanerS21_G00_56 (avec CCH-20,
 * CCH-27, S21.G00.56.008/CCH-11, S21.G00.56.010/CCH-11 et S21.G00.56.011/CRE-11, pour les cinq
 * types de déclaration qu'il traite et sans type de déclaration), mais sa classe manquait ; son
 * contrôle est déduit de la base, aucun texte de la règle n'y figure :
 * <ul>
 * <li>elle est exécutée au niveau du bloc S21.G00.56 et non par ExecutorAndCleanerS20_G00_05 : elle
 * ne lit que des rubriques du bloc (ni nature S20.G00.05.001, ni mois principal S20.G00.05.005) ;</li>
 * <li>cet exécuteur décharge après ses règles les index 6, 7, 8 et 10 (rubriques .007, .008,
 * .009, .011) ; l'index 8 (.009) n'est lu par aucune des quatre autres règles qu'il exécute : les
 * règles CCH-19 / CCH-20 lisent donc .009 et, comme S21.G00.56.008/CCH-11, .008 ;</li>
 * <li>les règles sur le type d'erreur couvrent déjà : 01 (CCH-11), 02 (CCH-12 : .004 ou .015 et
 * .005 obligatoires), 03 (CCH-13, CCH-14), 04 (CCH-26, CCH-27), l'année du mois de l'erreur pour
 * 01 / 02 (CCH-17, CCH-22) ; les règles CCH-24 / CCH-25 (valeur 05, exécutées par aucun
 * exécuteur de la v161r1) interdisent .008 / .009 pour une rectification de la classe de revenu ;</li>
 * <li>S21.G00.56.008/CCH-11 lie la régularisation de la part non imposable à une régularisation de
 * la rémunération nette fiscale (.003), que la valeur 02 ne porte pas (CCH-12 demande .004 / .015 et
 * .005, pas .003) : pour une rectification sur taux, les régularisations de la base fiscale
 * (.008, .009) ne sont pas admises ;</li>
 * <li>numérotation : les règles sur S21.G00.56 exécutées en v161r1 ont les identifiants 91 à 104,
 * dans l'ordre de leurs codes ; 97 et 98, entre CCH-17 (96) et CCH-22 (99), ne sont pris par
 * aucune règle : CCH-19 = 97, CCH-20 = 98.</li>
 * </ul>
 * CCH-19 porte sur .008, CCH-20 sur .009 (même forme que CCH-24 / CCH-25, pour la valeur 02).
 */
public class RuleS21_G00_56_002_CCH_19 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 97;
	/**
	 * Transmis tel quel à chaque RuleFailure créée par la règle.
	 */
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"Régularisation du montant de la part non imposable du revenu - S21.G00.56.008\" alors que la rubrique \"Type d'erreur - S21.G00.56.002\" est renseignée avec la valeur \"02 - Rectification sur taux\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Tout ce dont run a besoin dans le modèle est résolu ici une fois : chaque appel de run ne lit
	 * ensuite que le bloc qu'il reçoit.
	 */
	public RuleS21_G00_56_002_CCH_19(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.56");
		subject = modelAccessor.getFieldDescription("S21.G00.56.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
		ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Rend la rubrique d'index 1 (S21.G00.56.002) du bloc si elle est alphanumérique, sinon null ;
	 * un bloc null ou une rubrique d'un autre type donnent null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		final IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_56_002 = null;
		// Un bloc null donne un flux vide : findFirst rend null au lieu de lever une exception.
		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = blockStream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

		return s21_G00_56_002;
	}

	@SuppressWarnings("Duplicates")
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock block = context; // context
		final IMessageBlock root = block;

		Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
		// Un flux par rubrique : un flux Java ne se consomme qu'une fois.
		Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = blockStream
				.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

		// Second flux sur le même bloc : rubrique d'index 7 (S21.G00.56.008), gardée si numérique.
		Stream<IMessageBlock> numBlockStream = (block == null) ? Stream.empty() : Stream.of(block);
		Stream<IMessageFieldNum> s21_G00_56_008Stream = numBlockStream
				.map(b -> b.getField(7))
				.filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

		IMessageFieldNum s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);


		IRuleResult ruleResult = null;
		Boolean result = false;

		// CCH-19 : type d'erreur "02 - Rectification sur taux" => rubrique S21.G00.56.008 absente.
		// Tout autre type, ou un type absent, réussit. Exemples : "02" sans .008 donne true et
		// SUCCESS, "02" avec .008 (même à 0) donne false et un échec, "01" avec .008 donne true.
		result = ((BuiltinFunctions.isPresent(s21_G00_56_002)) && Operators.eq((IMessageField)s21_G00_56_002,"02")) ? BuiltinFunctions.isAbsent(s21_G00_56_008) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			// L'anomalie porte sur la rubrique sujet S21.G00.56.002, relue par getSubject.
			ruleResult = new RuleFailure(this,getSubject(context),context,MESSAGE);
		}

		return ruleResult;

	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.56.002/CCH-19";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Lève toujours une exception : on ne demande pas à la règle la liste des rubriques lues.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
