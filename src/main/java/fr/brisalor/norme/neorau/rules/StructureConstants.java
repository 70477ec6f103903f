package fr.brisalor.norme.neorau.rules;

// indices des blocs et rubriques dans l'arbre du message

public interface StructureConstants {

	// S10.G00.00
	final static int S10_G00_00 = 0;

	// S10.G00.00 - fields
	static final int S10_G00_00_001 = 0; // 'Identifiant du flux' (C!)
	final static int S10_G00_00_002 = S10_G00_00_001 + 1;
	final static int S10_G00_00_003 = S10_G00_00_002 + 1;
	final static int S10_G00_00_005 = S10_G00_00_003 + 1; // Modalité de transmission du flux
	final static int S10_G00_00_006 = S10_G00_00_005 + 1;
	final static int S10_G00_00_008 = S10_G00_00_006 + 1;

	// S10.G00.01
	static final int S10_G00_01 = 0;
	// S10.G00.02
	static final int S10_G00_02 = S10_G00_01 + 1;
	// S10.G00.95
	static final int S10_G00_95 = S10_G00_02 + 1;
	// S20.G00.05
	static final int S20_G00_05 = S10_G00_95 + 1;

	// S10.G00.01 - fields
	static final int S10_G00_01_001 = 0; // Raison sociale *
	static final int S10_G00_01_002 = S10_G00_01_001 + 1; // Code de l'identifiant de l'entreprise... *
	static final int S10_G00_01_003 = S10_G00_01_002 + 1; // Code NIC *
	static final int S10_G00_01_004 = S10_G00_01_003 + 1; // Identifiant de l'entreprise * ?
	static final int S10_G00_01_005 = S10_G00_01_004 + 1; // Code APE *
	static final int S10_G00_01_006 = S10_G00_01_005 + 1; // Pays *
	static final int S10_G00_01_007 = S10_G00_01_006 + 1;
	static final int S10_G00_01_008 = S10_G00_01_007 + 1; // Code postal
	static final int S10_G00_01_009 = S10_G00_01_008 + 1; // Ville
	static final int S10_G00_01_010 = S10_G00_01_009 + 1; // Zone d'acheminement spéciale CEDEX4

	// S10.G00.02 - fields
	static final int S10_G00_02_001 = 0; // Nom et prénom du déclarant *
	static final int S10_G00_02_002 = S10_G00_02_001 + 1; // Téléphone ou *
	static final int S10_G00_02_004 = S10_G00_02_002 + 1; // Email du déclarant
	static final int S10_G00_02_005 = S10_G00_02_004 + 1; // Nom du logiciel

	// S10.G00.95 - fields
	static final int S10_G00_95_001 = 0; // Type d'identifiant de tiers déclaré *
	static final int S10_G00_95_002 = S10_G00_95_001 + 1; // Type du déclarant *
	static final int S10_G00_95_003 = S10_G00_95_002 + 1; // Nom ou raison sociale du tiers déclaré *
	static final int S10_G00_95_006 = S10_G00_95_003 + 1; // Identifiant du tiers déclaré *
	static final int S10_G00_95_007 = S10_G00_95_006 + 1; // Code APE du tiers déclaré *
	static final int S10_G00_95_008 = S10_G00_95_007 + 1; // Adresse postale et géographique du tiers déc. *
	static final int S10_G00_95_009 = S10_G00_95_008 + 1; // Code postal du tiers déclaré
	static final int S10_G00_95_010 = S10_G00_95_009 + 1; // Ville du tiers déclaré
	static final int S10_G00_95_900 = S10_G00_95_010 + 1; // Pays du tiers déclaré *
	static final int S10_G00_95_901 = S10_G00_95_900 + 1; // Zone d'acheminement spéciale du tiers déclaré

	// S20.G00.05 - fields
	static final int S20_G00_05_001 = 0; // Civilité
	static final int S20_G00_05_002 = S20_G00_05_001 + 1; // Nom de famille (C!)
	static final int S20_G00_05_003 = S20_G00_05_002 + 1; // Nom d'usage
	static final int S20_G00_05_004 = S20_G00_05_003 + 1; // Prénom
	static final int S20_G00_05_005 = S20_G00_05_004 + 1;
	static final int S20_G00_05_007 = S20_G00_05_005 + 1; // Date de naissance
	static final int S20_G00_05_009 = S20_G00_05_007 + 1; // Ville de naissance *
	static final int S20_G00_05_010 = S20_G00_05_009 + 1; // Code postal de lieu de naissance

	// S20.G00.07
	static final int S20_G00_07 = 0;
	// S20.G00.96
	static final int S20_G00_96 = S20_G00_07 + 1;

	// S20.G00.07 - fields
	static final int S20_G00_07_001 = 0; // Civilité
	static final int S20_G00_07_002 = S20_G00_07_001 + 1; // Nom de famille (C!)
	static final int S20_G00_07_003 = S20_G00_07_002 + 1; // Nom d'usage
	static final int S20_G00_07_004 = S20_G00_07_003 + 1; // Prénom

	// S20.G00.96 - fields
	static final int S20_G00_96_910 = 0;
	static final int S20_G00_96_902 = S20_G00_96_910 + 1;

	// S21.G00.06
	static final int S21_G00_06 = 2;

	// S21.G00.06 - fields
	static final int S21_G00_06_001 = 0;
	static final int S21_G00_06_002 = S21_G00_06_001 + 1; // Identifiant technique de contrat *
	static final int S21_G00_06_003 = S21_G00_06_002 + 1; // Date d'effet *
	static final int S21_G00_06_004 = S21_G00_06_003 + 1; // Nature du contrat *
	static final int S21_G00_06_005 = S21_G00_06_004 + 1; // Indicateur du lien avec le contrat *
	static final int S21_G00_06_006 = S21_G00_06_005 + 1; // Date de fin de contrat prévisionnelle
	static final int S21_G00_06_007 = S21_G00_06_006 + 1; // Date complète
	static final int S21_G00_06_008 = S21_G00_06_007 + 1; // Motif de fin de contrat
	static final int S21_G00_06_010 = S21_G00_06_008 + 1; // Code d'accord d'entreprise ou de branche
	static final int S21_G00_06_011 = S21_G00_06_010 + 1; // Nature du droit dérogatoire de maintien ADC
	static final int S21_G00_06_903 = S21_G00_06_011 + 1; // Indicateur d'anonymisation contrat

	// S21.G00.11
	static final int S21_G00_11 = 0;

	// S21.G00.11 - fields
	static final int S21_G00_11_001 = 0; // Date de début de période de versements *
	static final int S21_G00_11_002 = S21_G00_11_001 + 1; // Date de fin de période de versements *
	static final int S21_G00_11_003 = S21_G00_11_002 + 1; // Type de période de versement *
	static final int S21_G00_11_004 = S21_G00_11_003 + 1; // Type d'unité de mesure *
	static final int S21_G00_11_005 = S21_G00_11_004 + 1; // Valeur de la période *
	static final int S21_G00_11_006 = S21_G00_11_005 + 1; // Date de versement *
	static final int S21_G00_11_007 = S21_G00_11_006 + 1; // Nature de versement *
	static final int S21_G00_11_015 = S21_G00_11_007 + 1; // Type de population pour cotisations *
	static final int S21_G00_11_016 = S21_G00_11_015 + 1; // Dispositif d'écrêtement PAS *
	static final int S21_G00_11_021 = S21_G00_11_016 + 1; // Date de prise d'effet des droits à la bonif. *
	static final int S21_G00_11_110 = S21_G00_11_021 + 1; // Rémunération brute limitée
	static final int S21_G00_11_111 = S21_G00_11_110 + 1; // Rémunération brute totale * (C!)
	static final int S21_G00_11_112 = S21_G00_11_111 + 1; // Rémunération soumise à PPU
	static final int S21_G00_11_904 = S21_G00_11_112 + 1; // Date de signature de l'AIRCO

	// S21.G00.20
	static final int S21_G00_20 = 0;
	// S21.G00.30
	static final int S21_G00_30 = S21_G00_20 + 1;

	// S21.G00.20 - fields
	static final int S21_G00_20_001 = 0;
	static final int S21_G00_20_002 = S21_G00_20_001 + 1; // Nature de l'adhésion *
	static final int S21_G00_20_003 = S21_G00_20_002 + 1; // Identifiant technique de l'adhésion *
	static final int S21_G00_20_004 = S21_G00_20_003 + 1; // Date d'adhésion *
	static final int S21_G00_20_005 = S21_G00_20_004 + 1; // Date de résiliation prévisionnelle *
	static final int S21_G00_20_006 = S21_G00_20_005 + 1; // Date complète
	static final int S21_G00_20_007 = S21_G00_20_006 + 1; // Motif de radiation
	static final int S21_G00_20_010 = S21_G00_20_007 + 1; // Nature de la prévoyance *
	static final int S21_G00_20_011 = S21_G00_20_010 + 1; // Type d'identifiant personnel du bénéficiaire *
	static final int S21_G00_20_012 = S21_G00_20_011 + 1; // Identifiant personnel du bénévficiaire *

	// S21.G00.22 - fields
	static final int S21_G00_22_001 = 0;
	static final int S21_G00_22_002 = S21_G00_22_001 + 1;
	static final int S21_G00_22_003 = S21_G00_22_002 + 1;
	static final int S21_G00_22_004 = S21_G00_22_003 + 1;
	static final int S21_G00_22_005 = S21_G00_22_004 + 1;

	// S21.G00.23
	static final int S21_G00_23 = 0;

	// S21.G00.23 - fields
	static final int S21_G00_23_001 = 0;
	static final int S21_G00_23_002 = S21_G00_23_001 + 1;
	static final int S21_G00_23_003 = S21_G00_23_002 + 1;
	static final int S21_G00_23_004 = S21_G00_23_003 + 1;
	static final int S21_G00_23_005 = S21_G00_23_004 + 1;
	static final int S21_G00_23_006 = S21_G00_23_005 + 1;

	// S21.G00.30 - fields
	static final int S21_G00_30_001 = 0;
	static final int S21_G00_30_002 = S21_G00_30_001 + 1; // Type de déclaration individuelle *
	static final int S21_G00_30_003 = S21_G00_30_002 + 1; // Date de début de période d'emploi *
	static final int S21_G00_30_004 = S21_G00_30_003 + 1; // Date de fin de période d'emploi *
	static final int S21_G00_30_005 = S21_G00_30_004 + 1; // Motif de recours au contrat
	static final int S21_G00_30_006 = S21_G00_30_005 + 1; // Nature du contrat aides gouvernementales
	static final int S21_G00_30_007 = S21_G00_30_006 + 1; // Identifiant technique de contrat court *
	static final int S21_G00_30_008 = S21_G00_30_007 + 1; // Ancienneté dans l'entreprise
	static final int S21_G00_30_009 = S21_G00_30_008 + 1; // Ancienneté dans la classification
	static final int S21_G00_30_010 = S21_G00_30_009 + 1; // Quotité de travail du bénéficiaire des aides *
	static final int S21_G00_30_011 = S21_G00_30_010 + 1; // Période de quotité de travail
	static final int S21_G00_30_012 = S21_G00_30_011 + 1; // Date de période de quotité de travail
	static final int S21_G00_30_014 = S21_G00_30_012 + 1; // Nombre d'heures complémentaires
	static final int S21_G00_30_015 = S21_G00_30_014 + 1; // Nombre d'heures supplémentaires
	static final int S21_G00_30_016 = S21_G00_30_015 + 1; // Date de départ définitif
	static final int S21_G00_30_017 = S21_G00_30_016 + 1; // Motif de départ définitif
	static final int S21_G00_30_018 = S21_G00_30_017 + 1; // Code accord d'entreprise en cours
	static final int S21_G00_30_019 = S21_G00_30_018 + 1; // Nature du droit dérogatoire ADC
	static final int S21_G00_30_020 = S21_G00_30_019 + 1;
	static final int S21_G00_30_300 = S21_G00_30_020 + 1; // Date complète
	static final int S21_G00_30_301 = S21_G00_30_300 + 1; // Date complète
	static final int S21_G00_30_302 = S21_G00_30_301 + 1; // Date complète
	static final int S21_G00_30_303 = S21_G00_30_302 + 1; // Date complète
	static final int S21_G00_30_304 = S21_G00_30_303 + 1; // Date complète
	static final int S21_G00_30_305 = S21_G00_30_304 + 1; // Date complète
	static final int S21_G00_30_306 = S21_G00_30_305 + 1; // Date complète
	static final int S21_G00_30_307 = S21_G00_30_306 + 1; // Date complète
	static final int S21_G00_30_308 = 27;
	static final int S21_G00_30_309 = S21_G00_30_308 + 1; // Date complète
	static final int S21_G00_30_310 = S21_G00_30_309 + 1; // Date complète
	static final int S21_G00_30_311 = S21_G00_30_310 + 1; // Date complète
	static final int S21_G00_30_312 = S21_G00_30_311 + 1; // Date complète

	// S21.G00.31
	static final int S21_G00_31 = 0;
	// S21.G00.47
	static final int S21_G00_47 = S21_G00_31 + 1;
	// S21.G00.50
	static final int S21_G00_50 = S21_G00_47 + 1;

	// S21.G00.31 - fields
	static final int S21_G00_31_001 = 0;
	static final int S21_G00_31_008 = S21_G00_31_001 + 1; // Type d'identifiant *
	static final int S21_G00_31_009 = S21_G00_31_008 + 1; // Nom de famille
	static final int S21_G00_31_010 = S21_G00_31_009 + 1; // Prénom
	static final int S21_G00_31_011 = S21_G00_31_010 + 1; // Date de naissance

	// S21.G00.47 - fields
	static final int S21_G00_47_001 = 0;
	static final int S21_G00_47_002 = S21_G00_47_001 + 1; // Nature de l'arrêt *
	static final int S21_G00_47_003 = S21_G00_47_002 + 1; // Date du premier jour d'arrêt *
	static final int S21_G00_47_004 = S21_G00_47_003 + 1; // Date du dernier jour indemnisé *
	static final int S21_G00_47_005 = S21_G00_47_004 + 1; // Date de la reprise du travail
	static final int S21_G00_47_006 = S21_G00_47_005 + 1; // Date de versement prévisionnelle *

	// S21.G00.48
	static final int S21_G00_48 = 0;

	// S21.G00.48 - fields
	static final int S21_G00_48_001 = 0;
	static final int S21_G00_48_002 = S21_G00_48_001 + 1;
	static final int S21_G00_48_003 = S21_G00_48_002 + 1;
	static final int S21_G00_48_004 = S21_G00_48_003 + 1;
	static final int S21_G00_48_005 = S21_G00_48_004 + 1;
	static final int S21_G00_48_006 = S21_G00_48_005 + 1;
	static final int S21_G00_48_007 = S21_G00_48_006 + 1;

	// S21.G00.50 - fields
	static final int S21_G00_50_001 = 0; // Type d'identifiant du bénéficiaire *
	static final int S21_G00_50_002 = S21_G00_50_001 + 1; // Nature de l'individu *
	static final int S21_G00_50_003 = S21_G00_50_002 + 1; // Identifiant personnel du bénéficiaire *
	static final int S21_G00_50_004 = S21_G00_50_003 + 1; // Date de début d'affectation *
	static final int S21_G00_50_006 = S21_G00_50_004 + 1; // Date de fin d'affectation
	static final int S21_G00_50_007 = S21_G00_50_006 + 1; // Motif de changement d'affectation
	static final int S21_G00_50_008 = S21_G00_50_007 + 1; // Quotité de travail de l'individu
	static final int S21_G00_50_009 = S21_G00_50_008 + 1; // Nombre d'heures complémentaires du bénéficiaire
	static final int S21_G00_50_011 = S21_G00_50_009 + 1; // Motif de passage à temps partiel autre
	static final int S21_G00_50_012 = S21_G00_50_011 + 1; // Motif de passage à temps plein
	static final int S21_G00_50_013 = S21_G00_50_012 + 1;
	static final int S21_G00_50_014 = S21_G00_50_013 + 1; // Nom et adresse de l'organisme ?
	static final int S21_G00_50_015 = S21_G00_50_014 + 1; // Date de création du compte épargne temps
	static final int S21_G00_50_016 = S21_G00_50_015 + 1; // Crédit du compte épargne temps en heures
	static final int S21_G00_50_017 = S21_G00_50_016 + 1; // Personnel en mission à l'étranger * ?
	static final int S21_G00_50_018 = S21_G00_50_017 + 1; // Salarié détaché
	static final int S21_G00_50_019 = S21_G00_50_018 + 1; // Salarié exposé amiante

	// S21.G00.51
	static final int S21_G00_51 = 0;
	// S21.G00.54
	static final int S21_G00_54 = S21_G00_51 + 1;
	// S21.G00.56
	static final int S21_G00_56 = S21_G00_54 + 1;
	// S21.G00.78
	static final int S21_G00_78 = S21_G00_56 + 1;

	// S21.G00.51 - fields
	static final int S21_G00_51_001 = 0;
	static final int S21_G00_51_002 = S21_G00_51_001 + 1;
	static final int S21_G00_51_010 = S21_G00_51_002 + 1;
	static final int S21_G00_51_013 = S21_G00_51_010 + 1;
	static final int S21_G00_51_014 = S21_G00_51_013 + 1;

	// S21.G00.54 - fields
	static final int S21_G00_54_001 = 0;
	static final int S21_G00_54_002 = S21_G00_54_001 + 1;
	static final int S21_G00_54_003 = S21_G00_54_002 + 1;
	static final int S21_G00_54_004 = S21_G00_54_003 + 1;

	// S21.G00.56 - fields
	static final int S21_G00_56_001 = 0;
	static final int S21_G00_56_002 = S21_G00_56_001 + 1;
	static final int S21_G00_56_003 = S21_G00_56_002 + 1;
	static final int S21_G00_56_004 = S21_G00_56_003 + 1;
	static final int S21_G00_56_005 = S21_G00_56_004 + 1;
	static final int S21_G00_56_006 = S21_G00_56_005 + 1;
	static final int S21_G00_56_007 = S21_G00_56_006 + 1;
	static final int S21_G00_56_008 = S21_G00_56_007 + 1;
	static final int S21_G00_56_009 = S21_G00_56_008 + 1;
	static final int S21_G00_56_010 = S21_G00_56_009 + 1;
	static final int S21_G00_56_011 = S21_G00_56_010 + 1;
	static final int S21_G00_56_012 = S21_G00_56_011 + 1;

	// S21.G00.78
	static final int S21_G00_78_001 = 0;
	static final int S21_G00_78_002 = S21_G00_78_001 + 1;
	static final int S21_G00_78_003 = S21_G00_78_002 + 1;
	static final int S21_G00_78_004 = S21_G00_78_003 + 1;

	// S90.G00.90
	static final int S90_G00_90 = 0;
	// fields

	// octet nombre d'articles
	static final int S90_G00_90_001 = 0;

	// nombre de déclarations (structure S20)
	static final int S90_G00_90_002 = S90_G00_90_001 + 1;


}
