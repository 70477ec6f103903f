/*
 * Checks that no value of the alphanumeric field read at index 18 repeats across all blocks nested
 * under one S20.G00.05 context block, and reports a non-blocking failure when one does. run walks
 * three levels of nested blocks (getBlock(2), then getBlock(0), then getBlock(2)). It gathers one
 * field per innermost block into a list and passes that list to BuiltinFunctions.unique. On
 * failure, the private getSubject repeats the same walk so the report can point at a field.
 * getSubjectBestLineNumber gives a line for a placeholder when no field is found.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_30_020_SIG_14 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 65;

  public static final String MESSAGE = "Dans une même déclaration, vous avez renseigné au moins deux fois un même numéro technique temporaire. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The context is the outer S20.G00.05 block rather than the block holding the field, because
   * uniqueness is judged over every nested occurrence at once.
   */
  public RuleS21_G00_30_020_SIG_14(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S20.G00.05");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
   * Returns an Iterable bound to a single lazily built stream, so each returned object can hand
   * out only one iterator. A second iterator() call on the same object would throw
   * IllegalStateException, so a caller needing two iterators must call getSubject twice.
   */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    // Each level flattens the child block lists and drops null entries, so a missing branch simply
    // contributes nothing. The walk ends with an empty stream, never null.
    var _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    var _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    var _s21_G00_30Stream = (_s21_G00_11Stream == null) ? Stream.<IMessageBlock>empty() : _s21_G00_11Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_30_020 = null;
    var s21_G00_30_020Stream = _s21_G00_30Stream
        .map(b -> b.getField(18))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_30_020 = s21_G00_30_020Stream::iterator;
    return s21_G00_30_020;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock ctxt = context;
    int lineNumber = ctxt.getFirstLine();
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var _s21_G00_06List = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
    if (_s21_G00_06List != null) {
      // Prefers the first line of the first block found under getBlock(2). If there is no such
      // block, it keeps the context's own first line.
      lineNumber = _s21_G00_06List.stream().map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
    }
    var _s21_G00_11Stream = _s21_G00_06List.stream().map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    if (_s21_G00_11Stream != null) {
      lineNumber = _s21_G00_11Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
    }
    return lineNumber;
  }

  public IRuleResult run(IMessageBlock context) {
    IMessageBlock root;
    IMessageBlock ctxt = context;
    root = ctxt;
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var _s21_G00_06Stream = ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    var _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    var _s21_G00_30Stream = (_s21_G00_11Stream == null) ? Stream.<IMessageBlock>empty() : _s21_G00_11Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    var s21_G00_30_020Stream = _s21_G00_30Stream
        .map(b -> b.getField(18))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    // The values are collected into a list so that unique can read them as often as it needs. A
    // stream-backed Iterable could be iterated only once. When no inner blocks exist, an empty
    // list is passed.
    Iterable<IMessageFieldAlphanum> s21_G00_30_020 = s21_G00_30_020Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Worked example: inner values "A", "B", "A" give a three-element list containing a repeat.
    // When unique returns false for such a list, the rule takes one of the failure branches below.
    result = BuiltinFunctions.unique(s21_G00_30_020);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer((getSubjectBestLineNumber(context))));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // The reported field is the first one met on the walk, which is not necessarily a repeated
      // value. With "B", "A", "A", the failure points at "B". The two getSubject calls build
      // separate streams, so hasNext and next each get their own iterator.
      IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
      if (subject == null) {
        // No inner field exists to point at, so a placeholder with a null value is built from the
        // subject description. It is located at the line given by getSubjectBestLineNumber.
        subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer((getSubjectBestLineNumber(context))));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      }
    }
    return ruleResult;

  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.30.020/SIG-14";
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
