/*
 * Drives ApiValidation end to end. load reads the base message once into shared static state. For
 * each table row, check has edit build a changed copy of the base lines, joins them, validates
 * them, gathers every anomaly from the report's context tree and asserts that the expected code
 * sits at the expected line. It also ties the blocking flag to the code and rejects any other
 * error-level, S90 or LIM000 anomaly. The test methods hold only data, one table per block, and
 * all delegate to check; load must run before any of them.
 */
package n4ds.neorau.v161r1.all.rules;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import n4ds.neorau.v161r1.all.ApiValidation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Rule tests on the base message (a valid "Message mensuel des revenus autres"), one table per block.
 * A row edits the base and expects the rule's code at a line. Edits ('|'-separated, values in the same
 * order): an existing rubrique gets the new value, or is removed when the value is empty; a missing one
 * is inserted in its block in field order; a '+' prefix appends the line just before S90, which opens a
 * new occurrence of its block. S90.G00.90.001 follows the line count unless an S90 rubrique is edited.
 */
class RulesTest {

    private static final String NAME = "{2} at line {3} <- {0} = {1}";

    /**
     * Set once by load and read by every row. edit never writes to base but copies it, so rows
     * stay independent of each other and of their run order.
     */
    private static ApiValidation api;
    private static List<String> base;

    @BeforeAll
    static void load() throws Exception {
        api = new ApiValidation();
        // Reads the base message from the test class path. lines splits on any line terminator and
        // drops it, and toList gives an unmodifiable list, which is why edit copies it before
        // changing anything.
        try (InputStream in = RulesTest.class.getResourceAsStream("/messages/base.pasrau")) {
            base = new String(in.readAllBytes(), UTF_8).lines().toList();
        }
    }

    /**
     * Rubrique name of a message line: the text before the first comma, or the whole line when
     * there is none, so "S10.G00.00.008,'02'" gives "S10.G00.00.008". edit compares these names,
     * never the values.
     */
    private static String rubrique(String line) {
        int comma = line.indexOf(',');
        return comma < 0 ? line : line.substring(0, comma);
    }

    /**
     * Applies the edits one by one in the order given, so a later edit sees the lines as changed
     * by earlier ones. For example, "S21.G00.20.003|S21.G00.20.010" with "|06" first handles .003
     * with an empty value, then sets .010 to 06. Returns a new list.
     */
    static List<String> edit(String rubriques, String values) {
        List<String> lines = new ArrayList<>(base);
        // The -1 limit keeps empty fields, so "|06" splits into an empty first value and "06". A
        // values list shorter than the rubriques is padded with empty strings by the k <
        // vals.length test below.
        String[] rubs = rubriques.split("\\|", -1);
        // JUnit passes an empty CSV column as null, as in "S21.G00.30.007, , ..."; it is read here
        // as one empty value.
        String[] vals = (values == null ? "" : values).split("\\|", -1);
        boolean countEdited = false;
        for (int k = 0; k < rubs.length; k++) {
            String rub = rubs[k];
            String value = k < vals.length ? vals[k] : "";
            // Any edit to a rubrique whose name starts with S90, removal included, turns off the
            // recount at the end, so the S90 rows can put a wrong count in place.
            countEdited |= rub.startsWith("S90");
            // An appended line goes just before the first line starting with S90, after every
            // existing block. Several '+' edits in one row therefore land in the order given, as
            // with "+S21.G00.50.001|+S21.G00.50.003". The search stops only at such a line, so the
            // lines must contain one.
            if (rub.startsWith("+")) {
                int at = 0;
                while (!lines.get(at).startsWith("S90")) {
                    at++;
                }
                // Every line edit writes takes the form name,'value'.
                lines.add(at, rub.substring(1) + ",'" + value + "'");
                continue;
            }
            // Index of the first line with exactly this name; if the rubrique repeats, only that
            // first occurrence is changed or removed.
            int found = lines.stream().map(RulesTest::rubrique).toList().indexOf(rub);
            // An empty value removes only an existing rubrique; for a missing one, the last branch
            // inserts it with '' as its value.
            if (found >= 0 && value.isEmpty()) {
                lines.remove(found);
            } else if (found >= 0) {
                lines.set(found, rub + ",'" + value + "'");
            } else {
                // For a new rubrique, block is its first ten characters, for example "S21.G00.30"
                // for "S21.G00.30.020". The scan sets at just after the last line of that block
                // whose name sorts before the new one, or at the block's first line when none
                // does, so fixed-width field numbers keep field order.
                String block = rub.substring(0, 10);
                int at = -1;
                for (int j = 0; j < lines.size(); j++) {
                    String other = rubrique(lines.get(j));
                    // Worked case: with block lines .001, .002 and .004, inserting .003 sets at
                    // after .001, then after .002, and .004 changes nothing because at is already
                    // set. The scan covers every occurrence of the block, so with repeated blocks
                    // the last earlier-sorting line wins.
                    if (other.startsWith(block) && other.compareTo(rub) < 0) {
                        at = j + 1;
                    } else if (other.startsWith(block) && at < 0) {
                        at = j;
                    }
                }
                // The block must already be present: otherwise at is still -1 and add throws
                // IndexOutOfBoundsException.
                lines.add(at, rub + ",'" + value + "'");
            }
        }
        // Recount: the total number of lines, S90 lines included, is written into S90.G00.90.001,
        // so removals and insertions keep the count equal to the edited message's size. The lookup
        // needs that rubrique to be present, which holds because removing it would have set
        // countEdited.
        if (!countEdited) {
            int at = lines.stream().map(RulesTest::rubrique).toList().indexOf("S90.G00.90.001");
            lines.set(at, "S90.G00.90.001,'" + lines.size() + "'");
        }
        return lines;
    }

    /**
     * Depth-first walk of the context tree that adds each context's anomalies before those of its
     * children, so the list ends up holding every anomaly in the report.
     */
    private static void collect(Context context, List<Anomaly> into) {
        into.addAll(context.getAnomalies());
        context.getContextChildren().forEach(child -> collect(child, into));
    }

    /**
     * Line number the anomaly points at, compared with the row's expected line.
     */
    private static int line(Anomaly anomaly) {
        return anomaly.getFieldLocalizer().getLineNumber();
    }

    /**
     * Validates the edited message and asserts three things: an anomaly with the expected code
     * exists at the expected line, its blocking flag matches the code, and no other anomaly of the
     * rejected kinds appears.
     */
    private static void check(String rubriques, String values, String code, int line) throws Exception {
        // Lines are joined with "\n" and no final newline, then encoded as UTF-8, the charset load
        // decoded the base with.
        byte[] message = String.join("\n", edit(rubriques, values)).getBytes(UTF_8);
        List<Anomaly> found = new ArrayList<>();
        collect(api.run(new ByteArrayInputStream(message)).getReport().getRootContext(), found);
        // Every found anomaly as code@line, used only in failure messages so that a miss shows
        // what was reported instead.
        String seen = found.stream().map(a -> a.getCode() + "@" + line(a)).collect(joining(" "));
        // fail throws, so orElseGet never returns normally on a miss; its generic return type lets
        // it stand where an Anomaly is needed.
        Anomaly hit = found.stream().filter(a -> a.getCode().equals(code) && line(a) == line).findFirst()
                .orElseGet(() -> fail(code + "@" + line + " expected, got: " + seen));
        // Codes containing /SIG- must be non-blocking and all others blocking:
        // S20.G00.05.010/SIG-11 must report false, and S10.G00.00.008/CCH-11 must report true.
        assertEquals(!code.contains("/SIG-"), hit.isBlocking(), code + " blocking category");
        // Other anomalies are tolerated unless their code contains ERR-, starts with S90 or equals
        // LIM000. Such a code passes only when it is the expected one, which lets the S90 rows
        // expect S90 codes.
        assertTrue(found.stream().map(Anomaly::getCode).allMatch(c -> c.equals(code)
                || !(c.contains("ERR-") || c.startsWith("S90") || c.equals("LIM000"))), "unexpected anomaly in: " + seen);
    }

    /**
     * Each test method hands its row unchanged to check; the tables differ only in data, grouped
     * by the block of the rubrique under test.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S10.G00.00.008, 02, S10.G00.00.008/CCH-11, 5"
    })
    void s10_g00_00(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S10.G00.01.001, 123456783, S10.G00.01.001/CSL-11, 6",
        "S10.G00.01.002, 00011, S10.G00.01.002/CCH-11, 7",
        "S10.G00.01.004, 12 RUE # LILAS, S10.G00.01.004/CSL-11, 8",
        "S10.G00.01.005, 59#00, S10.G00.01.005/CSL-11, 9",
        "S10.G00.01.007, BE, S10.G00.01.005/CCH-12, 9",
        "S10.G00.01.006, , S10.G00.01.006/CCH-11, 6",
        "S10.G00.01.006, LILLE #, S10.G00.01.006/CSL-11, 10",
        "S10.G00.01.007, FR, S10.G00.01.007/CRE-11, 11",
        "S10.G00.01.008, AB#, S10.G00.01.008/CSL-11, 11",
        "S10.G00.01.009, BAT #, S10.G00.01.009/CSL-11, 11",
        "S10.G00.01.010, BAT #, S10.G00.01.010/CSL-11, 11"
    })
    void s10_g00_01(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S10.G00.02.002, DURAND #, S10.G00.02.002/CSL-11, 11",
        "S10.G00.02.004, sophie.durand, S10.G00.02.004/CSL-11, 12",
        "S10.G00.02.004, sophie(durand)@caisse-nord.fr, S10.G00.02.004/CSL-11, 12"
    })
    void s10_g00_02(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * The first row edits two rubriques of the block in one message. The second sets only .001 yet
     * expects the anomaly on .003.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S20.G00.05.001|S20.G00.05.002, 08|02, S20.G00.05.002/CCH-11, 14",
        "S20.G00.05.001, 08, S20.G00.05.003/CCH-11, 15",
        "S20.G00.05.010, 02, S20.G00.05.010/SIG-11, 17"
    })
    void s20_g00_05(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S20.G00.07.001, MARTIN #, S20.G00.07.001/CSL-11, 18",
        "S20.G00.07.003, paul, S20.G00.07.003/CSL-11, 19"
    })
    void s20_g00_07(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.06.001, 123456783, S21.G00.06.001/CSL-11, 20",
        "S21.G00.06.002, 00011, S21.G00.06.002/CSL-11, 21",
        "S21.G00.06.004, 12 RUE # LILAS, S21.G00.06.004/CSL-11, 22",
        "S21.G00.06.010, BE, S21.G00.06.005/CCH-11, 23",
        "S21.G00.06.005, 59#00, S21.G00.06.005/CSL-11, 23",
        "S21.G00.06.006, , S21.G00.06.006/CCH-11, 20",
        "S21.G00.06.006, LILLE #, S21.G00.06.006/CSL-11, 24",
        "S21.G00.06.007, BAT #, S21.G00.06.007/CSL-11, 25",
        "S21.G00.06.008, BAT #, S21.G00.06.008/CSL-11, 25",
        "S21.G00.06.010, FR, S21.G00.06.010/CRE-11, 25",
        "S21.G00.06.903, X, S21.G00.06.903/CCH-11, 25"
    })
    void s21_g00_06(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.11.001, 00029, S21.G00.11.001/CSL-12, 25",
        "S21.G00.11.003, 3 AVENUE #, S21.G00.11.003/CSL-11, 26",
        "S21.G00.11.015, BE, S21.G00.11.004/CCH-11, 27",
        "S21.G00.11.004, 59#00, S21.G00.11.004/CSL-11, 27",
        "S21.G00.11.005, , S21.G00.11.005/CCH-11, 25",
        "S21.G00.11.005, LILLE #, S21.G00.11.005/CSL-11, 28",
        "S21.G00.11.006, BAT #, S21.G00.11.006/CSL-11, 29",
        "S21.G00.11.007, BAT #, S21.G00.11.007/CSL-11, 29",
        "S21.G00.11.015, FR, S21.G00.11.015/CRE-11, 29",
        "S21.G00.11.904, X, S21.G00.11.904/CCH-11, 29",
        "S21.G00.11.905, X, S21.G00.11.905/CCH-11, 29"
    })
    void s21_g00_11(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * Several rows reach their case by editing rubriques together. In the fourth, the leading
     * empty value applies to S21.G00.20.003 before the other three are set. The last row differs
     * from the first only in the .012 value and expects a SIG code, so check requires isBlocking
     * to be false there.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.20.001, XXXX, S21.G00.20.001/CRE-11, 29",
        "S21.G00.20.002, AUTRE, S21.G00.20.002/CCH-11, 30",
        "S21.G00.20.010|S21.G00.20.005|S21.G00.20.012, 06|0.00|12345678200036, S21.G00.20.003/CCH-12, 31",
        "S21.G00.20.003|S21.G00.20.010|S21.G00.20.005|S21.G00.20.012, |06|0.00|12345678200036, S21.G00.20.004/CCH-12, 31",
        "S21.G00.20.004, FR7530006000011234567890189, S21.G00.20.004/CSL-11, 32",
        "S21.G00.20.004, FR0630006000011234567890188, S21.G00.20.004/CSL-13, 32",
        "S21.G00.20.005, 1000000000.00, S21.G00.20.005/CCH-13, 33",
        "S21.G00.20.001|S21.G00.20.006, 78000001400016|01022025, S21.G00.20.006/CCH-11, 34",
        "S21.G00.20.001|S21.G00.20.006, C0001|01122024, S21.G00.20.006/CCH-12, 34",
        "S21.G00.20.007, 28022025, S21.G00.20.007/CCH-11, 35",
        "S21.G00.20.007, 01042025, S21.G00.20.007/CCH-13, 35",
        "S21.G00.20.001|S21.G00.20.007, C0001|31032026, S21.G00.20.007/CCH-14, 35",
        "S21.G00.20.004, , S21.G00.20.010/CCH-12, 35",
        "S21.G00.20.010, 06, S21.G00.20.010/CCH-13, 36",
        "S21.G00.20.010|S21.G00.20.012, 06|12345678200036, S21.G00.20.010/CCH-14, 36",
        "S21.G00.20.001|S21.G00.20.012, C0001|12345678200028, S21.G00.20.010/CCH-15, 36",
        "S21.G00.20.010, 01, S21.G00.20.010/CCH-16, 36",
        "S21.G00.20.003, , S21.G00.20.010/SIG-18, 35",
        "S21.G00.20.001|S21.G00.20.010|S21.G00.20.012, P0001|01|12345678200036, S21.G00.20.012/CCH-11, 37",
        "S21.G00.20.010|S21.G00.20.005|S21.G00.20.012, 06|0.00|98765432100014, S21.G00.20.012/CCH-12, 37",
        "S21.G00.20.012, 12345678200028, S21.G00.20.012/CCH-13, 37",
        "S21.G00.20.010|S21.G00.20.005|S21.G00.20.012, 06|0.00|12345678200028, S21.G00.20.012/SIG-14, 37"
    })
    void s21_g00_20(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.22.001, 78000009999999, S21.G00.22.001/CRE-11, 37",
        "S21.G00.22.003, 01022025, S21.G00.22.003/CCH-11, 38",
        "S21.G00.22.004, 28022025, S21.G00.22.004/CCH-11, 39",
        "S21.G00.22.004, 30042025, S21.G00.22.004/CCH-12, 39"
    })
    void s21_g00_22(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.23.006, , S21.G00.23.006/CCH-11, 40",
        "S21.G00.23.006, 99999, S21.G00.23.006/CRE-11, 41"
    })
    void s21_g00_23(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * The row "S21.G00.30.020|+S21.G00.30.020" sets the existing rubrique and appends a second one
     * just before S90, opening a new occurrence of the block. The last row sets .014 and empties
     * .007 in the same message.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.30.001, 180062005612358, S21.G00.30.001/CCH-11, 42",
        "S21.G00.30.001, 1999999999999, S21.G00.30.001/CCH-13, 42",
        "S21.G00.30.001, 1800675999999, S21.G00.30.001/CCH-16, 42",
        "S21.G00.30.002, LEROY #, S21.G00.30.002/CSL-11, 43",
        "S21.G00.30.003, LEROY #, S21.G00.30.003/CSL-11, 44",
        "S21.G00.30.004, JEAN #, S21.G00.30.004/CSL-11, 44",
        "S21.G00.30.006, 15061981, S21.G00.30.006/CCH-11, 45",
        "S21.G00.30.006, 15061900, S21.G00.30.006/CCH-12, 45",
        "S21.G00.30.006, 31021980, S21.G00.30.006/CSL-11, 45",
        "S21.G00.30.007, , S21.G00.30.007/CCH-11, 42",
        "S21.G00.30.007, PARIS #, S21.G00.30.007/CSL-11, 46",
        "S21.G00.30.008, 8 RUE #, S21.G00.30.008/CSL-11, 47",
        "S21.G00.30.011, BE, S21.G00.30.009/CCH-12, 48",
        "S21.G00.30.009, 59#00, S21.G00.30.009/CSL-11, 48",
        "S21.G00.30.010, , S21.G00.30.010/CCH-11, 42",
        "S21.G00.30.010, LILLE #, S21.G00.30.010/CSL-11, 49",
        "S21.G00.30.011, FR, S21.G00.30.011/CRE-11, 50",
        "S21.G00.30.012, AB#, S21.G00.30.012/CSL-11, 50",
        "S21.G00.30.014, 20, S21.G00.30.014/CCH-11, 50",
        "S21.G00.30.015, ZZ, S21.G00.30.015/CRE-11, 51",
        "S21.G00.30.016, BAT #, S21.G00.30.016/CSL-11, 51",
        "S21.G00.30.017, BAT #, S21.G00.30.017/CSL-11, 51",
        "S21.G00.30.018, jean, S21.G00.30.018/CSL-11, 51",
        "S21.G00.30.018, jean(martin)@x.fr, S21.G00.30.018/CSL-11, 51",
        "S21.G00.30.001, , S21.G00.30.020/CCH-12, 42",
        "S21.G00.30.020, 3ABC, S21.G00.30.020/CSL-11, 51",
        "S21.G00.30.020, 1AB C, S21.G00.30.020/CSL-12, 51",
        "S21.G00.30.020|+S21.G00.30.020, 1ABC|1ABC, S21.G00.30.020/SIG-14, 51",
        "S21.G00.30.014|S21.G00.30.007, 99|, S21.G00.30.029/CCH-11, 42"
    })
    void s21_g00_30(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.31.009, , S21.G00.31.001/CCH-12, 51",
        "S21.G00.31.001, 01042025, S21.G00.31.001/SIG-11, 51",
        "S21.G00.31.009, LEROI #, S21.G00.31.009/CSL-11, 52",
        "S21.G00.31.010, JEAN #, S21.G00.31.010/CSL-11, 53",
        "S21.G00.31.011, 15061900, S21.G00.31.011/CCH-12, 53",
        "S21.G00.31.011, 31021980, S21.G00.31.011/CSL-11, 53"
    })
    void s21_g00_31(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * The '+' row adds a second S21.G00.47.002 line before S90 while the original stays, and
     * expects the anomaly at the same line as the first row.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.47.002, DROIT02, S21.G00.47.002/CCH-11, 53",
        "+S21.G00.47.002, DROIT01, S21.G00.47.002/CCH-12, 53",
        "S21.G00.47.007, 999, S21.G00.47.007/CRE-11, 54"
    })
    void s21_g00_47(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.48.003, , S21.G00.48.001/CCH-11, 55",
        "S21.G00.48.004|S21.G00.48.005|S21.G00.48.006|S21.G00.48.007, 01|01012025|01012025|01012025, S21.G00.48.001/CCH-12, 55",
        "S21.G00.48.001, 01042025, S21.G00.48.001/SIG-13, 55",
        "S21.G00.48.008, 999, S21.G00.48.008/CRE-11, 57"
    })
    void s21_g00_48(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * Some rows change S21.G00.58.003, in another block, and expect the anomaly on S21.G00.50.001.
     * The '+' rows append lines before S90, and in the fifth the empty first value applies to
     * S21.G00.50.003 before S21.G00.50.001 is appended.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.50.001, 01052025, S21.G00.50.001/CCH-13, 57",
        "S21.G00.58.003, 01, S21.G00.50.001/CCH-14, 57",
        "S21.G00.50.001|S21.G00.58.003, 15042025|01, S21.G00.50.001/CCH-15, 57",
        "+S21.G00.50.001|+S21.G00.50.003, 31032025|1, S21.G00.50.003/CCH-11, 59",
        "S21.G00.50.003|+S21.G00.50.001, |31032025, S21.G00.50.003/CCH-12, 42",
        "S21.G00.50.007, 99, S21.G00.50.007/CCH-11, 61",
        "S21.G00.50.008, , S21.G00.50.008/CCH-11, 57",
        "S21.G00.50.009, 50.00, S21.G00.50.009/CCH-11, 63",
        "S21.G00.50.009, , S21.G00.50.009/CCH-11, 57",
        "S21.G00.50.014, 900, S21.G00.50.014/CCH-11, 64",
        "S21.G00.50.014|S21.G00.51.018, 900|900, S21.G00.50.014/CCH-12, 64",
        "S21.G00.50.014, 999, S21.G00.50.014/CRE-11, 64"
    })
    void s21_g00_50(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.51.002, 28022025, S21.G00.51.002/CCH-11, 66",
        "S21.G00.51.002, 01052026, S21.G00.51.002/CCH-12, 66",
        "S21.G00.51.010, DROIT09, S21.G00.51.010/CCH-11, 67",
        "S21.G00.51.018, 999, S21.G00.51.018/CRE-11, 68"
    })
    void s21_g00_51(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.51.018, , S21.G00.57.001/CCH-11, 68",
        "S21.G00.57.001, 99, S21.G00.57.001/CRE-11, 69"
    })
    void s21_g00_57(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * The first row sets S20.G00.05.001 and appends two lines before S90, so the recount in edit
     * includes them.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S20.G00.05.001|+S21.G00.50.001|+S21.G00.54.001, 11|31032025|01, S21.G00.54.001/CCH-11, 99",
        "S21.G00.54.003, 01042025, S21.G00.54.004/CCH-11, 72",
        "S21.G00.54.004, 30042025, S21.G00.54.004/SIG-12, 71"
    })
    void s21_g00_54(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * Several rows pair a change with an empty value, such as "03|", which sets .002 and empties
     * .006. One row edits S20.G00.05.005 in another block and expects the anomaly on
     * S21.G00.56.002.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.56.001, 042025, S21.G00.56.001/CCH-11, 72",
        "S21.G00.56.006, , S21.G00.56.002/CCH-11, 73",
        "S21.G00.56.002, 02, S21.G00.56.002/CCH-12, 73",
        "S21.G00.56.002|S21.G00.56.006, 03|, S21.G00.56.002/CCH-13, 73",
        "S21.G00.56.002, 03, S21.G00.56.002/CCH-14, 73",
        "S21.G00.56.001, 122024, S21.G00.56.002/CCH-17, 73",
        "S21.G00.56.002|S21.G00.56.008, 02|5.00, S21.G00.56.002/CCH-19, 73",
        "S21.G00.56.002|S21.G00.56.009, 02|5.00, S21.G00.56.002/CCH-20, 73",
        "S20.G00.05.005, 01012025, S21.G00.56.002/CCH-22, 73",
        "S21.G00.56.002|S21.G00.56.003, 04|, S21.G00.56.002/CCH-26, 73",
        "S21.G00.56.002, 04, S21.G00.56.002/CCH-27, 73",
        "S21.G00.56.003|S21.G00.56.008, |5.00, S21.G00.56.008/CCH-11, 76",
        "S21.G00.56.003|S21.G00.56.010, |5.00, S21.G00.56.010/CCH-11, 76",
        "S21.G00.56.011, 999, S21.G00.56.011/CRE-11, 77"
    })
    void s21_g00_56(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.58.002, 28022025, S21.G00.58.002/CCH-11, 78",
        "S21.G00.58.002, 01062025, S21.G00.58.002/CCH-12, 78",
        "S21.G00.58.001, 01122024, S21.G00.58.002/CCH-13, 78"
    })
    void s21_g00_58(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.68.001, 01042025, S21.G00.68.001/SIG-11, 80",
        "S21.G00.68.004, 12345678200029, S21.G00.68.004/CSL-11, 81",
        "S21.G00.68.006, 01, S21.G00.68.006/CCH-11, 83",
        "S21.G00.68.010, 999z, S21.G00.68.010/CRE-11, 84",
        "S21.G00.68.011, 99, S21.G00.68.011/CRE-11, 85"
    })
    void s21_g00_68(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    /**
     * The first row gives both .002 and .012 an empty value, since "|" splits into two empty
     * fields.
     */
    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.69.002|S21.G00.69.012, |, S21.G00.69.001/CCH-11, 85",
        "S21.G00.69.006, 12345678200036, S21.G00.69.001/CCH-12, 85",
        "S21.G00.69.012, , S21.G00.69.001/CCH-13, 85",
        "S21.G00.69.001, 01042025, S21.G00.69.001/CCH-14, 85",
        "S21.G00.69.003, 01012025, S21.G00.69.001/CCH-15, 85",
        "S21.G00.69.002, , S21.G00.69.002/CCH-11, 80",
        "S21.G00.69.004, X, S21.G00.69.002/CCH-12, 86",
        "S21.G00.69.002, 15012025, S21.G00.69.002/CCH-13, 86",
        "S21.G00.69.002, 01122019, S21.G00.69.002/CCH-14, 86",
        "S21.G00.69.002, 01032025, S21.G00.69.002/CCH-15, 86",
        "S21.G00.69.003, 01042025, S21.G00.69.003/SIG-11, 87",
        "S21.G00.69.006, 12345678200029, S21.G00.69.006/CSL-11, 87",
        "S21.G00.69.012, 999z, S21.G00.69.012/CRE-11, 87",
        "S21.G00.69.013, 99, S21.G00.69.013/CRE-11, 88"
    })
    void s21_g00_69(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.78.001, 99, S21.G00.78.001/CRE-11, 88",
        "S21.G00.78.003, 28022025, S21.G00.78.003/CCH-11, 90",
        "S21.G00.78.003, 01042025, S21.G00.78.003/CCH-12, 90",
        "S21.G00.78.002, 01122024, S21.G00.78.003/CCH-13, 90"
    })
    void s21_g00_78(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.79.001, 01, S21.G00.79.001/CCH-11, 91"
    })
    void s21_g00_79(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.81.001, 999, S21.G00.81.001/CRE-11, 92",
        "S21.G00.81.002, 999, S21.G00.81.002/CRE-11, 93",
        "S21.G00.81.005, 99999, S21.G00.81.005/CRE-11, 93"
    })
    void s21_g00_81(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S21.G00.97.002, 999, S21.G00.97.002/CRE-11, 94",
        "S21.G00.97.003, 042025, S21.G00.97.003/CCH-11, 95",
        "S21.G00.97.005, 31122024, S21.G00.97.005/CCH-11, 97",
        "S21.G00.97.005, 30042025, S21.G00.97.005/CCH-12, 97",
        "S21.G00.97.004, 01122024, S21.G00.97.005/CCH-13, 97",
        "S21.G00.97.006, , S21.G00.97.006/CCH-11, 94",
        "S21.G00.97.006, , S21.G00.97.007/CCH-11, 94"
    })
    void s21_g00_97(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }

    @ParameterizedTest(name = NAME)
    @CsvSource({
        "S90.G00.90.001, 98, S90.G00.90.001/CST-11, 99",
        "S90.G00.90.002, 2, S90.G00.90.002/CST-11, 100"
    })
    void s90_g00_90(String rubriques, String values, String code, int line) throws Exception {
        check(rubriques, values, code, line);
    }
}
