/*
 * Checks one field of an S10.G00.02 block by reading the field at index 2 and passing its string
 * value to a MailControleurUtil check. If that check reports false, the rule returns a blocking
 * RuleFailure that carries the controller's own messages. If the field or its string value is
 * null, the rule succeeds. The constructor fixes the context, subject and criticity from the model
 * accessor.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS10_G00_02_004_CSL_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * getUniqueId returns the literal 32 instead of this constant, so the two must be changed
   * together.
   */
  public static final int ID = 32;

  public static final String MESSAGE = "Error";

  private MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public static final String[] USED_DATA = new String[] {"S10.G00.02.004"};

  /**
   * Creating a new rule
   * @param modelAccessor
   */
  public RuleS10_G00_02_004_CSL_11(final StandardAccessor modelAccessor) {
    // Context and subject are looked up once, by code, from the accessor passed in. The rule then
    // reports against whatever model that accessor describes.
    this.context = modelAccessor.getBlockDescription("S10.G00.02");
    this.subject = modelAccessor.getFieldDescription("S10.G00.02.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING; 
  }

  @Override
  public int getUniqueId() {
    return 32 ;
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used") ;
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S10.G00.02.004" + "/" + "CSL-11";
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Wraps a possibly null block in a stream of zero or one element and takes its field at index 2,
   * keeping it only if it is an IMessageFieldAlphanum. A null block, a missing field or a field of
   * another type all give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s10_G00_02_004 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));

    Stream<IMessageFieldAlphanum> s10_G00_02_004Stream = ctxtStream
       .map(b -> b.getField(2))
       .filter(IMessageFieldAlphanum.class::isInstance)
       .map(IMessageFieldAlphanum.class::cast)
       .filter(Objects::nonNull);

    s10_G00_02_004 = s10_G00_02_004Stream
      .findFirst()
      .orElse(null);
    return s10_G00_02_004;
  }

  /**
   * The block must not be null here, because getFirstLine is called on it directly.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock block) {
  	// Reads index 2 as a field of any type, unlike getSubject, which keeps only alphanumeric
  	// fields.
  	IMessageField<?> rubriqueTraitee = block.getField(2);
  	// A new controller on each call keeps one block's results from mixing with another's.
  	// controleMail must run before getResultatRetourControle and messagesRetourControleToString
  	// are read.
  	MailControleurUtil controleur = new MailControleurUtil();
    // If the field is missing or its string value is null, the whole check is skipped and the rule
    // falls through to success.
    if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
    	controleur.controleMail(rubriqueTraitee.getValueAsString());
    	if(controleur.getResultatRetourControle()) {
    		return IRule.SUCCESS;
    	} else {
    		 // The failure is attached to the field and its block. Its text comes from the
    		 // controller's messages, not from MESSAGE.
    		 return new RuleFailure(
        		        this,
        		        rubriqueTraitee,
        		        block,
        		        controleur.messagesRetourControleToString());
    	}
    } 
	
	return IRule.SUCCESS;
  }

  
}
