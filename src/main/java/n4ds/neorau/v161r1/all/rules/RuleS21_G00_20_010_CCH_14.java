/*
 * Enforces on one S21.G00.20 block that a payment mode of "06", read from the alphanumeric field
 * at index 7, comes with a numeric field at index 4 that is present and equal to zero. Blocks with
 * no mode or another mode pass. The constructor looks up the descriptions once. run reads both
 * fields from the given block, computes a single boolean, and returns IRule.SUCCESS or a blocking
 * RuleFailure with MESSAGE. The failure targets the payment mode field, or an empty placeholder
 * made from the subject description and placed on the block's first line when that field cannot be
 * found.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Si mode de paiement = 06 Alors montant du versement = 0
 *
 * @see StructureConstants
 */
public class RuleS21_G00_20_010_CCH_14 
        implements IRuleWithId, StructureConstants {

	// Propriétés de la règle
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	/**
	 * Payment mode description; its fully qualified id names the placeholder subject field.
	 */
	private final FieldDescription subject;
	/**
	 * Creates the placeholder field, made from this rule's accessor.
	 */
	private final MessageElementFactory messageElementFactory;

	// Variables statiques de la règle
	
	// Le code de la règle 
	public static final int ID = 36;
	
	// Le message qui arrive en cas d'échec
	public static final String MESSAGE = "Vous avez renseigné le \"Mode de paiement - S21.G00.20.010\" avec la valeur \"06 - versement réalisé par un autre établissement\", sans renseigner la rubrique \"Montant du versement - S21.G00.20.005\" à \"0.00\". Ceci n'est pas admis.";
	
	// L'ancêtre le plus profond de la règle
	private final MessageElementDescription deepestAncestor;

	// Accesseur du modèle
	private final StandardAccessor modelAccessor;

	// Constructeur de la règle
	public RuleS21_G00_20_010_CCH_14(final StandardAccessor modelAccessor) {
		// Looked up once, so each run call only reads the block.
		context  = modelAccessor.getBlockDescription("S21.G00.20");
		subject  = modelAccessor.getFieldDescription("S21.G00.20.010");
		messageElementFactory = new MessageElementFactory(modelAccessor);								
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
		ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
	}

	// Accesseurs divers
	public int getUniqueId() { return ID; }
	public BlockDescription getContext() { return context; }
	public FieldDescription getSubject() { return subject; }

	// Récupération de l'objet sujet de la règle
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		// Repeats run's index 7 lookup with the same alphanumeric filter; null for a null block or
		// a missing or non-alphanumeric field.
		IMessageFieldAlphanum result=null;
		// Cas où le sujet est un élément de bloc (et non le bloc lui-même)
		final Stream<IMessageBlock> parentBlockStream=((context!=null)?(Stream.of(context)):(Stream.empty()));
		// Filtrage du S21.G00.20.010
		final Stream<IMessageFieldAlphanum> s21_G00_20_010Stream=parentBlockStream.map(e -> e.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		// S21.G00.20.010 est facultatif ...
		result = s21_G00_20_010Stream.findFirst().orElse(null);
		return result;
	}
	
	// Récupération d'un numéro de ligne pour le sujet (utilisé pour la construction d'un élément de sujet)
	private int getSubjectBestLineNumber(final IMessageBlock context){
		// The block must be non-null, since its first line is read directly.
		return context.getFirstLine();
	}
	
	// Exécution de la règle
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		// Cas où le sujet est un élément de bloc (et non le bloc lui-même)
		final Stream<IMessageBlock> rootStream=((context!=null)?(Stream.of(context)):(Stream.empty()));
	
		// Filtrage du S21.G00.20.010
		final Stream<IMessageFieldAlphanum> s21_G00_20_010Stream=rootStream.map(e -> e.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		// Null unless index 7 holds an alphanumeric field.
		final IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);			
		// Filtrage du S21.G00.20.005
		final Stream<IMessageBlock> rootStream1=((context!=null)?(Stream.of(context)):(Stream.empty()));
		// Numeric filter here, unlike index 7. A non-numeric field at index 4 is dropped, leaves
		// s21_G00_20_005 null and so fails the rule when the mode is "06". A fresh stream is
		// needed because findFirst consumed the first one.
		final Stream<IMessageFieldNum> s21_G00_20_005Stream=rootStream1.map(e -> e.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldNum s21_G00_20_005 = s21_G00_20_005Stream.findFirst().orElse(null);			
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// <result> doit être VRAI en cas de succès, et FAUX en cas d'échec !
		// Si le mode de paiement vaut 06, le montant du versement doit être présent et égal à 0
		result = BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField) s21_G00_20_010, "06")?BuiltinFunctions.isPresent(s21_G00_20_005) && Operators.eq((IMessageField) s21_G00_20_005, BigDecimal.valueOf(0L)):true;
		
		// The condition parses as (mode present && mode equals "06") ? (amount present && amount
		// equals 0) : true. Because of the short-circuit, a missing amount fails before the
		// comparison. Example: mode "06" with amount 150 fails, while mode "05" passes whatever
		// the amount.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		// Sujet absent : création d'un élément de sujet localisé sur la première ligne du bloc
		else if (getSubject(context)==null){
			// Null-valued field for the payment mode, located at the block's first line.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null , new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure( this, subject, context, MESSAGE);
		}
		// Sinon calcul de l'élément sujet standard
		else {
			// The subject is fetched again through getSubject(context), not taken from
			// s21_G00_20_010.
			ruleResult = new RuleFailure( this, getSubject(context), context, MESSAGE);
		};
		
		return ruleResult;
	}

	// Accesseurs divers
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		// Fixed to BLOCKING at construction.
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code made of the subject field id and the check label, alongside the numeric ID 36.
		return "S21.G00.20.010/CCH-14";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	

	// Méthode pour donner l'ancêtre le plus profond concerné par la règle 
	public MessageElementDescription getDeepestAncestor() {
		// Taken from the S21.G00.20 identifier in the constructor.
		return deepestAncestor;
	}
}
