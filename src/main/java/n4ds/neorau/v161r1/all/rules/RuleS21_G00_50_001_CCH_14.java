/*
 * Requires that, in a S21.G00.30 block, each S21.G00.50 payment block dated in or after the main
 * month has a child S21.G00.58 whose field S21.G00.58.003 equals "03". run reads S21.G00.11.004
 * from the parent and S20.G00.05.005 from three levels up. It then collects the S21.G00.50
 * children once, so nested loops can walk them repeatedly. Each payment block is selected by
 * comparing its date with the main date and with its siblings' dates. The first selected block
 * without a "03" child stops the scan with a blocking failure located on its date, and an
 * S21.G00.11.004 starting with "98" skips the whole check. The private From helpers each read one
 * field or child list from a given block, giving null or an empty list for a null block.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Vous avez déclaré un versement daté du mois principal déclaré ou du mois suivant sans un bloc 
 * enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social » alors qu'il est 
 * obligatoire. Ceci n'est pas admis.
 *  - Unless S21.G00.11.004 starts with "98", each selected S21.G00.50 block of the current S21.G00.30
 *    (dated from S20.G00.05.005, or after the last day of that month) must have a child S21.G00.58
 *    whose S21.G00.58.003 is "03".
 *  - The current block is S21.G00.30.
 * 		
 */
public class RuleS21_G00_50_001_CCH_14 implements IRuleWithId, StructureConstants {
	/**
	 * The rule criticity
	 */
	private final RuleCriticity ruleCriticity;
	
	/**
	 * The context that defines the rule breadth
	 */
	private final BlockDescription context;

	/**
	 * The subject of the rule contains the associated field.
	 */
	private final FieldDescription subject;

	/**
	 * Builds a value-less message field when a failure has to be located on a field that does not
	 * exist in the message.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Rule /CCH-14
	 */
	public static final int ID = 18;
	/**
	 * Rule message
	 */
	public static final String MESSAGE = "Vous avez déclaré un versement daté du mois principal déclaré ou du mois suivant sans un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social » alors qu'il est obligatoire. Ceci n'est pas admis.";
	
	/**
	 * The deepest ancestor.
	 */
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Ids of the data used by the rule.
	 */
	public static final String[] USED_DATA = {"S21.G00.11", "S21.G00.11.004", "S20.G00.05", "S20.G00.05.005",
			"S21.G00.30", "S21.G00.58", "S21.G00.58.003", "S21.G00.50", "S21.G00.50.001"};

	/**
	 * Ctor, initialize fields by loading needed descriptions from accessor.
	 * @param modelAccessor the accessor 
	 */
	public RuleS21_G00_50_001_CCH_14(StandardAccessor modelAccessor) {
		// The context is S21.G00.30, one level above the subject's block, so run can see all
		// sibling S21.G00.50 blocks at once.
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
	
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * {@inheritDoc}
	 * <p>The unique identifier across all rules.</p>
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	 * {@inheritDoc}
	 * <p>Not supported.</p>
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * @return the deepest ancestor
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	
	
	/**
	 * {@inheritDoc}
	 * <p>The rule is contextualized with the current processed block.</p>
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCode() {
		return "S21.G00.50.001/CCH-14";
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * @param ctxt The rule context
	 * @return The subject matching the xpath from the current context.
	 * This could return an empty list.
	 */
	@SuppressWarnings("all")
	private Iterable<IMessageFieldDate> getSubject(IMessageBlock ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		// Block index 2 selects the S21.G00.50 children, and field index 0 of each is its date
		// S21.G00.50.001; only non-null, date-typed fields are kept.
		Stream<IMessageFieldDate> result = ctxtStream
				.map(f -> f.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(f -> f.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		
		
		// The Iterable wraps a single stream, so its iterator can be taken only once; run calls
		// getSubject again for every pass.
		return result::iterator;
	}
	
	

	/**
	 * @param ctxt The rule context
	 * @return The first line of the context block.
	 */
	@SuppressWarnings("all")
	private int getSubjectBestLineNumber(IMessageBlock ctxt) {
		int result = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("all")
	@Override
	public IRuleResult run(IMessageBlock ctxt) {
		//WHEN
		IRuleResult result = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		//S21.G00.11 : S21_G00_11
		Stream<IMessageBlock> s21_G00_11Stream = ctxtStream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		// Field index 2 of the parent S21.G00.11 is read as S21.G00.11.004, which is null when
		// absent or not alphanumeric.
		final IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11Stream.map(f -> f.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
		
		//S21.G00.11 : S20_G00_05
		Stream<IMessageBlock> ctxtStream_1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// A fresh stream is built because the first one was consumed by findFirst.
		Stream<IMessageBlock> s21_G00_11Stream_1 = ctxtStream_1.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		//S21.G00.06
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream_1.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		//S20.G00.05
		Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		// Three parents up the chain, S21.G00.11 then S21.G00.06 then S20.G00.05, field index 4
		// gives the main date S20.G00.05.005.
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05Stream.map(f -> f.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);

		//S21.G00.30 : S21_G00_30
		Stream<IMessageBlock> ctxtStream_2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		//S21.G00.30 : S21_G00_50
		Stream<IMessageBlock> s21_G00_50Stream = ctxtStream_2
				.map(f -> f.getBlock(2))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		
		// Collected into a list because a stream can be traversed only once, while the loops below
		// iterate these blocks many times.
		final Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());

		
		//THEN
		IMessageField resRubAno = null;
		// Stays true when no block is selected or the S21.G00.30 has no S21.G00.50 children.
		Boolean checkResult = true;
		
		// Runs the check unless S21.G00.11.004 is present and its substring taken with arguments 1
		// and 2 equals "98".
		if (BuiltinFunctions.isAbsent(s21_G00_11_004) || Operators.neq(BuiltinFunctions.substring(s21_G00_11_004, BigDecimal.valueOf(1L), BigDecimal.valueOf(2L)), "98")) {

			Iterator<IMessageBlock> blocs_50 = s21_G00_50.iterator();
			while(blocs_50.hasNext()) {
				IMessageBlock b_50  = blocs_50.next();
				// Becomes true when some other S21.G00.50 of the same S21.G00.30 is dated after
				// the last day of the main month.
				boolean b_50_sup_found = false;
				// look for another S21.G00.50 dated after the last day of the main month
				Iterator<IMessageBlock> blocs_50_inf = s21_G00_50.iterator();
				while(blocs_50_inf.hasNext()) {
						IMessageBlock bl_50_inf = blocs_50_inf.next();
						// The identity comparison skips b_50 itself by moving to the following
						// block; if b_50 is the last block, the scan ends with nothing found.
						if (bl_50_inf == b_50) {
							if (blocs_50_inf.hasNext()) {
								bl_50_inf = blocs_50_inf.next();
							}
							else {
								break;
							}
						}
						// A single sibling dated after the main month's last day is enough to stop
						// the scan.
						if (Operators.gt(s21_G00_50_001From(bl_50_inf), BuiltinFunctions.lastDayOfMonth(s20_G00_05_005))) {
							b_50_sup_found = true;
							break;
						}
				}
				// Example: block A is dated in the main month and block B in the next month. For
				// A, the scan finds B dated later and A's own date is not past month end, so A is
				// not checked. B is past month end, so B is checked. If A is alone, it is checked
				// because its date is on or after the main date.
				if ( ( !b_50_sup_found && Operators.ge(s21_G00_50_001From(b_50), s20_G00_05_005)) || Operators.gt(s21_G00_50_001From(b_50), BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) ) {
					boolean b_58_avec_03 = false;

					Iterator<IMessageBlock> s21_G00_58 = s21_G00_58From(b_50).iterator();
					// A selected block with no S21.G00.58 child at all fails at once and is
					// reported on its date field.
					if (!BuiltinFunctions.isPresent(s21_G00_58From(b_50))) {
						checkResult = false;
						resRubAno = s21_G00_50_001From(b_50);
						break;
					}	
					while(s21_G00_58.hasNext()) {
						IMessageBlock next58 = s21_G00_58.next();
						// A child counts only when its S21.G00.58.003 is present and equals "03";
						// the first such child ends the inner loop.
						b_58_avec_03 = BuiltinFunctions.isPresent(s21_G00_58_003From(next58)) && Operators.eq(s21_G00_58_003From(next58), "03");
						
						if (b_58_avec_03) {
							checkResult = true;
							break;
						}	
					}
					// With no qualifying child, the block's date becomes the failure location and
					// the outer scan ends.
					if (!b_58_avec_03) {
						checkResult = false;
						resRubAno = s21_G00_50_001From(b_50);
						break;
					}
				}
				// Stops at the first failing block, so at most one failure is reported per
				// S21.G00.30.
				if (!checkResult) {
					break;
				}
			}
		} else {
			checkResult = true;
		}
		

		if (checkResult) {
			result = IRule.SUCCESS;
		} else {
			if (getSubject(ctxt) == null) {
				IMessageField<?> createMessageField = (IMessageField<?>) this.messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(),
						null, 
						new SequentialLocalizer(getSubjectBestLineNumber(ctxt))
						);
				result = new RuleFailure(this, createMessageField, ctxt, MESSAGE);
			} else {
				IMessageField<?> subject = null;
				// Takes the first S21.G00.50.001 under the context only as a presence test; the
				// failure itself is reported on resRubAno, the date of the failing block.
				subject = getSubject(ctxt).iterator().hasNext() ? getSubject(ctxt).iterator().next() : null;
				if (subject == null) {
					// No date field exists under the context, so a value-less field with the
					// subject's qualified id is created at the block's first line to locate the
					// failure.
					subject = (IMessageField<?>) this.messageElementFactory.createMessageField(
							this.getSubject().getFullQualifiedId(),
							null, 
							new SequentialLocalizer(getSubjectBestLineNumber(ctxt))
							);
					result = new RuleFailure(this, subject, ctxt, MESSAGE);
				} else {
					result = new RuleFailure(this, resRubAno,  ctxt, MESSAGE);
				}
				
			}
		}

		return result;
	}

	/**
	 * Reads field index 0 of a S21.G00.50 block as its date; the result is null for a null block
	 * or a field that is not a date.
	 */
	private IMessageFieldDate s21_G00_50_001From(IMessageBlock ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		IMessageFieldDate result = ctxtStream.map(f -> f.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
		
		
		return result;
	}
	/**
	 * Lists the children at block index 3 of a S21.G00.50 block, its S21.G00.58 blocks, as a list,
	 * so run can both test it for presence and iterate it.
	 */
	private Iterable<IMessageBlock> s21_G00_58From(IMessageBlock ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageBlock> result = ctxtStream
				.map(f -> f.getBlock(3))
				.flatMap(Collection::stream)
				.filter(Objects::nonNull);
		
		
		return result.collect(Collectors.toList());
	}
	/**
	 * Reads field index 2 of a S21.G00.58 block as S21.G00.58.003; the result is null when the
	 * field is absent or not alphanumeric.
	 */
	private IMessageFieldAlphanum s21_G00_58_003From(IMessageBlock ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		IMessageFieldAlphanum result = ctxtStream.map(f -> f.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
		
		
		return result;
	}

}
