/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.dsl.runtime;

import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The functions of the rules: presence, dates, substrings and digits, uniqueness, referential look-ups. Positions are
 * 1-based; an absent input gives null (or false for a test).
 */
public final class BuiltinFunctions {

    /** Referential rows by resource path, header left out. */
    private static final Map<String, List<String[]>> REFERENTIALS = new ConcurrentHashMap<>();

    private BuiltinFunctions() {
    }

    public static boolean isPresent(IMessageField<?> field) {
        return field != null;
    }

    public static boolean isPresent(Iterable<?> elements) {
        return elements != null && elements.iterator().hasNext();
    }

    public static boolean isAbsent(IMessageField<?> field) {
        return !isPresent(field);
    }

    public static boolean isAbsent(Iterable<?> elements) {
        return !isPresent(elements);
    }

    /**
     * True when the field's value stands in a column of a referential of the KB: reference "csv://NAME[.csv]#column",
     * a UTF-8 file NAME.csv of the KB's datasource folder, a header line, ';' separator, columns from 1.
     */
    public static boolean isInExternalRef(StandardAccessor accessor, String reference, IMessageField<?> field) {
        if (field == null || field.getValueAsString() == null) {
            return false;
        }
        String name = reference.substring(reference.startsWith("csv://") ? "csv://".length() : 0, reference.indexOf('#'));
        int column = Integer.parseInt(reference.substring(reference.indexOf('#') + 1)) - 1;
        String path = accessor.getDatasourcePath() + "/" + (name.endsWith(".csv") ? name : name + ".csv");
        String value = field.getValueAsString();
        return REFERENTIALS.computeIfAbsent(path, BuiltinFunctions::readReferential).stream()
                .anyMatch(row -> column < row.length && row[column].equals(value));
    }

    private static List<String[]> readReferential(String path) {
        InputStream in = BuiltinFunctions.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("Referential not found: " + path);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().skip(1).filter(line -> !line.isEmpty()).map(line -> line.split(";", -1))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date valueOf(IMessageFieldDate field) {
        return field == null ? null : field.getValue();
    }

    public static Date lastDayOfMonth(IMessageFieldDate field) {
        return lastDayOfMonth(valueOf(field));
    }

    public static Date lastDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        return toDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    public static Date firstDayOfMonth(IMessageFieldDate field) {
        Date date = valueOf(field);
        return date == null ? null : toDate(toLocalDate(date).withDayOfMonth(1));
    }

    public static Date dayAfter(Date date) {
        return date == null ? null : toDate(toLocalDate(date).plusDays(1));
    }

    public static Date addMonths(IMessageFieldDate field, BigDecimal months) {
        Date date = valueOf(field);
        return date == null || months == null ? null : toDate(toLocalDate(date).plusMonths(months.longValue()));
    }

    public static BigDecimal yearFromDate(IMessageFieldDate field) {
        return yearFromDate(valueOf(field));
    }

    public static BigDecimal yearFromDate(Date date) {
        return date == null ? null : BigDecimal.valueOf(toLocalDate(date).getYear());
    }

    /** Two-digit month, "01" to "12". */
    public static String month(IMessageFieldDate field) {
        return month(valueOf(field));
    }

    public static String month(Date date) {
        return date == null ? null : String.format("%02d", toLocalDate(date).getMonthValue());
    }

    /** "MMYYYY". */
    public static String monthAndYear(IMessageFieldDate field) {
        Date date = valueOf(field);
        return date == null ? null : month(date) + String.format("%04d", toLocalDate(date).getYear());
    }

    public static boolean sameMonth(IMessageFieldDate first, IMessageFieldDate second) {
        String month = monthAndYear(first);
        return month != null && month.equals(monthAndYear(second));
    }

    /** True when the periods [start1, end1] and [start2, end2] share a day. */
    public static boolean overlapPeriod(Date start1, Date end1, Date start2, Date end2) {
        return start1 != null && end1 != null && start2 != null && end2 != null
                && !start1.after(end2) && !start2.after(end1);
    }

    public static String getValueOfMessageFieldAlphanum(IMessageFieldAlphanum field) {
        return field == null ? null : field.getValue();
    }

    /** The len characters from position start (from 1), or null when the value is absent or too short. */
    public static String substring(IMessageFieldAlphanum field, BigDecimal start, BigDecimal length) {
        return substring(getValueOfMessageFieldAlphanum(field), start, length);
    }

    private static String substring(String value, BigDecimal start, BigDecimal length) {
        if (value == null || start == null || length == null) {
            return null;
        }
        int begin = start.intValue() - 1;
        int end = begin + length.intValue();
        return begin < 0 || end > value.length() || begin > end ? null : value.substring(begin, end);
    }

    /** The number that the len digits from position start (from 1) give, or null when they aren't all digits. */
    public static BigDecimal digitStr(IMessageFieldAlphanum field, BigDecimal start, BigDecimal length) {
        return digitStr(getValueOfMessageFieldAlphanum(field), start, length);
    }

    public static BigDecimal digitStr(String value, BigDecimal start, BigDecimal length) {
        String digits = substring(value, start, length);
        return digits == null || !digits.matches("\\d+") ? null : new BigDecimal(digits);
    }

    public static BigDecimal stringLength(IMessageFieldAlphanum field) {
        String value = getValueOfMessageFieldAlphanum(field);
        return value == null ? null : BigDecimal.valueOf(value.length());
    }

    /** True when the whole value matches the regular expression. */
    public static boolean matchesString(IMessageFieldAlphanum field, String regex) {
        String value = getValueOfMessageFieldAlphanum(field);
        return value != null && value.matches(regex);
    }

    public static String concat(IMessageFieldAlphanum first, IMessageFieldAlphanum second) {
        return concat(getValueOfMessageFieldAlphanum(first), getValueOfMessageFieldAlphanum(second));
    }

    public static String concat(IMessageFieldAlphanum first, String second) {
        return concat(getValueOfMessageFieldAlphanum(first), second);
    }

    /** The two texts end to end, or null when one is absent. */
    public static String concat(String first, String second) {
        return first == null || second == null ? null : first + second;
    }

    /** True when no two present fields hold the same value. */
    public static boolean unique(Iterable<? extends IMessageField<?>> fields) {
        Set<String> values = new HashSet<>();
        for (IMessageField<?> field : fields) {
            if (field != null && !values.add(field.getValueAsString())) {
                return false;
            }
        }
        return true;
    }
}
