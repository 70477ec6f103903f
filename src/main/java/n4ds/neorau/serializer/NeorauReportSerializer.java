/*
 * Writes a validation report as XML to a caller-supplied stream. serialize wraps the stream in a
 * buffered UTF-8 writer and builds a StAX writer over it. It then hands that writer, the report
 * logger and the model accessor to NeorauXmlSerializer, which produces the content.
 * getReportLogger separately creates a DsnReportLogger from the standard, parsing flag and
 * options.
 */
package n4ds.neorau.serializer;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.impl.DsnReportLogger;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class NeorauReportSerializer implements IReportSerializer {

	
	public void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix, String namespace, StandardAccessor modelAccessor) throws SerializationException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// A null stream is reported before a missing factory, so only the first problem surfaces.
		if (outputStream == null || factory == null) {
			if (outputStream == null)
				throw new IllegalArgumentException("Couldn't create stream writer.");
			if (factory == null)
				throw new IllegalStateException("Couldn't get XML factory.");
		} else {
			try {
				// An unsupported encoding name raises UnsupportedEncodingException here.
				BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(outputStream, ConfigurationNeorau.REPORT_XML_ENCODING));
				XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(bos);
				NeorauXmlSerializer esSerializer = new NeorauXmlSerializer(xmlStreamWriter, reportLogger, modelAccessor);
				esSerializer.serialize();
				// Per the StAX contract this does not close the caller's stream, which stays owned
				// by the caller.
				xmlStreamWriter.close();
			} catch (XMLStreamException e) {
				// Both checked failures become SerializationException, the single exception type
				// declared by serialize.
				throw new SerializationException(e);
			} catch (UnsupportedEncodingException e) {
				throw new SerializationException(e);
			}

		}

	}

	/**
	 * Creates a new logger on each call.
	 */
	public IReportLogger getReportLogger(Standard theStandard, boolean calculateContextsDuringParsing, OptionMap optionsMap) {
		return new DsnReportLogger(theStandard, calculateContextsDuringParsing, optionsMap);
	}

}
