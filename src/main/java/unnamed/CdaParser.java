/*
 * Reads a CDA document into a DOM and keeps the root attribute of every templateId directly under
 * a ClinicalDocument element, in document order. Matching uses local-name(), so the namespace and
 * prefix do not matter. isVaccinationDocument answers from that list alone, after construction has
 * filled it.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class CdaParser {
	
	private static final XPathFactory xPathFactory = XPathFactory.newInstance();
	
	public final List<String> templateIds = new ArrayList<>();
	
	@SneakyThrows
	public CdaParser(byte[] cdaData) {
		
		final XPath xpath = xPathFactory.newXPath();
		try {
		    Document doc = parse(cdaData);
			
			// ClinicalDocument may sit at any depth, but only its direct templateId children
			// count; a templateId without a root attribute adds nothing.
			final XPathExpression epx = xpath.compile("//*[local-name()='ClinicalDocument']/*[local-name()='templateId']/@root");
			NodeList nl = (NodeList) epx.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0 ; i < nl.getLength() ; i++) {
				final Node node = nl.item(i);
				final String nodeValue = node.getNodeValue();
				this.templateIds.add(nodeValue);
			}
		} catch (XPathExpressionException e) {
			// Failures from parse keep their own codes 8001 to 8003, as they are not
			// XPathExpressionExceptions.
			throw new CDA2PDFException(8000, "Invalid xPath expression");
		}
	}
	
	/**
	 * Parses the CDA without external entities or DTDs. Failures become codes 8001 to 8003.
	 */
	static Document parse(byte[] cdaData) throws CDA2PDFException {
		final ByteArrayInputStream cdaDataStream = new ByteArrayInputStream(cdaData);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keine externen Entitäten oder DTDs laden
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not support one of these features makes setFeature throw
			// ParserConfigurationException, reported as 8001.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(cdaDataStream);
		} catch (ParserConfigurationException e) {
			throw new CDA2PDFException(8001, "Serious error in the xPath configuration");
		} catch (SAXException e) {
			throw new CDA2PDFException(8002, "SAX error or warning caused during parsing the cda document");
		} catch (IOException e) {
			throw new CDA2PDFException(8003, "I/O error caused during parsing the cda document");
		} finally {
			// Running in finally closes the stream on success and on every failure; closeQuietly
			// ignores errors while closing.
			IOUtils.closeQuietly(cdaDataStream);
		}
	}
	
	/**
	 * Exact string comparison against two template ids; an empty list or only other ids give
	 * false.
	 */
	public final boolean isVaccinationDocument() {
		if (	templateIds.contains("1.2.40.0.34.6.0.11.0.4") ||
				templateIds.contains("1.2.40.0.34.6.0.11.0.2") ) {
			return true;
		} else {
			return false;
		}
	}
}
