/*
 * Validates one S21.G00.20 block: a payment mode of "06" in the alphanumeric field at index 7
 * requires the alphanumeric field at index 9 to be present. Every other block passes. The
 * descriptions are looked up once at construction. Each run call reads the two fields from the
 * block itself and yields IRule.SUCCESS or a blocking RuleFailure with MESSAGE. That failure
 * always targets the payment mode field, either the one actually in the block or an empty
 * placeholder built from the subject description and placed on the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Si mode de paiement = 06 alors S21.G00.20.012 obligatoire
 *
 * @see StructureConstants
 */
public class RuleS21_G00_20_010_CCH_13 
        implements IRuleWithId, StructureConstants {

	// Propriétés de la règle
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	/**
	 * Payment mode description, returned by getSubject(); its fully qualified id is used to build
	 * the placeholder subject field.
	 */
	private final FieldDescription subject;
	/**
	 * Factory for the placeholder field, built from the accessor this rule receives.
	 */
	private final MessageElementFactory messageElementFactory;

	// Variables statiques de la règle
	
	// Le code de la règle 
	public static final int ID = 35;
	
	// Le message qui arrive en cas d'échec
	public static final String MESSAGE = "Le mode de paiement est renseigné à \"06 - versement réalisé par un autre établissement\", donc le SIRET payeur (S21.G00.20.012) doit être obligatoirement renseigné.";
	
	// L'ancêtre le plus profond de la règle
	private final MessageElementDescription deepestAncestor;

	// Accesseur du modèle
	private final StandardAccessor modelAccessor;

	// Constructeur de la règle
	public RuleS21_G00_20_010_CCH_13(final StandardAccessor modelAccessor) {
		// Resolved once here, so run never queries the model accessor.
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
		// Same index 7 lookup and type filter as in run. The result is null for a null block or
		// when index 7 holds no alphanumeric field.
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
		// Requires a non-null block; the first line of the block locates the placeholder subject.
		return context.getFirstLine();
	}
	
	// Exécution de la règle
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		// Cas où le sujet est un élément de bloc (et non le bloc lui-même)
		final Stream<IMessageBlock> rootStream=((context!=null)?(Stream.of(context)):(Stream.empty()));
	
		// Filtrage du S21.G00.20.010
		final Stream<IMessageFieldAlphanum> s21_G00_20_010Stream=rootStream.map(e -> e.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		// Stays null when index 7 is missing or is not an alphanumeric field.
		final IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);			
		// Filtrage du S21.G00.20.012
		final Stream<IMessageBlock> rootStream1=((context!=null)?(Stream.of(context)):(Stream.empty()));
		// The first stream was consumed by findFirst, so a new one is built to read index 9.
		final Stream<IMessageFieldAlphanum> s21_G00_20_012Stream=rootStream1.map(e -> e.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);			
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// <result> doit être VRAI en cas de succès, et FAUX en cas d'échec !
		// Si le mode de paiement vaut 06, le SIRET payeur doit être présent
		result = BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField) s21_G00_20_010, "06")?BuiltinFunctions.isPresent(s21_G00_20_012):true;
		
		// The condition parses as (mode present && mode equals "06") ? index 9 present : true.
		// Example: mode "06" with index 9 empty gives false and a failure; mode "05" or no mode
		// gives true whatever index 9 holds.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		// Sujet absent : création d'un élément de sujet localisé sur la première ligne du bloc
		else if (getSubject(context)==null){
			// Value left null; only the field id and the line from getSubjectBestLineNumber locate
			// the reported error.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null , new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure( this, subject, context, MESSAGE);
		}
		// Sinon calcul de l'élément sujet standard
		else {
			// The subject comes from a second index 7 lookup rather than from s21_G00_20_010.
			ruleResult = new RuleFailure( this, getSubject(context), context, MESSAGE);
		};
		
		return ruleResult;
	}

	// Accesseurs divers
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		// Always BLOCKING, fixed in the constructor.
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code joining the subject field id and the check label; ID 35 is the numeric identifier.
		return "S21.G00.20.010/CCH-13";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	

	// Méthode pour donner l'ancêtre le plus profond concerné par la règle 
	public MessageElementDescription getDeepestAncestor() {
		// Built from the S21.G00.20 identifier when the rule is constructed.
		return deepestAncestor;
	}
}
