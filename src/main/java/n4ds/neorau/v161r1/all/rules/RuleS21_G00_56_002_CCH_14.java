/*
 * Checks one S21.G00.56 block against a blocking condition tied to error type "03". run reads four
 * fields: three from the block itself and one from its fifth ancestor, reached by five getParent
 * steps. A field that is missing or of the wrong kind becomes null. The values feed a single
 * boolean expression. On success run returns IRule.SUCCESS; otherwise it returns a RuleFailure
 * carrying the fixed French message, attached to the block's field at index 1, or to a field built
 * from the subject description when that field is absent.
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
 * Immutable rule object: all descriptions are resolved once in the constructor, and run keeps no
 * state between calls, so one instance can check any number of blocks.
 */
public class RuleS21_G00_56_002_CCH_14 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity returned by getUniqueId; getCode gives the textual rule code.
   */
  public static final int ID = 95;

  /**
   * Same text as the literal passed to both RuleFailure constructors in run.
   */
  public static final String MESSAGE =
      "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"03 – cas d’indu avec rémunération nette fiscale du mois courant négative\", sans renseigner au niveau de la rubrique \"Régularisation de la rémunération nette fiscale – S21.G00.56.003\" (et \"Régularisation du montant soumis au PAS - S21.G00.56.010\", pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\") un montant négatif ou nul. Ceci n'est pas admis.";

  /**
   * Description looked up under "S20.G00.05" and handed to the engine through getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All lookups go through the supplied accessor; criticity is fixed to BLOCKING here and never
   * changes.
   */
  public RuleS21_G00_56_002_CCH_14(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId(){
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Re-reads the field at index 1 the same way run does, and returns null when the context is
   * null, the field is absent, or the field is not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_56_002 = null;
    /* accessFields */
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream =
        ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
    return s21_G00_56_002;
  }

  /**
   * Dereferences the context directly, so it must only be reached with a non-null block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    IMessageField<?> subject;
    
    /* accessFields */
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream =
        ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

    // A new stream is built for each read because a Java stream can be consumed only once.
    final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldNum> s21_G00_56_003Stream =
        ctxtStream1
            .map(b -> b.getField(2))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);

    /* accessGroups */
    final Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        ctxtStream2
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_30Stream =
        _s21_G00_50Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_11Stream =
        _s21_G00_30Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_06Stream =
        _s21_G00_11Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s20_G00_05Stream =
        _s21_G00_06Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    // The field at index 0 of that fifth ancestor is compared with "11" in the rule expression.
    final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream =
        _s20_G00_05Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

    final Stream<IMessageBlock> ctxtStream3 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // The field at index 9 is only checked when the ancestor field equals "11".
    final Stream<IMessageFieldNum> s21_G00_56_010Stream =
        ctxtStream3
            .map(b -> b.getField(9))
            .filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);


    IRuleResult ruleResult = null;
    Boolean result = false;

    // The rule passes unless the index-1 field is present, equals "03", and the index-2 amount is
    // present. In that case the amount must be at most 0, and when the ancestor field is "11" and
    // the index-9 amount is present, that amount must also be at most 0. Example: "03", amount
    // -50, ancestor "11", index-9 amount 20 gives le(20, 0) false, so the rule fails.
    result = (BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "03") && BuiltinFunctions.isPresent(s21_G00_56_003)) ? (Operators.le(s21_G00_56_003, BigDecimal.valueOf(0)) && ((Operators.eq(s20_G00_05_001, "11") && BuiltinFunctions.isPresent(s21_G00_56_010)) ? Operators.le(s21_G00_56_010, BigDecimal.valueOf(0)) : true)) : true;

    /* Rule */
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // The failure points at the block's index-1 field when it exists. Otherwise a field is
      // created from the subject description's qualified id with a null value, located at the
      // block's first line.
      if (getSubject(context) == null) {
        subject =    (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,    new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure( (IRule) this, ( IMessageField) subject, context, "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"03 – cas d’indu avec rémunération nette fiscale du mois courant négative\", sans renseigner au niveau de la rubrique \"Régularisation de la rémunération nette fiscale – S21.G00.56.003\" (et \"Régularisation du montant soumis au PAS - S21.G00.56.010\", pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\") un montant négatif ou nul. Ceci n'est pas admis.");
      } else {
        ruleResult =  new RuleFailure(this,  getSubject(context), context, "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"03 – cas d’indu avec rémunération nette fiscale du mois courant négative\", sans renseigner au niveau de la rubrique \"Régularisation de la rémunération nette fiscale – S21.G00.56.003\" (et \"Régularisation du montant soumis au PAS - S21.G00.56.010\", pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\") un montant négatif ou nul. Ceci n'est pas admis.");
      }
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.56.002/CCH-14";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the "S20.G00.05" description resolved in the constructor.
    return this.deepestAncestor;
  }
}
