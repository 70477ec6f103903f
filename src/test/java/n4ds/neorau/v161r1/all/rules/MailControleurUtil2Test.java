/*
 * Replays the e-mail cases against MailControleurUtil2, reusing the message table and the messages
 * helper of MailControleurUtilTest with message 2 reworded. Both controllers are thus held to the
 * same numbered texts except where the two tables differ.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.ControlAssertions.assertControl;
import static n4ds.neorau.v161r1.all.rules.MailControleurUtilTest.messages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MailControleurUtil2Test {

    /**
     * Cloned so that the static block's edit leaves the shared table of MailControleurUtilTest
     * unchanged.
     */
    private static final String[] MESSAGES = MailControleurUtilTest.MESSAGES.clone();

    static {
        MESSAGES[2] = "L'adresse e-mail ne peut contenir un enchaînement de deux caractères point consécutifs";
    }

    private static void check(String mail, String... expected) {
        MailControleurUtil2 util = new MailControleurUtil2();
        util.controleMail(mail);
        assertControl(util.getMessagesRetourControle(), util.getResultatRetourControle(),
                util.messagesRetourControleToString(), expected);
    }

    @ParameterizedTest
    @CsvSource({
        "jean.dupont-x_y@mail.example.fr,",
        "jean--dupont@x.fr,",
        "jean!@x.fr, 0 1",
        "'jean,dupont@x.fr', 1",
        "jean.x.fr, 8 3 7",
        "a@b@x.fr, 3",
        "jean..dupont@x.fr, 2",
        "jean.@x.fr, 4",
        "--jean@x.fr, 4",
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

    /**
     * A null address is checked with no expected texts.
     */
    @Test
    void absentMailIsNotChecked() {
        check(null);
    }
}
