/*
 * Checks one S21.G00.68 block for where the S21.G00.69.002 date may or must appear among its
 * S21.G00.69 child blocks, and reports a blocking failure when the rule is broken. run walks the
 * children at block index 0 in order. For each child, getModalite finds its modality and
 * getBlockWithsameContratAndModalite collects the siblings that share it. getB69WithOldDate and
 * getBlockWithsameDate then compare the child's S21.G00.69.001 date with theirs, the private
 * helpers reading field 0 as that date and field 1 as S21.G00.69.002. The loop stops at the first
 * breach and remembers the offending field, which the end of run turns into a RuleFailure.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_69_002_CCH_11 implements IRuleWithId, StructureConstants {
   private final RuleCriticity ruleCriticity;
   private final BlockDescription context;
   private final FieldDescription subject;
   private final MessageElementFactory messageElementFactory;
   /**
    * Same value that getUniqueId returns; the two must stay equal.
    */
   public static final int ID = 24;
   /**
    * Failure text; run repeats this same text inline in each failure branch rather than reading
    * the constant.
    */
   public static final String MESSAGE = "Vous n'avez pas d\u00e9clar\u00e9 la rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb pour le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb pr\u00e9sentant la \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb la plus ancienne, pour un m\u00eame bloc \u00ab El\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.68 \u00bb et une m\u00eame modalit\u00e9 (se r\u00e9f\u00e9rer au principe (c) du paragraphe 4.4.12.2 : \u00ab Obligation ou interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une modalit\u00e9 \u00bb). Ceci n'est pas admis.";
   private MessageElementDescription deepestAncestor;
   private final StandardAccessor modelAccessor;
   /**
    * Block and field ids this rule reads: the context block, the change block, its two dates and
    * the eight modality fields.
    */
   public static final String[] USED_DATA = new String[]{"S21.G00.68", "S21.G00.69", "S21.G00.69.002", "S21.G00.69.001", "S21.G00.69.005", "S21.G00.69.006", "S21.G00.69.007", "S21.G00.69.008", "S21.G00.69.009", "S21.G00.69.011", "S21.G00.69.012", "S21.G00.69.013"};
   /**
    * Modality field ids; the modality of a S21.G00.69 block is the first of its fields whose id is
    * in this list.
    */
   private static final ArrayList<String> RUB_MODALITES = new ArrayList<String>(Arrays.asList("S21.G00.69.005", "S21.G00.69.006", "S21.G00.69.007", "S21.G00.69.008", "S21.G00.69.009", "S21.G00.69.011", "S21.G00.69.012", "S21.G00.69.013"));

   /**
    * Context is the S21.G00.68 block, so run receives one such block and inspects all its
    * S21.G00.69 children; criticity is fixed to BLOCKING.
    */
   public RuleS21_G00_69_002_CCH_11(StandardAccessor modelAccessor) {
      this.context = modelAccessor.getBlockDescription("S21.G00.68");
      this.subject = modelAccessor.getFieldDescription("S21.G00.69.002");
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      this.modelAccessor = modelAccessor;
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   public int getUniqueId() {
      return 24;
   }

   /**
    * Always throws UnsupportedOperationException, so callers cannot list this rule's inputs
    * through it.
    */
   public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
   }

   public MessageElementDescription getDeepestAncestor() {
      return this.deepestAncestor;
   }

   public BlockDescription getContext() {
      return this.context;
   }

   public RuleCriticity getCriticity() {
      return this.ruleCriticity;
   }

   @Override
   public String getCode() {
      return "S21.G00.69.002/CCH-11";
   }

   public FieldDescription getSubject() {
      return this.subject;
   }

   /**
    * Collects field 1 of every non-null child block at index 0, keeping only date fields. The
    * returned Iterable wraps a single stream, so only one iterator may be taken from each call;
    * run calls the method afresh each time it needs one.
    */
   private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
      IMessageBlock ctxt = context;
      Iterable<IMessageFieldDate> s21_G00_69_002 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageBlock> _s21_G00_69Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map((b) -> {
         return b.getBlock(0);
      }).flatMap(Collection::stream).filter(Objects::nonNull);
      Stream<IMessageFieldDate> s21_G00_69_002Stream = _s21_G00_69Stream.map((b) -> {
         return b.getField(1);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      s21_G00_69_002 = s21_G00_69_002Stream::iterator;
      return s21_G00_69_002;
   }

   /**
    * Location used for a placeholder field: the first line of the given block.
    */
   private int getSubjectBestLineNumber(IMessageBlock context) {
      IMessageBlock ctxt = context;
      int lineNumber = ctxt.getFirstLine();
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      return lineNumber;
   }

   // Among S21.G00.69 blocks sharing a modality, only the one(s) with the oldest
   // modification date must carry the S21.G00.69.002 field.
   @Override
   public IRuleResult run(IMessageBlock block) {
      IRuleResult ruleResult = null;
      boolean result = true;
      IMessageField resRubAno = null;
      // Children at index 0 are the S21.G00.69 blocks; the loop ends at the first breach because
      // result turns false.
      List<IMessageBlock> list_b69 = block.getBlock(0);
      Iterator<IMessageBlock> list_b69_iter = list_b69.iterator();

      while(list_b69_iter.hasNext() && result) {
         IMessageBlock b_69 = list_b69_iter.next();
         String modalite = this.getModalite(b_69);
         // A block without a modality may not carry S21.G00.69.002, so its presence is the breach.
         if (modalite == null) {
            if (this.s21_G00_69_002From(b_69) != null) {
               resRubAno = this.s21_G00_69_002From(b_69);
               result = false;
            }
         } else {
            // Siblings with the same modality, this block excluded.
            List<IMessageBlock> b69_with_same_modal = this.getBlockWithsameContratAndModalite(b_69);
            // Sole block for its modality: it is the oldest by default and must carry
            // S21.G00.69.002; the breach is reported on its S21.G00.69.001 field.
            if (b69_with_same_modal.isEmpty()) {
               if (this.s21_G00_69_002From(b_69) == null) {
                  resRubAno = this.s21_G00_69_001From(b_69);
                  result = false;
               }
            } else {
               // Compares this block's date with the oldest among its same-modality siblings.
               // Example: A dated 2020-01-01 and B dated 2020-03-01 share a modality; for A the
               // oldest sibling is B, A is earlier, so A needs S21.G00.69.002; for B the oldest
               // sibling is A, B is later, so B must not carry it.
               IMessageFieldDate date_69_001_fromb69 = this.s21_G00_69_001From(b_69);
               IMessageFieldDate oldest_69_from_same = this.s21_G00_69_001From(this.getB69WithOldDate(b69_with_same_modal));
               if (Operators.lt(date_69_001_fromb69, oldest_69_from_same)) {
                  if (this.s21_G00_69_002From(b_69) == null) {
                     resRubAno = this.s21_G00_69_001From(b_69);
                     result = false;
                  }
               } else if (Operators.gt(date_69_001_fromb69, oldest_69_from_same)) {
                  if (this.s21_G00_69_002From(b_69) != null) {
                     resRubAno = this.s21_G00_69_002From(b_69);
                     result = false;
                  }
               } else {
                  // Tie with the oldest sibling date: among the tied blocks exactly one must carry
                  // S21.G00.69.002. This block fails if it carries it while a tied sibling also
                  // does, or if neither it nor any tied sibling does.
                  List<IMessageBlock> b69_with_same_date = this.getBlockWithsameDate(b69_with_same_modal, b_69);
                  boolean isPresent69_002 = false;

                  for (IMessageBlock b69_wsd : b69_with_same_date) {
                     if (this.s21_G00_69_002From(b69_wsd) != null) {
                        isPresent69_002 = true;
                     }
                  }

                  // Both carry it: the duplicate field is reported and the loop is left at once.
                  if (this.s21_G00_69_002From(b_69) != null && isPresent69_002) {
                     result = false;
                     resRubAno = this.s21_G00_69_002From(b_69);
                     break;
                  }

                  if (this.s21_G00_69_002From(b_69) == null && !isPresent69_002) {
                     result = false;
                     resRubAno = this.s21_G00_69_001From(b_69);
                  }
               }
            }
         }
      }

      if (result) {
         ruleResult = IRule.SUCCESS;
      } else if (this.getSubject(block) == null) {
         IMessageField<?> subject = (IMessageField)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(block)));
         ruleResult = new RuleFailure(this, (IMessageField)subject, block, "Vous n'avez pas d\u00e9clar\u00e9 la rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb pour le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb pr\u00e9sentant la \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb la plus ancienne, pour un m\u00eame bloc \u00ab El\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.68 \u00bb et une m\u00eame modalit\u00e9 (se r\u00e9f\u00e9rer au principe (c) du paragraphe 4.4.12.2 : \u00ab Obligation ou interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une modalit\u00e9 \u00bb). Ceci n'est pas admis.");
      } else {
         // The first S21.G00.69.002 among the children only decides the branch: if there is none,
         // the failure points at a new empty field located at the block's first line; otherwise it
         // points at resRubAno, the field recorded by the loop.
         IMessageField<?> subject = this.getSubject(block).iterator().hasNext() ? (IMessageField)this.getSubject(block).iterator().next() : null;
         if (subject == null) {
            subject = (IMessageField)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(block)));
            ruleResult = new RuleFailure(this, (IMessageField)subject, block, "Vous n'avez pas d\u00e9clar\u00e9 la rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb pour le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb pr\u00e9sentant la \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb la plus ancienne, pour un m\u00eame bloc \u00ab El\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.68 \u00bb et une m\u00eame modalit\u00e9 (se r\u00e9f\u00e9rer au principe (c) du paragraphe 4.4.12.2 : \u00ab Obligation ou interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une modalit\u00e9 \u00bb). Ceci n'est pas admis.");
         } else {
            ruleResult = new RuleFailure(this, resRubAno, block, "Vous n'avez pas d\u00e9clar\u00e9 la rubrique \u00ab Date de profondeur de recalcul - S21.G00.69.002 \u00bb pour le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb pr\u00e9sentant la \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb la plus ancienne, pour un m\u00eame bloc \u00ab El\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.68 \u00bb et une m\u00eame modalit\u00e9 (se r\u00e9f\u00e9rer au principe (c) du paragraphe 4.4.12.2 : \u00ab Obligation ou interdiction de d\u00e9clarer la date de profondeur de recalcul pour le changement d\u2019une modalit\u00e9 \u00bb). Ceci n'est pas admis.");
         }
      }

      return ruleResult;
   }

   // Returns the id of the first modality field found in the block, or null if none.
   public String getModalite(IMessageBlock block) {
      // Fields are scanned in the block's own order, so if several modality fields are present
      // only the first counts.
      Iterator iterator = block.getFields().iterator();

      while(iterator.hasNext()) {
         IMessageField<?> field = (IMessageField)iterator.next();
         String idField = field.getStandardFieldDescription().getFullQualifiedId();
         if (RUB_MODALITES.contains(idField)) {
            return idField;
         }
      }

      return null;
   }

   /**
    * Scans every S21.G00.69 child of this block's parent and keeps those, other than the block
    * itself, whose modality matches. Relies on getParent returning the S21.G00.68 block whose
    * index-0 children are the S21.G00.69 blocks.
    */
   public List<IMessageBlock> getBlockWithsameContratAndModalite(IMessageBlock block) {
      List<IMessageBlock> listb69_wth_same_modal = new ArrayList();
      String modalite = this.getModalite(block);
      List<IMessageBlock> list_blocks_69 = block.getParent().getBlock(0);

      for (IMessageBlock block69 : list_blocks_69) {
         if (block69 != block && this.getModalite(block69) == modalite) {
            listb69_wth_same_modal.add(block69);
         }
      }

      return listb69_wth_same_modal;
   }

   /**
    * Keeps the blocks of listb69 whose date at field 0 equals that of block; run passes the
    * same-modality siblings, so block itself is not in the list.
    */
   public List<IMessageBlock> getBlockWithsameDate(List<IMessageBlock> listb69, IMessageBlock block) {
      List<IMessageBlock> listb69_wth_same_date = new ArrayList();

      for (IMessageBlock block69 : listb69) {
         if (Operators.eq(this.s21_G00_69_001From(block69), this.s21_G00_69_001From(block))) {
            listb69_wth_same_date.add(block69);
         }
      }

      return listb69_wth_same_date;
   }

   /**
    * Linear scan keeping the earliest date. On ties the block that comes first in list order wins,
    * because only a strictly smaller date replaces it. An empty list gives null, which run avoids
    * by checking isEmpty first.
    */
   IMessageBlock getB69WithOldDate(List<IMessageBlock> list_b69) {
      IMessageBlock oldest_69 = null;

      for (IMessageBlock block69 : list_b69) {
         if (oldest_69 == null || Operators.lt(this.s21_G00_69_001From(block69), this.s21_G00_69_001From(oldest_69))) {
            oldest_69 = block69;
         }
      }

      return oldest_69;
   }

   /**
    * Reads field 0 of the block if it is a date field, else null; a null block also gives null.
    */
   private IMessageFieldDate s21_G00_69_001From(IMessageBlock ctxt) {
      IMessageFieldDate s21_G00_69_001 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldDate> s21_G00_69_001Stream = ctxtStream.map((b) -> {
         return b.getField(0);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse((IMessageFieldDate)null);
      return s21_G00_69_001;
   }

   /**
    * Same as above for field 1; run treats a null result as S21.G00.69.002 being absent.
    */
   private IMessageFieldDate s21_G00_69_002From(IMessageBlock ctxt) {
      IMessageFieldDate s21_G00_69_002 = null;
      Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
      Stream<IMessageFieldDate> s21_G00_69_002Stream = ctxtStream.map((b) -> {
         return b.getField(1);
      }).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
      s21_G00_69_002 = s21_G00_69_002Stream.findFirst().orElse((IMessageFieldDate)null);
      return s21_G00_69_002;
   }
}
