/*
 * Checks end-to-end validation of a text message by ApiValidation, starting from a base message
 * resource that validates without any anomaly. Each test builds a variant of the base, then runs
 * it and inspects the anomalies. A variant either overwrites rubrique values in place with
 * replace, or inserts lines and then fixes the trailing line count with counted. Anomalies are
 * read by walking the report's context tree recursively and keying them as code@line, or from the
 * XML report through XPath. The base list is loaded once in load and shared by every test, so each
 * helper copies it before changing anything.
 */
package n4ds.neorau.v161r1.all;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.functions.ValidationFunctions;
import fr.brisalor.saturne.validator.impl.FormatType;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.impl.GenericReportLogger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ApiValidationTest {

    /**
     * Created once and reused both by text and by the description scan in
     * xmlReportOfFaultyMessage.
     */
    private static final XPath XPATH = XPathFactory.newInstance().newXPath();

    /**
     * Lines of the base message, without line terminators; filled by load before any test runs and
     * never modified afterwards.
     */
    private static List<String> base;

    @BeforeAll
    static void load() throws Exception {
        // getResourceAsStream returns null when the resource is missing, which would surface here
        // as a NullPointerException on readAllBytes.
        try (InputStream in = ApiValidationTest.class.getResourceAsStream("/messages/base.pasrau")) {
            // lines() splits on any line terminator, and toList gives an unmodifiable list, which
            // is why replace and the engine tests work on copies.
            base = new String(in.readAllBytes(), UTF_8).lines().toList();
        }
    }

    /** The base with some rubriques given new values ("S21.G00.11.001=00029"); line numbers are kept. */
    private static List<String> replace(String... edits) {
        // Copy first, because base is unmodifiable and shared by every test.
        List<String> lines = new ArrayList<>(base);
        for (String edit : edits) {
            // The rubrique is everything before the first '=' and the value everything after it,
            // so S21.G00.11.001=00029 becomes the line S21.G00.11.001,'00029'.
            String rubrique = edit.substring(0, edit.indexOf('='));
            String line = rubrique + ",'" + edit.substring(rubrique.length() + 1) + "'";
            // Every line that starts with the rubrique followed by a comma is replaced, so a
            // rubrique repeated in several blocks changes everywhere, while the comma keeps a
            // longer code from matching; an unknown rubrique leaves the list as it was, and the
            // size and positions never change.
            lines.replaceAll(l -> l.startsWith(rubrique + ",") ? line : l);
        }
        return lines;
    }

    /** Keeps S90.G00.90.001 equal to the line count. */
    private static List<String> counted(List<String> lines) {
        // The count is the size of the list passed in, inserted lines included; the count line is
        // replaced rather than added, so the size stays the same and the base plus one inserted
        // line gets a count one higher than the base.
        List<String> copy = new ArrayList<>(lines);
        copy.replaceAll(l -> l.startsWith("S90.G00.90.001,") ? "S90.G00.90.001,'" + lines.size() + "'" : l);
        return copy;
    }

    private static InputStream in(List<String> lines) {
        // Lines are joined with \n, with no trailing newline, and encoded in UTF-8.
        return new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8));
    }

    private static Stream<Anomaly> anomalies(Context context) {
        // Depth-first: a context's own anomalies come before those of its children, recursively,
        // which gives the stable order the list equality checks depend on.
        return Stream.concat(context.getAnomalies().stream(), context.getContextChildren().stream().flatMap(ApiValidationTest::anomalies));
    }

    private static List<String> keys(IReportLogger logger) {
        // Keys look like S21.G00.11.001/CSL-12@25, the number being the message line given by the
        // anomaly's localizer.
        return anomalies(logger.getReport().getRootContext())
                .map(a -> a.getCode() + "@" + a.getFieldLocalizer().getLineNumber()).toList();
    }

    private static Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static Document report(List<String> lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the run overload that writes the XML report to the output stream, which is then
        // parsed into a DOM.
        new ApiValidation().run(in(lines), out);
        return xml(out.toByteArray());
    }

    private static String text(Document doc, String xpath) throws Exception {
        // Evaluates to a string, so a missing node gives an empty string rather than an error.
        return XPATH.evaluate(xpath, doc);
    }

    @Test
    void baseMessageHasNoAnomaly() throws Exception {
        // The base must produce no anomaly at all, a single child context under the root, and a
        // salarie context below that child.
        Context envoi = new ApiValidation().run(in(base)).getReport().getRootContext();
        assertEquals(List.of(), anomalies(envoi).map(Anomaly::getCode).toList());
        assertEquals(1, envoi.getContextChildren().size());
        assertEquals("salarie", envoi.getContextChildren().get(0).getContextChildren().get(0).getName());
        assertEquals("OK", text(report(base), "//envoi_etat"));
    }

    @Test
    void xmlReportOfFaultyMessage() throws Exception {
        // Five edits, each expected to raise one anomaly on the line of the edited rubrique.
        Document doc = report(replace("S10.G00.01.002=00011", "S21.G00.11.001=00029", "S21.G00.20.007=01042025",
                "S21.G00.31.001=01042025", "S21.G00.50.003=A1"));
        assertEquals("KO", text(doc, "//envoi_etat"));
        // The general counter holds the one envoi-level anomaly (S10.G00.01.002) and the
        // declaration counter the other four, so the total is five.
        assertEquals("1 4 5", text(doc, "//envoi_compteurs[envoi_categorie='generale']/nombre") + " "
                + text(doc, "//envoi_compteurs[envoi_categorie='declaration']/nombre") + " "
                + text(doc, "//envoi_compteurs[envoi_categorie='total']/nombre"));
        assertEquals("S10.G00.01.002/CCH-11", text(doc, "//envoi_anomalie/description/code"));
        assertEquals("KO", text(doc, "//declaration_bilan/etat"));
        // Of the four declaration anomalies, three are blocking and only SIG-11 is not.
        assertEquals("3", text(doc, "//declaration_compteurs[categorie='bloquant']/nombre"));
        assertEquals("1", text(doc, "//declaration_compteurs[categorie='non-bloquant']/nombre"));
        NodeList descriptions = (NodeList) XPATH.evaluate("//description", doc, XPathConstants.NODESET);
        // A set, so the check ignores the order in which descriptions appear in the report.
        Set<String> found = new HashSet<>();
        for (int i = 0; i < descriptions.getLength(); i++) {
            Element d = (Element) descriptions.item(i);
            found.add(XPATH.evaluate("code", d) + " " + XPATH.evaluate("categorie", d) + " " + XPATH.evaluate("numero_ligne", d));
        }
        assertEquals(Set.of("S10.G00.01.002/CCH-11 bloquant 7", "S21.G00.11.001/CSL-12 bloquant 25",
                "S21.G00.20.007/CCH-13 bloquant 35", "S21.G00.31.001/SIG-11 non-bloquant 51",
                "S21.G00.50.003/ERR-NUMERIQUE bloquant 59"), found);
    }

    @Test
    void switchesTurnOffSemanticThenSyntacticValidation() throws Exception {
        // One semantic anomaly (CSL-12) and one syntactic one (ERR-DATE), so each switch can be
        // seen to remove only its own kind.
        List<String> message = replace("S21.G00.11.001=00029", "S21.G00.20.006=31022025");
        ApiValidation api = new ApiValidation();
        assertTrue(keys(api.run(in(message))).containsAll(List.of("S21.G00.11.001/CSL-12@25", "S21.G00.20.006/ERR-DATE@34")));

        // The same instance is reused, so this step relies on each run reading the options map as
        // it stands at that moment.
        api.getOptionsMap().setOption(new Key("enable.semantic.validation"), false);
        assertEquals(List.of("S21.G00.20.006/ERR-DATE@34"), keys(api.run(in(message))));

        api.getOptionsMap().setOption(new Key("enable.semantic.validation"), true);
        api.getOptionsMap().setOption(new Key("enable.syntactic.validation"), false);
        // With syntactic checks off, CSL-12 must still appear and no ERR- anomaly may appear;
        // containment is checked rather than exact equality.
        List<String> semanticOnly = keys(api.run(in(message)));
        assertTrue(semanticOnly.contains("S21.G00.11.001/CSL-12@25"), semanticOnly::toString);
        assertTrue(semanticOnly.stream().noneMatch(k -> k.contains("/ERR-")), semanticOnly::toString);
    }

    @Test
    void inhibitedRuleIsSkipped() throws Exception {
        List<String> message = replace("S21.G00.11.001=00029", "S21.G00.31.001=01042025");
        assertEquals(List.of("S21.G00.11.001/CSL-12@25", "S21.G00.31.001/SIG-11@51"), keys(new ApiValidation().run(in(message))));

        Properties inhibition = new Properties();
        // Setting the rule's criticity to INACTIVE through the inhibition properties must drop
        // CSL-12, while SIG-11 stays as a control.
        inhibition.put("S21.G00.11.001/CSL-12", RuleCriticity.INACTIVE.getLiteral());
        OptionMap options = new OptionMap();
        options.setOption(new Key("fr.brisalor.saturne.validator.ruleInhibitionProperties"), inhibition);
        // The knowledge base is built directly from the options map holding the inhibition, and
        // validation is then driven through ValidationFunctions instead of ApiValidation.
        KBDescriptorWithCleaner kb = new KBDescriptorWithCleaner(options);
        IReportLogger logger = new GenericReportLogger(kb.getModelAccessor().getStandard(), true, kb.getOptions());
        new ValidationFunctions(new ControlMessages(kb.getResourceBundle()), kb.getOptions(), kb)
                .validateOnePassFromText(in(message), logger, true, true, FormatType.TXT);
        assertEquals(List.of("S21.G00.31.001/SIG-11@51"), keys(logger));
    }

    @ParameterizedTest(name = "{2} at line {3}")
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "2  | garbage line         | ERR-LIGNE     | 3",
        "43 | S21.G00.30.999,'X'   | ERR-RUBRIQUE  | 44",
        "50 | S21.G00.57.001,'01'  | ERR-STRUCTURE | 51"
    })
    void engineAnomalyOnBadLine(int index, String line, String code, int expectedLine) throws Exception {
        List<String> message = new ArrayList<>(base);
        message.add(index, line);
        // counted keeps the trailing line count right, so the only anomaly left is the one caused
        // by the inserted line.
        List<Anomaly> found = anomalies(new ApiValidation().run(in(counted(message))).getReport().getRootContext()).toList();
        assertEquals(List.of(code + "@" + expectedLine), found.stream()
                .map(a -> a.getCode() + "@" + a.getFieldLocalizer().getLineNumber()).toList());
        // Each of these engine anomalies must be blocking.
        assertTrue(found.get(0).isBlocking());
    }

    @Test
    void limitOfAnomaliesStopsTheValidation() throws Exception {
        List<String> message = new ArrayList<>(base);
        // 1100 malformed lines, each inserted at the same index and so pushing the earlier ones
        // down, which is more than the 1000 anomalies kept before the stop.
        for (int i = 0; i < 1100; i++) {
            message.add(12, "malformed line " + i);
        }
        List<Anomaly> root = new ApiValidation().run(in(counted(message))).getReport().getRootContext().getAnomalies();
        // The root holds 1000 ERR-LIGNE anomalies followed by a single LIM000.
        assertEquals(1001, root.size());
        assertEquals("LIM000", root.get(1000).getCode());
        assertTrue(root.subList(0, 1000).stream().allMatch(a -> a.getCode().equals("ERR-LIGNE")));

        Document doc = report(counted(message));
        // After the stop, both the envoi and the declaration are KO even though the declaration
        // counts zero blocking anomalies.
        assertEquals("KO KO 0", text(doc, "//envoi_etat") + " " + text(doc, "//declaration_bilan/etat") + " "
                + text(doc, "//declaration_compteurs[categorie='bloquant']/nombre"));
    }
}
