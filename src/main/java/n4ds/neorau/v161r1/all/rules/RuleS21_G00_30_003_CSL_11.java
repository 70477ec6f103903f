/*
 * Validates the family name held in an S21.G00.30 block. run takes field index 2 as the name and
 * index 3 as the first name. It asks NomControleurUtil to check the name and, when a first name is
 * also present, asks CoupleNomPrenomControleurUtil to check the pair. A pair rejection is merged
 * into the name checker, so one flag and one message list decide the outcome, which is reported as
 * a blocking RuleFailure on the name field. The context and subject descriptions are resolved once
 * in the constructor and only read afterwards.
 */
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
 * Each instance is bound to one StandardAccessor, and run keeps its work in locals, so one
 * instance can check many blocks in turn.
 */
public class RuleS21_G00_30_003_CSL_11 implements IRuleWithId
    ,StructureConstants
{

    /**
     * criticité de la règle
     **/
    private final RuleCriticity ruleCriticity;

    /**
     * sous-message dans lequel s'applique la règle
     **/
    private final BlockDescription context;

    /**
     * description de la donnée étant le sujet de la règle
     **/
    private final FieldDescription subject;

    /**
     * constructeur d'élément
     **/
    private final MessageElementFactory messageElementFactory;

    /**
     * identifiant unique de la règle
     **/
    public static final int ID = 17;

    /**
     * gabarit du message si le controle échoue
     **/
    public static final String MESSAGE =
        "Error"
        ;

    /**
     * ancêtre de description le plus profond
     **/
    private MessageElementDescription deepestAncestor;

    /**
     * le model servant à la création de la règle
     **/
    private final StandardAccessor modelAccessor;

    /**
     * la liste des données parcourues par la règle
     */

    public static final String[] USED_DATA = {
        "S21.G00.30.003"
,"S21.G00.30.004"
    };

    /**
     * constructeur principal de remise des exécutions
     * de règles pour un ensemble de comparaisons
     *
    * @param modelAccessor le modèle utilisé pour la validation
    */
    public RuleS21_G00_30_003_CSL_11(StandardAccessor modelAccessor) {
        // Descriptions are looked up by code once per instance: the context names the block this
        // rule applies to, and the subject is the field it reports on.
        this.context = modelAccessor.getBlockDescription(
        "S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // The level is set once here, and since the field is final, every failure of this rule is
        // blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * surcharge le getter de l'identifiant unique de la règle
     *
     * @return l'identifiant unique
     */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /**
     * surcharge le getter de la liste des données utilisées
     *
     * @return la liste des données
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * surcharge le getter du sous-message de plus bas niveau referencé par les comparaisons
     *
     * @return l'ancêtre description de plus bas niveau contenant les données parcourues
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    /**
     * surcharge le getter du sous-message contenant la donnée sujet de la règle
     *
     * @return le sous-message contenant la donnée concernée
     */
    @Override
    public BlockDescription getContext() {
        return context;
    }



    /**
     * surcharge le getter de criticité
     *
     * @return criticité
     */
    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    /**
     * surcharge le getter de code de vérification de la grammaire en cours de lecture
     *
     * @return code de la règle
     */
    @Override
    public String getCode() {
        // The code pairs the subject id with the check name. run never uses MESSAGE, because its
        // failures carry the checkers' own text.
        return "S21.G00.30.003/CSL-11";
    }

    /**
     * surcharge le getter de sujet de vérification dans la grammaire en cours de lecture
     *
     * @return description de la donnée médiatrice du contrôle
     */
    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * extraction du sujet du contrôle à partir du sous-message le contenant
     *
     * @param context sous-message de référence dans le sous-message racine
     * @return cloisonne la récupération de la donnée et la retourne dans une méthode nommée
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {

        final IMessageBlock ctxt = context;

        IMessageFieldAlphanum s21_G00_30_003 = null;

        // A null block gives an empty stream, so the lookup ends in null instead of a
        // NullPointerException.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Reads index 2, the field that run treats as the name. A missing field, or one that is
        // not alphanumeric, is filtered away and yields null.
        final Stream<IMessageFieldAlphanum> s21_G00_30_003Stream =
        ctxtStream
                .map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        s21_G00_30_003 = s21_G00_30_003Stream.findFirst().orElse(null);

        return s21_G00_30_003;
    }

    /**
     * méthode de calcul du numéro de ligne du message
     *
     * @param context sous-message de référence dans le sous-message racine
     * @return première ligne du sous-message
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // Needs a non-null block, and gives the block's first line rather than the line of any
        // field inside it.
        return context.getFirstLine();
    }

    /**
     * execution de la règle
     * le contrôle du bloc se fait si le nom est présent, sinon on retourne immédiatement un succès
     *
     * @param block le bloc à contrôler
     * @return un résultat d'exécution de règle en succès ou en echec
     */
    @Override
    public IRuleResult run(IMessageBlock block) {

        // Fields are taken by position in the block and are null-checked below before any use.
        IMessageField<?> nomFamilleTraite = block.getField(2);
        IMessageField<?> prenomTraite = block.getField(3);

        // New checkers are made for every call because each one gathers a flag and a message list
        // as it works; reusing them would mix the results of different blocks.
        NomControleurUtil controleur = new NomControleurUtil();
        CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

        if (nomFamilleTraite!= null && nomFamilleTraite.getValueAsString()!=null) {
            String nom = nomFamilleTraite.getValueAsString();
            // The name is checked on its own first, whatever the first name holds.
            controleur.controleNom(nom);
            // The pair check needs both values. Without a first name, controleur2 stays as
            // constructed and adds no message.
            if (prenomTraite != null && prenomTraite.getValueAsString()!=null) {

                String prenom=prenomTraite.getValueAsString();
                controleur2.controleCoupleNomPrenom(nom,prenom);
                // A failed pair check is folded into controleur: its flag is forced to false and
                // each pair message is appended, because the failure text below is built from
                // controleur's list alone.
                if (!controleur2.getResultatRetourControle()) {
                    controleur.setResultatRetourControle(false);
                    for (String msg: controleur2.getMessagesRetourControle()) {
                        controleur.getMessagesRetourControle().add(msg);
                    }

                }
            }
            // The non-short-circuit & reads both flags, and the block fails if either is false.
            // Example: the name passes and the pair fails, so controleur was set to false above
            // and a failure carrying the pair messages is returned.
            if (!(controleur.getResultatRetourControle() & controleur2.getResultatRetourControle())) {

                // The failure is attached to the name field even when only the pair check
                // objected, and its text is the joined message list rather than MESSAGE.
                return new RuleFailure(this, nomFamilleTraite, block, controleur.messagesRetourControleToString());

            } else {
                return IRule.SUCCESS;
            }
        }
        // Reached when the name field or its value is null; the first name is then never examined.
        return IRule.SUCCESS;
    }


}
