/*
 * Runs the distribution-line controller on one line per case and passes its messages, result and
 * message string to assertControl with the texts that line should produce. A fresh controller per
 * call keeps each case's messages apart.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import org.junit.jupiter.api.Test;

class LigneDistributionControleurUtilTest {

    /**
     * Shared opening of the three character-placement messages; each case appends its own ending,
     * so the trailing space must stay.
     */
    private static final String CHARACTERS = "Les caractères apostrophe, espace, trait d'union et point ";

    private static void check(String line, String... expected) {
        LigneDistributionControleurUtil util = new LigneDistributionControleurUtil();
        util.controleLigneDistribution(line);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleLigneDistribution() {
        check("BAT. A-2 RES L'ORANGERIE");
        check("APT #3", NORM, ADDRESS);
        check("C/O DUPONT", ADDRESS);
        check(" BP 12", CHARACTERS + "ne peuvent être utilisés en début de rubrique");
        check("BP 12.", CHARACTERS + "ne peuvent être utilisés en fin de rubrique");
        check("BP..12", CHARACTERS + "doivent être utilisés de manière isolée");
    }
}
