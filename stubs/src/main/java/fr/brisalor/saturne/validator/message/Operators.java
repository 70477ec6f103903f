/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The comparison and quantifier operators of the rules. Fields compare by value: texts as texts, numbers numerically,
 * dates at day precision. An absent operand (or a value that doesn't read as its type) makes every comparison false,
 * and neq its negation.
 */
public final class Operators {

    private Operators() {
    }

    /** The compared value of an operand: a field's value, or the operand itself. */
    private static Object valueOf(Object operand) {
        return operand instanceof IMessageField ? ((IMessageField<?>) operand).getValue() : operand;
    }

    /** Compares two operands; null when one is absent or they don't compare. */
    private static Integer compare(Object left, Object right) {
        Object a = valueOf(left);
        Object b = valueOf(right);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean holds(Integer comparison, Predicate<Integer> test) {
        return comparison != null && test.test(comparison);
    }

    public static boolean eq(IMessageField<?> left, String right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(IMessageField<?> left, BigDecimal right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(IMessageField<?> left, Date right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(IMessageField<?> left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(String left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(String left, String right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean eq(BigDecimal left, BigDecimal right) {
        return holds(compare(left, right), c -> c == 0);
    }

    public static boolean neq(IMessageField<?> left, String right) {
        return !eq(left, right);
    }

    public static boolean neq(IMessageField<?> left, IMessageField<?> right) {
        return !eq(left, right);
    }

    public static boolean neq(String left, String right) {
        return !eq(left, right);
    }

    public static boolean neq(BigDecimal left, BigDecimal right) {
        return !eq(left, right);
    }

    public static boolean lt(IMessageField<?> left, BigDecimal right) {
        return holds(compare(left, right), c -> c < 0);
    }

    public static boolean lt(IMessageField<?> left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c < 0);
    }

    public static boolean lt(BigDecimal left, BigDecimal right) {
        return holds(compare(left, right), c -> c < 0);
    }

    public static boolean le(IMessageField<?> left, Date right) {
        return holds(compare(left, right), c -> c <= 0);
    }

    public static boolean le(IMessageField<?> left, BigDecimal right) {
        return holds(compare(left, right), c -> c <= 0);
    }

    public static boolean le(IMessageField<?> left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c <= 0);
    }

    public static boolean le(BigDecimal left, BigDecimal right) {
        return holds(compare(left, right), c -> c <= 0);
    }

    public static boolean gt(IMessageField<?> left, Date right) {
        return holds(compare(left, right), c -> c > 0);
    }

    public static boolean gt(IMessageField<?> left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c > 0);
    }

    public static boolean gt(BigDecimal left, BigDecimal right) {
        return holds(compare(left, right), c -> c > 0);
    }

    public static boolean ge(IMessageField<?> left, IMessageField<?> right) {
        return holds(compare(left, right), c -> c >= 0);
    }

    public static boolean ge(BigDecimal left, BigDecimal right) {
        return holds(compare(left, right), c -> c >= 0);
    }

    /** True when the operand's value equals one of the values. */
    public static boolean in(IMessageField<?> operand, Collection<?> values) {
        return in((Object) operand, values);
    }

    public static boolean in(String operand, Collection<String> values) {
        return in((Object) operand, values);
    }

    public static boolean in(BigDecimal operand, Collection<BigDecimal> values) {
        return in((Object) operand, values);
    }

    private static boolean in(Object operand, Collection<?> values) {
        return values.stream().anyMatch(value -> holds(compare(operand, value), c -> c == 0));
    }

    /** True when the predicate holds for every element (an empty one included); the elements are read once. */
    public static <T> boolean every(Iterable<T> elements, Predicate<? super T> predicate) {
        for (T element : elements) {
            if (!predicate.test(element)) {
                return false;
            }
        }
        return true;
    }

    /** The predicate on a single element; true when it is absent. */
    public static <T> boolean every(T element, Predicate<? super T> predicate) {
        return element == null || predicate.test(element);
    }

    /** True when the predicate holds for at least one element; the elements are read once. */
    public static <T> boolean some(Iterable<T> elements, Predicate<? super T> predicate) {
        for (T element : elements) {
            if (predicate.test(element)) {
                return true;
            }
        }
        return false;
    }

    /** The function applied to the value. */
    public static <T, R> R let(T value, Function<? super T, ? extends R> function) {
        return function.apply(value);
    }
}
