package n4ds.neorau.serializer;

import java.sql.Timestamp;

/**
 * Constantes utiles pour la generation de l'XML
 */
public final class ConfigurationNeorau {

	/**
	 * Valeur utilisee dans le résultat si un champ est absent
	 */
	public static final String REPORT_BLANK_VALUE = "rubrique absente dans le fichier";

	/**
	 * Version de l'XML
	 */
	public static final String REPORT_XML_VERSION = "1.0";

	/**
	 * Encoding de l'XML
	 */
	public static final String REPORT_XML_ENCODING = "UTF-8";

	/**
	 * Namespace uri de l'XML
	 */
	public static final String REPORT_NS_URI = "http://www.gip-mds.fr/";

	/**
	 * Prefixe XML utilise
	 */
	public static final String REPORT_NS_PREFIX = "gipmds";

	/**
	 * Valeur du schema utilise
	 */
	public static final String REPORT_SCHEMA_LOCATION = "http://www.gip-mds.fr/dsn_bilans_v01r08.xsd";

	public static final String REPORT_VERSION = "v01r08";

	public static final String REPORT_TYPE = "BAN";

	/**
	 * Nom du referentiel utilise
	 */
	public static final String REPORT_PROFIL = "PASRAU";

	public static final String REPORT_NORM_URI = "DSN";

	/**
	 * Nom du logiciel
	 */
	public static final String REPORT_RUB_NOMLOGICIEL = "nom_logiciel";
	/**
	 * Editeur du logiciel
	 */
	public static final String REPORT_RUB_EDITEURLOGICIEL = "editeur_logiciel";
	/**
	 * Version du logiciel
	 */
	public static final String REPORT_RUB_VERSIONLOGICIEL = "version_logiciel";
	/**
	 * Code DSN d'envoi (test réel)
	 */
	public static final String REPORT_RUB_CODEENVOI = "essai_reel";
	/**
	 * Version de la norme
	 */
	public static final String REPORT_RUB_VERSIONNORME = "version_norme";
	/**
	 * Point de dépot de la DSN
	 */
	public static final String REPORT_RUB_POINTDEPOT = "point_de_depot";
	/**
	 * Type de l'envoi
	 */
	public static final String REPORT_RUB_TYPEENVOI = "type_envoi";
	/**
	 * Siren de la declaration
	 */
	public static final String REPORT_RUB_SIREN = "siren";
	/**
	 * Nic de la declaration
	 */
	public static final String REPORT_RUB_NIC = "nic";
	/**
	 * Nature de la declaration
	 */
	public static final String REPORT_RUB_DECL_NATURE = "nature";
	/**
	 * Type de la declaration
	 */
	public static final String REPORT_RUB_DECL_TYPE = "type";
	/**
	 * S20.G00.05.003 Fraction
	 */
	public static final String REPORT_RUB_DECL_FRACTION = "S20.G00.05.003";
	/**
	 * S20.G00.05.004 Ordre
	 */
	public static final String REPORT_RUB_DECL_ORDRE = "S20.G00.05.004";
	/**
	 * S20.G00.05.005 Mois
	 */
	public static final String REPORT_RUB_DECL_MOIS = "S20.G00.05.005";
	/**
	 * S21.G00.11.001 Nic de l'etablissement
	 */
	public static final String REPORT_RUB_ETA_NIC = "S21.G00.11.001";

	public static final String REPORT_RUB_ENT_SIREN = "SIREN";
	public static final String REPORT_RUB_ENT_NIC = "nic_siege";
	/**
	 * Siren de l'entreprise de la declaration
	 */
	public static final String REPORT_RUB_DECLARATION_SIREN = "SIREN";
	/**
	 * Nic siege de l'entreprise de la declaration
	 */
	public static final String REPORT_RUB_NIC_SIEGE = "nic_siege";
	
	/**
	 * Nic d'affectation
	 */
	public static final String REPORT_RUB_NIC_AFFECTATION = "nic_affectation";

	/**
	 * NIR
	 */
	public static final String REPORT_RUB_SALARIE_NIR = "NIR";
	/**
	 * Nom de famille
	 */
	public static final String REPORT_RUB_SALARIE_NOMFAMILLE = "nom_famille";
	/**
	 * Nom d'usage
	 */
	public static final String REPORT_RUB_SALARIE_NOMUSAGE = "nom_usage";
	/**
	 * Ensemble des prenoms du salarie
	 */
	public static final String REPORT_RUB_SALARIE_PRENOMS = "prenoms";
	/**
	 * Sexe
	 */
	public static final String REPORT_RUB_SALARIE_SEXE = "sexe";
	/**
	 * Date de naissance
	 */
	public static final String REPORT_RUB_SALARIE_DATENAISSANCE = "date_naissance";
	/**
	 * Lieu de naissance
	 */
	public static final String REPORT_RUB_SALARIE_LIEUNAISSANCE = "lieu_naissance";
	/**
	 * Code du pays de naissance
	 */
	public static final String REPORT_RUB_SALARIE_PAYS = "code_pays";
	/**
	 * Matricule
	 */
	public static final String REPORT_RUB_SALARIE_MATRICULE = "matricule";
	/**
	 * Numéro technique du salarie (NTT)
	 */
	public static final String REPORT_RUB_SALARIE_NTT = "NTT";
	/**
	 * Date de debut du contrat
	 */
	public static final Object REPORT_RUB_SALARIE_DATE_DEBUT_CONTRAT = "date_debut_contrat";
	/**
	 * Numero du contrat
	 */
	public static final Object REPORT_RUB_SALARIE_DATE_NUMERO_CONTRAT = "num_contrat";

	/**
	 * S21.G00.40.001 Date de debut du contrat
	 */
	public static final String REPORT_RUB_CONTRAT_DEBUT = "S21.G00.40.001";
	/**
	 * S21.G00.40.009 Numero du contrat
	 */
	public static final String REPORT_RUB_CONTRAT_NUM = "S21.G00.40.009";

	public static final String REPORT_DECLARATION_SUBGROUP = "S20.G00.05";
	public static final String REPORT_SALARIE_SUBGROUP = "S21.G00.30";
	public static final String REPORT_CONTRAT_SUBGROUP = "S21.G00.40";
	public static final String REPORT_SALARIE_MATRICULE = "S21.G00.30.019";
	public static final String REPORT_ENVOI_SUBGROUP = "S10.G00.00";
	public static final String REPORT_SALARIE_BEGIN = "S21.G00.30.001";

	public static final String REPORT_DECLARATION_TAG = "S20_G00_05";
	public static final String REPORT_SALARIE_TAG = "S21_G00_30";
	public static final String REPORT_CONTRAT_TAG = "S21_G00_40";
	
	public static final String REPORT_SALARIE_LABEL = "salarie";
	public static final String REPORT_CONTRATS_LABEL = "contrats";
	
	/**
	 * Constructeur pour eviter que la classe soit instanciee
	 */
	private ConfigurationNeorau() {
	}
	
	/**
	 * @return timeStamp
	 */
	public static String getTimeStamp() {
		java.util.Date date= new java.util.Date();
		Timestamp timeStamp=new Timestamp(date.getTime());
		return timeStamp.toString();
	}

}
