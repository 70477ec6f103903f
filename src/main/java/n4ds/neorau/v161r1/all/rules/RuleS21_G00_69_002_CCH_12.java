/*
 * Checks a single S21.G00.69 block. When it carries either identifying field, read at index 2 as a
 * date and at index 3 as text, the S21.G00.69.002 date at index 1 must be absent. run reads the
 * three fields, computes the verdict in one expression and, on failure, reports against the
 * S21.G00.69.002 field. The getters expose the fixed context, subject, code and BLOCKING criticity
 * to the engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_69_002_CCH_12 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;
   private final BlockDescription context;
   private final FieldDescription subject;
   private final MessageElementFactory messageElementFactory;
   /**
    * Same value that getUniqueId returns; the two must stay equal.
    */
   public static final int ID = 120;
   /**
    * Failure text; run repeats it inline in both failure branches.
    */
   public static final String MESSAGE = "La rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb est interdite pour tout bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb comportant une rubrique identifiante (se r\u00e9f\u00e9rer au principe (d) du paragraphe 4.4.12.2 : \u00ab Interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une donn\u00e9e identifiante \u00bb).";
   private final MessageElementDescription deepestAncestor;
   private final StandardAccessor modelAccessor;

   /**
    * Context is the S21.G00.69 block itself, so run sees one change block at a time.
    */
   public RuleS21_G00_69_002_CCH_12(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S21.G00.69");
      this.subject = modelAccessor.getFieldDescription("S21.G00.69.002");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;
      this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   public int getUniqueId() {
      return 120;
   }

   public BlockDescription getContext() {
      return this.context;
   }

   public FieldDescription getSubject() {
      return this.subject;
   }

   /**
    * Field 1 of the block when it is a date, else null; used only to pick the failure target.
    */
   private IMessageFieldDate getSubject(IMessageBlock context) {
      IMessageBlock ctxt = context;
      IMessageFieldDate s21_G00_69_002 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldDate> s21_G00_69_002Stream = ctxtStream.map((b) -> {
         return b.getField(1);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      s21_G00_69_002 = s21_G00_69_002Stream.findFirst().orElse((IMessageFieldDate)null);
      return s21_G00_69_002;
   }

   /**
    * First line of the block, where a placeholder field is located when S21.G00.69.002 is missing.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      return context.getFirstLine();
   }

   // S21.G00.69.002 must be absent when an identifying field (S21.G00.69.003 or S21.G00.69.004) is present.
   @Override
   public IRuleResult run(IMessageBlock context) {
      IMessageBlock ctxt = context;
      IMessageBlock var_root = ctxt;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      // Index 2 is read as a date; a field of another type counts as absent.
      Stream<IMessageFieldDate> s21_G00_69_003Stream = ctxtStream.map((b) -> {
         return b.getField(2);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate s21_G00_69_003 = s21_G00_69_003Stream.findFirst().orElse((IMessageFieldDate)null);
      Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      // Index 3 is read as text; a field of another type counts as absent.
      Stream<IMessageFieldAlphanum> s21_G00_69_004Stream = ctxtStream1.map((b) -> {
         return b.getField(3);
      }).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
      IMessageFieldAlphanum s21_G00_69_004 = s21_G00_69_004Stream.findFirst().orElse((IMessageFieldAlphanum)null);
      Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldDate> s21_G00_69_002Stream = ctxtStream2.map((b) -> {
         return b.getField(1);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      IMessageFieldDate s21_G00_69_002 = s21_G00_69_002Stream.findFirst().orElse((IMessageFieldDate)null);
      IRuleResult ruleResult = null;
      Boolean result = false;
      // Passes when neither identifying field is present; otherwise passes only if S21.G00.69.002
      // is absent. Example: 004 present and 002 present gives false; 004 present and 002 absent
      // gives true; both identifiers absent gives true whatever 002 holds.
      result = !BuiltinFunctions.isPresent(s21_G00_69_003) && !BuiltinFunctions.isPresent(s21_G00_69_004) ? true : BuiltinFunctions.isAbsent(s21_G00_69_002);
      if (result) {
         ruleResult = IRule.SUCCESS;
      } else if (this.getSubject(context) == null) {
         IMessageField<?> subject = (IMessageField)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
         ruleResult = new RuleFailure(this, (IMessageField)subject, context, "La rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb est interdite pour tout bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb comportant une rubrique identifiante (se r\u00e9f\u00e9rer au principe (d) du paragraphe 4.4.12.2 : \u00ab Interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une donn\u00e9e identifiante \u00bb).");
      } else {
         // Points the failure at the S21.G00.69.002 field that caused it.
         ruleResult = new RuleFailure(this, (IMessageField)this.getSubject(context), context, "La rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb est interdite pour tout bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb comportant une rubrique identifiante (se r\u00e9f\u00e9rer au principe (d) du paragraphe 4.4.12.2 : \u00ab Interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une donn\u00e9e identifiante \u00bb).");
      }

      return ruleResult;
   }

   public RuleCriticity getCriticity() {
      return this.ruleCriticity;
   }

   @Override
   public String getCode() {
      return "S21.G00.69.002/CCH-12";
   }

   /**
    * Always throws UnsupportedOperationException, so callers cannot list this rule's inputs
    * through it.
    */
   public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
   }

   /**
    * Set in the constructor from the field description looked up under the id S21.G00.69.
    */
   public MessageElementDescription getDeepestAncestor() {
      return this.deepestAncestor;
   }
}
