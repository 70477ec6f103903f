/*
 * Validates a distribution-line value with four independent checks, appending one message per
 * failure and clearing a shared result flag. The constructor loads the separator lists and sets
 * the flag to true. controleLigneDistribution then runs two regular-expression scans and two
 * position checks delegated to ChaineUtil.arrayExistsAtPos. Results are read afterwards through
 * the getters, or joined into one string by messagesRetourControleToString. The flag and the
 * messages build up over successive calls on the same instance until they are reset through the
 * setters.
 */
package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilitaire de contrôle de la rubrique "Ligne de distribution"
 * Version Neorau
 *
 */
public class LigneDistributionControleurUtilNeorau {

    private static final String POINT = ".";
    private static final String APOSTROPHE = "'";
    private static final String ESPACE = " ";
    private static final String TRAIT_UNION = "-";

    /**
     * Stored without a final period because messagesRetourControleToString appends one to each
     * message.
     */
    private final String msg_0 = "Présence d'un ou plusieurs caractères non autorisés par la norme";
    private final String msg_1 = "Caractères non autorisés pour les adresses postales";
    /**
     * msg_2 and msg_3 name only apostrophe, hyphen and point, matching tabCaractereDebutFin, which
     * holds no space.
     */
    private final String msg_2 = "Les caractères apostrophe, trait d'union et point ne peuvent être utilisés en début de rubrique";
    private final String msg_3 = "Les caractères apostrophe, trait d'union et point ne peuvent être utilisés en fin de rubrique";

    /**
     * Filled in check order by controleLigneDistribution and never emptied here, so messages from
     * earlier calls stay in it.
     */
    private ArrayList<String>messagesRetourControle= new ArrayList<String>();
    /**
     * Starts true in the constructor, and the checks can only set it to false.
     */
    private boolean resultatRetourControle;


    private ArrayList<String> tabCombinaisonPointApostropheEspaceTrait= new ArrayList<String>();
    /**
     * Holds only apostrophe, point and hyphen, so a space at the start or end of ligne is not
     * among the characters given to the position checks.
     */
    private ArrayList<String> tabCaractereDebutFin= new ArrayList<String>();

    public LigneDistributionControleurUtilNeorau(){
        this.tabCombinaisonPointApostropheEspaceTrait.add(POINT+POINT);
        this.tabCombinaisonPointApostropheEspaceTrait.add(POINT+TRAIT_UNION);
        this.tabCombinaisonPointApostropheEspaceTrait.add(POINT+APOSTROPHE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(ESPACE+POINT);
        this.tabCombinaisonPointApostropheEspaceTrait.add(ESPACE+TRAIT_UNION);
        this.tabCombinaisonPointApostropheEspaceTrait.add(ESPACE+APOSTROPHE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(ESPACE+ESPACE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(TRAIT_UNION+POINT);
        this.tabCombinaisonPointApostropheEspaceTrait.add(TRAIT_UNION+TRAIT_UNION);
        this.tabCombinaisonPointApostropheEspaceTrait.add(TRAIT_UNION+ESPACE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(TRAIT_UNION+APOSTROPHE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(APOSTROPHE+POINT);
        this.tabCombinaisonPointApostropheEspaceTrait.add(APOSTROPHE+ESPACE);
        this.tabCombinaisonPointApostropheEspaceTrait.add(APOSTROPHE+TRAIT_UNION);
        this.tabCombinaisonPointApostropheEspaceTrait.add(APOSTROPHE+APOSTROPHE);
        this.tabCaractereDebutFin.add(APOSTROPHE);
        this.tabCaractereDebutFin.add(POINT);
        this.tabCaractereDebutFin.add(TRAIT_UNION);
        this.resultatRetourControle=true;
    }

    /**
     * Contrôle du champ rubrique
     * @param ligne
     */
    public void controleLigneDistribution(String ligne){
        // First scan: one find() anywhere in ligne against this alternation of hex-escaped
        // classes, and any single hit records msg_0.
        String Pistr = "[\\x21]|[\\x23-\\x25]|[\\x3b-\\x3c]|[\\x3e-\\x3f]|[\\x5b-\\x5e]|[\\x7b-\\x7e]|[\\xa0-\\xaa]|[\\xac-\\xaf]|[\\xb1-\\xba]|[\\xbc-\\xbf]|[\\xc6]|[\\xd0]|[\\xd7-\\xd8]|[\\xde-\\xdf]|[\\xe6]|[\\xf0]|[\\xf7-\\xf8]|[\\xfe]";
        Pattern ligneDistribPattern = Pattern.compile(Pistr);
        Matcher ligneDistribMatcher = ligneDistribPattern.matcher(ligne);
        boolean ok = ligneDistribMatcher.find();
        if(ok){
            this.setResultatRetourControle(false);
            this.getMessagesRetourControle().add(this.msg_0);
        }
        // The second scan runs even when the first one matched, so msg_0 and msg_1 can both be
        // recorded for the same value.
        Pistr = "[(\\x21-\\x26)(\\x28-\\x2c)(\\x2f)(\\x3a-\\x40)(\\x5b-\\x60)(\\x7b-\\x7e)+(\\xa0-\\xbf)(\\xc6)(\\xd0)(\\xd7-\\xd8)(\\xde-\\xdf)(\\xe6)(\\xf0)(\\xf7-\\xf8)(\\xfe)]";
        ligneDistribPattern = Pattern.compile(Pistr);
        ligneDistribMatcher = ligneDistribPattern.matcher(ligne);
        ok = ligneDistribMatcher.find();
        if(ok){
            this.setResultatRetourControle(false);
            this.getMessagesRetourControle().add(this.msg_1);
        }
        // Mode "P" on tabCaractereDebutFin leads to msg_2.
        if(ChaineUtil.arrayExistsAtPos(this.tabCaractereDebutFin, ligne, "P")){
            this.setResultatRetourControle(false);
            this.getMessagesRetourControle().add(this.msg_2);
        }
        // Mode "d" on the same list leads to msg_3. Both position checks always run, so a value
        // for which both calls report a hit gets both messages.
        if(ChaineUtil.arrayExistsAtPos(this.tabCaractereDebutFin, ligne, "d")){
            this.setResultatRetourControle(false);
            this.getMessagesRetourControle().add(this.msg_3);
        }
    }

    /**
     * Returns the live list, so changes the caller makes to it show up in
     * messagesRetourControleToString.
     */
    public ArrayList<String> getMessagesRetourControle() {
        return messagesRetourControle;
    }

    /**
     * The checks then append into the list supplied here; passing a new empty list clears the
     * messages before another value is checked.
     */
    public void setMessagesRetourControle(ArrayList<String> messagesRetourControle) {
        this.messagesRetourControle = messagesRetourControle;
    }

    public boolean getResultatRetourControle() {
        return resultatRetourControle;
    }

    /**
     * The only way to put the flag back to true before reusing an instance.
     */
    public void setResultatRetourControle(boolean resultatRetourControle) {
        this.resultatRetourControle = resultatRetourControle;
    }

    /**
     * Adds ". " after each message whose indexOf is not the last position, and "." after the one
     * at the last position. For ["A", "B"] the loop gives "A. " and then "A. B.". A single message
     * "A" gives "A.", and an empty list gives "".
     */
    public String messagesRetourControleToString(){
        String res="";
        for(String msg :getMessagesRetourControle()){
            if(this.getMessagesRetourControle().size()==1){
                res = res.concat(msg+".");
            }
            if(this.getMessagesRetourControle().size()>1){
                if((this.getMessagesRetourControle().indexOf(msg))!=(this.getMessagesRetourControle().size()-1)){
                    res = res.concat(msg+". ");
                }
                else{
                    res = res.concat(msg+".");
                }
            }
        }
        return res;
    }
}
