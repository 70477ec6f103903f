/*
 * Checks controleCodePostal through the shared assertControl: a valid code gives no message, a
 * double quote gives only the address message, and a character outside the norm gives the norm and
 * address messages, in that order.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import org.junit.jupiter.api.Test;

class CodePostalUtilTest {

    private static void check(String postcode, String... expected) {
        CodePostalUtil util = new CodePostalUtil();
        util.controleCodePostal(postcode);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleCodePostal() {
        check("2A004");
        check("75\"01", ADDRESS);
        check("75!01", NORM, ADDRESS);
    }
}
