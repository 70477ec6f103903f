/*
 * Unit checks, with JUnit 5, of the static validators of ExternalFunctions: Luhn-based SIREN and
 * SIRET numbers, organism SIRETs, IBAN and BBAN, DDMMYYYY and MMYYYY dates, birth dates, period
 * overlaps, period codes, organism codes, job labels and a two-column referential look-up. Values
 * are passed as plain Strings or wrapped by field, and Dates are built by date at local midnight.
 * The number checks (Luhn, SIREN, SIRET, IBAN, BBAN) and the label check let a null String pass,
 * while the date, overlap, code, organism and look-up checks return false on null.
 */
package n4ds.neorau.v161r1.common;

import static n4ds.neorau.v161r1.common.ExternalFunctions.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.brisalor.saturne.validator.message.MessageFieldAlphanum;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ExternalFunctionsTest {

    /**
     * Two references into the same referential that differ only in the column number after '#'.
     */
    private static final String REF_CODE = "csv://NEORAU27-IVOP-P27V01#1";
    private static final String REF_TYPE = "csv://NEORAU27-IVOP-P27V01#3";

    /**
     * Wraps a value so that each field overload can be checked beside its String form; every field
     * case below uses a value whose String form gives the same result.
     */
    private static MessageFieldAlphanum field(String value) {
        return new MessageFieldAlphanum(null, value, null);
    }

    /**
     * Midnight in the JVM's default zone, so Dates built for the same day compare equal whatever
     * the zone is.
     */
    private static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void luhn() {
        // A null value counts as valid here, as in the SIREN, SIRET, IBAN and BBAN checks.
        assertTrue(isLuhnValid(null, 9));
        // Luhn trace: every second digit from the right doubled (7→14→5, 0, 0, 3→6, 2→4, 2→4,
        // 7→14→5) sums to 24, the rest to 26, total 50, a multiple of 10; the same number ending
        // in 5 gives 51 and fails.
        assertTrue(isLuhnValid("73282932000074", 14));
        // The same 14 digits also pass with 9, while an 8-digit string fails with 9, so the length
        // argument is not required to equal the string's length.
        assertTrue(isLuhnValid("73282932000074", 9));
        assertFalse(isLuhnValid("73282932000075", 14));
        assertFalse(isLuhnValid("73282932", 9));
        assertFalse(isLuhnValid("000000000", 9));
        // A letter, last or earlier, makes the check fail.
        assertFalse(isLuhnValid("73282904A", 9));
        assertFalse(isLuhnValid("7328299A0", 9));
    }

    @Test
    void siren() {
        // 732829320: doubled digits 2→4, 9→18→9, 8→16→7, 3→6 give 26, the others 0+3+2+2+7 give
        // 14, total 40; ending in 1 gives 41 and fails.
        assertTrue(isSiren("732829320"));
        assertFalse(isSiren("732829321"));
        // The cast selects the String overload; a bare null would be ambiguous between it and the
        // field overload.
        assertTrue(isSiren((String) null));
        assertFalse(isSiren(field("732829321")));
    }

    @Test
    void siret() {
        assertTrue(isSiret("73282932000074"));
        assertFalse(isSiret("73282932000075"));
        assertTrue(isSiret((String) null));
        assertFalse(isSiret(field("73282932000075")));
        // SIREN and NIC given apart give the same outcomes as the 14-digit strings above, and a
        // null on either side passes.
        assertTrue(isSiretWith2Params("732829320", "00074"));
        assertFalse(isSiretWith2Params("732829320", "00075"));
        assertTrue(isSiretWith2Params(null, "00075"));
        assertTrue(isSiretWith2Params("732829321", null));
        assertFalse(isSiretWith2Params(field("732829320"), field("00075")));
    }

    @Test
    void siretLaPoste() {
        // SIREN 356000000 does not follow plain Luhn: 35600000000006 has a Luhn sum of 20 yet must
        // fail, and 35600000000010 a sum of 16 yet must pass.
        assertTrue(isSiret("35600000000048"));
        assertFalse(isSiret("35600000000006"));
        assertTrue(isSiret("35600000000010"));
        assertFalse(isSiret("35600000000012"));
        // Twelve digits, or a letter in the NIC, fail as well.
        assertFalse(isSiret("356000000123"));
        assertFalse(isSiret("3560000000200A"));
    }

    /**
     * Pairs each organism check with a SIRET it must accept; the casts give the method references
     * the functional type they need, since Arguments.of takes plain Objects.
     */
    static Stream<Arguments> organismSirets() {
        return Stream.of(
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretAgircArrco, "44254202300019"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretIRCANTEC, "78430152500019"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretPoleEmploi, "13000548100010"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCongesSpectacle, "44832375800012"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCAMIEG, "49914777500013"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCCVRP, "78480958400013"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCNIEG, "47865038500014"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCRPCEN, "77567188600064"),
                Arguments.of((Predicate<String>) ExternalFunctions::isSiretCRPNPAC, "78542230400192"));
    }

    @ParameterizedTest
    @MethodSource("organismSirets")
    void siretOrganism(Predicate<String> check, String siret) {
        char last = siret.charAt(13);
        assertTrue(check.test(siret));
        // Bumps the last digit by one, wrapping 9 to 0, e.g. 44254202300019 becomes
        // 44254202300010, which must fail.
        assertFalse(check.test(siret.substring(0, 13) + (char) ('0' + (last - '0' + 1) % 10)));
        // A Luhn-valid SIRET of another company still fails, so each check accepts its own
        // organism's number rather than any valid SIRET, and unlike isSiret it rejects null.
        assertFalse(check.test("73282932000074"));
        assertFalse(check.test(null));
    }

    @Test
    void iban() {
        assertTrue(isIban("FR7630006000011234567890189"));
        // Spaces between groups of four are accepted, and the same number ending in 188 below
        // fails.
        assertTrue(isIban("FR76 3000 6000 0112 3456 7890 189"));
        // A 22-character British IBAN passes, so the check is not bound to the French length.
        assertTrue(isIban("GB82WEST12345698765432"));
        assertFalse(isIban("FR7630006000011234567890188"));
        assertFalse(isIban("FR76"));
        assertTrue(isIban((String) null));
        assertFalse(isIban(field("FR7630006000011234567890188")));
    }

    @Test
    void bban() {
        assertTrue(isBban("FR7630006000011234567890189"));
        // Expected valid although its IBAN check digits are 00 and its account part holds letters.
        assertTrue(isBban("FR0030006000010000S0R0A0029"));
        assertFalse(isBban("FR7630006000011234567890188"));
        assertTrue(isBban("DE89370400440532013001"));
        assertFalse(isBban("FR76"));
        assertTrue(isBban((String) null));
        assertFalse(isBban(field("FR7630006000011234567890188")));
    }

    @Test
    void isDateDdMMyyyy() {
        // Eight digits, no separator; 31 February fails, and so does 29 February 2013 (not a leap
        // year) below; null fails here, unlike the number checks.
        assertTrue(isDate("01022013"));
        assertFalse(isDate("31022012"));
        assertFalse(isDate("01-02-2013"));
        assertFalse(isDate("0102"));
        assertFalse(isDate((String) null));
        assertFalse(isDate(field("29022013")));
    }

    @Test
    void isDateMMyyyy() {
        assertTrue(isDateMMYYYY("012013"));
        // Month 00 fails, and so does a seven-character value.
        assertFalse(isDateMMYYYY("002012"));
        assertFalse(isDateMMYYYY("00A2012"));
        assertFalse(isDateMMYYYY(field("132012")));
    }

    @Test
    void dateMMAAAALater() {
        // True only when the first MMYYYY is strictly later: 012013 beats 122012 because the year
        // is compared before the month, and equal values give false.
        assertTrue(isDateMMAAAALater("012013", "122012"));
        assertFalse(isDateMMAAAALater("122012", "012013"));
        assertTrue(isDateMMAAAALater("022013", "012013"));
        assertFalse(isDateMMAAAALater("122012", "122012"));
        // A malformed side (a letter, seven or five characters, null) gives false rather than an
        // exception.
        assertFalse(isDateMMAAAALater("122012", "11a012"));
        assertFalse(isDateMMAAAALater("0120130", "122012"));
        assertFalse(isDateMMAAAALater("012013", "12012"));
        assertFalse(isDateMMAAAALater((String) null, "122012"));
        // Field and String arguments can be mixed.
        assertTrue(isDateMMAAAALater(field("012013"), field("122012")));
        assertTrue(isDateMMAAAALater(field("012013"), "122012"));
    }

    @Test
    void dsnBirthday() {
        // The window moves with the clock: with Y the current year, 01/01/Y and 31/12/(Y−119)
        // pass, while 01/01/(Y−120) and 01/01/(Y+1) fail.
        int year = Year.now().getValue();
        assertTrue(isDsnBirthday("0101" + year));
        assertTrue(isDsnBirthday("3112" + (year - 119)));
        assertFalse(isDsnBirthday("0101" + (year - 120)));
        assertFalse(isDsnBirthday("0101" + (year + 1)));
        // A non-numeric year, a short value and null fail.
        assertFalse(isDsnBirthday("0101AAAA"));
        assertFalse(isDsnBirthday("010"));
        assertFalse(isDsnBirthday((String) null));
        assertFalse(isDsnBirthday(field("0101" + (year + 1))));
        // The Date form keeps the same bounds: 1 January of Y−119 passes, 31 December of Y−120
        // fails, and null fails.
        assertTrue(isDsnBirthdayDate(date(year - 119, 1, 1)));
        assertFalse(isDsnBirthdayDate(date(year - 120, 12, 31)));
        assertFalse(isDsnBirthdayDate(date(year + 1, 1, 1)));
        assertFalse(isDsnBirthdayDate(null));
    }

    @Test
    void alternateOverlapUsesFirstEndGiven() {
        Date jan1 = date(2023, 1, 1), jan31 = date(2023, 1, 31), mar1 = date(2023, 3, 1);
        Date mar31 = date(2023, 3, 31), jun1 = date(2023, 6, 1), jun30 = date(2023, 6, 30), dec31 = date(2023, 12, 31);
        // Arguments are start, end and fallback end of the first period, then the same for the
        // second; the fallback end is used only when the end is null.
        assertTrue(alternateOverlap(jan1, mar31, null, mar1, jun30, null));
        assertTrue(alternateOverlap(jan1, null, mar31, mar1, jun30, null));
        // Jan 1 to Jan 31 against Mar 1 to Jun 30: the fallback Dec 31 is ignored because Jan 31
        // is given, so there is no overlap.
        assertFalse(alternateOverlap(jan1, jan31, dec31, mar1, jun30, null));
        assertTrue(alternateOverlap(jun1, jun30, null, jan1, null, dec31));
        assertFalse(alternateOverlap(jun1, jun30, null, jan1, jan31, dec31));
        // A missing start, or a period with neither end, gives false.
        assertFalse(alternateOverlap(null, mar31, null, mar1, jun30, null));
        assertFalse(alternateOverlap(jan1, mar31, null, null, jun30, null));
        assertFalse(alternateOverlap(jan1, null, null, mar1, jun30, null));
        assertFalse(alternateOverlap(jan1, mar31, null, mar1, null, null));
    }

    @Test
    void overlapPeriodExt() {
        Date jan1 = date(2023, 1, 1), jan31 = date(2023, 1, 31), feb1 = date(2023, 2, 1), feb28 = date(2023, 2, 28);
        // Ends are inclusive: periods sharing only 31 January overlap, while 31 January and 1
        // February are adjacent and don't.
        assertTrue(ExternalFunctions.overlapPeriodExt(jan1, jan31, jan31, feb28));
        assertFalse(ExternalFunctions.overlapPeriodExt(jan1, jan31, feb1, feb28));
        assertFalse(ExternalFunctions.overlapPeriodExt(feb1, feb28, jan1, jan31));
        // A period whose start is after its end, on either side, never overlaps, though plain
        // bound comparisons would say it does; a null date gives false.
        assertFalse(ExternalFunctions.overlapPeriodExt(jan31, jan1, jan1, feb28));
        assertFalse(ExternalFunctions.overlapPeriodExt(jan1, feb28, jan31, jan1));
        assertFalse(ExternalFunctions.overlapPeriodExt(jan1, null, jan1, feb28));
    }

    @Test
    void periodeAffectationCode() {
        // A year, a letter and two digits checked against a reference date: A00 and E00 of the
        // next year pass on a December date, while A00 two years ahead fails.
        assertTrue(isValidPeriodeAffectationCode("2023A00", date(2022, 12, 10)));
        assertFalse(isValidPeriodeAffectationCode("2024A00", date(2022, 12, 10)));
        assertTrue(isValidPeriodeAffectationCode("2023E00", date(2022, 12, 10)));
        // M05 passes and M06 fails against mid-April, and M12 of the year before passes, so the
        // cases fit a month code at most one month after the reference month.
        assertTrue(isValidPeriodeAffectationCode("2023M05", date(2023, 4, 15)));
        assertTrue(isValidPeriodeAffectationCode("2022M12", date(2023, 4, 15)));
        assertFalse(isValidPeriodeAffectationCode("2023M06", date(2023, 4, 15)));
        // S and T codes switch from false to true on the first of a month: T02 on 1 March, S02 and
        // T03 on 1 June, T04 on 1 September, and next year's T01 already passes on 1 December.
        assertTrue(isValidPeriodeAffectationCode("2023S01", date(2023, 5, 31)));
        assertFalse(isValidPeriodeAffectationCode("2023S02", date(2023, 5, 31)));
        assertTrue(isValidPeriodeAffectationCode("2023S02", date(2023, 6, 1)));
        assertFalse(isValidPeriodeAffectationCode("2023T02", date(2023, 2, 28)));
        assertTrue(isValidPeriodeAffectationCode("2023T02", date(2023, 3, 1)));
        assertFalse(isValidPeriodeAffectationCode("2023T03", date(2023, 5, 31)));
        assertTrue(isValidPeriodeAffectationCode("2023T03", date(2023, 6, 1)));
        assertFalse(isValidPeriodeAffectationCode("2023T04", date(2023, 8, 31)));
        assertTrue(isValidPeriodeAffectationCode("2023T04", date(2023, 9, 1)));
        assertTrue(isValidPeriodeAffectationCode("2024T01", date(2023, 12, 1)));
        // An unknown letter, a one-digit number and a null on either side fail.
        assertFalse(isValidPeriodeAffectationCode("2023X00", date(2023, 12, 1)));
        assertFalse(isValidPeriodeAffectationCode("2023M5", date(2023, 4, 15)));
        assertFalse(isValidPeriodeAffectationCode(null, date(2023, 4, 15)));
        assertFalse(isValidPeriodeAffectationCode("2023M05", null));
    }

    @Test
    void codeOrganismeNonFedere() {
        // The cases fit nine letters or digits with at least one letter, in either case; all
        // digits, a hyphen or seven characters fail.
        assertTrue(isCodeOrganismeNonFedere("00M131001"));
        assertTrue(isCodeOrganismeNonFedere("18300160w"));
        assertFalse(isCodeOrganismeNonFedere("G018603"));
        assertFalse(isCodeOrganismeNonFedere("183001601"));
        assertFalse(isCodeOrganismeNonFedere("00M13100-"));
        assertFalse(isCodeOrganismeNonFedere(null));
    }

    @Test
    void employLabel() {
        // Null and empty pass; AAB passes while AAAB fails, IiiB passes while iIii fails, and a
        // leading hyphen fails.
        assertTrue(isEmployLabel(null));
        assertTrue(isEmployLabel(""));
        assertTrue(isEmployLabel("AAB"));
        assertTrue(isEmployLabel("IiiB"));
        assertTrue(isEmployLabel("CHEF 111"));
        assertFalse(isEmployLabel("-CHEF"));
        assertFalse(isEmployLabel("AAAB"));
        assertFalse(isEmployLabel("iIii"));
        assertFalse(isEmployLabel("1111"));
    }

    @Test
    void inExternalRefConcat() {
        // C0001AAR passes while C0001 alone fails and the same suffix behind P0001 fails, so the
        // whole concatenated value is checked, not a prefix.
        assertTrue(isInExternalRefConcat(REF_CODE, REF_TYPE, "C0001AAR"));
        assertTrue(isInExternalRefConcat(REF_CODE, REF_TYPE, "78000001400016URS"));
        assertFalse(isInExternalRefConcat(REF_CODE, REF_TYPE, "P0001AAR"));
        assertFalse(isInExternalRefConcat(REF_CODE, REF_TYPE, "C0001"));
        assertFalse(isInExternalRefConcat(REF_CODE, REF_TYPE, "codetype"));
        assertTrue(isInExternalRefConcat("NEORAU27-IVOP-P27V01#1", "NEORAU27-IVOP-P27V01#3", "M0002MUT"));
        assertTrue(isInExternalRefConcat("csv://NEORAU27-IVOP-P27V01.csv#1", "csv://NEORAU27-IVOP-P27V01.csv#3", "M0002MUT"));
        // A reference without '#' or with a non-numeric column, a null value or an unknown
        // referential gives false instead of throwing.
        assertFalse(isInExternalRefConcat("csv://NEORAU27-IVOP-P27V01", REF_TYPE, "C0001AAR"));
        assertFalse(isInExternalRefConcat("csv://NEORAU27-IVOP-P27V01#A", REF_TYPE, "C0001AAR"));
        assertTrue(isInExternalRefConcat("NEORAU27-IVOP-P27V01.csv#1", "NEORAU27-IVOP-P27V01#3", "M0002MUT"));
        assertFalse(isInExternalRefConcat(REF_CODE, REF_TYPE, null));
        assertFalse(isInExternalRefConcat("csv://NO-SUCH-REF#1", "csv://NO-SUCH-REF#3", "M0002MUT"));
    }
}
