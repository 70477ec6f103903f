/*
 * Runs the locality controller on one locality per case and compares its messages, result and
 * message string with the expected texts through assertControl.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import org.junit.jupiter.api.Test;

class LocaliteControleurUtilTest {

    private static final String COMBINATION = "Combinaison de caractères espaces, apostrophe, tiret et point en ";

    private static void check(String locality, String... expected) {
        LocaliteControleurUtil util = new LocaliteControleurUtil();
        util.controleLocalite(locality);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleLocalite() {
        // '!' yields the norm message plus this one, while '/' yields only this one.
        String address = "Présence d'un ou plusieurs caractères non autorisés pour les adresses postales";
        check("ST. JEAN-D'ANGELY");
        check("PARIS!", NORM, address);
        check("LYON/VILLEURBANNE", address);
        check("--PARIS", COMBINATION + "début de rubrique");
        check("PARIS''", COMBINATION + "fin de rubrique");
        // A doubled space falls under the isolation rule, whose full text differs from the
        // COMBINATION prefix.
        check("LE  MANS", "Les caractères espaces, apostrophe, tiret et point doivent être utilisés de manière isolée");
    }
}
