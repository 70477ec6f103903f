/*
 * Checks a family name and a usage name. Each method runs the inherited identity checks, then its
 * own rules, then a prefix check, appending messages on failure. The family name may hold the
 * double hyphen once; the usage name may not hold it at all.
 */
package n4ds.neorau.v161r1.all.rules;

public class NomControleurUtil extends IdentiteControleurUtil {
	
	private final String msg_1 = "La chaîne de caractères -- ne doit être présente qu'une seule fois";
	private final String msg_2 = "Détection de la mention Sans Prénom (sp) dans la rubrique nom";
	private final String msg_3 = "La chaîne de caractères -- ne doit pas être présente";

	public NomControleurUtil(){

	}

	public String getMsg_2(){
		return msg_2;
	}

	public String getMsg_3(){
		return msg_3;
	}

	public String getMsg_1(){
		return msg_1;
	}


	public void controleNom(String nom){

		// nom must not be null, since equalsIgnoreCase is called on it below.
		this.controleIdentite(nom);
		
		// ">1" lets one occurrence pass; two occurrences give msg_1.
		if(ChaineUtil.nbExemlaireSousChaineDansChaine(this.getDoubleTraitUnion(), nom)>1){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(msg_1);
		}				

		if(nom.equalsIgnoreCase(this.getSansPrenom())){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(msg_2);
		}	

		this.controleMrMmme(nom);

	}

	public void controleNomUsage(String nom){

		this.controleIdentite(nom);

		// ">=1", so even a single occurrence raises msg_3.
		if(ChaineUtil.nbExemlaireSousChaineDansChaine(this.getDoubleTraitUnion(), nom)>=1){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(msg_3);
		}

		this.controleMrMmme(nom);

	}

	private void controleMrMmme(String ligne){
		
		// Adds the inherited getMsg_4() text when an entry of getChaineListeChars_5() is found at
		// the "P" position.
		if(ChaineUtil.arrayExistsAtPos(this.getChaineListeChars_5(), ligne, "P")){
			this.setResultatRetourControle(false);
			this.getMessagesRetourControle().add(getMsg_4());					
		}
		
	}
}
