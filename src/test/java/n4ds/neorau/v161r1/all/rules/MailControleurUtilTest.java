/*
 * Tests the e-mail controller with a CSV table in which each row gives an address and the numbers
 * of the messages it should raise. messages turns those numbers into texts from MESSAGES before
 * assertControl compares them with the controller's output. MESSAGES and messages are
 * package-visible because MailControleurUtil2Test reuses them.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MailControleurUtilTest {

    /**
     * Index N holds the text of message N, starting with NORM at 0, so the numbers in the CSV rows
     * index straight into this array; reordering entries would change what every row expects.
     */
    static final String[] MESSAGES = {
        NORM,
        "Caractères non autorisés pour les adresses e-mail",
        "L'adresse e-mail ne peut contenir un enchaînement de deux caractères point, trait d'union ou underscore consécutifs",
        "L'adresse e-mail ne peut contenir qu'un seul arobase",
        "Les chaînes de caractères précédents ou suivants un arobase ne peuvent commencer ou se terminer par un point, un trait d'union ou un underscore",
        "L'adresse mail ne doit pas commencer par un arobase ou une combinaison de trait d'union, d'arobase et d'underscore",
        "L'adresse mail ne doit pas finir par un arobase ou une combinaison de trait d'union, d'arobase et d'underscore",
        "La chaîne de caractères suivant le caractère arobase doit contenir au moins un point",
        "Les adresses e-mail doivent comporter un arobase",
        "L'adresse mail ne doit pas commencer par un point",
        "L'adresse mail ne doit pas finir par un point",
        "L'adresse mail ne doit pas finir par un underscore",
        "L'adresse mail ne doit pas finir par un trait d'union",
        "La chaîne de caractères suivant le caractère arobase ne peut contenir le caractère underscore"};

    /** The messages whose numbers (msg_N of the controller) are listed, separated by spaces. */
    static String[] messages(String[] texts, String numbers) {
        // A null list yields no texts. Otherwise each space-separated number picks its entry in
        // order, so "4 9" gives texts[4] then texts[9]. A token that is not a number, or is out of
        // range, throws.
        return numbers == null ? new String[0]
                : Arrays.stream(numbers.split(" ")).map(n -> texts[Integer.parseInt(n)]).toArray(String[]::new);
    }

    private static void check(String mail, String... expected) {
        MailControleurUtil util = new MailControleurUtil();
        util.controleMail(mail);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @ParameterizedTest
    @CsvSource({
        "jean.dupont-x_y@mail.example.fr,",
        "jean!@x.fr, 0 1",
        "'jean,dupont@x.fr', 1",
        "jean.x.fr, 8 3 7",
        "a@b@x.fr, 3",
        "jean..dupont@x.fr, 2",
        "jean--dupont@x.fr, 2",
        "jean.@x.fr, 4",
        "_jean@x.fr, 4",
        "--jean@x.fr, 2 4 5",
        "@x.fr, 5",
        "jean@, 6 7",
        "jean@xfr, 7",
        ".jean@x.fr, 4 9",
        "jean@x.fr., 4 10",
        "jean@x.fr_, 4 11 13",
        "jean@x.fr-, 4 12",
        "jean@x_y.fr, 13"})
    void controleMail(String mail, String numbers) {
        check(mail, messages(MESSAGES, numbers));
    }

    @Test
    void absentMailIsNotChecked() {
        check(null);
    }
}
