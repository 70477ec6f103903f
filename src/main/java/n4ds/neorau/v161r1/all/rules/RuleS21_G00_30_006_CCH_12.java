/*
 * Checks the value of field index 5 in an S21.G00.30 block on its own. When present, it must be
 * accepted by ExternalFunctions.isDsnBirthday, or its four-digit slice at 5 must equal 9999;
 * otherwise the rule fails with MESSAGE. An absent field passes. The failure path reuses the
 * private getSubject to attach a blocking RuleFailure to field 5, or builds an empty field for
 * S21.G00.30.006 at the block's first line when none can be read. Descriptions and the element
 * factory are set up once in the constructor.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

/**
 * The test is one boolean expression over a single field; the external function decides validity
 * and the 9999 comparison is the only other way to pass.
 */
public class RuleS21_G00_30_006_CCH_12 implements IRuleWithId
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
    public static final int ID = 54;

    /**
     * gabarit du message si le controle échoue
     **/
    public static final String MESSAGE =
        "Le salarié déclaré est âgé de plus de 120 ans ou de moins d'un an. Ceci n'est pas permis."
        ;

    /**
     * ancêtre de description le plus profond
     **/
    private final MessageElementDescription deepestAncestor;

    /**
     * le model servant à la création de la règle
     **/
    private final StandardAccessor modelAccessor;

    /**
     * constructeur principal de remise des exécutions
     * de règles pour un ensemble de comparaisons
     *
    * @param modelAccessor le modèle utilisé pour la validation
    */
    public RuleS21_G00_30_006_CCH_12(StandardAccessor modelAccessor) {
        // Everything the rule needs from the model is resolved here once per instance, so run
        // works only on the block it receives.
        this.context = modelAccessor.getBlockDescription(
        "S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");

        // A final field, so every failure of this rule carries the blocking level.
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
     * surcharge le getter du sous-message contenant la donnée sujet de la règle
     *
     * @return le sous-message contenant la donnée concernée
     */
    @Override
    public BlockDescription getContext() {
        return context;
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

        IMessageFieldAlphanum s21_G00_30_006 = null;

        // Starting from an empty stream when the block is null makes the lookup end in null rather
        // than throwing.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Index 5 is the field run tests; a null field or one that is not alphanumeric is dropped,
        // and the method returns null.
        final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream =
        ctxtStream
                .map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);

        return s21_G00_30_006;
    }

    /**
     * méthode de calcul du numéro de ligne du message
     *
     * @param context sous-message de référence dans le sous-message racine
     * @return première ligne du sous-message
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        // The block's first line is used because the reported field may be missing from the block.
        return context.getFirstLine();
    }

    /**
     * execution de la règle
     * le contrôle ne s'applique que si la date de naissance est présente, sinon succès
     *
     * @param context le bloc à contrôler
     * @return un résultat d'exécution de règle en succès ou en echec
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;

        // A fresh stream is built here because the one inside getSubject cannot be shared; a null
        // block gives an empty stream.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // The alphanumeric filter means a field of another type is handled exactly as if it were
        // absent.
        final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream =
        ctxtStream
                .map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        final IMessageFieldAlphanum s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result= false;
        // An absent field makes the ternary yield true, so nothing is evaluated. When present,
        // isDsnBirthday is tried first; only if it returns false is digitStr(field 5, 5, 4)
        // compared with 9999. Example: isDsnBirthday rejects the value and the slice is not 9999,
        // so result is false and the rule fails with MESSAGE.
        result =
            BuiltinFunctions.isPresent(s21_G00_30_006)
            ? (ExternalFunctions.isDsnBirthday(s21_G00_30_006) || Operators.eq(BuiltinFunctions.digitStr(s21_G00_30_006,
                                    BigDecimal.valueOf(5L),
                                    BigDecimal.valueOf(4L)),
                                    BigDecimal.valueOf(9999L)))
            : true
        ;
        // A passing result returns the shared SUCCESS value; the other branches only choose the
        // field the failure refers to.
        if (result) {
            ruleResult =  IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =  new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Otherwise the failure is attached to the actual field 5 from the block.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        // Always non-null, since each branch assigns either SUCCESS or a RuleFailure.
        return ruleResult;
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
        // The code joins the subject id with the check name and is separate from the numeric id
        // 54.
        return "S21.G00.30.006/CCH-12";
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
        // Gives back the S21.G00.30 description fixed in the constructor.
        return deepestAncestor;
    }
}
