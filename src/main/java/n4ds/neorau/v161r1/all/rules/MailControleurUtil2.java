/*
 * Validates one e-mail address against a series of independent character and position checks. Each
 * broken rule records a French message and clears a pass flag. The constructor fills four lists of
 * fragments, which controleMail passes to ChaineUtil together with a mode letter. Every check runs
 * even after an earlier one fails, so one address can collect several messages. controleMail never
 * resets the flag or the message list, so messages from successive calls pile up unless the caller
 * resets them through the setters.
 */
package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailControleurUtil2 {
	
	private static final String POINT = ".";
	private static final String TRAIT_UNION = "-";
	private static final String UNDERSCORE = "_";
	private static final String AROBASE = "@";
	
	private final String msg_0 = "Présence d'un ou plusieurs caractères non autorisés par la norme";
	private final String msg_1 = "Caractères non autorisés pour les adresses e-mail";
	private final String msg_2 = "L'adresse e-mail ne peut contenir un enchaînement de deux caractères point consécutifs";
	private final String msg_3 = "L'adresse e-mail ne peut contenir qu'un seul arobase";
	private final String msg_4 = "Les chaînes de caractères précédents ou suivants un arobase ne peuvent commencer ou se terminer par un point, un trait d'union ou un underscore";
	private final String msg_5 = "L'adresse mail ne doit pas commencer par un arobase ou une combinaison de trait d'union, d'arobase et d'underscore";
	private final String msg_6 = "L'adresse mail ne doit pas finir par un arobase ou une combinaison de trait d'union, d'arobase et d'underscore";
	private final String msg_7 = "La chaîne de caractères suivant le caractère arobase doit contenir au moins un point";
	private final String msg_8 = "Les adresses e-mail doivent comporter un arobase";
	private final String msg_9 = "L'adresse mail ne doit pas commencer par un point";
	private final String msg_10 = "L'adresse mail ne doit pas finir par un point";
	private final String msg_11 = "L'adresse mail ne doit pas finir par un underscore";
	private final String msg_12 = "L'adresse mail ne doit pas finir par un trait d'union";
	private final String msg_13 = "La chaîne de caractères suivant le caractère arobase ne peut contenir le caractère underscore";
			
	/**
	 * Holds the double point, checked with mode "i" for msg_2.
	 */
	private ArrayList<String> tabCombinaisonPointTraitUnderscore = new ArrayList<String>();
	private ArrayList<String> tabCombinaisonDoublePointTraitUnderscore = new ArrayList<String>();
	/**
	 * Checked with modes "P" and "d" for msg_5 and msg_6; besides the two-character combinations
	 * it holds the lone arobase.
	 */
	private ArrayList<String> tabArobaseTraitUnderscore = new ArrayList<String>();
	/**
	 * Single separators checked with modes "P" and "d" for msg_4. The same modes with a lone
	 * point, underscore or hyphen feed msg_9 to msg_12, so one such character can add two
	 * messages.
	 */
	private ArrayList<String> tabPointTraitUnderscore = new ArrayList<String>();

	
	/**
	 * The getter hands out this list itself, so callers see and can alter the accumulated
	 * messages.
	 */
	private ArrayList<String> messagesRetourControle = new ArrayList<String>();
	/**
	 * Set to true only in the constructor and setter; every check can only set it to false.
	 */
	private boolean resultatRetourControle;	

	public MailControleurUtil2() {
		this.tabCombinaisonPointTraitUnderscore.add("..");
		this.tabCombinaisonDoublePointTraitUnderscore.add(".@");
		this.tabCombinaisonDoublePointTraitUnderscore.add("-@");
		this.tabCombinaisonDoublePointTraitUnderscore.add("_@");
		this.tabCombinaisonDoublePointTraitUnderscore.add("@.");
		this.tabCombinaisonDoublePointTraitUnderscore.add("@-");
		this.tabCombinaisonDoublePointTraitUnderscore.add("@_");
		this.tabArobaseTraitUnderscore.add("_@");
		this.tabArobaseTraitUnderscore.add("@_");
		this.tabArobaseTraitUnderscore.add("_-");
		this.tabArobaseTraitUnderscore.add("-_");
		this.tabArobaseTraitUnderscore.add("-@");
		this.tabArobaseTraitUnderscore.add("@-");		
		this.tabArobaseTraitUnderscore.add("@");
		this.tabPointTraitUnderscore.add("_");
		this.tabPointTraitUnderscore.add("-");
		this.tabPointTraitUnderscore.add(".");	
		resultatRetourControle = true;
	}
	
	/**
	 * A null address changes nothing, so a fresh instance then reports a pass with no message.
	 * Otherwise failures append their messages in the order of the checks below.
	 */
	public void controleMail(String mail){

		if(mail != null){
			// Caractères interdits par la norme
			Pattern pattern = Pattern.compile("[\\x21]|[\\x23-\\x25]|[\\x3b-\\x3c]|[\\x3e-\\x3f]|[\\x5b-\\x5e]|[\\x7b-\\x7e]|[\\xa0-\\xaa]|[\\xac-\\xaf]|[\\xb1-\\xba]|[\\xbc-\\xbf]|[\\xc6]|[\\xd0]|[\\xd7-\\xd8]|[\\xde-\\xdf]|[\\xe6]|[\\xf0]|[\\xf7-\\xf8]|[\\xfe]");

			// find() rather than matches(): one forbidden character anywhere is enough.
			Matcher matcher = pattern.matcher(mail);
			if(matcher.find()){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_0);
			}			
			
			// Tout caractère hors de ceux autorisés dans une adresse e-mail
			pattern = Pattern.compile("[^\\x2d\\x2e\\x30-\\x39\\x61-\\x7a\\x40-\\x5a\\x5f]");
			
			// The class is negated, so any character outside the listed set fails, such as a space
			// or an accented letter. A character already reported under msg_0 may be reported
			// again here.
			matcher = pattern.matcher(mail);
			if(matcher.find()){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_1);
			}

			if(!ChaineUtil.stringExistsAtPos(AROBASE, mail, "i")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_8);
			}

			// Anything but exactly one arobase fails. An address with none gets both msg_8 and
			// msg_3, and "a@@b.fr" gets msg_3.
			if(ChaineUtil.nbExemlaireSousChaineDansChaine(AROBASE, mail)!=1){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_3);
			}				
			
			if(ChaineUtil.arrayExistsAtPos(this.tabCombinaisonPointTraitUnderscore, mail, "i")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_2);
			}
			
			// Three separate conditions share msg_4, so it is added at most once per call.
			if(ChaineUtil.arrayExistsAtPos(this.tabCombinaisonDoublePointTraitUnderscore, mail, "i")
					|| ChaineUtil.arrayExistsAtPos(this.tabPointTraitUnderscore, mail, "P")
							|| ChaineUtil.arrayExistsAtPos(this.tabPointTraitUnderscore, mail, "d")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_4);
			}

			if(ChaineUtil.arrayExistsAtPos(this.tabArobaseTraitUnderscore, mail, "P")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_5);
			}

			if(ChaineUtil.arrayExistsAtPos(this.tabArobaseTraitUnderscore, mail, "d")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_6);
			}

			// Relies on the substring ChaineUtil.sousChaineApartirDe returns for the arobase; the
			// same substring is tested for an underscore in msg_13.
			if(!ChaineUtil.sousChaineApartirDe(AROBASE, mail).contains(POINT)){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_7);
			}
			
			if(ChaineUtil.stringExistsAtPos(POINT, mail, "P")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_9);
			}

			if(ChaineUtil.stringExistsAtPos(POINT, mail, "d")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_10);
			}

			if(ChaineUtil.stringExistsAtPos(UNDERSCORE, mail, "d")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_11);
			}

			if(ChaineUtil.stringExistsAtPos(TRAIT_UNION, mail, "d")){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_12);
			}
			
			if(ChaineUtil.sousChaineApartirDe(AROBASE, mail).contains(UNDERSCORE)){
				setResultatRetourControle(false);
				getMessagesRetourControle().add(msg_13);
			}
		}
	}

	public ArrayList<String> getMessagesRetourControle() {
		return messagesRetourControle;
	}

	/**
	 * Replaces the list outright; later checks append to the list supplied here.
	 */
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
	 * Ends each message with a point and separates messages with a space. ["A", "B"] gives "A.
	 * B.", a single "A" gives "A." and an empty list gives "".
	 */
	public String messagesRetourControleToString(){
		String res = "";
		for(String msg :this.getMessagesRetourControle()){
			if(this.getMessagesRetourControle().size() == 1){
				res = res.concat(msg+".");
			}
			if(this.getMessagesRetourControle().size()>1){
				if(this.getMessagesRetourControle().indexOf(msg) != this.getMessagesRetourControle().size()-1){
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
