/*
 * Validates the first name held in an S21.G00.30 block. run takes field index 3 as the first name
 * and index 1 as the name. It has PrenomControleurUtil check the first name and, when a name value
 * exists too, has CoupleNomPrenomControleurUtil check the pair. Pair messages and the pair verdict
 * are copied into the first-name checker, whose flag and joined messages decide a blocking
 * RuleFailure on the first-name field. Descriptions for the block and for S21.G00.30.004 are
 * resolved once in the constructor.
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
 * run holds all its working state in locals, so a single instance can be applied to any number of
 * blocks.
 */
public class RuleS21_G00_30_004_CSL_11 implements IRuleWithId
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
    public static final int ID = 27;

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
        "S21.G00.30.002"
,"S21.G00.30.004"
    };

    /**
     * constructeur principal de remise des exécutions
     * de règles pour un ensemble de comparaisons
     *
    * @param modelAccessor le modèle utilisé pour la validation
    */
    public RuleS21_G00_30_004_CSL_11(StandardAccessor modelAccessor) {
        // The block and subject descriptions come from the model once, when the rule is built, not
        // on every run.
        this.context = modelAccessor.getBlockDescription(
        "S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // Fixed here on a final field, so this rule can only ever report blocking failures.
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
        // The code joins the subject id and the check name. Failures from run use the checkers'
        // text, not the MESSAGE constant.
        return "S21.G00.30.004/CSL-11";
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

        IMessageFieldAlphanum s21_G00_30_004 = null;

        // Starting from an empty stream when the block is null lets the chain below return null
        // instead of throwing.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Index 3 matches the field that run treats as the first name. A null field, or one of
        // another type, drops out, so the method returns null.
        final Stream<IMessageFieldAlphanum> s21_G00_30_004Stream =
        ctxtStream
                .map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        s21_G00_30_004 = s21_G00_30_004Stream.findFirst().orElse(null);

        return s21_G00_30_004;
    }

    /**
     * méthode de calcul du numéro de ligne du message
     *
     * @param context sous-message de référence dans le sous-message racine
     * @return première ligne du sous-message
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // The block must not be null; the result is the block's first line, whichever field is
        // involved.
        return context.getFirstLine();
    }

    /**
     * execution de la règle
     * le contrôle du bloc se fait si le prénom est présent, sinon on retourne immédiatement un succès
     *
     * @param block le bloc à contrôler
     * @return un résultat d'exécution de règle en succès ou en echec
     */
    @Override
    public IRuleResult run(IMessageBlock block) {

        // Positional reads: index 1 is used as the name and index 3 as the first name. Either may
        // be null, and both are checked before use.
        IMessageField<?> nomFamilleTraite = block.getField(1);
        IMessageField<?> prenomTraite = block.getField(3);

        // Both checkers are created per call because they keep a result flag and a growing message
        // list.
        PrenomControleurUtil controleur = new PrenomControleurUtil();
        CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();

        // The whole check depends on the first name: without a field or a string value, the method
        // falls through to success.
        if (prenomTraite!= null && prenomTraite.getValueAsString()!=null) {
            String prenom = prenomTraite.getValueAsString();
            // The first name is checked alone before the pair, so its messages come first in the
            // list.
            controleur.controlePrenom(prenom);
            // The pair is checked only when the name value is present as well; otherwise
            // controleur2 is left untouched and adds nothing.
            if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString()!=null) {

                String nom=nomFamilleTraite.getValueAsString();
                controleur2.controleCoupleNomPrenom(nom,prenom);
                // On a pair failure, controleur is marked false and receives every pair message,
                // because only controleur's list feeds the failure text.
                if (!controleur2.getResultatRetourControle()) {
                    controleur.setResultatRetourControle(false);
                    for (String msg: controleur2.getMessagesRetourControle()) {
                        controleur.getMessagesRetourControle().add(msg);
                    }

                }
            }
            // Both flags are evaluated with &, so a false from either checker fails the block.
            // Example: the first name passes and the pair fails, which forces controleur to false
            // above and returns a failure listing the pair messages.
            if (!(controleur.getResultatRetourControle() & controleur2.getResultatRetourControle())) {

                // The failure points at the first-name field even when only the pair check
                // objected; its text is the joined message list.
                return new RuleFailure(this, prenomTraite, block, controleur.messagesRetourControleToString());

            } else {
                return IRule.SUCCESS;
            }
        }
        // Reached only when the first name or its value is null, in which case the name is never
        // read.
        return IRule.SUCCESS;
    }


}
