/*
 * Writes a validation report as one XML document through a StAX XMLStreamWriter, walking a tree of
 * Context objects. The root carries file-level fields and anomalies, and its children are
 * declarations. Their children are treated as employees, and the level below those as contracts.
 * serialize drives a fixed sequence: the header opens the root element, three envoi steps write
 * identification, totals and file anomalies inside one shared envoi element, each declaration is
 * then written as a sibling block, and the footer closes the root and flushes. Elements are opened
 * in one method and closed in another, so the call order in serialize must be kept, and the two
 * anomaly counter fields are shared scratch state that each caller zeroes before the recursive
 * count fills them.
 */
package n4ds.neorau.serializer;

import fr.brisalor.saturne.ModelAccessor;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.impl.DsnAnomalyComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Each instance holds one writer and one report; serialize writes the whole document in one call,
 * and the writer is flushed at the end but never closed here.
 */
public class NeorauXmlSerializer {

	/** The inner writer */
	private final XMLStreamWriter writer;
	/**
	 * Root context, taken once from the report logger at construction; every count and block below
	 * is derived from this tree.
	 */
	private final Context report;
	private final IReportLogger reportLogger;
	/**
	 * Blocking anomaly total filled by calculatesBlockingAndNoBlockingAnomaliesNumbers, which only
	 * adds to it, so callers set it to 0 first; after isReportValid it holds the totals of the
	 * last declaration that method examined.
	 */
	private int nbAnoBloquante;
	/**
	 * Non-blocking counterpart, reset and filled together with nbAnoBloquante.
	 */
	private int nbAnoNonbloquante;
	/**
	 * Used only for the standard description written in the header comment.
	 */
	private ModelAccessor accessor;

	/**
	 * Constructor
	 * @param writer The writer
	 * @param reportLogger The reportLogger export
	 * @param accessor The model accessor giving the standard description
	 */
	public NeorauXmlSerializer(XMLStreamWriter writer,
			IReportLogger reportLogger, ModelAccessor accessor) {

		this.writer = writer;
		this.report = reportLogger.getReport().getRootContext();
		this.reportLogger = reportLogger;
		this.accessor = accessor;
	}

	/**
	 * Serialize the XML
	 * @throws XMLStreamException If an error occurs
	 */
	public void serialize() throws XMLStreamException {

		// Order is structural: serializeHeader leaves rapport open, serializeEnvoiIdentification
		// opens envoi and leaves it open, serializeEnvoiBilan writes inside it, and
		// serializeEnvoiAnomalies closes it; swapping these steps would misnest the elements.
		serializeHeader();
		serializeEnvoiIdentification();
		serializeEnvoiBilan();
		serializeEnvoiAnomalies();

		// Each root child becomes one declaration block placed after envoi and still inside
		// rapport.
		List<Context> secondLevelContexts = this.report.getContextChildren();

		for (Context secondLevelContext : secondLevelContexts) {
			serializeSecondLevelContext(secondLevelContext);
		}

		// Closes rapport and ends the document, so nothing may be written after this call.
		serializeFooter();
	}

	/**
	 * Serialize the file header <br>
	 * 
	 * @throws XMLStreamException
	 *             If an error occurs
	 */
	private void serializeHeader() throws XMLStreamException {

		// The XML declaration and the two comments come before the root element, so they sit in
		// the document prolog.
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeComment("Version : " + accessor.getStandard().getDescription());
		writer.writeComment("Date : " + ConfigurationNeorau.getTimeStamp());

		// Prefix
		writer.setPrefix("gipmds", "http://www.gip-mds.fr/");
		writer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");

		// Because the gipmds prefix was bound just above, this start tag is written with that
		// prefix; the root element stays open until serializeFooter.
		writer.writeStartElement("http://www.gip-mds.fr/", "rapport");
		// Fixed attributes identifying report profile, type and version; they must be written
		// while the start tag is still open, before any child content.
		writer.writeAttribute("profil", "PASRAU");
		writer.writeAttribute("type", "BAN");
		writer.writeAttribute("version", "v01r08");
		// Namespace
		writer.writeNamespace("gipmds", "http://www.gip-mds.fr/");
		// Namespace declarations go on the still-open rapport start tag, which is why they follow
		// writeStartElement and precede any child.
		writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	/**
	 * Serializes the first block of the declaration <br>
	 * 
	 * @throws XMLStreamException
	 *             If an error occurs
	 */
	private void serializeEnvoiIdentification() throws XMLStreamException {

		// Gets the value of the id identifier
		String messageID = reportLogger
				.getCustomAttributeValue("fr.brisalor.saturne.validator.report.validationIdAttributeKey");

		List<ContextField> categories = report.getContextFields();

		// envoi is opened here and left open; it is closed at the end of serializeEnvoiAnomalies,
		// so the bilan and anomaly blocks become its children.
		writer.writeStartElement("envoi");
		writer.writeStartElement("envoi_identification");
		writer.writeStartElement("identifiant");
		// A missing validation id still produces an empty identifiant element, so the element is
		// always present.
		if (messageID != null) {
			writer.writeCharacters(messageID);

		}
		writer.writeEndElement();

		// Defaults of "" mean a field that is absent, null or only whitespace (trim yields "") is
		// later skipped; if a name repeats, the last non-null value is kept.
		String version_norme = "";
		String point_de_depot = "";
		String type_envoi = "";
		String essai_reel = "";
		String emetteur_siren = "";
		String emetteur_nic = "";
		String nom_logiciel = "";
		String editeur_logiciel = "";
		String version_logiciel = "";

		// Get all parent values
		for (ContextField category : categories) {

			if (category.getReportSerializationName().equals(
					"version_norme")
					&& category.getValue() != null) {
				version_norme = category.getValue().trim();

			} else if (category.getReportSerializationName().equals(
					"point_de_depot")
					&& category.getValue() != null) {
				point_de_depot = category.getValue().trim();

			} else if (category.getReportSerializationName().equals(
					"type_envoi")
					&& category.getValue() != null) {
				type_envoi = category.getValue().trim();

			}

			else if (category.getReportSerializationName().equals(
					"essai_reel")
					&& category.getValue() != null) {
				essai_reel = category.getValue().trim();

			}

			else if (category.getReportSerializationName().equals(
					"siren")
					&& category.getValue() != null) {
				emetteur_siren = category.getValue().trim();

			}

			else if (category.getReportSerializationName().equals(
					"nic") && category.getValue() != null) {
				emetteur_nic = category.getValue().trim();

			}
			// This test starts a second if chain, so each field is checked against the software
			// names as well as the envoi names; since all names differ, at most one branch assigns
			// per field.
			if (category.getReportSerializationName().equals(
					"nom_logiciel")
					&& category.getValue() != null) {
				nom_logiciel = category.getValue().trim();

			}

			else if (category.getReportSerializationName().equals(
					"editeur_logiciel")
					&& category.getValue() != null) {
				editeur_logiciel = category.getValue().trim();

			}
			else if (category.getReportSerializationName().equals(
					"version_logiciel")
					&& category.getValue() != null) {
				version_logiciel = category.getValue().trim();

			}

		}
		
		// Each optional element is written only when a non-empty value was found, always in this
		// fixed order whatever the field order in the report.
		if (!"".equals(version_norme)) {
			writer.writeStartElement("version_norme");
			writer.writeCharacters(version_norme);
			writer.writeEndElement();
		}
		
		if (!"".equals(point_de_depot)) {
			writer.writeStartElement("point_de_depot");
			writer.writeCharacters(point_de_depot);
			writer.writeEndElement();
		}
		
		if (!"".equals(type_envoi)) {
			writer.writeStartElement("type_envoi");
			writer.writeCharacters(type_envoi);
			writer.writeEndElement();
		}
		
		if (!"".equals(essai_reel)) {
			writer.writeStartElement("essai_reel");
			writer.writeCharacters(essai_reel);
			writer.writeEndElement();
		}
		
		// Always written, unlike its neighbours: the value is SIREN followed by NIC, e.g.
		// "123456789" and "00012" give "12345678900012"; with neither present the element is
		// empty, and with only one present it holds that part alone.
		writer.writeStartElement("emetteur_siret");
		writer.writeCharacters(emetteur_siren + emetteur_nic);
		writer.writeEndElement();
		
		if(!"".equals(nom_logiciel)){
			writer.writeStartElement("nom_logiciel");
			writer.writeCharacters(nom_logiciel);
			writer.writeEndElement();
		}
		if(!"".equals(editeur_logiciel)){
			writer.writeStartElement("editeur_logiciel");
			writer.writeCharacters(editeur_logiciel);
			writer.writeEndElement();
		}
		if(!"".equals(version_logiciel)){
			writer.writeStartElement("version_logiciel");
			writer.writeCharacters(version_logiciel);
			writer.writeEndElement();
		}
		
		// Closes envoi_identification only; envoi itself stays open.
		writer.writeEndElement();
	}

	/**
	 * Serializes the second block of the declaration <br>
	 * 
	 * @throws XMLStreamException
	 *             If an error occurs
	 */
	private void serializeEnvoiBilan() throws XMLStreamException {

		/* Calculates the number of anomalies by category */
		List<Context> declarations = report.getContextChildren();

		// Sums anomaly numbers over every descendant of every declaration, at any depth, through
		// the recursive helper.
		int nbAnoDeclaration = 0;

		// errors of the declarations
		for (Context context : declarations) {
			nbAnoDeclaration += calculateDeclarationAnomaliesNumber(context);
		}

		// Only anomalies attached to the root itself count here, each adding its getNumber rather
		// than 1. Example: root anomalies with numbers 1 and 2 plus declaration anomalies
		// totalling 4 give generale 3, declaration 4 and total 7.
		int nbAnoEnvoi = 0;
		// file errors
		List<Anomaly> envoiAnomalies = report.getAnomalies();
		for (Anomaly anomaly : envoiAnomalies) {
			nbAnoEnvoi += anomaly.getNumber();
		}

		int nbAnoTotal = nbAnoEnvoi + nbAnoDeclaration;
		// Enter all of these values

		writer.writeStartElement("envoi_bilan");
		writer.writeStartElement("envoi_etat");
		// OK needs the root valid and at least one declaration that is both valid and free of
		// blocking anomalies; this call also overwrites the shared counters.
		if (isReportValid(report)) {
			writer.writeCharacters("OK");
		} else {
			writer.writeCharacters("KO");
		}
		writer.writeEndElement();
		writer.writeStartElement("envoi_contenu");
		writer.writeStartElement("declarations");
		// The declaration count is the number of root children.
		writer.writeCharacters(Integer.toString(declarations.size()));
		writer.writeEndElement();
		writer.writeStartElement("salaries");
		// The salaries count sums the children of every declaration.
		writer.writeCharacters(Integer.toString(getThirdLevelContextNumber(report)));
		writer.writeEndElement();
		writer.writeEndElement();

		// Three compteurs blocks follow, in the fixed order generale, declaration, total.
		writer.writeStartElement("envoi_compteurs");
		writer.writeStartElement("envoi_categorie");
		writer.writeCharacters("generale");
		writer.writeEndElement();
		writer.writeStartElement("nombre");
		writer.writeCharacters(Integer.toString(nbAnoEnvoi));
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("envoi_compteurs");
		writer.writeStartElement("envoi_categorie");
		writer.writeCharacters("declaration");
		writer.writeEndElement();
		writer.writeStartElement("nombre");
		writer.writeCharacters(Integer.toString(nbAnoDeclaration));
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("envoi_compteurs");
		writer.writeStartElement("envoi_categorie");
		writer.writeCharacters("total");
		writer.writeEndElement();
		writer.writeStartElement("nombre");
		writer.writeCharacters(Integer.toString(nbAnoTotal));
		writer.writeEndElement();
		writer.writeEndElement();

		// Closes envoi_bilan; envoi stays open for the file anomalies.
		writer.writeEndElement();
	}

	/**
	 * <i>True</i> if the report is valid and at least one declaration
	 * has no blocking anomaly<br> false otherwise
	 * 
	 * @param reportToCheck
	 *            The report to check
	 * @return <i>True</i> if the complete file is correct<br> false otherwise
	 */
	private boolean isReportValid(Context reportToCheck) {

		// Starts false, so an invalid root, or a root with no children, yields false.
		boolean reportIsValid = false;

		if (reportToCheck.isValid()) {
			Iterator<Context> iterator = reportToCheck.getContextChildren()
					.iterator();

			// Stops at the first declaration that qualifies; later ones are not examined.
			while (iterator.hasNext() && !reportIsValid) {

				Context context = iterator.next();
				/* Calculates blocking and non-blocking anomalies numbers from level two */
				nbAnoBloquante = 0;
				nbAnoNonbloquante = 0;
				// Starting at level 2 makes the count cover the declaration, its children and its
				// grandchildren.
				calculatesBlockingAndNoBlockingAnomaliesNumbers(context, 2);

				if (context.isValid() && nbAnoBloquante == 0) {
					reportIsValid = true;
				}
			}
		}

		return reportIsValid;
	}

	/**
	 * Returns the number of anomalies generated by the declarations <br>
	 * 
	 * @param context
	 *            Particular context
	 * @return the number of anomalies
	 */
	private int calculateDeclarationAnomaliesNumber(Context context) {

		// Adds this context's anomaly numbers, then recurses into every child with no depth limit,
		// unlike the blocking count. Example: a declaration with one anomaly of number 2 and a
		// child with two anomalies of number 1 returns 4.
		int anomaliesNumber = 0;
		List<Anomaly> anomalies = context.getAnomalies();

		for (Anomaly anomaly : anomalies) {
			anomaliesNumber = anomaliesNumber + anomaly.getNumber();
		}

		List<Context> contextChildren = context.getContextChildren();

		for (Context subContext : contextChildren) {
			anomaliesNumber += calculateDeclarationAnomaliesNumber(subContext);
		}
		return anomaliesNumber;
	}

	/**
	 * Returns the number of third-level context <br>
	 * 
	 * @param rootContext
	 *            The root context
	 * @return the number of context
	 */
	private int getThirdLevelContextNumber(Context rootContext) {

		List<Context> subContexts = rootContext.getContextChildren();
		// Counts the grandchildren of the root; two declarations with 3 and 5 children give 8.
		// Children of those grandchildren are not counted.
		int thirdLevelContextNumber = 0;
		for (Context subContext : subContexts) {
			thirdLevelContextNumber += subContext.getContextChildren().size();
		}
		return thirdLevelContextNumber;
	}

	/**
	 * Serializes the third block: anomalies related to the file <br>
	 * 
	 * @throws XMLStreamException
	 *             If an error occurs
	 */
	private void serializeEnvoiAnomalies() throws XMLStreamException {

		// One envoi_anomalie per root-level anomaly, written in list order with no sorting, unlike
		// the declaration anomalies.
		for (Anomaly anomaly : report.getAnomalies()) {
			writer.writeStartElement("envoi_anomalie");
			writer.writeStartElement("description");
			writer.writeStartElement("code");
			writer.writeCharacters(anomaly.getCode());
			writer.writeEndElement();
			writer.writeStartElement("categorie");

			// The category text comes from isBlocking: false gives non-bloquant, true gives
			// bloquant.
			if (!anomaly.isBlocking()) {
				writer.writeCharacters("non-bloquant");
			} else {
				writer.writeCharacters("bloquant");
			}
			writer.writeEndElement();
			writer.writeStartElement("message");
			writer.writeCharacters(anomaly.getMessage());
			writer.writeEndElement();
			
			// A line number of 0 is taken as unknown, and numero_ligne is left out.
			if (anomaly.getFieldLocalizer().getLineNumber() != 0) {
				writer.writeStartElement("numero_ligne");
				
				writer.writeCharacters(Integer.toString(anomaly.getFieldLocalizer()
						.getLineNumber()));
				writer.writeEndElement();
			}
			
			writer.writeStartElement("nombre");
			writer.writeCharacters(Integer.toString(anomaly.getNumber()));
			writer.writeEndElement();
			// Closes description; valeurs follows as its sibling inside envoi_anomalie.
			writer.writeEndElement();

			/* Entering values that generated the anomaly */
			writer.writeStartElement("valeurs");
			writer.writeStartElement("rubrique_declenchante");
			// identifiant, libelle and valeur are always written; a null source value is replaced
			// by the fixed placeholder text so the structure stays complete.
			if (anomaly.getFieldId() != null) {
				writer.writeStartElement("identifiant");
				writer.writeCharacters(anomaly.getFieldId());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("identifiant");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (anomaly.getFieldLabel() != null) {
				writer.writeStartElement("libelle");
				writer.writeCharacters(anomaly.getFieldLabel());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("libelle");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (anomaly.getFieldValue() != null) {
				writer.writeStartElement("valeur");
				writer.writeCharacters(anomaly.getFieldValue());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("valeur");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			// Closes rubrique_declenchante, then valeurs, then envoi_anomalie.
			writer.writeEndElement();
			writer.writeEndElement();

			writer.writeEndElement();

		}
		// Closes the envoi element opened in serializeEnvoiIdentification; this line runs even
		// when there are no file anomalies, so this method must always follow the other two envoi
		// steps.
		writer.writeEndElement();

	}

	/**
	 * Calculates the number of sub-context for each <br>
	 * subtype of the context passed as a parameter <br>
	 * <br>
	 * 
	 * @param context
	 *            Context
	 * @return number of sub-contexts
	 */
	private Map<String, Integer> calculateSubContextNumber(Context context) {

		int subcount = 0;
		List<Context> contextChildren = context.getContextChildren();
		Map<String, Integer> contextSerialisationNameToContextNumber = new HashMap<String, Integer>();
		// Seeding every sub-context name the descriptor allows with 0 makes the map list names
		// that have no children too; the loop then counts each child under its name. Example:
		// allowed names {salarie} with 3 salarie children give {salarie=3}.
		Set<String> directSubContextSerializationNames = reportLogger
				.geReportContextDescriptor()
				.getDirectSubContextSerializationNames(context);
		for (String directSubContextSerializationName : directSubContextSerializationNames) {
			contextSerialisationNameToContextNumber.put(
					directSubContextSerializationName, new Integer(0));
		}
		for (Context subcontext : contextChildren) {
			// The lookup expects each child's name to be one of the seeded keys; the unboxed count
			// is stored back plus one.
			subcount = contextSerialisationNameToContextNumber.get(subcontext
					.getName());

			contextSerialisationNameToContextNumber.put(subcontext.getName(),
					subcount + 1);
		}
		return contextSerialisationNameToContextNumber;
	}

	/**
	 * Serializes a second-level context (declaration) block
	 * @param secondLevelContext The second-level context
	 * @throws XMLStreamException If error
	 */
	private void serializeSecondLevelContext(Context secondLevelContext)
			throws XMLStreamException {

		List<ContextField> categories = secondLevelContext.getContextFields();
		String rangDeclaration = Integer.toString(secondLevelContext.getRank());
		// The counters are zeroed and refilled for this declaration, so the bloquant and
		// non-bloquant totals written below cover its own anomalies plus those of the two levels
		// beneath it.
		nbAnoBloquante = 0;
		nbAnoNonbloquante = 0;
		calculatesBlockingAndNoBlockingAnomaliesNumbers(secondLevelContext, 2);
		// Element names derive from the context name; a context named declaration yields
		// declaration, declaration_identification, declaration_bilan and declaration_contenu.
		writer.writeStartElement(secondLevelContext.getName());

		writer.writeStartElement(secondLevelContext.getName()
				+ "_identification");
		writer.writeStartElement("rang");
		writer.writeCharacters(rangDeclaration);
		writer.writeEndElement();

		ContextField contextFieldSiren = null;
		ContextField contextFieldNicSiege = null;
		ContextField contextFieldNicAffection = null;
		// Every field except the three identifiers is written in list order under its
		// serialization name; the three are held back and written afterwards in a fixed order.
		for (ContextField contextField : categories) {
			
			if (contextField.getReportSerializationName()
					.equals("nic_siege")) {
				contextFieldNicSiege = contextField;
			} else if (contextField.getReportSerializationName().equals(
					"nic_affectation")) {
				contextFieldNicAffection = contextField;
			} else if (contextField.getReportSerializationName().equals(
					"SIREN")) {
				contextFieldSiren = contextField;
			} else {
				writer.writeStartElement(contextField
						.getReportSerializationName());
				writer.writeCharacters(contextField.getValue());
				writer.writeEndElement();
			}
		}
		
		// SIREN, nic_siege and nic_affectation are always present; when a field is missing, an
		// empty element is written instead.
		if(contextFieldSiren == null){
			writer.writeStartElement("SIREN");
			writer.writeCharacters("");
			writer.writeEndElement();
		} else {
			writer.writeStartElement(contextFieldSiren
					.getReportSerializationName());
			writer.writeCharacters(contextFieldSiren.getValue());
			writer.writeEndElement();
		}

		if (contextFieldNicSiege == null) {
			writer.writeStartElement("nic_siege");
			writer.writeCharacters("");
			writer.writeEndElement();
		} else {
			writer.writeStartElement(contextFieldNicSiege
					.getReportSerializationName());
			writer.writeCharacters(contextFieldNicSiege.getValue());
			writer.writeEndElement();
		}

		if (contextFieldNicAffection == null) {
			writer.writeStartElement("nic_affectation");
			writer.writeCharacters("");
			writer.writeEndElement();
		} else {
			writer.writeStartElement(contextFieldNicAffection
					.getReportSerializationName());
			writer.writeCharacters(contextFieldNicAffection.getValue());
			writer.writeEndElement();
		}
		// Closes the _identification element.
		writer.writeEndElement();

		writer.writeStartElement(secondLevelContext.getName() + "_bilan");
		writer.writeStartElement("etat");

		// OK requires no blocking anomaly in this declaration's counted levels, a valid context,
		// and a last root-level anomaly whose code is not LIM000; a declaration can therefore be
		// KO because of a file-level anomaly.
		if (nbAnoBloquante == 0 && secondLevelContext.isValid()
				&& !(report.getAnomalies().size() > 0 && "LIM000".equals( report.getAnomalies().get(report.getAnomalies().size()-1).getCode()))) {
			writer.writeCharacters("OK");
		} else {
			writer.writeCharacters("KO");
		}
		writer.writeEndElement();

		// _contenu sits inside _bilan, after etat.
		writer.writeStartElement(secondLevelContext.getName() + "_contenu");

		Map<String, Integer> reportSerializationNameToNumberInContext = calculateSubContextNumber(secondLevelContext);

		// An empty map means the descriptor gives no sub-context name for this level; the
		// exception stops serialization with this declaration's elements still open.
		if (reportSerializationNameToNumberInContext.isEmpty()) {
			throw new IllegalStateException(
					"The norm model should have a third level context for the second level one.");
		}

		// Uses the first key the HashMap yields as the third-level name; the plural element adds
		// "s" (salarie becomes salaries), and the value written is the total number of children,
		// not that key's own count.
		String thirdLevelContextReportSerializationName = reportSerializationNameToNumberInContext
				.keySet().iterator().next();
		writer.writeStartElement(thirdLevelContextReportSerializationName + "s");
		writer.writeCharacters(Integer.toString(secondLevelContext
				.getContextChildren().size()));
		writer.writeEndElement();
		// Counted for every declaration but written only when the third-level name is salarie.
		int nbcontrats = getNumberContracts(secondLevelContext);
		if(thirdLevelContextReportSerializationName.equals("salarie")){
			writer.writeStartElement("contrats");
			writer.writeCharacters(new Integer(nbcontrats).toString());
			writer.writeEndElement();
		}
		// Closes _contenu; the two declaration_compteurs blocks follow inside _bilan.
		writer.writeEndElement();

		writer.writeStartElement("declaration_compteurs");
		writer.writeStartElement("categorie");
		writer.writeCharacters("bloquant");
		writer.writeEndElement();
		writer.writeStartElement("nombre");
		writer.writeCharacters(Integer.toString(nbAnoBloquante));
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("declaration_compteurs");
		writer.writeStartElement("categorie");
		writer.writeCharacters("non-bloquant");
		writer.writeEndElement();
		writer.writeStartElement("nombre");
		writer.writeCharacters(Integer.toString(nbAnoNonbloquante));
		writer.writeEndElement();
		writer.writeEndElement();

		// Closes the _bilan element.
		writer.writeEndElement();

		List<Anomaly> anomalies = secondLevelContext.getAnomalies();
		
		// The declaration's own anomalies are ordered by DsnAnomalyComparator before writing;
		// Collections.sort reorders the very list object getAnomalies returned.
		Collections.sort(anomalies, new DsnAnomalyComparator());
		
		for (Anomaly currentAnomaly : anomalies) {
			
			// A null or empty code or message becomes "", so writeCharacters never receives null
			// for these two values.
			String codeAnomalie = (currentAnomaly.getCode()== null || "".equals(currentAnomaly.getCode()))? "" : currentAnomaly.getCode();
			String bloquantAnomalie = !currentAnomaly.isBlocking()?"non-bloquant": "bloquant";
			String messageAnomalie = (currentAnomaly.getMessage() == null || "".equals(currentAnomaly.getMessage()))? "" : currentAnomaly.getMessage();
			String numeroLigneAnomalie = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());
			
			writer.writeStartElement("declaration_anomalie");
			writer.writeStartElement("description");
			writer.writeStartElement("code");
			writer.writeCharacters(codeAnomalie);
			writer.writeEndElement();
			writer.writeStartElement("categorie");
			writer.writeCharacters(bloquantAnomalie);
			writer.writeEndElement();
			writer.writeStartElement("message");
			writer.writeCharacters(messageAnomalie);
			writer.writeEndElement();
			
			// numeroLigneAnomalie is always computed but written only for a non-zero line number.
			if (currentAnomaly.getFieldLocalizer().getLineNumber() != 0) {
				writer.writeStartElement("numero_ligne");
				
				writer.writeCharacters(numeroLigneAnomalie);
				writer.writeEndElement();
			}
			writer.writeStartElement("nombre");
			writer.writeCharacters(Integer.toString(currentAnomaly.getNumber()));
			writer.writeEndElement();
			// Closes description; valeurs follows.
			writer.writeEndElement();

			/* Entering values that generated the anomaly */
			writer.writeStartElement("valeurs");
			writer.writeStartElement("rubrique_declenchante");
			if (currentAnomaly.getFieldId() != null) {
				writer.writeStartElement("identifiant");
				writer.writeCharacters(currentAnomaly.getFieldId());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("identifiant");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (currentAnomaly.getFieldLabel() != null) {
				writer.writeStartElement("libelle");
				writer.writeCharacters(currentAnomaly.getFieldLabel());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("libelle");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (currentAnomaly.getFieldValue() != null) {
				writer.writeStartElement("valeur");
				writer.writeCharacters(currentAnomaly.getFieldValue());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("valeur");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			writer.writeEndElement();
			writer.writeEndElement();

			// Closes declaration_anomalie; these declaration-level entries carry no environnement
			// block.
			writer.writeEndElement();
		}
		
		List<Context> employeeContexts = secondLevelContext.getContextChildren();
		
		// For each employee, its own anomalies come first, then those of each of its children in
		// order; every child is passed whatever its block id, unlike in the contract count.
		for (Context employeeContext : employeeContexts) {
			//Process employee anomalies first
			serializesDeclarationAnomalies(thirdLevelContextReportSerializationName, employeeContext, null);
			
			List<Context> contractContexts = employeeContext.getContextChildren();
			for(Context contractContext : contractContexts){
				serializesDeclarationAnomalies(thirdLevelContextReportSerializationName, employeeContext, contractContext);
			}
		}

		// Closes the declaration element itself.
		writer.writeEndElement();
	}

	/**
	 * Serializes the anomalies of an employee context, or of one of its
	 * contract contexts when given, with the employee environment
	 */
	private void serializesDeclarationAnomalies(String contextReportSerializationName,
			Context employeeContext, Context contractContext) throws XMLStreamException {
		// Employee fields feed the environnement in both kinds of call, while contractContext
		// decides whose anomalies are written and adds the contract fields.
		List<ContextField> employeeContextFields = employeeContext.getContextFields();
		List<Anomaly> anomalies;
		if(contractContext == null){
			anomalies = employeeContext.getAnomalies();
		} else {
			anomalies = contractContext.getAnomalies();
		}
		// Same description and valeurs layout as the declaration-level anomalies, but without
		// sorting.
		for (Anomaly currentAnomaly : anomalies) {
	
			String codeAnomalie = (currentAnomaly.getCode()== null || "".equals(currentAnomaly.getCode()))? "" : currentAnomaly.getCode();
			String bloquantAnomalie = !currentAnomaly.isBlocking()?"non-bloquant": "bloquant";
			String messageAnomalie = (currentAnomaly.getMessage() == null || "".equals(currentAnomaly.getMessage()))? "" : currentAnomaly.getMessage();
			String numeroLigneAnomalie = String.valueOf(currentAnomaly.getFieldLocalizer().getLineNumber());
			
			writer.writeStartElement("declaration_anomalie");
			writer.writeStartElement("description");
			writer.writeStartElement("code");
			writer.writeCharacters(codeAnomalie);
			writer.writeEndElement();
			writer.writeStartElement("categorie");
			writer.writeCharacters(bloquantAnomalie);
			writer.writeEndElement();
			writer.writeStartElement("message");
			writer.writeCharacters(messageAnomalie);
			writer.writeEndElement();
			
			if (currentAnomaly.getFieldLocalizer().getLineNumber() != 0) {
				writer.writeStartElement("numero_ligne");
				
				writer.writeCharacters(numeroLigneAnomalie);
				writer.writeEndElement();
			}
			
			writer.writeStartElement("nombre");
			writer.writeCharacters(Integer.toString(currentAnomaly.getNumber()));
			writer.writeEndElement();
			writer.writeEndElement();

			/* Entering values that generated the anomaly */
			writer.writeStartElement("valeurs");
			writer.writeStartElement("rubrique_declenchante");
			if (currentAnomaly.getFieldId() != null) {
				writer.writeStartElement("identifiant");
				writer.writeCharacters(currentAnomaly.getFieldId());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("identifiant");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (currentAnomaly.getFieldLabel() != null) {
				writer.writeStartElement("libelle");
				writer.writeCharacters(currentAnomaly.getFieldLabel());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("libelle");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			if (currentAnomaly.getFieldValue() != null) {
				writer.writeStartElement("valeur");
				writer.writeCharacters(currentAnomaly.getFieldValue());
				writer.writeEndElement();
			} else {
				writer.writeStartElement("valeur");
				writer.writeCharacters("rubrique absente dans le fichier");
				writer.writeEndElement();
			}

			writer.writeEndElement();
			writer.writeEndElement();
			
			// environnement is written only when the anomaly names a field id; otherwise the entry
			// ends after valeurs.
			if (currentAnomaly.getFieldId() != null) {
				writer.writeStartElement("environnement");
	
				// The environment element takes the third-level name passed in, e.g. salarie, with
				// a fixed origine attribute.
				writer.writeStartElement(contextReportSerializationName);
				writer.writeAttribute("origine", "DSN");
				
				// All values start as "" so that absent or null fields suppress their element;
				// rang is the rank converted to a string, never empty, and is therefore always
				// written.
				String nir  = "",
				nomUsage    = "",
				nomFamille  = "",
				prenoms     = "",
				sexe        = "",
				dateNaissance = "",
				lieuNaissance = "",
				codePays    = "",
				matricule    = "",
				rang = String.valueOf(employeeContext.getRank()),
				ntt = "",
				dateDebutContrat = "",
				numeroContrat = "";
				
				// Each name is tested independently; for a repeated name the last non-null value
				// wins.
				for (ContextField employeeContextField : employeeContextFields) {
					
					if(employeeContextField.getReportSerializationName().equals("NIR") && employeeContextField.getValue() != null){
				    	nir = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("nom_usage") && employeeContextField.getValue() != null){
				    	nomUsage = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("nom_famille") && employeeContextField.getValue() != null){
				    	nomFamille = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("prenoms") && employeeContextField.getValue() != null){
				    	prenoms = employeeContextField.getValue().trim();
				    }

				    if(employeeContextField.getReportSerializationName().equals("sexe") && employeeContextField.getValue() != null){
				    	sexe = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("date_naissance") && employeeContextField.getValue() != null){
				    	dateNaissance = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("lieu_naissance") && employeeContextField.getValue() != null){
				    	lieuNaissance = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("code_pays") && employeeContextField.getValue() != null){
				    	codePays = employeeContextField.getValue().trim();
				    }
				    if(employeeContextField.getReportSerializationName().equals("matricule") && employeeContextField.getValue() != null){
				    	matricule = employeeContextField.getValue().trim();
				    }

					if(employeeContextField.getReportSerializationName().equals("NTT") && employeeContextField.getValue() != null){
						ntt = employeeContextField.getValue().trim();
					}
				}
				
				// Contract fields are read only when a contract context was passed, so
				// employee-level entries never get a contrat block.
				if(contractContext !=null){
					List<ContextField> contractContextFields = contractContext.getContextFields();
					for(ContextField field : contractContextFields){
						if(field.getReportSerializationName().equals(ConfigurationNeorau.REPORT_RUB_SALARIE_DATE_DEBUT_CONTRAT) && field.getValue() != null){
							dateDebutContrat = field.getValue().trim();
						}
						if(field.getReportSerializationName().equals(ConfigurationNeorau.REPORT_RUB_SALARIE_DATE_NUMERO_CONTRAT) && field.getValue() != null){
							numeroContrat = field.getValue().trim();
						}
					}
				}
				// Identifier choice: NIR when present, else NTT, else a NIR element holding the
				// placeholder text.
				if (!"".equals(nir)) {
					writer.writeStartElement("NIR");
					writer.writeCharacters(nir);
					writer.writeEndElement();
				} else if (!"".equals(ntt)){
					writer.writeStartElement("NTT");
					writer.writeCharacters(ntt);
					writer.writeEndElement();					
				}else {
					writer.writeStartElement("NIR");
					writer.writeCharacters("rubrique absente dans le fichier");
					writer.writeEndElement();
				}

				if (!"".equals(nomFamille)) {
					writer.writeStartElement("nom_famille");
					writer.writeCharacters(nomFamille);
					writer.writeEndElement();
				}

				if (!"".equals(nomUsage)) {
					writer.writeStartElement("nom_usage");
					writer.writeCharacters(nomUsage);
					writer.writeEndElement();
				}

				if (!"".equals(prenoms)) {
					writer.writeStartElement("prenoms");
					writer.writeCharacters(prenoms);
					writer.writeEndElement();
				}

				if (!"".equals(sexe)) {
					writer.writeStartElement("sexe");
					writer.writeCharacters(sexe);
					writer.writeEndElement();
				}

				if (!"".equals(dateNaissance)) {
					writer.writeStartElement("date_naissance");
					writer.writeCharacters(dateNaissance);
					writer.writeEndElement();
				}

				if (!"".equals(lieuNaissance)) {
					writer.writeStartElement("lieu_naissance");
					writer.writeCharacters(lieuNaissance);
					writer.writeEndElement();
				}
				if (!"".equals(codePays)) {
					writer.writeStartElement("code_pays");
					writer.writeCharacters(codePays);
					writer.writeEndElement();
				}
				if (!"".equals(matricule)) {
					writer.writeStartElement("matricule");
					writer.writeCharacters(matricule);
					writer.writeEndElement();
				}
				if (!"".equals(rang)) {
					writer.writeStartElement("rang");
					writer.writeCharacters(rang);
					writer.writeEndElement();
				}
				// Closes the third-level environment element; contrat, when written, becomes its
				// sibling inside environnement.
				writer.writeEndElement();
				
				// A contrat block appears only when a start date was found; num_contrat is then
				// always written, with placeholder text if the number is missing.
				if (!"".equals(dateDebutContrat)) {
					writer.writeStartElement("contrat");
					
					writer.writeStartElement("date_debut_contrat");
					writer.writeCharacters(dateDebutContrat);
					writer.writeEndElement();
					writer.writeStartElement("num_contrat");
					if (!"".equals(numeroContrat)) {
						writer.writeCharacters(numeroContrat);
					} else {
						writer.writeCharacters("rubrique absente dans le fichier");
					}
					writer.writeEndElement();
					writer.writeEndElement();
				} 
							
				// Closes environnement.
				writer.writeEndElement();
			}
	
			// Closes declaration_anomalie.
			writer.writeEndElement();
		}		
	}

	/**
	 * Calculates the number of blocking and non-blocking anomalies
	 * @param secondLevelContext The context to start from
	 * @param level The level of the context
	 */
	private void calculatesBlockingAndNoBlockingAnomaliesNumbers(
			Context secondLevelContext, int level) {
		
		// Each anomaly adds its getNumber to the one counter chosen by isBlocking; the counters
		// are never reset here.
		List<Anomaly> anomalies = secondLevelContext.getAnomalies();
		for (Anomaly anomaly : anomalies) {
			if (!anomaly.isBlocking()) {
				nbAnoNonbloquante += anomaly.getNumber();
			} else {
				nbAnoBloquante += anomaly.getNumber();
			}
		}
		
		// Recursion continues while level is at most 3. A start at level 2 visits the context (2),
		// its children (3) and grandchildren (4); level 4 contexts add their anomalies, but their
		// children are not visited.
		if (level <= 3) {
			List<Context> subContexts = secondLevelContext.getContextChildren();
			for (Context context : subContexts) {
				calculatesBlockingAndNoBlockingAnomaliesNumbers(context, level +1);
			}
		} else {
			return ;
		}
	}
	/**
	 * Writes the file footer
	 * @throws XMLStreamException If an error occurs
	 */
	private void serializeFooter() throws XMLStreamException {

		// Closes rapport, the only element still open by this point, then ends the document and
		// flushes buffered output.
		writer.writeEndElement();
		writer.writeEndDocument();

		writer.flush();
	}
	
	/**
	 * Counts the contract blocks (S21.G00.40) under the employees of a declaration
	 */
	private int getNumberContracts(Context declarationContext){
		List<Context> subContexts = declarationContext.getContextChildren();
		// Counts grandchildren whose block qualified id matches exactly; an employee with two such
		// children and one other child contributes 2. Only these two levels are examined.
		int nbcontrat = 0;
		for(Context subContext : subContexts){
			List<Context> contexteNiveauTrois = subContext.getContextChildren();
			for(Context contexte : contexteNiveauTrois){
				if(contexte.getblockQualifiedId().equals("S21.G00.40")){
					nbcontrat++;
				}
			}

		}
		
		return nbcontrat;

	}
	
	
}
