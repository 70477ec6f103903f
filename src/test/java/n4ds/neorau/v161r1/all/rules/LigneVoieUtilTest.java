/*
 * Runs the street-line controller on one line per case in the same way, and checks isValidNumVoie
 * against a table of lines and expected booleans.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LigneVoieUtilTest {

    /**
     * Prefix ending in "en "; cases append "début de rubrique" or "fin de rubrique".
     */
    private static final String CHARACTERS = "Les caractères apostrophe, trait d'union et point ne peuvent être utilisés en ";

    private static void check(String line, String... expected) {
        LigneVoieUtil util = new LigneVoieUtil();
        util.controleLigneVoie(line);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleLigneVoie() {
        check("12B RUE DE L'ABBE-GREGOIRE");
        // Leading and trailing spaces raise nothing for this controller, unlike the leading space
        // of the distribution line.
        check(" 12 AV. FOCH ");
        check("12 RUE #3", NORM, ADDRESS);
        check("12/14 RUE", ADDRESS);
        check(".12 RUE", CHARACTERS + "début de rubrique");
        check("12 RUE'", CHARACTERS + "fin de rubrique");
    }

    /**
     * The table says a number of up to four digits with at most one letter passes, while five
     * digits, a BIS suffix or no number fail.
     */
    @ParameterizedTest
    @CsvSource({"1234 RUE, true", "12B RUE, true", "12345 RUE, false", "12345B RUE, false", "12BIS RUE, false", "RUE DE LA PAIX, false"})
    void isValidNumVoie(String line, boolean expected) {
        assertEquals(expected, new LigneVoieUtil().isValidNumVoie(line));
    }
}
