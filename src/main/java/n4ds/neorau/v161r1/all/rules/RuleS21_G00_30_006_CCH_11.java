/*
 * Cross-checks two fields of an S21.G00.30 block, index 0 and index 5. When both are present, a
 * digitStr slice of each must match, or a four-digit slice of field 5 must equal 9999; otherwise
 * the rule fails with MESSAGE. A missing field makes the rule pass. On failure, the private
 * getSubject finds field 5 to attach the blocking RuleFailure to; if it is absent,
 * messageElementFactory builds an empty field for S21.G00.30.006 placed at the block's first line
 * by getSubjectBestLineNumber. Descriptions are resolved once in the constructor and only read
 * afterwards.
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

/**
 * Unlike a rule with its own checker objects, the whole test here is a single boolean expression
 * over two fields, with MESSAGE as the fixed failure text.
 */
public class RuleS21_G00_30_006_CCH_11 implements IRuleWithId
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
    public static final int ID = 53;

    /**
     * gabarit du message si le controle échoue
     **/
    public static final String MESSAGE =
        "L'année de naissance portée dans le NIR diffère de l'année de naissance portée dans la date de naissance. Ceci n'est pas admis."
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
    public RuleS21_G00_30_006_CCH_11(StandardAccessor modelAccessor) {
        // The context block, subject field, element factory and deepest ancestor are all resolved
        // from one accessor when the rule is built.
        this.context = modelAccessor.getBlockDescription(
        "S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");

        // The field is final, so this rule always reports blocking failures.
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

        // A null block yields an empty stream, so the lookup below returns null without touching
        // the block.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Index 5 is the same field that run compares and reports on. A missing or
        // non-alphanumeric field is filtered out, leaving null.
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
        // The failure location uses the block's first line because the field being reported may
        // not exist in the block.
        return context.getFirstLine();
    }

    /**
     * execution de la règle
     * le contrôle ne s'applique que si le NIR et la date de naissance sont présents, sinon succès
     *
     * @param context le bloc à contrôler
     * @return un résultat d'exécution de règle en succès ou en echec
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;

        // Each field gets its own stream because a Stream can be consumed only once; both start
        // from the same block and are empty when it is null.
        final Stream<IMessageBlock> ctxtStream =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Field index 0 supplies the right-hand side of the first comparison. It must be
        // alphanumeric, or it is treated as absent.
        final Stream<IMessageFieldAlphanum> s21_G00_30_001Stream =
        ctxtStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        final IMessageFieldAlphanum s21_G00_30_001 = s21_G00_30_001Stream.findFirst().orElse(null);

        final Stream<IMessageBlock> ctxtStream1 =
                ctxt == null ?
                        Stream.empty() : Stream.of(ctxt);

        // Field index 5 is both compared and used as the subject of any failure.
        final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream =
        ctxtStream1
                .map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull)
        ;
        final IMessageFieldAlphanum s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result= false;
        // If either field is missing, the ternary yields true and no digitStr call is made. With
        // both present, the rule passes when digitStr(field 5, 7, 2) equals digitStr(field 0, 2,
        // 2); failing that, it passes when digitStr(field 5, 5, 4) equals 9999, and || stops at
        // the first match. Example: both present, the slices differ, and the four-digit slice is
        // not 9999, so result is false and a failure follows.
        result =
            BuiltinFunctions.isPresent(s21_G00_30_001)
                && BuiltinFunctions.isPresent(s21_G00_30_006)
            ? (Operators.eq(BuiltinFunctions.digitStr(s21_G00_30_006,
                                    BigDecimal.valueOf(7L),
                                    BigDecimal.valueOf(2L)),
                                    BuiltinFunctions.digitStr(s21_G00_30_001,
                                    BigDecimal.valueOf(2L),
                                    BigDecimal.valueOf(2L))) || Operators.eq(BuiltinFunctions.digitStr(s21_G00_30_006,
                                    BigDecimal.valueOf(5L),
                                    BigDecimal.valueOf(4L)),
                                    BigDecimal.valueOf(9999L)))
            : true
        ;
        // Success takes priority; the two failure branches differ only in which field object the
        // failure refers to.
        if (result) {
            ruleResult =  IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            final IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult =  new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Otherwise the failure refers to the real field 5 read from the block.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        // Never null, because every branch above assigns a result.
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
        // The check code pairs the subject id with the check name and is distinct from the numeric
        // id 53.
        return "S21.G00.30.006/CCH-11";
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
        // Returns the description resolved under S21.G00.30 in the constructor.
        return deepestAncestor;
    }
}
