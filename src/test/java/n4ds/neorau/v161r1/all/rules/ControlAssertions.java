package n4ds.neorau.v161r1.all.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

final class ControlAssertions {

    static final String NORM = "Présence d'un ou plusieurs caractères non autorisés par la norme";
    static final String ADDRESS = "Caractères non autorisés pour les adresses postales";
    static final String IDENTITY = "Caractères non autorisés pour les identités";
    static final String MISTER_MADAM = "Présence de monsieur ou madame dans les champs identités";

    private ControlAssertions() {
    }

    /** Checks the messages of a controller, its result (valid only without message) and the text of its anomaly. */
    static void assertControl(List<String> messages, boolean result, String text, String... expected) {
        assertEquals(List.of(expected), messages);
        assertEquals(expected.length == 0, result);
        assertEquals(expected.length == 0 ? "" : String.join(". ", expected) + ".", text);
    }
}
