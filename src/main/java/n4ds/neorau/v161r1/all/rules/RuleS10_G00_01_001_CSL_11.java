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

/** Contrôle de la clé SIREN de l'émetteur */
public class RuleS10_G00_01_001_CSL_11 implements IRuleWithId, StructureConstants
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
	public static final int ID = 1;

	/** Message pour le signalement */
	public static final String MESSAGE = "Le SIREN de l'émetteur ne respecte pas la clé SIREN.";

	/** The StandardAccessor used to lookup the MessageSchemaElements when creating MessageFields */
	private final StandardAccessor modelAccessor;
	

	// deepest' ancestor exploitable 
	private final MessageElementDescription deepestAncestor;

	/**
	 * Construction des DataDescription, et de ce qu'il faut pour créer les messages d'erreurs
	 */
	 
	 @SuppressWarnings("unchecked")
	 public RuleS10_G00_01_001_CSL_11(StandardAccessor modelAccessor) 
	 {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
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
        IMessageFieldAlphanum s10_G00_01_001 = null;

	    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
	    Stream<IMessageFieldAlphanum> s10_G00_01_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s10_G00_01_001 = s10_G00_01_001Stream.findFirst().orElse(null);

		return s10_G00_01_001;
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
		Stream<IMessageFieldAlphanum> s10_G00_01_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s10_G00_01_001 = s10_G00_01_001Stream.findFirst().orElse(null);

		/* test */
		IRuleResult ruleResult = null;

		Boolean result = false;

		// Exécution de la règle
		 
		result =
				 ExternalFunctions.isSiren (s10_G00_01_001 == null ? null : (IMessageFieldAlphanum) s10_G00_01_001);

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
		return "S10.G00.01.001/CSL-11";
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
