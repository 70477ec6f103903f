/*
 * Checks ChaineUtil's search, counting and substring helpers on small literal inputs. Each
 * stringExistsAtPos row goes through three overloads: the plain text, the rubrique variant, and a
 * list in which a non-matching "zz" comes before the text. All three must give the same answer, so
 * a list is expected to match when any of its entries does.
 */
package n4ds.neorau.v161r1.all.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ChaineUtilTest {

    /**
     * Mutable copy, because the helpers take an ArrayList.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(List.of(values));
    }

    /**
     * The rows show the position codes: P and x test the start, d the end and i any place, with
     * case ignored in the P, d and i rows; for example, bC is found at the end of aBc.
     */
    @ParameterizedTest
    @CsvSource({
        "ab, abc, P, true",
        "AB, abc, P, true",
        "ab, ABC, P, true",
        "bc, abc, P, false",
        "ab, abc, x, true",
        "bc, abc, x, false",
        "bC, aBc, d, true",
        "ab, abc, d, false",
        "B, abc, i, true",
        "b, ABC, i, true",
        "d, abc, i, false"})
    void stringExistsAtPos(String target, String text, String position, boolean expected) {
        assertEquals(expected, ChaineUtil.stringExistsAtPos(target, text, position));
        assertEquals(expected, ChaineUtil.stringExistsAtPosRub(target, text, position));
        assertEquals(expected, ChaineUtil.stringExistsAtPos(target, list("zz", text), position));
    }

    @Test
    void arrayExistsAtPos() {
        ArrayList<String> targets = list("MR ", "MME ");
        // True when any target starts the text; with a list of texts, one text that starts with a
        // target is enough.
        assertTrue(ChaineUtil.arrayExistsAtPos(targets, "MME DUPONT", "P"));
        assertFalse(ChaineUtil.arrayExistsAtPos(targets, "DUPONT MME", "P"));
        assertTrue(ChaineUtil.arrayExistsAtPos(targets, list("DUPONT", "MME DUPONT"), "P"));
        assertFalse(ChaineUtil.arrayExistsAtPos(targets, list("DUPONT", "DUPONT MME"), "P"));
    }

    @Test
    void occurrenceCounts() {
        // Occurrences are counted without overlap: in a---b the pair -- is found once, and the
        // third dash is left over.
        assertEquals(2, ChaineUtil.nbExemlaireSousChaineDansChaine("--", "a--b--c"));
        assertEquals(1, ChaineUtil.nbExemlaireSousChaineDansChaine("--", "a---b"));
        assertEquals(0, ChaineUtil.nbExemlaireSousChaineDansChaine("--", "-"));
        ArrayList<String> texts = list("a-b", "c--d");
        // With counts 1 and 2, sup holds when some text goes beyond the limit (true at 1, false at
        // 2), and inf holds when none does (true at 2, false at 1).
        assertTrue(ChaineUtil.supNbMaxExemplairesousChaineDansTabChaine("-", texts, 1));
        assertFalse(ChaineUtil.supNbMaxExemplairesousChaineDansTabChaine("-", texts, 2));
        assertFalse(ChaineUtil.infNbMaxExemplairesousChaineDansTabChaine("-", texts, 1));
        assertTrue(ChaineUtil.infNbMaxExemplairesousChaineDansTabChaine("-", texts, 2));
        // egal is false at 1 because c--d holds two dashes, and true once every text holds exactly
        // one.
        assertFalse(ChaineUtil.egalNbMaxExemplairesousChaineDansTabChaine("-", texts, 1));
        assertTrue(ChaineUtil.egalNbMaxExemplairesousChaineDansTabChaine("-", list("a-b", "c-d"), 1));
        assertTrue(ChaineUtil.egalNbMaxExemplairesousChaineDansTabChaine("-", "a-b", 1));
        assertFalse(ChaineUtil.egalNbMaxExemplairesousChaineDansTabChaine("-", "a--b", 1));
        // The array form is expected to exceed 1 for {a,b,a} but not for {a,b,ab}, although both
        // contain a in two elements.
        assertTrue(ChaineUtil.supNbMaxExemplairesousChaineDansTabChaine("a", new String[] {"a", "b", "a"}, 1));
        assertFalse(ChaineUtil.supNbMaxExemplairesousChaineDansTabChaine("a", new String[] {"a", "b", "ab"}, 1));
    }

    @Test
    void sousChaineApartirDe() {
        // An empty result is expected when the separator is absent, when it ends the text, and
        // when the separator is null.
        assertEquals(List.of("", "ITI"), ChaineUtil.arraySousChaineApartirDe("<", list("TOTO", "<TITI")));
        assertEquals("", ChaineUtil.sousChaineApartirDe("<", "TOTO<"));
        assertEquals("", ChaineUtil.sousChaineApartirDe(null, "<TITI"));
    }
}
