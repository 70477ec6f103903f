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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_001_CRE_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 22;

  public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"IVOP\". Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_20_001_CRE_11(StandardAccessor modelAccessor) {
    context = modelAccessor.getBlockDescription("S21.G00.20");
    subject = modelAccessor.getFieldDescription("S21.G00.20.001");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    // Passes the block id to getFieldDescription, so this names the S21.G00.20 level of the
    // context block itself, and run reads nothing above it.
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
   * Re-reads the first field for failure reporting. Only an IMessageFieldAlphanum instance is
   * kept, so a missing field and a field of another type both give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_20_001 = null;
// Builds a one-element stream, or an empty one for a null block, so at this step a null context
// yields a null field rather than an exception.
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
return s21_G00_20_001; }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Used only to place a synthesized field, since a field that was not found has no line of its
    // own.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
// Does the same lookup as getSubject(IMessageBlock). A fresh stream is needed because a Java
// stream can be consumed only once.
Stream<IMessageBlock> ctxtStream = (ctxt == null ?  Stream.empty() : Stream.of(ctxt));
Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0))
     .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);
IRuleResult ruleResult = null;
Boolean result = false;

// A present organism id must be DGFIP/DGFiP or listed in the IVOP table
result = BuiltinFunctions.isPresent(s21_G00_20_001) ? Operators.in(s21_G00_20_001 == null ? null : s21_G00_20_001,Arrays.asList(new String[]{"DGFIP", "DGFiP"})) || BuiltinFunctions.isInExternalRef(modelAccessor,"csv://NEORAU27-IVOP-P27V01#1", s21_G00_20_001 == null ? null : s21_G00_20_001) : true;
// Example: the value "DGFIP" matches the literal list, so the || short-circuits and the external
// reference is never queried. The value "XYZ" passes only if isInExternalRef finds it. When
// isPresent is false, result is true without any lookup.
if (result) {
    ruleResult = IRule.SUCCESS;
} else {
    if (this.getSubject(context) == null) {
// Taken when getSubject(context) finds no alphanumeric field. An element with a null value is
// created under the subject's fully qualified id and positioned at the block's first line.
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
    return "S21.G00.20.001/CRE-11";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
