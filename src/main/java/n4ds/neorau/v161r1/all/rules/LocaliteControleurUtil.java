/*
 * Checks one locality string against a series of regular expressions and records each rule it
 * breaks. controleLocalite runs the checks in a fixed order; for every failure it appends a
 * message to messagesRetourControle and sets resultatRetourControle to false. Callers then read
 * the flag and the list, or the joined text from messagesRetourControleToString. Neither field is
 * reset by the check itself, so a second call adds to the first call's messages, and a false flag
 * stays false until a setter is used.
 */
package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocaliteControleurUtil {
    
	private final String msg_0 = "Présence d'un ou plusieurs caractères non autorisés par la norme";
	private final String msg_1 = "Présence d'un ou plusieurs caractères non autorisés pour les adresses postales";
	private final String msg_2 = "Présence de deux espaces consécutifs dans la localité";
	private final String msg_3 = "Combinaison de caractères espaces, apostrophe, tiret et point en début de rubrique";
	private final String msg_4 = "Combinaison de caractères espaces, apostrophe, tiret et point en fin de rubrique";
	private final String msg_5 = "Les caractères espaces, apostrophe, tiret et point doivent être utilisés de manière isolée";
	
    /**
     * Messages collect here in the order the checks run, one per failed check within a single
     * call.
     */
    private ArrayList<String> messagesRetourControle = new ArrayList<String>();
    
    /**
     * Cette méthode permet de lancer le contrôle sur une localité
     * @param ligne la localité à contrôler
     */
    public void controleLocalite(String ligne){	
    	
    	// Set when the start or end pattern matches, so the anywhere-in-the-line check runs only
    	// when neither did. A line that fails the start check and also has a pair in the middle
    	// gets msg_3 but not msg_5.
    	boolean trouve = false;
    	
    	// Each alternative is a pair of two adjacent characters drawn from the same small set;
    	// regexDeb anchors the pairs at the start, regexFin at the end, and regexpIsole matches
    	// them anywhere.
    	String regexDeb = "^(\\x27\\x27)|^(\\x27\\x20)|^(\\x27\\x2D)|^(\\x27\\x2E)|^(\\x20\\x27)|^(\\x20\\x20)|^(\\x20\\x2D)|^(\\x20\\x2E)|^(\\x2D\\x27)|^(\\x2D\\x20)|^(\\x2D\\x2D)|^(\\x2D\\x2E)|^(\\x2E\\x27)|^(\\x2E\\x2D)|^(\\x2E\\x2E)|^(\\x2E\\x20)";
    	String regexFin = "(\\x27\\x27)$|(\\x27\\x20)$|(\\x27\\x2D)$|(\\x27\\x2E)$|(\\x20\\x27)$|(\\x20\\x20)$|(\\x20\\x2D)$|(\\x20\\x2E)$|(\\x2D\\x27)$|(\\x2D\\x20)$|(\\x2D\\x2D)$|(\\x2D\\x2E)$|(\\x2E\\x27)$|(\\x2E\\x2D)$|(\\x2E\\x2E)$";
    	String regexpIsole = "(\\x27\\x27)|(\\x27\\x20)|(\\x27\\x2D)|(\\x27\\x2E)|(\\x20\\x27)|(\\x20\\x20)|(\\x20\\x2D)|(\\x20\\x2E)|(\\x2D\\x27)|(\\x2D\\x20)|(\\x2D\\x2D)|(\\x2D\\x2E)|(\\x2E\\x27)|(\\x2E\\x2D)|(\\x2E\\x2E)";
    	
    	Pattern localitePattern = Pattern.compile("[\\x21]|[\\x23-\\x25]|[\\x3b-\\x3c]|[\\x3e-\\x3f]|[\\x5b-\\x5e]|[\\x7b-\\x7e]|[\\xa0-\\xaa]|[\\xac-\\xaf]|[\\xb1-\\xba]|[\\xbc-\\xbf]|[\\xc6]|[\\xd0]|[\\xd7-\\xd8]|[\\xde-\\xdf]|[\\xe6]|[\\xf0]|[\\xf7-\\xf8]|[\\xfe]");
 		// ligne must not be null, because it is handed straight to the matcher; find() is enough
 		// because one disallowed character anywhere fails the rule.
 		Matcher localiteMatcher = localitePattern.matcher(ligne);
 		if (localiteMatcher.find()) {
 	  		   resultatRetourControle = false;
 	  		   messagesRetourControle.add(msg_0);
 		}	
 		
 		// A single character class, so any one character in it, anywhere in ligne, adds msg_1,
 		// independently of the msg_0 check above.
 		localitePattern = Pattern.compile("[(\\x21-\\x26)(\\x28-\\x2c)(\\x2f)(\\x3a-\\x40)(\\x5b-\\x60)(\\x7b-\\x7e)+(\\xa0-\\xbf)(\\xc6)(\\xd0)(\\xd7-\\xd8)(\\xde-\\xdf)(\\xe6)(\\xf0)(\\xf7-\\xf8)(\\xfe)]");
 		localiteMatcher = localitePattern.matcher(ligne);
 		if (localiteMatcher.find()) {
 	  		   resultatRetourControle = false;
 	  		   messagesRetourControle.add(msg_1);
 		}	
 		 		
 		localitePattern = Pattern.compile(regexDeb);
 		localiteMatcher = localitePattern.matcher(ligne);
 		if (localiteMatcher.find()) {
 			trouve = true;
 	  		   resultatRetourControle = false;
 	  		   messagesRetourControle.add(msg_3);
 		}
 		
 		localitePattern = Pattern.compile(regexFin);
 		localiteMatcher = localitePattern.matcher(ligne);
 		if (localiteMatcher.find()) {
 			trouve = true;
 	  		   resultatRetourControle = false;
 	  		   messagesRetourControle.add(msg_4);
 		}
 		
 		if (!trouve) {
 			localitePattern = Pattern.compile(regexpIsole);
 			localiteMatcher = localitePattern.matcher(ligne);
 			if (localiteMatcher.find()) {
 		  		resultatRetourControle = false;
 		  		   messagesRetourControle.add(msg_5);
 			}
 		}
    }
        
    /**
     * Returns the live list, so entries a caller adds or removes change what later calls report.
     */
    public ArrayList<String> getMessagesRetourControle() {
		return messagesRetourControle;
	}

	public void setMessagesRetourControle(ArrayList<String> messagesRetourControle) {
		this.messagesRetourControle = messagesRetourControle;
	}
	public boolean getResultatRetourControle() {
		return resultatRetourControle;
	}

	public void setResultatRetourControle(boolean resultatRetourControle) {
		this.resultatRetourControle = resultatRetourControle;
	}
	
	/**
	 * Joins the messages with ". " between entries and "." after the last: ["A", "B"] gives "A.
	 * B.", ["A"] gives "A.", and an empty list gives "".
	 */
	public String messagesRetourControleToString(){
		String res = "";
		for (Iterator it = getMessagesRetourControle().iterator(); it.hasNext();) {
			String msg = (String) it.next();
			if(getMessagesRetourControle().size() == 1){
				res = res.concat(msg + ".");
			}
			if(getMessagesRetourControle().size() > 1){
				if(getMessagesRetourControle().indexOf(msg) != getMessagesRetourControle().size() - 1)
					res = res.concat(msg + ". ");
				else
					res = res.concat(msg + ".");
			}
		}
		return res;
	}

    /*PARAMS*/    
    private boolean resultatRetourControle = true;
    
}
