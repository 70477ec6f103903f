package n4ds.neorau.v161r1.all.rules;

/**
 * Règles spécifiques aux couples Nom et Prénom qui ne peuvent être contrôlés que deux par deux
 */
public class CoupleNomPrenomControleurUtil extends IdentiteControleurUtil{

	private final String msg_1 = "Les rubriques nom et prénom ne doivent pas contenir simultanément et respectivement sn et sp";
	
	/**
	 * Teste si les rubriques nom et prénom contiennent simultanément les valeurs sans nom et sans prénom<br>
	 * @param nom
	 * @param prenom
	 */
	public void controleCoupleNomPrenom(String nom, String prenom){
		if(nom.equalsIgnoreCase(getSansNom()) && prenom.equalsIgnoreCase(getSansPrenom())){
			setResultatRetourControle(false);
			getMessagesRetourControle().add(getMsg_1());
		}
	}
	
	@Override
	public String getMsg_1() {
		return msg_1;
	}
}
