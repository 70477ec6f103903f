package n4ds.neorau.v161r1.all.rules;

import java.util.ArrayList;

/**
 * Fonctions utilitaires de traitement des chaines de caractères
 *
 */
public class ChaineUtil {

	public final static String POS_1     = "P";
	public final static String POS_FIN   = "d";
	public final static String POS_I     = "i";

	
	/**
	 * Retourne vrai si une chaine de caractères existe au début, à la fin ou à l'intérieur d'une autre chaine.
	 * Renvoie faux dans tous les autres cas.
	 * @param  chaineCible
	 * @param  chaine
	 * @param  position "P" pour le début de la chaine (ou n'importe quelle autre valeur), "d" pour la fin, "i" pour l'intérieur
	 * @return
	 */
	public static boolean stringExistsAtPos(String chaineCible, String chaine, String position) {
		if( !(position.equalsIgnoreCase(POS_1) || position.equalsIgnoreCase(POS_FIN) || position.equalsIgnoreCase(POS_I)) )
			position = POS_1;
		if(position.equalsIgnoreCase(POS_1)){
			if(chaine.startsWith(chaineCible) || chaine.startsWith(chaineCible.toUpperCase()) || chaine.startsWith(chaineCible.toLowerCase()))
				return true;
		}
		else if(position.equalsIgnoreCase(POS_FIN)){
			if(chaine.endsWith(chaineCible) || chaine.endsWith(chaineCible.toUpperCase()) || (chaine.toLowerCase()).endsWith(chaineCible.toLowerCase()))
				return true;
		}
		else if(position.equalsIgnoreCase(POS_I)){
			if(chaine.contains(chaineCible) || chaine.contains(chaineCible.toLowerCase())  || chaine.contains(chaineCible.toUpperCase())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Retourne vrai si une chaine de caractères existe au début, à la fin ou à l'intérieur d'au moins une des chaines d'une ArrayList.
	 * Renvoie faux dans tous les autres cas.
	 * @param  chaineCible la chaine à rechercher
	 * @param  chaineListe la liste de chaines dans laquelle rechercher
	 * @param  position "P" pour le début de la chaine (ou n'importe quelle autre valeur), "d" pour la fin, "i" pour l'intérieur
	 * @return
	 */
	public static boolean stringExistsAtPos(String chaineCible, ArrayList<String> chaineListe, String position) {
		boolean resultat = false;
		if( !(position.equalsIgnoreCase(POS_1) || position.equalsIgnoreCase(POS_FIN) || position.equalsIgnoreCase(POS_I)) )
			position = POS_1;
		if(position.equalsIgnoreCase(POS_1)){
			for(String chaine: chaineListe){
				if(chaine.startsWith(chaineCible) || chaine.startsWith(chaineCible.toUpperCase()) || chaine.startsWith(chaineCible.toLowerCase())){
					resultat = true;
					return resultat;
				}
			}
		}
		else if(position.equalsIgnoreCase(POS_FIN)){
			for(String chaine: chaineListe){
				if(chaine.endsWith(chaineCible) || chaine.endsWith(chaineCible.toUpperCase()) || (chaine.toLowerCase()).endsWith(chaineCible.toLowerCase())){
					resultat = true;
					return resultat;
				}
			}
		}
		else if(position.equalsIgnoreCase(POS_I)){
			for(String chaine: chaineListe){
				if(chaine.contains(chaineCible) || chaine.contains(chaineCible.toLowerCase())  || chaine.contains(chaineCible.toUpperCase())){
					resultat = true;
					return resultat;
				}
			}
		}
		return resultat;
	}


	/**
	 * Renvoie vrai si une chaine de caractères existe au début, à la fin ou à l'intérieur d'une autre chaine.
	 * Renvoie faux dans tous les autres cas.
	 * @param  chaineCible
	 * @param  chaine
	 * @param  position "P" pour le début de la chaine (ou n'importe quelle autre valeur), "d" pour la fin, "i" pour l'intérieur
	 * @return
	 */
	public static boolean stringExistsAtPosRub(String chaineCible, String chaine, String position) {
		boolean resultat = false;
		if( !(position.equalsIgnoreCase(POS_1) || position.equalsIgnoreCase(POS_FIN) || position.equalsIgnoreCase(POS_I)) )
			position = POS_1;
		if(position.equalsIgnoreCase(POS_1)){
			if( chaine.startsWith(chaineCible) || chaine.startsWith(chaineCible.toUpperCase()) || chaine.startsWith(chaineCible.toLowerCase()))
				return true;
		}
		else if(position.equalsIgnoreCase(POS_FIN)){
			if( chaine.endsWith(chaineCible) || chaine.endsWith(chaineCible.toUpperCase()) || chaine.toLowerCase().endsWith(chaineCible.toLowerCase())){
				return true;
			}
		}
		else if(position.equalsIgnoreCase(POS_I)){
			if( chaine.contains(chaineCible) || chaine.contains(chaineCible.toLowerCase())  || chaine.contains(chaineCible.toUpperCase())){
				return true;
			}
		}
		return resultat;
	}


	/**
	 * Renvoie vrai si l'une des chaines de caractères existe dans la chaine à la position demandée
	 * ("P" pour la première position, "d" pour la fin, "i" pour l'intérieur, n'importe quelle valeur ramène à "P")
	 * @param  listeChaineCibles
	 * @param  chaineListe la liste dans laquelle effectuer la recherche de la chaine
	 * @param  position
	 * @return
	 */
	public static boolean arrayExistsAtPos(ArrayList<String> listeChaineCibles, ArrayList<String> chaineListe, String position) {
		boolean resultat = false;
		for(String listeChaine : listeChaineCibles){
			resultat = stringExistsAtPos(listeChaine, chaineListe, position );
			if(resultat) break;
		}
		return resultat;
	}

	/**
	 * Retourne vrai si l'une des chaines de caractères existe dans la chaine à la position demandée.
	 * ("P" pour la première position, "d" pour la fin, "i" pour l'intérieur, n'importe quelle valeur ramène à "P")
	 * @param  listeChaineCibles
	 * @param  chaine la chaine dans laquelle effectuer la recherche
	 * @param  position
	 * @return
	 */
	public static boolean arrayExistsAtPos(ArrayList<String> listeChaineCibles, String chaine, String position) {
		boolean resultat = false;

		for(String listeChaine : listeChaineCibles){
			resultat = stringExistsAtPos(listeChaine, chaine, position );
			if(resultat) break;
		}
		return resultat;
	}

	/**
	 * Compte le nombre d’occurrences d’une chaîne de caractères dans une autre chaîne
	 * @param  sousChaine
	 * @param  chaine
	 * @return
	 */
	public static int nbExemlaireSousChaineDansChaine(String sousChaine, String chaine) {

		int cpt = 0;
		if(chaine.length() >= sousChaine.length()){
			int lastIndex = 0;
			while(lastIndex != -1){

				lastIndex = chaine.indexOf(sousChaine,lastIndex);

				if(lastIndex != -1){
					cpt ++;
					lastIndex += sousChaine.length();
				}
			}
		}
		return cpt;
	}

	/**
	 * Compte le nombre d’occurrences d’une chaîne de caractères dans un tableau de chaines
	 * et positionne à true le retour si le nombre est strictment supérieur au seuil donné.
	 * @param  sousChaine
	 * @param  chaineTab
	 * @param  max
	 * @return
	 */
	public static boolean supNbMaxExemplairesousChaineDansTabChaine(String sousChaine, ArrayList<String> chaineTab, int max) {
		for(String chaine : chaineTab){

			if(nbExemlaireSousChaineDansChaine(sousChaine,chaine) > max){		
				return true;
			}				 
		}				 			 
		return false;
	}

	/**
	 * Compte le nombre d’éléments d'un tableau de chaines égaux à une chaîne de caractères
	 * et positionne à true le retour si le nombre est strictment supérieur au seuil donné.
	 * @param  sousChaine la chaine recherchée
	 * @param  chaineTab le tableau dans lequel faire la recherche
	 * @param  max
	 * @return
	 */
	public static boolean supNbMaxExemplairesousChaineDansTabChaine(String sousChaine, String[] chaineTab, int max) {
		
		for(String chaine : chaineTab){
			if(sousChaine.equals(chaine)){
				max--;
			}				 
		}
		if(max < 0){		
			return true;
		}				 		
		return false;
	}
	
	/**
	 * Compte le nombre d’occurrences d’une chaîne de caractères dans un tableau de chaines
	 * et positionne à true le retour si le nombre vaut exactement le seuil donné.
	 * @param  sousChaine
	 * @param  chaineTab
	 * @param  nb
	 * @return
	 */
	public static boolean egalNbMaxExemplairesousChaineDansTabChaine(String sousChaine, ArrayList<String> chaineTab, int nb) {
		for(String chaine : chaineTab){
			if(nbExemlaireSousChaineDansChaine(sousChaine,chaine) != nb){		
				return false;
			}				 
		}				 			 
		return true;
	}

	/**
	 * Compte le nombre d’occurrences d’une chaîne de caractères dans une chaine
	 * et positionne à true le retour si le nombre vaut exactement le seuil donné.
	 * @param  sousChaine
	 * @param  chaine
	 * @param  nb
	 * @return
	 */
	public static boolean egalNbMaxExemplairesousChaineDansTabChaine(String sousChaine, String chaine, int nb) {
	
		if(nbExemlaireSousChaineDansChaine(sousChaine,chaine) != nb){		
			return false;
		}				
				
		return true;
	}

	/**
	 * Compte le nombre d’occurrences d’une chaîne de caractères dans un tableau de chaines
	 * et positionne à true le retour si le nombre est inférieur ou égal au seuil donné pour chaque chaine.
	 * @param  sousChaine
	 * @param  chaineTab
	 * @param  max
	 * @return
	 */
	public static boolean infNbMaxExemplairesousChaineDansTabChaine(String sousChaine, ArrayList<String> chaineTab, int max) {
		for(String chaine : chaineTab){
			if(nbExemlaireSousChaineDansChaine(sousChaine,chaine) > max){		
				return false;
			}				 
		}				 			 
		return true;
	}

	/**
	 * Extrait à partir d'une chaine donnée, fournie en 1ere position une sous-chaine à partir d'une 2eme chaine de référence (second paramètre)
	 * @param  chaineRecherche
	 * @param  contenuRubrique
	 * @return
	 */
	public static String sousChaineApartirDe( String chaineRecherche , String contenuRubrique ) {
		if(chaineRecherche != null && contenuRubrique != null){
			int index = contenuRubrique.indexOf(chaineRecherche); 
			if(index == -1)
				return "";
			index = (index + chaineRecherche.length() );
			if(index!=-1 && ( index + 1) <= contenuRubrique.length() )
				return contenuRubrique.substring(index + 1, contenuRubrique.length());
		}
		return "";
	}

	/**
	 * Retourne une liste de chaine à partir d'une autre en utilisant une chaine principale (second paramètre)
	 * Ex:<br>Si arraySousChaineApartirDe("<", {"TOTO","<TITI"})<br>alors on obtient {"","ITI"}
	 * @param  chaineRecherche
	 * @param  contenuRubriqueTab
	 * @return
	 */
	public static ArrayList<String> arraySousChaineApartirDe( String chaineRecherche , ArrayList<String> contenuRubriqueTab ) {
		ArrayList<String> resTab = new ArrayList<String>();
		for (String chaine : contenuRubriqueTab){
			resTab.add(sousChaineApartirDe(chaineRecherche, chaine));
		}
		return resTab;
	}


}
