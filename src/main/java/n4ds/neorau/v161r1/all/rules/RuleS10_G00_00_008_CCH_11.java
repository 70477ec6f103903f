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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Gestion des déclarations de type "Peut être Néant" */
public class RuleS10_G00_00_008_CCH_11 implements IRuleWithId, StructureConstants
{

	/** Code criticité */
	private final RuleCriticity ruleCriticity;
	/** Bloc de contexte de la règle */
	private final BlockDescription context; 
	/** The subject of this rule */
	private final FieldDescription subject; 
	/** Factory used to create message fields */
	private final MessageElementFactory messageElementFactory;

	/** Identifiant de la règle */
	public static final int ID = 0;

	/** Message pour le signalement */
	public static final String MESSAGE = "Un envoi ne contenant que des déclarations de nature \"14 - Message mensuel des revenus autres\" ou \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\", et de type sans individu (02 - déclaration normale sans individu ou 05 - annule et remplace sans individu) doit être qualifié d'envoi néant (02 - Envoi néant). \nUn envoi contenant au moins un signalement ou au moins une déclaration PASRAU avec des individus ne peut être qualifié d'envoi néant (02 - Envoi néant).";

	/** The StandardAccessor used to lookup the MessageSchemaElements when creating MessageFields */
	private final StandardAccessor modelAccessor;
	

	// deepest' ancestor exploitable 
	private final MessageElementDescription deepestAncestor;

	/**
	 * Construction des DataDescription, et de ce qu'il faut pour créer les messages d'erreurs
	 */
	 
	 @SuppressWarnings("unchecked")
	 public RuleS10_G00_00_008_CCH_11(StandardAccessor modelAccessor) 
	 {
		this.context = modelAccessor.getBlockDescription("S10.G00.00");
		this.subject = modelAccessor.getFieldDescription("S10.G00.00.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/** 
	 * 
	 * Accesseur à l'identifiant de la règle
	 * 
	 */
	public int getUniqueId() 
	{
		return ID;
	}

	/** 
	 * 
	 * Accesseur au bloc de contexte
	 * 
	 */
	public BlockDescription getContext() 
	{
		return context;
	}

	/** 
	 * Accesseur à la description de la donnée sujet de la règle.
	 * 
	 */
	public FieldDescription getSubject() 
	{
		return subject;
	}

	/**
	 * 
	 *  Version paramétrable par le contexte du sujet de la règle...
	 */
	@SuppressWarnings("unchecked")
	private IMessageFieldAlphanum getSubject(IMessageBlock context)
	{
        IMessageBlock ctxt = context;
		/* subject */
        IMessageFieldAlphanum s10_G00_00_008 = null;

	    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	    Stream<IMessageFieldAlphanum> s10_G00_00_008Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_00_008 = s10_G00_00_008Stream.findFirst().orElse(null);

		return s10_G00_00_008;
	}
	
	/**
	 * Permet le renseignement, à partir du block, du numéro de ligne à indiquer dans le rapport.
	 * Il s'agit du numéro de la première ligne du block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) 
	{
		return context.getFirstLine();
	}
	
	/**
	 * 
	 * Fonction principal de la règle : exécute la règle et
	 * renvoie le résultat.
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
    public IRuleResult run(IMessageBlock context) 
    {
        IMessageBlock ctxt = context; 
        IMessageBlock root = ctxt;

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s10_G00_00_008Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s10_G00_00_008 = s10_G00_00_008Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s20_G00_05Stream = ctxtStream1 == null? Stream.empty() : ctxtStream1.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_002Stream = s20_G00_05Stream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s20_G00_05_002 = s20_G00_05_002Stream.collect(Collectors.toList());

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> s20_G00_05Stream1 = ctxtStream2 == null? Stream.empty() : ctxtStream2.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = s20_G00_05Stream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());


		/* test, corps de la règle */
		IRuleResult ruleResult = null;

		Boolean result = false;

		// CCH-11 Un envoi ne contenant que des déclarations
		// de nature "14 - Message mensuel des revenus autres"
		// ou "11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO"
		// et de type sans individu
		// (02 - déclaration normale sans individu
		// ou 05 - annule et remplace sans individu)
		// doit être qualifié d'envoi néant (02 - Envoi néant).
		// Un envoi contenant au moins un signalement ou
		// au moins une déclaration PASRAU avec des individus
		// ne peut être qualifié d'envoi néant (02 - Envoi néant).
		result = Operators.eq((IMessageField<String>) s10_G00_00_008, "02") == (Operators.every(s20_G00_05_002,
				new Predicate<IMessageFieldAlphanum>()
				{
					@Override
					public boolean test(IMessageFieldAlphanum field) 
					{
						boolean result = false;
			
						// Vérification du type
						result = Operators.in((IMessageField<String>) field, Arrays.asList( new String[] { "02", "05" }));
						return result;
					}
				}) 
				&& Operators.every(s20_G00_05_001,
				new Predicate<IMessageFieldAlphanum>()
				{
					@Override
					public boolean test(IMessageFieldAlphanum field) 
					{
						boolean result = false;
			
						// Vérification de la nature
						result = Operators.in((IMessageField<String>) field, Arrays.asList( new String[] { "11", "14" }));
						return result;
					}
				}
				));

		if (result)
		{
			ruleResult = IRule.SUCCESS;
		}
		else
		{
			// Mise à jour du rapport

			if (getSubject(context) == null)
			{
				// Si le subject est absent, il faut être capable de le créer
				@SuppressWarnings("rawtypes")
				IMessageField subject = messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(), // On a besoin du FQID
					null, // La valeur n'est pas importante ici
					new SequentialLocalizer (getSubjectBestLineNumber(context))
					);
				
	  			ruleResult = new RuleFailure(
					this,
					(IMessageField<String>) subject, 
					context, 
					MESSAGE);
			}
			else 
			{
				ruleResult = new RuleFailure(
			    	this,
					(IMessageField<String>) getSubject(context), 
					context, 
					MESSAGE);
			}
		}
	    return ruleResult; 
	}

	/** 
	 * Récupération de la criticité de la règle.
	 */
	public RuleCriticity getCriticity() 
	{
		return ruleCriticity;
	}

	/** Mnémonique de la règle */ 
	@Override
	public String getCode() 
	{
		return "S10.G00.00.008/CCH-11";
	}


	/**
	 * Fonction de récupération de la liste des descriptions de données que cette règles utilisent
	 */
	public List <FieldDescription> getUsedData() 
	{
		throw new UnsupportedOperationException ("shouldn't be used");
	}

	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
