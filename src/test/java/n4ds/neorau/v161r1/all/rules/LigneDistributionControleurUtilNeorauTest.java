/*
 * Checks controleLigneDistribution: points, hyphens, apostrophes and surrounding spaces pass in a
 * line. An apostrophe at the start or a hyphen at the end gets a position message built from
 * CHARACTERS. A # gives the norm and address messages, and a / gives only the address message.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import org.junit.jupiter.api.Test;

class LigneDistributionControleurUtilNeorauTest {

    private static final String CHARACTERS = "Les caractères apostrophe, trait d'union et point ne peuvent être utilisés en ";

    private static void check(String line, String... expected) {
        LigneDistributionControleurUtilNeorau util = new LigneDistributionControleurUtilNeorau();
        util.controleLigneDistribution(line);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleLigneDistribution() {
        check("BAT. A-2 RES L'ORANGERIE");
        check(" BP 12 ");
        check("APT #3", NORM, ADDRESS);
        check("C/O DUPONT", ADDRESS);
        check("'BP 12", CHARACTERS + "début de rubrique");
        check("BP 12-", CHARACTERS + "fin de rubrique");
    }
}
