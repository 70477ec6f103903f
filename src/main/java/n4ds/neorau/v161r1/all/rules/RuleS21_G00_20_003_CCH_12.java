/*
 * Forbids a BIC in S21.G00.20.003 when the paying SIRET in the same block differs from the
 * establishment SIRET. run reads field index 9 of the context block, which it treats as
 * S21.G00.20.012. It climbs one parent to read the first field, treated as S21.G00.11.001, and a
 * second parent for S21.G00.06.001, then concatenates the two values (06 first) and compares the
 * result. On failure the report targets field index 2 (S21.G00.20.003), fetched by
 * getSubject(IMessageBlock), with a placeholder at the block's first line when that field cannot
 * be found.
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

public class RuleS21_G00_20_003_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 24;

  public static final String MESSAGE = "Vous avez déclaré un BIC dans le bloc Versement organisme de protection sociale pour un SIRET payeur (S21.G00.20.012) différent du SIRET de l'établissement. Ceci n'est pas permis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_003_CCH_12(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    // The subject is the BIC field that must be absent, so a failure points at the field to
    // remove.
    subject = modelAccessor.getFieldDescription("S21.G00.20.003");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Set to S21.G00.06, the block reached two parent levels above the context in run, which is
    // the furthest ancestor this rule reads.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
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
   * Looks up index 2 only, the BIC field, and returns null when it is missing or not alphanumeric.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_003 = null;
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream.map(b -> b.getField(2))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
s21_G00_20_003 = s21_G00_20_003Stream.findFirst().orElse(null);
return s21_G00_20_003; }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
// Index 9 holds the paying SIRET; the variable naming reads it as S21.G00.20.012.
Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> b.getField(9))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStream1 = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
// The first getParent is taken as the S21.G00.11 block. A null parent is filtered out, which
// leaves an empty stream and a null field instead of throwing.
Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
// One more level up gives the block treated as S21.G00.06; its first field comes first in the
// concatenation.
Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> b.getField(0))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
Stream<IMessageBlock> ctxtStream2 = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
// A separate stream walks to the same parent again, because findFirst already consumed the
// previous one.
Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream1.map(b -> b.getField(0))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
// Reads the BIC field a second time for the check itself, independent of the lookup that
// getSubject does for reporting.
Stream<IMessageBlock> ctxtStream3 = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream3.map(b -> b.getField(2))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_20_003 = s21_G00_20_003Stream.findFirst().orElse(null);
IRuleResult ruleResult = null;
Boolean result = false;

// A paying SIRET other than the establishment's SIRET (SIREN + NIC) must not carry a BIC
result = BuiltinFunctions.isPresent(s21_G00_20_012) && Operators.neq(s21_G00_20_012,BuiltinFunctions.concat(s21_G00_06_001 == null ? null : s21_G00_06_001,s21_G00_11_001 == null ? null : s21_G00_11_001)) ? BuiltinFunctions.isAbsent(s21_G00_20_003) : true;
// Example: S21.G00.06.001 = "123456789" and S21.G00.11.001 = "00012" concatenate to
// "12345678900012". A paying SIRET equal to that passes whatever 003 holds, while "98765432100019"
// with a BIC present fails. When isPresent reports no paying SIRET, result is true.
if (result) {
    ruleResult = IRule.SUCCESS;
} else {
    if (this.getSubject(context) == null) {
// Taken when index 2 yields no alphanumeric field. A null-valued element is created under
// S21.G00.20.003's fully qualified id at the context block's first line, so the failure still has
// a location.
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
    return "S21.G00.20.003/CCH-12";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
