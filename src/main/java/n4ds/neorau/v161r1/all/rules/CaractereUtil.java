package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;

/**
 * Traitement des caractères non autorisés
 *
 */
public class CaractereUtil {

    // REGEXPs

    /**
     * Caractères non autorisés par la norme
     */
    public static final String TABLE_CARACTERE_NON_AUTORISES_NORME_REGEXP    = "[\\x21]|[\\x23-\\x25]|[\\x3b-\\x3c]|[\\x3e-\\x3f]|[\\x5b-\\x5e]|[\\x7b-\\x7e]|[\\xa0-\\xaa]|[\\xac-\\xaf]|[\\xb1-\\xba]|[\\xbc-\\xbf]|[\\xc6]|[\\xd0]|[\\xd7-\\xd8]|[\\xde-\\xdf]|[\\xe6]|[\\xf0]|[\\xf7-\\xf8]|[\\xfe]";

    /**
     * Caractères non autorisés pour les identités
     */
    public static final String TABLE_CARACTERE_NON_AUTORISES_IDENTITES_REGEXP    = "[(\\x21-\\x26)(\\x28-\\x2c)(\\x2e-\\x2f)(\\x30-\\x40)(\\x5b-\\x60)(\\x7b-\\x7e)(\\xa0-\\xbf)(\\xc6)(\\xd0)(\\xd7-\\xd8)(\\xde-\\xdf)(\\xe6)(\\xf0)(\\xf7-\\xf8)(\\xfe)]";

    /**
     * Caractères non autorisés pour les adresses postales
     */
    public static final String TABLE_CARACTERE_NON_AUTORISES_ADRESSES_REGEXP    = "[(\\x21-\\x26)(\\x28-\\x2c)(\\x2f)(\\x3a-\\x40)(\\x5b-\\x60)(\\x7b-\\x7e)+(\\xa0-\\xbf)(\\xc6)(\\xd0)(\\xd7-\\xd8)(\\xde-\\xdf)(\\xe6)(\\xf0)(\\xf7-\\xf8)(\\xfe)]";

    /**
     * Correspondance aux caractères interdits dans les adresses mail
     */
    public static final String TABLE_CARACTERE_INTERDITS_MAIL_REGEXP    = "[^\\x2d\\x2e\\x30-\\x39\\x61-\\x7a\\x40-\\x5a\\x5f]";

    /**
     * 0 à 5 caractères alphanumériques réguliers
     */
    public static final String NUM_DISTRIB_5CAR_MAX_REGEXP = "\\w{0,5}";

    /**
     * 1 à 4 chiffres puis un espace.
     */
    public static final String NUM_DISTRIB_0_4NUM_REGEXP                        = "[0-9]{1,4}\\s{1}";

    /**
     * 1 à 4 chiffres puis un caractère alphabétique puis un espace.
     */
    public static final String NUM_DISTRIB_4NUM_MAX_1ALPHA_REGEXP               = "[0-9]{1,4}[a-zA-Z]{1}\\s{1}";

    /**
     * Au début 1 à 3 caractères ‘0’ à ‘9’ puis un espace puis
     * un caractère alphabétique puis un espace
     */
    public static final String NUM_DISTRIB_3NUM_MAX_SPACE_1ALPHA_REGEXP               = "^[0-9]{1,3}\\s{1}[a-zA-Z]{1}\\s{1}";

    /**
     * Deux espaces consécutifs ou plus
     */
    public static final String DEUX_ESPACES_CONSECUTIFS ="\\s{2,}";
    /**
     * Un chiffre en début de texte
     */
    public static final String NUMBER = "^[0-9]";

    /**
     * Plus de 3 chiffres,  puis un espace et un caractère alpha puis un espace
     */
    public static final String NUM_DISTRIB_PLUS_3NUM_MAX_SPACE_1ALPHA_REGEXP               = "^[0-9]{4,}\\s{1}[a-zA-Z]{1}\\s{1}";

    /**
     * Plus de 4 chiffres suivis de plus d'un caractère alpha
     */
    public static final String NUM_DISTRIB_PLUS_4NUM_1ALPHA_REGEXP               = "^[0-9]{5,}[a-zA-Z]{2,}";
            
    /**
     * Au moins 5 chiffres
     */    
    public static final String NUM_DISTRIB_PLUS_5NUM_REGEXP                      = "^[0-9]{5,}";

    
    /**
     * La chaine fournie respecte-t-elle l'expression régulière
     * @param  chaine
     * @param  regExp
     * @return
     */
    public static boolean conformeALaRegExp(String chaine, String regExp){
        return chaine.matches(regExp);
    }

    /**
     * Le tableau de chaine fourni respecte-t-elle l'expression régulière
     * @param  chaineTab
     * @param  regExp
     * @return
     */
    public static boolean conformeALaRegExp(ArrayList<String> chaineTab, String regExp){
        boolean res=true;
        for(String chaine: chaineTab){
            if(!conformeALaRegExp(chaine,regExp)) return false;
        }
        return res;
    }
}
