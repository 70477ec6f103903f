/*
 * Checks a first name: it runs the inherited identity checks, then rejects the getSansNom() value
 * and any double hyphen, then runs the prefix check.
 */
package n4ds.neorau.v161r1.all.rules;

public class PrenomControleurUtil extends IdentiteControleurUtil {
	
	private final String msg_1 = "Détection de la mention Sans Nom (sn) dans la rubrique prénom";
	private final String msg_2 = "La chaîne de caractères -- ne doit pas être présente";

	public PrenomControleurUtil(){

	}

	public String getMsg_2(){
		return msg_2;
	}
	
	public String getMsg_1(){
		return msg_1;
	}

	
	public void controlePrenom(String prenom){
		
		this.controleIdentite(prenom);
		
		// The whole value must equal getSansNom() ignoring case; a longer value that merely
		// contains it passes.
		if(prenom.equalsIgnoreCase(this.getSansNom())){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(msg_1);
		}	
	
		// ">=1", so a single occurrence already raises msg_2.
		if(ChaineUtil.nbExemlaireSousChaineDansChaine(this.getDoubleTraitUnion(), prenom)>=1){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(msg_2);
		}		
		
		this.controleMrMmme(prenom);

	}

	private void controleMrMmme(String ligne){
		
		if(ChaineUtil.arrayExistsAtPos(this.getChaineListeChars_5(), ligne, "P")){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(getMsg_4());					
		}
		
	}
}
