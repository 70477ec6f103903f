/*
 * Runs ApiValidationThreadService over a temporary folder holding copies of the base message, then
 * checks the reports it writes. The test expects one XML report for each of the .pasrau and .txt
 * inputs and none for the .csv input. Each report is named after its input plus .xml and carries
 * the input file name as its identifier. The faulty copy has an invalid S20.G00.05.005 and must
 * give exactly one ERR-DATE anomaly. A missing input folder must be refused with
 * FileNotFoundException.
 */
package n4ds.neorau.v161r1.all;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ApiValidationThreadServiceTest {

    @TempDir
    Path folder;

    @Test
    void validatesEachMessageOfTheFolderIntoItsOwnReport() throws Exception {
        String base;
        try (InputStream in = getClass().getResourceAsStream("/messages/base.pasrau")) {
            base = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path in = Files.createDirectory(folder.resolve("in"));
        Files.writeString(in.resolve("valid.pasrau"), base);
        // replaceFirst changes only the first S20.G00.05.005 line, and the escaped dots in the
        // regex match literal dots.
        Files.writeString(in.resolve("faulty.txt"), base.replaceFirst("S20\\.G00\\.05\\.005,'\\d+'", "S20.G00.05.005,'31022025'"));
        Files.writeString(in.resolve("other.csv"), base);
        // The output folder is not created here, so the listing below depends on the service
        // creating it.
        Path out = folder.resolve("out");

        // Reports are sorted before comparison, so the order in which files are processed does not
        // matter.
        ApiValidationThreadService.run(in.toString(), out.toString(), 2);

        try (Stream<Path> reports = Files.list(out)) {
            assertEquals(List.of("faulty.txt.xml", "valid.pasrau.xml"),
                    reports.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        assertEquals("valid.pasrau", read(out.resolve("valid.pasrau.xml"), "//envoi_identification/identifiant"));
        assertEquals("OK", read(out.resolve("valid.pasrau.xml"), "//envoi_etat"));
        assertEquals("faulty.txt", read(out.resolve("faulty.txt.xml"), "//envoi_identification/identifiant"));
        // count() yields a number, which evaluate turns into the string "1".
        assertEquals("1", read(out.resolve("faulty.txt.xml"), "count(//code[.='S20.G00.05.005/ERR-DATE'])"));
    }

    @Test
    void missingInputFolderIsRefused() {
        assertThrows(FileNotFoundException.class,
                () -> ApiValidationThreadService.run(folder.resolve("missing").toString(), folder.toString(), 2));
    }

    private static String read(Path report, String xpath) throws IOException, javax.xml.xpath.XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, new InputSource(report.toString()));
    }
}
