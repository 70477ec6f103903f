/*
 * Checks that an S21.G00.20 block whose first field (S21.G00.20.001) is "DGFIP" or "DGFiP" also
 * holds "DGFIP_PAS" in its second field (S21.G00.20.002). run reads both fields from the same
 * block through separate one-shot streams, evaluates this implication and returns IRule.SUCCESS or
 * a RuleFailure with MESSAGE. Failures are reported against the second field, which
 * getSubject(IMessageBlock) looks up; a placeholder at the block's first line is used when it
 * cannot be found.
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

public class RuleS21_G00_20_002_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 23;

  public static final String MESSAGE = "Vous avez déclaré « DGFIP » ou « DGFiP » dans la rubrique « Identifiant Organisme - S21.G00.20.001 », sans avoir déclaré « DGFIP_PAS » dans la rubrique « Entité d'affectation des opérations - S21.G00.20.002 ». Ceci n’est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_002_CCH_11(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    // The subject is the second field, not the field holding the triggering value, so a failure
    // points at the entry that is missing or wrong.
    subject = modelAccessor.getFieldDescription("S21.G00.20.002");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Passes the block id to getFieldDescription, so the ancestor is the context block itself, and
    // run reads nothing outside it.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Reads field index 1 and keeps it only if it is an IMessageFieldAlphanum. An absent field or
   * one of another type yields null, which sends run into the placeholder branch.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_002 = null;
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = ctxtStream.map(b -> b.getField(1))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
s21_G00_20_002 = s21_G00_20_002Stream.findFirst().orElse(null);
return s21_G00_20_002; }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
// Index 0 is the organism identifier that triggers the check. Each lookup builds its own stream
// because a stream can be consumed only once.
Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStream1 = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
// Index 1 is the assignment entity, which must hold "DGFIP_PAS" once the trigger matches.
Stream<IMessageFieldAlphanum> s21_G00_20_002Stream = ctxtStream1.map(b -> b.getField(1))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_20_002 = s21_G00_20_002Stream.findFirst().orElse(null);
IRuleResult ruleResult = null;
Boolean result = false;

// An organism id of DGFIP/DGFiP requires the assignment entity DGFIP_PAS
result = BuiltinFunctions.isPresent(s21_G00_20_001) && (Operators.eq(s21_G00_20_001,"DGFIP") || Operators.eq(s21_G00_20_001,"DGFiP")) ? BuiltinFunctions.isPresent(s21_G00_20_002) && Operators.eq(s21_G00_20_002,"DGFIP_PAS") : true;
// Example: 001 = "DGFiP" with 002 absent gives false and fails. 001 = "DGFiP" with 002 =
// "DGFIP_PAS" passes. 001 = "ABC", or an absent 001, skips the check and passes whatever 002
// holds.
if (result) {
    ruleResult = IRule.SUCCESS;
} else {
    if (this.getSubject(context) == null) {
// Taken when index 1 yields no alphanumeric field. A field with a null value is built under
// S21.G00.20.002's fully qualified id and located at the block's first line, so the failure still
// has a position.
IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
ruleResult = new RuleFailure(this, (IMessageField) subject, context, MESSAGE);
} else {
ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(context), context, MESSAGE);
}
}
 return ruleResult;  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.20.002/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
