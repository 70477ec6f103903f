package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
 * {{S10.G00.01.004}} Contrôle de la ligne de voie - {{CSL-11}}
 */
public class RuleS10_G00_01_004_CSL_11 implements IRuleWithId, StructureConstants {

    /**
     * Code criticité
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Bloc de contexte de la règle
     */
    private final BlockDescription context;

    /**
     * The subject of this rule
     */
    private final FieldDescription subject;

    /**
     * Factory used to create message fields
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Identifiant de la règle
     */
    public static final int ID = 21;

    /**
     * Message pour le signalement
     */
    public static final String MESSAGE = "Error";

    // deepest' ancestor exploitable
    private MessageElementDescription deepestAncestor;

    /**
     * The StandardAccessor used to lookup the MessageSchemaElements when creating
     * MessageFields
     */
    private final StandardAccessor modelAccessor;

    /**
     * Liste des données utilisées (Fields)
     */
    public static final String[] USED_DATA = {"S10.G00.01.004"};

    /**
     * Construction des DataDescription, et de ce qu'il faut pour créer les messages
     * d'erreurs
     */
    @SuppressWarnings("unchecked")
    public RuleS10_G00_01_004_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S10.G00.01");
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Accesseur à l'identifiant de la règle
     *
     */
    public int getUniqueId() {
        return ID;
    }


    /**
     * Fonction de récupération de la liste des descriptions de données que cette
     * règles utilisent
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

    /**
     * Accesseur au bloc de contexte
     *
     */
    public BlockDescription getContext() {
        return this.context;
    }

    /**
     * Récupération de la criticité de la règle.
     */
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * Mnémonique de la règle
     */
    @Override
    public String getCode() {
        return "S10.G00.01.004/CSL-11";
    }

    /**
     * Accesseur à la description de la donnée sujet de la règle.
     *
     */
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     *
     * Version paramétrable par le contexte du sujet de la règle...
     */
    @SuppressWarnings("unchecked")
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        /* subject */
        IMessageFieldAlphanum s10_G00_01_004 = null;

        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s10_G00_01_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s10_G00_01_004 = s10_G00_01_004Stream.findFirst().orElse(null);

        return s10_G00_01_004;
    }

    /**
     * Permet le renseignement, à partir du block, du numéro de ligne à indiquer
     * dans le rapport. Il s'agit du numéro de la première ligne du block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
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
    public IRuleResult run(IMessageBlock block) {

    	// Extraction de la rubrique traitée
        IMessageField<?> rubriqueTraitee = block.getField(3);

		// Appel du contrôle
        LigneVoieUtil controleur = new LigneVoieUtil();

        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null ){
        	controleur.controleLigneVoie(rubriqueTraitee.getValueAsString());

            if (!controleur.getResultatRetourControle()){

                return  new RuleFailure(
                    	this,
                    	(IMessageField<String>) rubriqueTraitee, 
                    	block, 
                    	controleur.messagesRetourControleToString());
            }

        	return IRule.SUCCESS;
         }

        return IRule.SUCCESS;

    }
}
