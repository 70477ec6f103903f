/*
 * Checks that conformeALaRegExp accepts a text only when all of it matches the pattern, and
 * accepts a list only when every element matches, so a single five-digit element makes the list
 * fail.
 */
package n4ds.neorau.v161r1.all.rules;

import static n4ds.neorau.v161r1.all.rules.CaractereUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CaractereUtilTest {

    @Test
    void conformeALaRegExpMatchesWholeText() {
        assertTrue(conformeALaRegExp("12B ", NUM_DISTRIB_4NUM_MAX_1ALPHA_REGEXP));
        assertFalse(conformeALaRegExp("12B RUE", NUM_DISTRIB_4NUM_MAX_1ALPHA_REGEXP));
        assertTrue(conformeALaRegExp(new ArrayList<>(List.of("12 ", "1234 ")), NUM_DISTRIB_0_4NUM_REGEXP));
        assertFalse(conformeALaRegExp(new ArrayList<>(List.of("12 ", "12345 ")), NUM_DISTRIB_0_4NUM_REGEXP));
    }
}
