/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** Writes a report as a plain XML list of its anomalies, context by context. */
public class GenericXMLReportSerializer implements IReportSerializer {

    @Override
    public void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix, String namespace,
            StandardAccessor modelAccessor) throws SerializationException {
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
            String prefix = namespacePrefix == null ? "" : namespacePrefix;
            String uri = namespace == null ? "" : namespace;
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(prefix, "rapport", uri);
            if (namespace != null) {
                writer.writeNamespace(prefix, uri);
            }
            String id = reportLogger.getCustomAttributeValue(IReportLogger.VALIDATION_ID_ATTRIBUTE_KEY);
            if (id != null) {
                writer.writeAttribute("identifiant", id);
            }
            writer.writeAttribute("norme", String.valueOf(modelAccessor.getStandard().getDescription()));
            writeContext(writer, prefix, uri, reportLogger.getReport().getRootContext());
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new SerializationException(e);
        }
    }

    private void writeContext(XMLStreamWriter writer, String prefix, String uri, Context context) throws XMLStreamException {
        writer.writeStartElement(prefix, "contexte", uri);
        writer.writeAttribute("nom", context.getName());
        writer.writeAttribute("rang", Integer.toString(context.getRank()));
        writer.writeAttribute("valide", Boolean.toString(context.isValid()));
        for (Anomaly anomaly : context.getAnomalies()) {
            writer.writeStartElement(prefix, "anomalie", uri);
            writer.writeAttribute("code", anomaly.getCode());
            writer.writeAttribute("bloquant", Boolean.toString(anomaly.isBlocking()));
            writer.writeAttribute("ligne", Integer.toString(anomaly.getFieldLocalizer().getLineNumber()));
            if (anomaly.getFieldId() != null) {
                writer.writeAttribute("rubrique", anomaly.getFieldId());
            }
            if (anomaly.getFieldValue() != null) {
                writer.writeAttribute("valeur", anomaly.getFieldValue());
            }
            writer.writeCharacters(anomaly.getMessage() == null ? "" : anomaly.getMessage());
            writer.writeEndElement();
        }
        for (Context child : context.getContextChildren()) {
            writeContext(writer, prefix, uri, child);
        }
        writer.writeEndElement();
    }

    @Override
    public IReportLogger getReportLogger(Standard standard, boolean calculateContextsDuringParsing, OptionMap options) {
        return new GenericReportLogger(standard, calculateContextsDuringParsing, options);
    }
}
