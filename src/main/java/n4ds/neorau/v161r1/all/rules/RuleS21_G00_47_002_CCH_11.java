/*
 * Cross-checks two repeated groups under a S21.G00.30 block. Every identifier present in a child
 * block read at index 1 (named S21.G00.47) must equal the identifier in at least one block reached
 * through index 2 and then index 0 (named S21.G00.51). run first gathers both block lists. It then
 * applies an every-predicate over the first list, which runs a some-predicate over the second. Two
 * helpers pick the alphanumeric field at index 1 and at index 2 respectively. A failure is
 * blocking and points at the first identifier field of the context, or at a null-valued
 * placeholder on the block's first line.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
* The Class RuleS21_G00_47_002_CCH_11.
*/
public class RuleS21_G00_47_002_CCH_11 implements IRuleWithId,StructureConstants{

  /** The rule criticity. */
  private final RuleCriticity ruleCriticity;

  /** The context, le bloc où se trouve le sujet. */
  private final BlockDescription context;

  /** The subject, la donnée contrôlée. */
  private final FieldDescription subject;

  /** The message element factory. */
  private final MessageElementFactory messageElementFactory;

  /**
  * The Constant ID du contrôle.
  */
  public static final int ID = 71;

  /**
  * The MESSAGE. 
  */
  public static final String MESSAGE = "Il doit exister au moins un bloc « Rémunération - S21.G00.51 » avec une rubrique « Identifiant du droit - S21.G00.51.010 » contenant la même valeur que la rubrique « Identifiant du droit dans le mois principal déclaré - S21.G00.47.002 » du présent bloc.";

  /**
  * The deepest ancestor block in XML tree.
  */
  private final MessageElementDescription deepestAncestor;

  /**
  * The model accessor.
  */
  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  /**
  * The Constructor.
  *
  * @param mA l'accesseur standard
  */
  public RuleS21_G00_47_002_CCH_11(StandardAccessor mA) {
    // The context is the enclosing S21.G00.30 block rather than the subject's own block, since the
    // check compares values across its S21.G00.47 and S21.G00.51 descendants.
    context = mA.getBlockDescription("S21.G00.30");
    subject = mA.getFieldDescription("S21.G00.47.002");
   
    messageElementFactory = new MessageElementFactory(mA);
    this.modelAccessor = mA;
    this.deepestAncestor = mA.getFieldDescription("S21.G00.30");
    // Criticity is fixed at BLOCKING for every instance.
    this.ruleCriticity=RuleCriticity.BLOCKING;
  }


  /**
  * Gets the unique id.
  *
  * @return the unique id
  */
  public int getUniqueId() {
    return ID;
  }

  /**
  * Gets the context.
  *
  * @return the context
  */
  public BlockDescription getContext() {
    return context;
  }

  /**
  * Gets the subject.
  *
  * @return the subject
  */
  public FieldDescription getSubject() {
    return subject;
  }

  /**
  * Gets the subject from the message structure.  Le sujet est l'objet de la
  * vérification, cherché dans les blocs S21.G00.47 du contexte.
  *
  * @param context le contexte de la validation
  * @return les occurrences du sujet de la vérification
  */
  private Iterable<IMessageFieldAlphanum> getSubject(IMessageBlock context) {
    // The lists returned by getBlock(1) are flattened and nulls dropped, so a context with several
    // such blocks yields one identifier per block that has an alphanumeric field at index 1.
    IMessageBlock ctxt = context;
    Iterable<IMessageFieldAlphanum> s21_G00_47_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_47Stream =
    ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(
1)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    Stream<IMessageFieldAlphanum> s21_G00_47_002Stream =
    _s21_G00_47Stream .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    // The Iterable is backed by one stream, so only one iterator can be taken from it; a second
    // iterator() call on the same object would throw IllegalStateException. run therefore calls
    // getSubject afresh each time it needs an iterator.
    s21_G00_47_002 = s21_G00_47_002Stream::iterator;
    return s21_G00_47_002;
  }

  /**
  * Gets the subject best line number.
  *
  * @param context the context le contexte de vérification
  * @return le numéro de la première ligne du contexte
  */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    IMessageBlock ctxt = context;
    // The context is dereferenced here, so this must only be called with a non-null block.
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    return lineNumber;
  }

  /**
  * Gets s21.g00.47.002 node from the block s21.g00.47.
  *
  * @param ctxt le contexte
  * @return le sujet associé si présent, sinon null
  */
  private IMessageFieldAlphanum s21_G00_47_002From(IMessageBlock ctxt) {
    // Returns the alphanumeric field at index 1 of the given block, or null when the block is
    // null, the slot is empty or holds another field type; the predicates call it once per block
    // visited.
    IMessageFieldAlphanum s21_G00_47_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_47_002Stream =
    ctxtStream .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    s21_G00_47_002 = s21_G00_47_002Stream.findFirst().orElse(null);
    return s21_G00_47_002;
  }

  /**
  * Gets s21.g00.51.010 node from the block s21.g00.51.
  *
  * @param ctxt le contexte
  * @return le sujet associé si présent, sinon null
  */
  private IMessageFieldAlphanum s21_G00_51_010From(IMessageBlock ctxt) {
    // Same lookup at index 2, applied to each S21.G00.51 candidate block; null when the block or
    // field is missing or the field is not alphanumeric.
    IMessageFieldAlphanum s21_G00_51_010 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_51_010Stream =
    ctxtStream .map(b -> b.getField(2))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);
    return s21_G00_51_010;
  }

  /* (non-Javadoc)
  * @see fr.brisalor.saturne.validator.engine.IRule#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
  */
  @Override
  public IRuleResult run(IMessageBlock context) {
    // Each lookup below rebuilds its stream from the context, because a stream consumed by one
    // collect cannot feed another.
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_47Stream =
    ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(
1)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    // Materialised as a list so Operators.every can walk the S21.G00.47 blocks.
    Iterable<IMessageBlock> s21_G00_47 =
    s21_G00_47Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_47Stream =
    ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(
1)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    Stream<IMessageFieldAlphanum> s21_G00_47_002Stream =
    _s21_G00_47Stream .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    Iterable<IMessageFieldAlphanum> s21_G00_47_002 =
    s21_G00_47_002Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream =
    ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(
2)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    // Two levels of nesting: the blocks at index 2 of the context, then the blocks at index 0 of
    // each of those, with nulls dropped at both levels.
    Stream<IMessageBlock> s21_G00_51Stream =
    _s21_G00_50Stream.map(b ->
b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    // Must be a list, not a stream, because the inner predicate scans it again for every
    // S21.G00.47 block, and a stream could be traversed only once.
    Iterable<IMessageBlock> s21_G00_51 =
    s21_G00_51Stream.collect(Collectors.toList());
    Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream1 =
    ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(
2)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    Stream<IMessageBlock> _s21_G00_51Stream =
    _s21_G00_50Stream1.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull)
;
    Stream<IMessageFieldAlphanum> s21_G00_51_010Stream =
    _s21_G00_51Stream .map(b -> b.getField(2))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    Iterable<IMessageFieldAlphanum> s21_G00_51_010 =
    s21_G00_51_010Stream.collect(Collectors.toList());
    IRuleResult ruleResult = null;
    Boolean result = false;
    // chaque bloc S21.G00.47 renseigné doit avoir un bloc S21.G00.51 de même identifiant
    result =
    Operators.every(s21_G00_47,new Predicate<IMessageBlock>() {
      @Override
      public boolean test(IMessageBlock s21G00_47Block) {
        boolean result;
        // A S21.G00.47 block without an identifier is accepted; one with an identifier needs a
        // match. With identifiers 1 and 2 in two S21.G00.47 blocks and S21.G00.51 identifiers 1
        // and 3, block 1 finds a match and block 2 finds none, so every fails and so does the
        // rule.
        result =
        BuiltinFunctions.isPresent(
        s21_G00_47_002From(s21G00_47Block)
        ) ?
        Operators.some(s21_G00_51,new Predicate<IMessageBlock>() {
          @Override
          public boolean test(IMessageBlock s21G00_51Block) {
            boolean result;
           // The S21.G00.51 identifier and the S21.G00.47 identifier are compared through
           // Operators.eq after both are cast to raw IMessageField; the S21.G00.47 field is looked
           // up again for each candidate block.
           result=  Operators.eq(
            (IMessageField) s21_G00_51_010From(s21G00_51Block),
            (IMessageField) s21_G00_47_002From(s21G00_47Block)
            )
            ; return result;
          };
        }) : true
        ;return result;
      };
    });
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject =
      (IMessageField<?>)messageElementFactory.createMessageField(
      getSubject().getFullQualifiedId(),
      null,
      new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this,subject, context, MESSAGE);
    } else {
      // getSubject is called twice, giving two separate single-use Iterables, so hasNext and next
      // each get a fresh iterator. The field reported is always the first S21.G00.47.002 found in
      // the context, whichever block made the check fail.
      IMessageField<?> subject =
      getSubject(context).iterator().hasNext() ?
      getSubject(context).iterator().next() : null
      ;
      if (subject == null) {
        // With no identifier field in any S21.G00.47 block, a null-valued placeholder under the
        // subject's qualified id is reported at the context's first line.
        subject =
        (IMessageField<?>)messageElementFactory.createMessageField(
        getSubject().getFullQualifiedId(),
        null,
        new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this,subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this,subject, context, MESSAGE);
      }
    }
    return ruleResult;

  }

  /* (non-Javadoc)
  * @see fr.brisalor.saturne.validator.engine.IRule#getCriticity()
  */
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /**
  * Gets the code du contrôle.
  *
  * @return le code S21.G00.47.002/CCH-11
  */
  @Override
  public String getCode() {
    return "S21.G00.47.002/CCH-11";
  }

  /**
  * Gets the used data.
  *
  * @throws UnsupportedOperationException toujours
  */
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so nothing may rely on this method to list the rule's data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
  * Gets the deepest ancestor in XML tree.
  *
  * @return the deepest ancestor
  */
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
