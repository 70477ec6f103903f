package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentiteControleurUtil {

	private ArrayList<String> messagesRetourControle = new ArrayList<>();
	private boolean resultatRetourControle;

	private final String msg_0 = "Présence d'un ou plusieurs caractères non autorisés par la norme";
	private final String msg_1 = "Le premier caractère d'une rubrique est un trait d'union ou un espace";
	private final String msg_2 = "Le dernier caractère d'une rubrique est un trait d'union, une apostrophe ou un espace";
	private final String msg_3 = "Présence d'une combinaison de trait d'union, d'apostrophe et d'espace interdite dans cette rubrique";
	private final String msg_4 = "Présence de monsieur ou madame dans les champs identités";
	private final String msg_5 = "Caractères non autorisés pour les identités";

	private static final String TRAIT_UNION = "-";
	private static final String DOUBLE_TRAIT_UNION = "--";
	private static final String APOSTROPHE = "'";
	private static final String BLANC = " ";
	private static final String SANS_NOM = "SN";
	private static final String SANS_PRENOM = "SP";

	private ArrayList<String> chaineListeChars_1 = new ArrayList<>();
	private ArrayList<String> chaineListeChars_2 = new ArrayList<>();
	private ArrayList<String> chaineListeChars_3 = new ArrayList<>();
	private ArrayList<String> chaineListeChars_4 = new ArrayList<>();
	private ArrayList<String> chaineListeChars_5 = new ArrayList<>();
	private ArrayList<String> chaineListeChars_6 = new ArrayList<>();

	// regle de contrôle des identités.
	private final String regle = "(\\x2d\\w+)" + "|" + "(\\x20\\w+)";

	
	public IdentiteControleurUtil() {
		// chaînes 1 : premier caractère des identités
		chaineListeChars_1.add(TRAIT_UNION);
		chaineListeChars_1.add(BLANC);

		// chaînes 2 : dernier caractère des identités
		chaineListeChars_2.add(TRAIT_UNION);
		chaineListeChars_2.add(BLANC);
		chaineListeChars_2.add(APOSTROPHE);

		// chaînes 3 : combinaisons interdites au sein des identités
		chaineListeChars_3.add("  ");
		chaineListeChars_3.add("- ");
		chaineListeChars_3.add("' ");
		chaineListeChars_3.add(" '");
		chaineListeChars_3.add(" -");
		chaineListeChars_3.add("'-");
		chaineListeChars_3.add("-'");
		chaineListeChars_3.add("''");
		chaineListeChars_3.add("---");

		// chaînes 4 : même liste que les chaînes 3
		chaineListeChars_4 = chaineListeChars_3;

		// chaînes 5 : monsieur et madame => non autorisé
		chaineListeChars_5.add("MR ");
		chaineListeChars_5.add("Mr ");
		chaineListeChars_5.add("MONSIEUR ");
		chaineListeChars_5.add("Monsieur ");
		chaineListeChars_5.add("MADAME ");
		chaineListeChars_5.add("Madame ");
		chaineListeChars_5.add("MME ");
		chaineListeChars_5.add("Mme ");

		// chaînes 6 : sans nom et sans prénom => non autorisé
		chaineListeChars_6.add(SANS_NOM);
		chaineListeChars_6.add(SANS_PRENOM);

		resultatRetourControle = true;
	}

	/*
	 * code sur le quel le traitement de toutes les situations est programmé, le
	 * résultat est posé dans la liste 'messagesRetourControle'
	 */
	public void controleIdentite(String ligne) {
		/*
		 * la rubrique ne doit pas contenir un ou plusieurs caractères autres que
		 * ceux de la liste figurant dans l'union de toutes les listes (Latin-1)
		 */
		Pattern identitePattern = Pattern.compile("[\\x21]" + "|" + // !
				"[\\x23-\\x25]" + "|" + // #$%
				"[\\x3b-\\x3c]" + "|" + // ;<
				"[\\x3e-\\x3f]" + "|" + // >?
				"[\\x5b-\\x5e]" + "|" + // [\]^
				"[\\x7b-\\x7e]" + "|" + // {|}~
				"[\\xa0-\\xaa]" + "|" +
				"[\\xac-\\xaf]" + "|" +
				"[\\xb1-\\xba]" + "|" +
				"[\\xbc-\\xbf]" + "|" +
				"[\\xc6]" + "|" +
				"[\\xd0]" + "|" +
				"[\\xd7-\\xd8]" + "|" +
				"[\\xde-\\xdf]" + "|" +
				"[\\xe6]" + "|" +
				"[\\xf0]" + "|" +
				"[\\xf7-\\xf8]" + "|" +
				"[\\xfe]");

		Matcher identiteMatcher = identitePattern.matcher(ligne);

		if (identiteMatcher.find()) {
			setResultatRetourControle(false);
			getMessagesRetourControle().add(msg_0);
		}
		
		/*
		 * la rubrique ne doit pas contenir un ou plusieurs caractères autres que
		 * ceux spécifiés dans la norme
		 */
		identitePattern = Pattern.compile("[(\\x21-\\x26)" + // !"#$%&
				"(\\x28-\\x2c)" + // ()*+,
				"(\\x2e-\\x2f)" + // ./
				"(\\x30-\\x40)" + // 0->9 à deux points/point-virgule/<=>/?/@
				"(\\x5b-\\x60)" + // [\]^_`
				"(\\x7b-\\x7e)" + // {|}~
				"(\\xa0-\\xbf)" + // ¡¢ £¤¥¦§¨ ©ª«¬ ­®¯ °±²³ ´µ¶· ¸¹º»¼ ½¾¿
				"(\\xc6)" + // Æ
				"(\\xd0)" + // Ð
				"(\\xd7-\\xd8)" + // ×Ø
				"(\\xde-\\xdf)" + // Þß
				"(\\xe6)" + // æ
				"(\\xf0)" + // ð
				"(\\xf7-\\xf8)" + // ÷ø
				"(\\xfe)]"); // þ

		identiteMatcher = identitePattern.matcher(ligne);

		if (identiteMatcher.find()) {
			setResultatRetourControle(false);
			getMessagesRetourControle().add(msg_5);
		}

		// contrôle du premier caractère : <trait d'union> et <blanc> sont exclus
		if (ChaineUtil.arrayExistsAtPos(chaineListeChars_1, ligne, "P")) {
			setResultatRetourControle(false);
			getMessagesRetourControle().add(msg_1);
		}

		// contrôle du dernier caractère : <trait d'union>,<apostrophe> et <blanc> sont
		// exclus
		if (ChaineUtil.arrayExistsAtPos(chaineListeChars_2, ligne, "d")) {
			setResultatRetourControle(false);
			getMessagesRetourControle().add(msg_2);
		}

		/*
		 * combinaisons interdites dans le champ identité : a)une suite supérieure à 1
		 * <blanc>, b)<trait d'union> suivi d'un <blanc>, c)<apostrophe> suivi d'un
		 * <blanc>, d)<blanc> suivi d'une <apostrophe>, e)<blanc> suivi d'un <trait
		 * d'union>, f)<apostrophe> suivi d'un <trait d'union>, g)<trait d'union> suivi
		 * d'une <apostrophe>, h)2 <apostrophe> qui se suivent, i)3 <trait d'union> qui
		 * se suivent.
		 */

		if (ChaineUtil.arrayExistsAtPos(chaineListeChars_4, ligne, "i")) {
			setResultatRetourControle(false);
			getMessagesRetourControle().add(msg_3);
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

	public String getMsg_0() {
		return msg_0;
	}

	public String getMsg_1() {
		return msg_1;
	}

	public String getMsg_2() {
		return msg_2;
	}

	public String getMsg_3() {
		return msg_3;
	}

	public String getMsg_4() {
		return msg_4;
	}

	public String getMsg_5() {
		return msg_5;
	}

	public String getTraitUnion() {
		return TRAIT_UNION;
	}

	public String getDoubleTraitUnion() {
		return DOUBLE_TRAIT_UNION;
	}

	public String getApostrophe() {
		return APOSTROPHE;
	}

	public String getBlanc() {
		return BLANC;
	}

	public String getSansNom() {
		return SANS_NOM;
	}

	public String getSansPrenom() {
		return SANS_PRENOM;
	}

	public ArrayList<String> getChaineListeChars_1() {
		return chaineListeChars_1;
	}

	public ArrayList<String> getChaineListeChars_2() {
		return chaineListeChars_2;
	}

	public ArrayList<String> getChaineListeChars_3() {
		return chaineListeChars_3;
	}

	public ArrayList<String> getChaineListeChars_4() {
		return chaineListeChars_4;
	}

	public ArrayList<String> getChaineListeChars_5() {
		return chaineListeChars_5;
	}

	public ArrayList<String> getChaineListeChars_6() {
		return chaineListeChars_6;
	}

	/*
	 * méthode d'affichage de la liste des messages d'anomalies au format chaine de
	 * caractères. Ils sont séparés par un point et suivis d'un espace. Si un message
	 * est déjà présent, il n'est ajouté qu'une fois (unicité des messages dans le
	 * résultat final).
	 */
	public String messagesRetourControleToString() {
		String res = "";
		ArrayList<String> messageRetour = new ArrayList<>();

		for (String msg : getMessagesRetourControle()) {
			if (!messageRetour.contains(msg)) {
				messageRetour.add(msg);
			}
		}

		int index = 1;
		int tailleTab = messageRetour.size();

		for (String msg : messageRetour) {
			if (messageRetour.size() == 1) {
				res = res.concat(msg + ".");
			} else {

				if (index < tailleTab) {
					res = res.concat(msg + ". ");
				}
				if (index == tailleTab) {
					res = res.concat(msg + ".");
				}
			}

			index++;
		}

		return res;
	}

}
