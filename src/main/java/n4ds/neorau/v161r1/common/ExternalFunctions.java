package n4ds.neorau.v161r1.common;

import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.message.MessageFieldNum;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Ce fichier, écrit en Java, permet d'implémenter des fonctions utilisées par le moteur de règle.
 * Ces fonctions peuvent s'utiliser dans les définitions de mots clefs
 * ou dans une expression logique.
 */
public class ExternalFunctions {
    /**
     * Validation du SIREN.
     *
     * @param value Contenu du siren à valider sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIREN est valide<br/>
     * <code>false</code> si le SIREN n'est pas valide
     */
    public static boolean isSiren(String value) {
        return (value == null) ? true : isLuhnValid(value, 9);
    }

    /**
     * Validation du SIREN.
     *
     * @param value Contenu du siren sous la forme d'un IMessageFieldAlphanum
     * @return <code>true</code> si le SIREN est valide<br/>
     * <code>false</code> si le SIREN n'est pas valide
     */
    public static boolean isSiren(IMessageFieldAlphanum value) {
        return isSiren(BuiltinFunctions.getValueOfMessageFieldAlphanum(value));
    }

    /**
     * Vérifie le SIRET à partir du SIREN et du NIC.
     *
     * @param siren Contenu à tester sous la forme d'une chaîne de caractères
     * @param nic   Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET est valide<br/>
     * <code>false</code> si le SIRET n'est pas valide
     */
    public static boolean isSiretWith2Params(String siren, String nic) {
        if (siren == null || nic == null) return true;
        return isSiret(new StringBuilder(siren).append(nic).toString());
    }


    /**
     * Vérifie le SIRET à partir du SIREN et du NIC.
     *
     * @param siren Contenu à tester sous la forme d'un IMessageFieldAlphanum
     * @param nic   Contenu à tester sous la forme d'un IMessageFieldAlphanum
     * @return <code>true</code> si le SIRET est valide<br/>
     * <code>false</code> si le SIRET n'est pas valide
     */
    public static boolean isSiretWith2Params(IMessageFieldAlphanum siren, IMessageFieldAlphanum nic) {
        return isSiretWith2Params(BuiltinFunctions.getValueOfMessageFieldAlphanum(siren), BuiltinFunctions.getValueOfMessageFieldAlphanum(nic));
    }

    /**
     * Vérifie le SIRET.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET est valide<br/>
     * <code>false</code> si le SIRET n'est pas valide
     */
    public static boolean isSiret(String siret) {
        if (siret != null) {
            boolean retVal = isLuhnValid(siret, 14);

            // Spécificité du SIRET La Poste :
            // le SIRET commence par "356000000" ; s'il est valide selon Luhn, il doit se terminer par "00048",
            // sinon il est vérifié par la méthode "uniquement pour le groupe La Poste" :
            // -> la somme des chiffres du NIC + 14 doit être un multiple de 5
            if (siret.startsWith("356000000")) {
                String nic = siret.substring(9);
                // on commence par appliquer la méthode spéciale La Poste :
                if (retVal) {
                    // 1er cas : la méthode de Luhn est valide, -> on vérifie que le SIRET se termine par "00048"
                    return nic.equals("00048");
                } else {
                    // méthode uniquement pour le groupe La Poste :
                    if (nic.length() < 5) return false; // NIC incomplet
                    int sum = 14;
                    int i = 0;
                    for (i = 0; i < 5; i++) {
                        final int val = Character.digit(nic.charAt(i), 10);
                        if (val < 0) return false; // non numérique
                        sum += val;
                    }

                    retVal = (sum % 5) == 0;
                    return retVal;
                }
            } else {
                // on applique uniquement la méthode de Luhn
                return retVal;
            }
        }
        return true;
    }

    /**
     * Vérifie le SIRET.
     *
     * @param siret Contenu à tester sous la forme d'un IMessageFieldAlphanum
     * @return <code>true</code> si le SIRET est valide<br/>
     * <code>false</code> si le SIRET n'est pas valide
     */
    public static boolean isSiret(IMessageFieldAlphanum siret) {
        return isSiret(BuiltinFunctions.getValueOfMessageFieldAlphanum(siret));
    }


    /**
     * Vérifie que le SIRET correspond à l'organisme AGIRC ARRCO.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme AGIRC ARRCO
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme AGIRC ARRCO
     */
    public static boolean isSiretAgircArrco(String siret) {
        if (siret == null) return false;
        return isSiret(siret) && siret.startsWith("442542023");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme CAMIEG.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme CAMIEG
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme CAMIEG
     */
    public static boolean isSiretCAMIEG(String siret) {
        if (siret == null) return false;
        return siret.equals("49914777500013");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme CCVRP.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme CCVRP
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme CCVRP
     */
    public static boolean isSiretCCVRP(String siret) {
        if (siret == null) return false;
        return siret.equals("78480958400013");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme CNIEG.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme CNIEG
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme CNIEG
     */
    public static boolean isSiretCNIEG(String siret) {
        if (siret == null) return false;
        return siret.equals("47865038500014");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme CRPCEN.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme CRPCEN
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme CRPCEN
     */
    public static boolean isSiretCRPCEN(String siret) {
        if (siret == null) return false;
        return siret.equals("77567188600064");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme CRPNPAC.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme CRPNPAC
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme CRPNPAC
     */
    public static boolean isSiretCRPNPAC(String siret) {
        if (siret == null) return false;
        return siret.equals("78542230400192");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme Ircantec.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme Ircantec
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme Ircantec
     */
    public static boolean isSiretIRCANTEC(String siret) {
        if (siret == null) return false;
        return isSiret(siret) && siret.startsWith("784301525");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme Pôle Emploi.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme Pôle Emploi
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme Pôle Emploi
     */
    public static boolean isSiretPoleEmploi(String siret) {
        if (siret == null) return false;
        return isSiret(siret) && siret.startsWith("130005481");
    }

    /**
     * Vérifie que le SIRET correspond à l'organisme Congés Spectacles.
     *
     * @param siret Contenu à tester sous la forme d'une chaîne de caractères
     * @return <code>true</code> si le SIRET correspond à l'organisme Congés Spectacles
     * <code>false</code> si le SIRET ne semble pas correspondre à l'organisme Congés Spectacles
     */
    public static boolean isSiretCongesSpectacle(String siret) {
        if (siret == null) return false;
        return isSiret(siret) && siret.startsWith("448323758");
    }

    /**
     * Vérifie que la date de naissance d'un individu est dans une fourchette "raisonnable".
     *
     * @param date représente une date sous la forme d'une chaîne de caractères (format ddMMyyyy)
     * @return <code>true</code> si la date de naissance est dans une fourchette "raisonnable"
     * <code>false</code> si la date de naissance n'est pas dans une fourchette "raisonnable"
     */
    public static boolean isDsnBirthday(String date) {
        boolean retVal = false;
        if (date != null) {
            try {
                int birthYear = Integer.parseInt(date.substring(4));
                Calendar curDate = GregorianCalendar.getInstance();
                int curYear = curDate.get(Calendar.YEAR);
                retVal = (curYear - 120 < birthYear) && (birthYear <= curYear);
            } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                //nothing
            }
        }
        return retVal;
    }

    /**
     * Vérifie que la date de naissance d'un individu est dans une fourchette "raisonnable".
     *
     * @param date représente une date sous la forme d'un IMessageFieldAlphanum (format ddMMyyyy)
     * @return <code>true</code> si la date de naissance est dans une fourchette "raisonnable"
     * <code>false</code> si la date de naissance n'est pas dans une fourchette "raisonnable"
     */
    public static boolean isDsnBirthday(IMessageFieldAlphanum date) {
        return isDsnBirthday(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
    }


    /**
     * Vérifie que la date de naissance d'un individu est dans une fourchette "raisonnable".
     *
     * @param date représente une date (java.util.Date)
     * @return <code>true</code> si la date de naissance est dans une fourchette "raisonnable"
     * <code>false</code> si la date de naissance n'est pas dans une fourchette "raisonnable"
     */
    public static boolean isDsnBirthdayDate(Date date) {
        boolean retVal = false;
        if (date != null) {
            try {
                final Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int birthYear = cal.get(Calendar.YEAR);

                Calendar curDate = GregorianCalendar.getInstance();
                int curYear = curDate.get(Calendar.YEAR);
                retVal = (curYear - 120 < birthYear) && (birthYear <= curYear);
            } catch (NumberFormatException ex) {
                //nothing
            }
        }
        return retVal;
    }


    /**
     * Vérifie que 2 périodes ont une période commune.
     * Pour chaque période, la première date de fin renseignée est utilisée.
     *
     * @param d1  (java.util.Date) date de début de la 1ère période
     * @param f11 (java.util.Date) date de fin de la 1ère période
     * @param f12 (java.util.Date) date de fin alternative de la 1ère période
     * @param d2  (java.util.Date) date de début de la 2ème période
     * @param f21 (java.util.Date) date de fin de la 2ème période
     * @param f22 (java.util.Date) date de fin alternative de la 2ème période
     * @return <code>true</code> si il y a intersection des 2 périodes
     * <code>false</code> si il n'y a pas intersection des 2 périodes
     */
    public static boolean alternateOverlap(Date d1, Date f11, Date f12, Date d2, Date f21, Date f22) {
        if (d1 == null || d2 == null || (f11 == null && f12 == null) || (f21 == null && f22 == null))
            return false;
        return BuiltinFunctions.overlapPeriod(d1, (f11 == null) ? f12 : f11, d2, (f21 == null) ? f22 : f21);
    }

    private static char getEmployLabelValue(char c) {
        return (c == 'i') ? Character.toUpperCase(c) : c;
    }


    /**
     * Vérifie que le libellé est valide ou non.
     *
     * @param label Libellé à vérifier
     * @return <code>true</code> si le libellé est valide
     * <code>false</code> si le libellé n'est pas valide
     */
    public static boolean isEmployLabel(String label) {
        boolean retVal = true;

        if (label != null && label.length() > 0) {
            char m = getEmployLabelValue(label.charAt(0));
            retVal = Character.isLetterOrDigit(m);

            int repeatCount = 1;
            for (int i = 1; retVal && i < label.length(); i++) {
                final char c = getEmployLabelValue(label.charAt(i));
                if (c == m) {
                    repeatCount++;
                    retVal = repeatCount <= ((m == 'I' || Character.isDigit(c)) ? 3 : 2);
                } else {
                    m = c;
                    repeatCount = 1;
                }
            }
        }
        return retVal;
    }

    /**
     * Constructeur privé.
     */
    private ExternalFunctions() {
    }

    /**
     * Retourne la valeur passée en paramètre en minuscule.
     *
     * @param value valeur à convertir en lowerCase
     * @return String Valeur convertie en minuscule
     */
    public static String toLowerCase(String value) {
        if (value == null || value.equalsIgnoreCase(""))
            return "";

        return value.toLowerCase();
    }

    /**
     * Vérifie si l'IBAN utilisé est valide ou non.
     *
     * @param iban IBAN à vérifier
     * @return <code>true</code> si l'IBAN est valide
     * <code>false</code> si l'IBAN n'est pas valide
     */
    public static boolean isIban(String iban) {
        boolean retVal = true;
        if (iban != null) {
            retVal = iban.length() > 4;
            if (retVal) {
                final StringBuilder dgIban = new StringBuilder(iban.length());

                for (char currentChar : iban.substring(4).toCharArray()) {
                    final int value = Character.digit(currentChar, 36);

                    if (value >= 0) {
                        dgIban.append(value);
                    }
                }

                for (char currentChar : iban.substring(0, 4).toCharArray()) {
                    dgIban.append(Character.digit(currentChar, 36));
                }

                retVal = new BigDecimal(dgIban.toString()).remainder(new BigDecimal(97)).intValue() == 1;
            }
        }
        return retVal;
    }

    /**
     * Vérifie si l'IBAN utilisé est valide ou non.
     *
     * @param iban IBAN à vérifier
     * @return <code>true</code> si l'IBAN est valide
     * <code>false</code> si l'IBAN n'est pas valide
     */
    public static boolean isIban(IMessageFieldAlphanum iban) {
        return isIban(BuiltinFunctions.getValueOfMessageFieldAlphanum(iban));
    }

    /**
     * Vérifie si le BBAN utilisé est valide ou non.
     *
     * @param iban IBAN à vérifier
     * @return <code>true</code> si le BBAN est valide
     * <code>false</code> si le BBAN n'est pas valide
     */
    public static boolean isBban(String iban) {
        boolean retVal = true;
        if (iban != null) {
            retVal = iban.length() > 4;
            if (retVal && iban.startsWith("FR")) {
                final StringBuilder extendedRib = new StringBuilder(iban.length());

                for (char currentChar : iban.substring(4).toCharArray()) {
                    int value = Character.digit(currentChar, 36);

                    if (value >= 0) {
                        if (value > 0) {
                            if (value > 27) value++;
                            value = value % 9;
                            if (value == 0) value = 9;
                        }
                        extendedRib.append(value);
                    }
                }

                retVal = new BigDecimal(extendedRib.toString()).remainder(new BigDecimal(97)).intValue() == 0;
            }
        }
        return retVal;
    }


    /**
     * Vérifie si le BBAN utilisé est valide ou non.
     *
     * @param iban IBAN à vérifier
     * @return <code>true</code> si le BBAN est valide
     * <code>false</code> si le BBAN n'est pas valide
     */
    public static boolean isBban(IMessageFieldAlphanum iban) {
        return isBban(BuiltinFunctions.getValueOfMessageFieldAlphanum(iban));
    }


    /**
     * Vérifie que la date est une date valide au format ddMMyyyy.
     *
     * @param date date à tester
     * @return <code>true</code> si la date est valide  <code>false</code> si la date n'est pas valide
     */
    public static boolean isDate(String date) {
        if (date == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            sdf.setLenient(false);
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Vérifie que la date n'est pas une date aberrante,
     * dans un format de date ddMMyyyy
     * <p/>
     * ex :
     * - 01022013 -> ok
     * - 31022012 -> ko (car 31 février :-))
     *
     * @param date à tester
     * @return <code>true</code> si la date en entrée est valide
     * <code>false</code> si la date en entrée n'est pas valide
     */
    public static boolean isDate(IMessageFieldAlphanum date) {
        return isDate(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
    }


    /**
     * Vérifie que le code de période utilisé pour l'affectation de rubrique est valide ou non.
     * Le code est comparé à la période calculée à partir du lendemain du dernier jour du mois de la date de référence.
     *
     * @param code     du code utilisé pour l'affectation de rubrique à vérifier
     * @param dtRef    date de référence
     * @return <code>true</code> si le code de période utilisé pour l'affectation de rubrique est valide
     * <code>false</code> si le code de période utilisé pour l'affectation de rubrique n'est pas valide
     */
    public static boolean isValidPeriodeAffectationCode(String code, Date dtRef) {
        if (code == null || code.length() != 7 || dtRef == null)
            return false;

        dtRef = BuiltinFunctions.dayAfter(BuiltinFunctions.lastDayOfMonth(dtRef));
        String cmpVal = new StringBuilder(BuiltinFunctions.yearFromDate(dtRef).toString()).append(code.charAt(4)).toString();
        switch (code.charAt(4)) {
            case 'A':
            case 'E':
                // A et E : complété par "00"
                cmpVal += "00";
                break;

            case 'M':
                // mensuel : complété par le mois
                cmpVal += BuiltinFunctions.month(dtRef);
                break;

            case 'S':
                // semestriel / I=01 - II=02
                cmpVal += ((BuiltinFunctions.month(dtRef).compareTo("06") <= 0) ? "01" : "02");
                break;

            case 'T':
                // trimestriel / I=01 - II=02 - III=03 - IV=04
                final String mois = BuiltinFunctions.month(dtRef);
                if (mois.compareTo("03") <= 0)
                    cmpVal += "01";
                else if (mois.compareTo("06") <= 0)
                    cmpVal += "02";
                else
                    cmpVal += ((mois.compareTo("09") <= 0) ? "03" : "04");
                break;
        }

        if (cmpVal.length() != 7 || code.compareTo(cmpVal) > 0)
            return false;

        return true;
    }

    /**
     * Vérifie que le code de l'organisme non fédéré utilisé pour l'affiliation de rubrique est valide ou non
     * - doit être composé de 9 caractères
     * - doit comporter que des chiffres / lettres en majuscules ou minuscules
     * - s'il ne comporte QUE des chiffres, alors il est invalide
     * ex :
     * - 00M131001 est valide
     * - G018603 est en erreur
     * - 18300160w est valide
     *
     * @param code du code de l'organisme non fédéré utilisé pour l'affiliation de rubrique à vérifier
     * @return <code>true</code> si le code de l'organisme non fédéré est valide
     * <code>false</code> si le code de l'organisme non fédéré n'est pas valide
     */
    public static boolean isCodeOrganismeNonFedere(String code) {
        if (code == null || code.length() != 9 || !code.matches("[0-9A-Za-z]{9}"))
            return false;

        for (char c : code.toCharArray()) {
            if (Character.isLetter(c)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Vérifie que la clef de Luhn est valide.
     *
     * @param value Valeur à tester
     * @param count Nombre de caractères à vérifier
     * @return <code>true</code> si la valeur est correcte
     * <code>false</code> si la valeur n'est pas correcte
     */
    public static boolean isLuhnValid(String value, int count) {
        if (value == null) return true;
        if (value.length() < count) return false;

        int sum = 0;
        int i = count - 1;
        for (; i >= 0; i -= 2) {
            final int val = Character.digit(value.charAt(i), 10);
            if (val < 0) return false; // non numérique
            sum += val;
        }

        for (i = count - 2; i >= 0; i -= 2) {
            final int val = Character.digit(value.charAt(i), 10) * 2;
            if (val < 0) return false; // non numérique
            sum += (val > 9) ? (val - 9) : val;
        }

        return (sum == 0) ? false : sum % 10 == 0;
    }

    /**
     * Vérifie si 2 périodes ont au moins un jour en commun.
     * Chaque période doit avoir une date de début inférieure ou égale à sa date de fin.
     *
     * @param deb1 Date de début de la 1ère période
     * @param fin1 Date de fin de la 1ère période
     * @param deb2 Date de début de la 2ème période
     * @param fin2 Date de fin de la 2ème période
     * @return <code>true</code> si les 2 périodes se chevauchent
     * <code>false</code> si les 2 périodes ne se chevauchent pas ou si une date est absente ou incohérente
     */
    public static boolean overlapPeriodExt(Date deb1, Date fin1, Date deb2, Date fin2) {
        if (deb1 == null || fin1 == null || deb2 == null || fin2 == null)
            return false;

        if (deb1.compareTo(fin1) > 0 || deb2.compareTo(fin2) > 0)
            return false;

        if (deb1.compareTo(fin2) > 0 || deb2.compareTo(fin1) > 0)
            return false;

        return true;
    }

    /**
     * Returns the sum (as a BigDecimal) of the fields of the collection.
     *
     * @param nums List of fields
     * @return the sum of the different values
     */
    public static BigDecimal sigma_external(Iterable<? extends MessageFieldNum> nums) {
        if (nums == null) return BigDecimal.valueOf(0);

        final Iterator<? extends MessageFieldNum> iterator = nums.iterator();
        if (!iterator.hasNext())
            return BigDecimal.valueOf(0);

        BigDecimal sum = BigDecimal.valueOf(0);
        for (MessageFieldNum num : nums) {
            sum = sum.add(num.getValue());
        }
        return sum;
    }

    /**
     * Retourne true si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA.
     * ex :
     * - 012013 > 122012 -> true, 01/2013 est plus récent que 12/2012
     * - 122012 > 012013 -> false, 12/2012 n'est pas plus récent que 01/2013
     * - 122012 > 122012 -> false, 2 dates égales ne sont pas + récentes l'une que l'autre
     * - 122012 > 11a12 -> false, texte <> number
     *
     * @param date1 Première date à comparer
     * @param date2 Deuxième date à comparer
     * @return <code>true</code> si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     * <code>false</code> si date1 <= date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     */
    public static boolean isDateMMAAAALater(String date1, String date2) {
        if (date1 == null || date2 == null || date1.length() != 6 || date2.length() != 6)
            return false;

        try {
            int mois1 = Integer.parseInt(date1.substring(0, 2));
            int mois2 = Integer.parseInt(date2.substring(0, 2));
            int annee1 = Integer.parseInt(date1.substring(2, 6));
            int annee2 = Integer.parseInt(date2.substring(2, 6));

            if (annee1 == annee2) {
                // si même année,
                if (mois1 > mois2) return true;
                return false;
            } else {
                if (annee1 > annee2) return true;
                return false;
            }

        } catch (NumberFormatException ex) {
            //nothing
        }
        return false;
    }


    /**
     * Retourne true si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA.
     * ex :
     * - 012013 > 122012 -> true, 01/2013 est plus récent que 12/2012
     * - 122012 > 012013 -> false, 12/2012 n'est pas plus récent que 01/2013
     * - 122012 > 122012 -> false, 2 dates égales ne sont pas + récentes l'une que l'autre
     * - 122012 > 11a12 -> false, texte <> number
     *
     * @param date1 Première date à comparer
     * @param date2 Deuxième date à comparer
     * @return <code>true</code> si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     * <code>false</code> si date1 <= date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     */
    public static boolean isDateMMAAAALater(IMessageFieldAlphanum date1, IMessageFieldAlphanum date2) {
        return isDateMMAAAALater(BuiltinFunctions.getValueOfMessageFieldAlphanum(date1),
                BuiltinFunctions.getValueOfMessageFieldAlphanum(date2));
    }

    /**
     * Retourne true si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA.
     * ex :
     * - 012013 > 122012 -> true, 01/2013 est plus récent que 12/2012
     * - 122012 > 012013 -> false, 12/2012 n'est pas plus récent que 01/2013
     * - 122012 > 122012 -> false, 2 dates égales ne sont pas + récentes l'une que l'autre
     * - 122012 > 11a12 -> false, texte <> number
     *
     * @param date1 Première date à comparer
     * @param date2 Deuxième date à comparer
     * @return <code>true</code> si date1 > date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     * <code>false</code> si date1 <= date2 (pas de test sur le jour), les 2 dates sont au format MMAAAA
     */
    public static boolean isDateMMAAAALater(IMessageFieldAlphanum date1, String date2) {
        return isDateMMAAAALater(BuiltinFunctions.getValueOfMessageFieldAlphanum(date1), date2);
    }

    /**
     * Vérifie la cohérence d'une date au format MMyyyy.
     * <p/>
     * ex :
     * - 012013 est bon
     * - 122012 est bon
     * - 112012 est bon
     * - 002012 est KO
     * - 16 9999222 est KO
     * - 00A2012 est KO
     *
     * @param date le mois & l'année passés en paramètre
     * @return <code>true</code> si la valeur est une date valide
     * <code>false</code> si la valeur n'est pas une date valide
     */
    public static boolean isDateMMYYYY(String date) {
        Date d = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMyyyy");
            sdf.setLenient(false);
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Vérifie que le contenu de la chaîne de caractères en entrée correspond bien au format MMAAAA.
     *
     * @param date format MMAAAA
     * @return retourne true si la string est bien au format MMAAAA, false sinon
     */
    public static boolean isDateMMYYYY(IMessageFieldAlphanum date) {
        return isDateMMYYYY(BuiltinFunctions.getValueOfMessageFieldAlphanum(date));
    }

    /**
     * Retourne true si le bloc possède plus d'une ligne de RUB
     *
     * @param block bloc de rub à vérifier
     * @return <code>true</code> si le bloc possède plus d'une ligne
     * <code>false</code> si le bloc possède une seule ligne
     */

    public static boolean haveManyRub(IMessageBlock block) {
        if (block.getFirstLine() != block.getLastLine()) return true;
        else return false;
    }

    /**
     * Retourne le nombre de champs contenus dans le bloc en entrée
     *
     * @param block bloc de rub à vérifier
     * @return BigDecimal, le nombre de champs contenus dans le bloc en entrée
     */
    public static BigDecimal nbRubOfBlock(IMessageBlock block) {
        return BigDecimal.valueOf(block.getFields().stream().count());
    }


    /**
     * Vérifie que l'on retrouve la concaténation de la colonne 1 et de la colonne 2 du Referentiel
     * donné en entrée dans les champs.
     *
     * @param referentialNameCol1 référentiel col1 à utiliser
     * @param referentialNameCol2 référentiel col2 à utiliser
     * @param value               valeur à tester
     * @return <code>true</code> si la valeur est présente dans le referentiel
     * <code>false</code> si la valeur n'est pas présente dans le referentiel
     */

    public static boolean isInExternalRefConcat(String referentialNameCol1, String referentialNameCol2, String value) {
        if (value == null) return false;

        String columnId1 = null;
        String columnId2 = null;
        String fileName1 = null;
        String fileName2 = null;

        final String dataSourcePath = "n4ds/neorau/v161r1/all/datasources/";
        if (referentialNameCol1.contains("#") && referentialNameCol2.contains("#")) {
            final int colmnIdSep = referentialNameCol1.indexOf('#');
            final int colmnIdSep2 = referentialNameCol2.indexOf('#');
            columnId1 = referentialNameCol1.substring(colmnIdSep + 1);
            columnId2 = referentialNameCol2.substring(colmnIdSep2 + 1);


            try {
                Integer.parseInt(columnId1);

                Integer.parseInt(columnId2);
            } catch (NumberFormatException e) {
                return false;
            }

            int fileNameStart = 0;
            if (referentialNameCol1.startsWith("csv://") && referentialNameCol2.startsWith("csv://"))
                fileNameStart = "csv://".length();

            fileName1 = referentialNameCol1.substring(fileNameStart, colmnIdSep);
            fileName2 = referentialNameCol2.substring(fileNameStart, colmnIdSep2);


            if (!(fileName1.endsWith(".csv")) && !(fileName2.endsWith(".csv")))
                fileName1 += ".csv";


            final String filePath = dataSourcePath + fileName1;

            final InputStream dataSource = ExternalFunctions.class.getClassLoader().getResourceAsStream(filePath);
            if (dataSource == null)
                return false;

            try (final BufferedReader br = new BufferedReader(new InputStreamReader(dataSource, Charset.forName("UTF-8")))) {
                // on saute la première ligne d'entête :
                String line = br.readLine();
                while ((line = br.readLine()) != null) {
                    // le point-virgule sert de séparateur
                    final String[] values = line.split(";");
                    // il s'agit de tester ici si la concaténation des colonnes en entrées produit la value
                    String newInstitutionalId = BuiltinFunctions.concat(values[Integer.parseInt(columnId1) - 1], values[Integer.parseInt(columnId2) - 1]);
                    if (newInstitutionalId.contentEquals(value))
                        return true;
                }
            } catch (FileNotFoundException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }
        return false;
    }

}
