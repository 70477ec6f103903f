/*
 * Tests two name controls with one helper: check takes a lambda that calls either controleNom or
 * controleNomUsage on a fresh controller, then compares its messages, result and message string
 * with the expected texts.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class NomControleurUtilTest {

    private static void check(Consumer<NomControleurUtil> control, String... expected) {
        NomControleurUtil util = new NomControleurUtil();
        control.accept(util);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @Test
    void controleNom() {
        // controleNom accepts one "--" and flags a second one, while controleNomUsage flags any
        // "--".
        check(u -> u.controleNom("Dupont--Durand"));
        check(u -> u.controleNom("Dupont2"), IDENTITY);
        check(u -> u.controleNom("Dupont--Durand--Martin"), "La chaîne de caractères -- ne doit être présente qu'une seule fois");
        // The bare mention "sp" has its own message.
        check(u -> u.controleNom("sp"), "Détection de la mention Sans Prénom (sp) dans la rubrique nom");
        check(u -> u.controleNom("Mr Dupont"), MISTER_MADAM);
    }

    @Test
    void controleNomUsage() {
        check(u -> u.controleNomUsage("Dupont Durand"));
        check(u -> u.controleNomUsage("Dupont2"), IDENTITY);
        check(u -> u.controleNomUsage("Dupont--Durand"), "La chaîne de caractères -- ne doit pas être présente");
        check(u -> u.controleNomUsage("madame Dupont"), MISTER_MADAM);
    }
}
