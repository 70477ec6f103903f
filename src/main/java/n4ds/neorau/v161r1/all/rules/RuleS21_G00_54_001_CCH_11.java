/*
 * Checks one context block: when the ancestor four levels up holds "11" in its first field and the
 * block has children in its index-1 child group, it must also have children in its index-0 group.
 * run climbs the parent chain to read that field and collects both child groups into lists. It
 * then combines them in one conditional test. A pass returns the shared IRule.SUCCESS and a miss
 * builds a RuleFailure carrying MESSAGE. The failure is attached to the first alphanumeric first
 * field among the index-1 children, or to a value-less placeholder field placed at the context
 * block's first line. All state is set in the constructor and never changes afterwards.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * rule code : S21.G00.54.001/CCH-11
 * Pour la nature de message « 11 – Message transitoire Fonctions Publiques, particuliers employeurs, CESU,
 * Pajemploi et GUSO », la présence d'un Bloc "S21.G00.51 - Rémunération" est obligatoire si
 * un Bloc "S21.G00.54 - Autre élément de revenu brut" est renseigné".
 */
public class RuleS21_G00_54_001_CCH_11 implements IRuleWithId, StructureConstants {

	// ---- Features ----------------------------------------------------------------------------

	private final RuleCriticity ruleCriticity;
	/**
	 * Block description reported by getContext; resolved once by identifier and reused by every
	 * run call.
	 */
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Value reported by getUniqueId; the two neighbouring rules use 89 and 90.
	 */
	public static final int ID = 88;
	public static final String MESSAGE = "Pour la nature de message « 11 – Message transitoire " +
	   		"Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO », " +
	   		"la présence d'un Bloc \"S21.G00.51 - Rémunération\" est obligatoire " +
	   		"si un Bloc \"S21.G00.54 - Autre élément de revenu brut\" est renseigné\".";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	// ---- Constructors ------------------------------------------------------------------------

	public RuleS21_G00_54_001_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.54.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;

		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		// Fixed at BLOCKING, while the SIG-12 rule beside it uses NOT_BLOCKING.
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
	 * Builds a lazy Iterable over field 0, kept only when alphanumeric, of each non-null child in
	 * the context's index-1 group; a null context gives an empty sequence. The Iterable wraps a
	 * single stream, so only its first iterator() call can be used, and run calls this method
	 * again for each iterator it needs.
	 */
	private Iterable<IMessageFieldAlphanum> getSubject(final IMessageBlock context) {
		var subjectField = (Iterable<IMessageFieldAlphanum>)null;
		var block = context;
		
		var blockStream1 = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var s21G54BlockStream2 = blockStream1 == null ? Stream.<IMessageBlock> empty()
				: blockStream1
						.map(b -> b.getBlock(1))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);
		
		var s21G54BlockStream = s21G54BlockStream2;
		
		var subjectFieldStream = s21G54BlockStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		// The method reference is captured now, but the stream only runs when the iterator is
		// walked.
		subjectField = subjectFieldStream::iterator;
		return subjectField;
		 
	}

	/**
	 * Line used to place a placeholder subject, which is the context block's first line. The
	 * context must not be null, because getFirstLine is called on it first.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		var block = context;
		var lineNumber = block.getFirstLine();
		
		var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		return lineNumber;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		var block = context;
		
		// The parent chain is climbed four times; a null at any step empties the stream, so the
		// field read from it comes out null.
		var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var s21G06BlockStream = blockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G06BlockStream = s21G06BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		s21G06BlockStream = s21G06BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		var s20G05BlockStream = s21G06BlockStream
				.map(b -> b.getParent())
				.filter(Objects::nonNull);
		
		// Field 0 of the fourth ancestor, kept only if it is alphanumeric.
		var s20G05FieldStream = s20G05BlockStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		var s20G05Field = s20G05FieldStream.findFirst().orElse(null);
		
		// A fresh stream is needed because the first one was consumed by findFirst, and a stream
		// can be used only once.
		var blockStream1 = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var s21G54Stream1 = blockStream1 == null ? Stream.<IMessageBlock> empty()
				: blockStream1
						.map(b -> b.getBlock(1))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);
		var s21G54Stream = s21G54Stream1;
		
		// Children are collected into lists so that isPresent can test them; a null context gives
		// empty lists.
		var s21G54Blocks = s21G54Stream.collect(Collectors.toList());
		
		var blockStream2 = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
		
		var s21G51Stream2 = blockStream2 == null ? Stream.<IMessageBlock> empty()
				: blockStream2
						.map(b -> b.getBlock(0))
						.flatMap(Collection::stream)
						.filter(Objects::nonNull);
		var s21G51Stream = s21G51Stream2;
		
		var s21G51Blocks = s21G51Stream.collect(Collectors.toList());
		
		var ruleResult = (IRuleResult)null;
		var result = false;
		// Implication: only when the ancestor field equals "11" and index-1 children are present
		// does the result depend on index-0 children; otherwise it is true. Example: with "11",
		// two index-1 children and an empty index-0 list that isPresent reports absent, the result
		// is false. With any other value the result is true whatever the children.
		result = Operators.eq((IMessageField) s20G05Field, "11") && BuiltinFunctions.isPresent(s21G54Blocks)
				? BuiltinFunctions.isPresent(s21G51Blocks) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
					getSubject().getFullQualifiedId(),
					null,
					new SequentialLocalizer(getSubjectBestLineNumber(context))
			);
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// getSubject is called twice so that each iterator comes from its own fresh stream;
			// the first alphanumeric field found becomes the failure's subject.
			IMessageField<?> subject = getSubject(context).iterator().hasNext() ? getSubject(context).iterator().next() : null;
			// No index-1 child gave an alphanumeric first field, so a value-less field for the
			// subject description stands in, placed at the context's first line.
			if ((subject == null)) {
				subject = (IMessageField<?>) messageElementFactory.createMessageField(
						getSubject().getFullQualifiedId(),
						null,
						new SequentialLocalizer(getSubjectBestLineNumber(context))
				);
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			}
		}

		return ruleResult;
	}

	// ---- Setters/getters ---------------------------------------------------------------------

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.54.001/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not use this method; it throws UnsupportedOperationException on every call.
		throw new UnsupportedOperationException ("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
