package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fonctions utilitaires spécifiques à la vérification des codes postaux
 */
public class CodePostalUtil{

	private final String msg_0 = "Présence d'un ou plusieurs caractères non autorisés par la norme";
	private final String msg_1 = "Caractères non autorisés pour les adresses postales";
  
	private ArrayList<String> messagesRetourControle = new ArrayList<String>();

	/**
	 * La chaine de caractères respecte-t-elle le filtre des types de codes OK ? Si ko alors positionne à faux le retour et ajoute un message à la liste
	 * @param  ligne
	 */
	public void controleCodePostal(String ligne){
		//Expression régulière des caractères non autorisés par la norme
		Pattern p=Pattern.compile("[\\x21]|[\\x23-\\x25]|[\\x3b-\\x3c]|[\\x3e-\\x3f]|[\\x5b-\\x5e]|[\\x7b-\\x7e]|[\\xa0-\\xaa]|[\\xac-\\xaf]|[\\xb1-\\xba]|[\\xbc-\\xbf]|[\\xc6]|[\\xd0]|[\\xd7-\\xd8]|[\\xde-\\xdf]|[\\xe6]|[\\xf0]|[\\xf7-\\xf8]|[\\xfe]");
		Matcher m=p.matcher(ligne);
		if(m.find()){
			resultatRetourControle = false;
			messagesRetourControle.add(msg_0);
		}

		//Expression régulière des caractères non autorisés pour les adresses postales
		p=Pattern.compile("[(\\x21-\\x26)(\\x28-\\x2c)(\\x2f)(\\x3a-\\x40)(\\x5b-\\x60)(\\x7b-\\x7e)+(\\xa0-\\xbf)(\\xc6)(\\xd0)(\\xd7-\\xd8)(\\xde-\\xdf)(\\xe6)(\\xf0)(\\xf7-\\xf8)(\\xfe)]");
		m=p.matcher(ligne);
		if(m.find()){
			resultatRetourControle = false;
			messagesRetourControle.add(msg_1);
		}
	}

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

	public String messagesRetourControleToString(){
		String res="";
		for(String msg: getMessagesRetourControle()){
			if(getMessagesRetourControle().size()==1){
				res=res.concat(msg+".");
			}
			if(getMessagesRetourControle().size()>1){
				if(getMessagesRetourControle().indexOf(msg)!= getMessagesRetourControle().size()-1){
					res=res.concat(msg+". ");
				}else{
					res=res.concat(msg+".");
				}
			}
		}
		return res;
	}

	private boolean resultatRetourControle = true;
}
