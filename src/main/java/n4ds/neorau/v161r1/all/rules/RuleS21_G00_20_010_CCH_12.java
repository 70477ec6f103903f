/*
 * Checks one S21.G00.20 block: when the payment mode field read at index 7 equals "05", the
 * alphanumeric field at index 3 must be present, and any other block passes. The constructor
 * resolves the block and field descriptions once from the model accessor. run then reads both
 * fields straight from the block it is given and returns either IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. A failure is always attached to the payment mode field, either
 * found again through getSubject(IMessageBlock) or rebuilt as an empty placeholder from the
 * subject description.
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
 * Si mode de paiement = 05 alors IBAN (S21.G00.20.004) obligatoire
 *
 * @see StructureConstants
 */
public class RuleS21_G00_20_010_CCH_12 
        implements IRuleWithId, StructureConstants {

	// Propriétés de la règle
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	
	private final BlockDescription context;
	/**
	 * Description of the payment mode field; its fully qualified id names the placeholder field
	 * built when a failure has no real subject field.
	 */
	private final FieldDescription subject;
	/**
	 * Builds that placeholder field. Each rule instance gets its own factory, made from the same
	 * accessor.
	 */
	private final MessageElementFactory messageElementFactory;

	// Variables statiques de la règle
	
	// Le code de la règle 
	public static final int ID = 34;
	
	// Le message qui arrive en cas d'échec
	public static final String MESSAGE = "Vous n'avez pas renseigné la rubrique  IBAN. Celle-ci est obligatoire pour les paiements par prélèvement SEPA.";
	
	// L'ancêtre le plus profond de la règle
	private final MessageElementDescription deepestAncestor;

	// Accesseur du modèle
	private final StandardAccessor modelAccessor;

	// Constructeur de la règle
	public RuleS21_G00_20_010_CCH_12(final StandardAccessor modelAccessor) {
		// Both lookups run once here, so every call to run reuses the same descriptions.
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
		// Reads the same index 7 with the same type check as run, so it returns the field run
		// tested. It is null when the block is null or holds no alphanumeric field there.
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
		// The caller must pass a non-null block, because the line is read directly from it.
		return context.getFirstLine();
	}
	
	// Exécution de la règle
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		// Cas où le sujet est un élément de bloc (et non le bloc lui-même)
		final Stream<IMessageBlock> rootStream=((context!=null)?(Stream.of(context)):(Stream.empty()));
	
		// Filtrage du S21.G00.20.010
		final Stream<IMessageFieldAlphanum> s21_G00_20_010Stream=rootStream.map(e -> e.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		// Null unless the block has an alphanumeric field at index 7.
		final IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);			
		// Filtrage du S21.G00.20.004
		final Stream<IMessageBlock> rootStream1=((context!=null)?(Stream.of(context)):(Stream.empty()));
		// findFirst consumes a stream, so a fresh one-element stream is built for this second
		// lookup; reusing rootStream would throw IllegalStateException.
		final Stream<IMessageFieldAlphanum> s21_G00_20_004Stream=rootStream1.map(e -> e.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		final IMessageFieldAlphanum s21_G00_20_004 = s21_G00_20_004Stream.findFirst().orElse(null);			
		IRuleResult ruleResult = null;
		Boolean result = false;
		
		// <result> doit être VRAI en cas de succès, et FAUX en cas d'échec !
		// Si le mode de paiement vaut 05, l'IBAN doit être présent
		result = BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField) s21_G00_20_010, "05")?BuiltinFunctions.isPresent(s21_G00_20_004):true;
		
		// The condition above parses as (mode present && mode equals "05") ? index 3 present :
		// true, so an absent mode or any other mode passes. Example: mode "05" with nothing at
		// index 3 gives false and a failure, while mode "02" gives true whatever index 3 holds.
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		// Sujet absent : création d'un élément de sujet localisé sur la première ligne du bloc
		else if (getSubject(context)==null){
			// Empty field located at the block's first line, so the failure can still be reported
			// against the payment mode field.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null , new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure( this, subject, context, MESSAGE);
		}
		// Sinon calcul de l'élément sujet standard
		else {
			// getSubject(context) repeats the index 7 lookup instead of reusing s21_G00_20_010.
			ruleResult = new RuleFailure( this, getSubject(context), context, MESSAGE);
		};
		
		return ruleResult;
	}

	// Accesseurs divers
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		// Set to BLOCKING by the constructor.
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Text code made of the subject field id and the check label, separate from the numeric ID
		// 34.
		return "S21.G00.20.010/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}	

	// Méthode pour donner l'ancêtre le plus profond concerné par la règle 
	public MessageElementDescription getDeepestAncestor() {
		// Resolved in the constructor from the S21.G00.20 identifier.
		return deepestAncestor;
	}
}
