/*
 * Enforces a conditional presence check inside one block. When the field at index 12
 * (s21_G00_30_014) is present and equals "99", and the field at index 6 (s21_G00_30_007) is
 * absent, the field at index 22 (s21_G00_30_029) must be present. run reads the three fields from
 * the block passed by the engine, evaluates that implication and returns IRule.SUCCESS or a
 * blocking RuleFailure. The failure is attached to the index-22 field found by the private
 * getSubject, or to a placeholder on the block's first line when getSubject finds no field.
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

public class RuleS21_G00_30_029_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 66;

  public static final String MESSAGE = "Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec la valeur « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 » ou la rubrique « Libellé du pays de naissance - S21.G00.30.029 ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Descriptions and the element factory are resolved once here, so each run only reads message
   * data.
   */
  public RuleS21_G00_30_029_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.029");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * A null block, a missing entry or a field that is not alphanumeric all give null here, which
   * sends run to the placeholder branch.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    IMessageFieldAlphanum s21_G00_30_029 = null;
    var s21_G00_30_029Stream = ctxtStream
        .map(b -> b.getField(22))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_30_029 = s21_G00_30_029Stream.findFirst().orElse(null);
    return s21_G00_30_029;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(IMessageBlock context) {
    IMessageBlock root;
    IMessageBlock ctxt = context;
    root = ctxt;
    // Each field gets its own zero-or-one stream because a stream can be consumed only once. After
    // findFirst, ctxtStream cannot serve the next lookup, hence ctxtStream1 and ctxtStream2.
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var s21_G00_30_014Stream = ctxtStream
        .map(b -> b.getField(12))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
    var ctxtStream1 = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var s21_G00_30_007Stream = ctxtStream1
        .map(b -> b.getField(6))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_30_007 = s21_G00_30_007Stream.findFirst().orElse(null);
    var ctxtStream2 = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var s21_G00_30_029Stream = ctxtStream2
        .map(b -> b.getField(22))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_30_029 = s21_G00_30_029Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // If the part before ? is false the rule passes, so only the exact combination is checked.
    // Trace: 014="99" with 007 and 029 both absent makes the condition true and the result false,
    // giving a failure. With 007 present the result is true, and with 014="98" the result is true.
    // The field is compared as a raw IMessageField against the string "99" through Operators.eq.
    result = (BuiltinFunctions.isPresent(s21_G00_30_014) && Operators.eq((IMessageField) s21_G00_30_014, "99") && BuiltinFunctions.isAbsent(s21_G00_30_007))
        ? BuiltinFunctions.isPresent(s21_G00_30_029)
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // The placeholder carries a null value and is built from the subject description, so the
      // failure can still be placed on the block's first line.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer((getSubjectBestLineNumber(context))));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // A field object exists here even though isPresent judged it absent, so that object is
      // reported directly and keeps its own location.
      ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
    }
    return ruleResult;

  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.30.029/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
