/*
 * Checks the identity control of IdentiteControleurUtil and the surname and first-name pair
 * control of CoupleNomPrenomControleurUtil through assertControl, with each case listing the exact
 * messages expected, in order.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IdentiteControleurUtilTest {

    private static final String FIRST = "Le premier caractère d'une rubrique est un trait d'union ou un espace";
    private static final String LAST = "Le dernier caractère d'une rubrique est un trait d'union, une apostrophe ou un espace";
    private static final String COMBINATION =
            "Présence d'une combinaison de trait d'union, d'apostrophe et d'espace interdite dans cette rubrique";

    private static void check(String identity, String... expected) {
        IdentiteControleurUtil util = new IdentiteControleurUtil();
        util.controleIdentite(identity);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleIdentite() {
        // A single hyphen, apostrophe or space inside a name passes, and so does a double hyphen.
        // A doubled space or a triple hyphen is a forbidden combination, and a digit only breaks
        // the identity character set. A leading space and a trailing apostrophe each get their own
        // message.
        check("Marie-Hélène D'Arc");
        check("Dupont--Durand");
        check("Jean!", NORM, IDENTITY);
        check("Jean2", IDENTITY);
        check(" Jean", FIRST);
        check("Jean'", LAST);
        check("Jean  Paul", COMBINATION);
        check("Jean---Paul", COMBINATION);
    }

    @Test
    void messagesRetourControleToStringListsEachMessageOnce() {
        // Even after the same text is controlled twice on one instance, the text form lists each
        // message only once.
        IdentiteControleurUtil util = new IdentiteControleurUtil();
        util.controleIdentite("Jean!");
        util.controleIdentite("Jean!");
        assertEquals(NORM + ". " + IDENTITY + ".", util.messagesRetourControleToString());
    }

    private static void checkCouple(String nom, String prenom, String... expected) {
        CoupleNomPrenomControleurUtil util = new CoupleNomPrenomControleurUtil();
        util.controleCoupleNomPrenom(nom, prenom);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleCoupleNomPrenom() {
        // Only the pair sn with sp fails, whatever the case; SN or SP next to an ordinary value
        // passes.
        checkCouple("sn", "Sp", "Les rubriques nom et prénom ne doivent pas contenir simultanément et respectivement sn et sp");
        checkCouple("SN", "Jean");
        checkCouple("Dupont", "SP");
    }
}
