/*
 * Runs the first-name controller on one value per case and compares its messages, result and
 * message string with the expected texts; "Jean2" gets IDENTITY and a leading title gets
 * MISTER_MADAM.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import org.junit.jupiter.api.Test;

class PrenomControleurUtilTest {

    private static void check(String prenom, String... expected) {
        PrenomControleurUtil util = new PrenomControleurUtil();
        util.controlePrenom(prenom);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controlePrenom() {
        check("Jean-Pierre");
        check("Jean2", IDENTITY);
        // "sn" is detected here as the no-name mention.
        check("sn", "Détection de la mention Sans Nom (sn) dans la rubrique prénom");
        check("Jean--Pierre", "La chaîne de caractères -- ne doit pas être présente");
        check("Monsieur Jean", MISTER_MADAM);
    }
}
