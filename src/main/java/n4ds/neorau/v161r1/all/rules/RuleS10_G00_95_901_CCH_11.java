/*
 * Flags a blocking failure whenever field S10.G00.95.901 is present in an S10.G00.95 block, making
 * that field forbidden there. The constructor resolves the block, the subject field and a message
 * factory once from the model accessor. run reads position 7 of the message block and asks
 * BuiltinFunctions.isAbsent about it; absent returns IRule.SUCCESS. Present returns a RuleFailure
 * carrying the MESSAGE text, attached to the actual message field or, if that lookup is null, to a
 * field the factory builds at the block's first line. The getters expose id 77, the code, the
 * criticity and the used data.
 */
package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldAlphanum;

import java.util.Collections;
import java.util.List;

public class RuleS10_G00_95_901_CCH_11 implements IRuleWithId, StructureConstants {

   /**
    * Severity of the rule
    */
   private final RuleCriticity ruleCriticity;

   /**
    * Block context from which rule must be checked.
    */
   private final Block context;

   /**
    * Field subject who must be used in message in case of error.
    */
   private final Field subject;

   /**
    * Message element factory to create label, field, etc. from model.
    */
   private final MessageElementFactory messageElementFactory;

   /**
    * Rule unique identifier
    */
   public static final int ID = 77;

   /**
    * Rule error message label
    */
   public static final String MESSAGE = "Rubrique interdite";

   /**
    * Deepest ancestor
    */
   private final MessageElement deepestAncestor;

   /**
    * Fields used in rule check
    */
   private final List<Field> usedData;

   /**
    * Model accessor
    */
   private final ModelAccessorWithNomenclaturesHandling modelAccessor;

   /**
    * Constructor with model accessor
    *
    * @param modelAccessor
    */
   public RuleS10_G00_95_901_CCH_11(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
      super();
      // Looked up by dotted id once; later calls only read these stored references.
      this.context = modelAccessor.getBlock( "S10.G00.95" );
      this.subject = modelAccessor.getField( "S10.G00.95.901" );
      this.messageElementFactory = new MessageElementFactory( modelAccessor );
      this.modelAccessor = modelAccessor;
      // Single entry for the checked field, identical to subject, exposed unmodifiable through
      // getUsedData.
      this.usedData = Collections.unmodifiableList(Lists.<Field>newArrayList(modelAccessor.getField("S10.G00.95.901")));
      this.deepestAncestor = modelAccessor.getField( "S10.G00.95" );
      // All failures from this rule carry BLOCKING severity.
      this.ruleCriticity = RuleCriticity.BLOCKING;
   }

   public int getUniqueId() {
      return ID;
   }

   public Block getContext() {
      return context;
   }

   public Field getSubject() {
      return subject;
   }

   private MessageFieldAlphanum getSubject(final MessageBlock context) {
      final MessageBlock ctxt = context;
      MessageFieldAlphanum s10_G00_95_901 = null;
      // Position 7 is taken as S10.G00.95.901; the cast assumes an alphanumeric field in that
      // slot, and a null block gives null.
      s10_G00_95_901 = (ctxt == null ? null : (MessageFieldAlphanum) ctxt.getField(7));
      return s10_G00_95_901;
   }

   /**
    * Supplies the line of a synthesized subject; the call on the block requires it to be non-null.
    */
   private int getSubjectBestLineNumber(final MessageBlock context) {
      return context.getFirstLine();
   }

   @Override
   public IRuleResult run(final MessageBlock context) {
      final MessageBlock ctxt = context;
      final MessageFieldAlphanum s10_G00_95_901 = (ctxt == null ? null : (MessageFieldAlphanum) ctxt.getField(7));
      IRuleResult ruleResult = null;
      Boolean result = false;
      // The check is presence only: any present value fails, whatever its content.
      result = BuiltinFunctions.isAbsent(s10_G00_95_901);
      if(result) {
         ruleResult = IRule.SUCCESS;
      } else {
         // Re-reads position 7; when null, the factory makes a field from the subject's full
         // qualified id with a null value so the failure still names S10.G00.95.901 and a line.
         if(this.getSubject(context) == null) {
            final MessageField subject = this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                  null,
                  new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, 
                  subject,
                  context,
                  "Rubrique interdite");
         } else {
            // Otherwise the failure cites the field found in the message.
            ruleResult = new RuleFailure(this, 
                  ((MessageField) getSubject(context)),
                  context,
                  "Rubrique interdite");
         }
      }
      return ruleResult;
   }

   public RuleCriticity getCriticity() {
      return ruleCriticity;
   }


   @Override
   public String getCode() {
      // Code of field id and check name, different from the numeric ID 77.
      return "S10.G00.95.901/CCH-11";
   }

   public List<Field> getUsedData() {
      return this.usedData;
   }

   public MessageElement getDeepestAncestor() {
      return deepestAncestor;
   }
}
