/*
 * Picks the root XSL template from the classpath: the vaccination one for vaccination CDAs, the
 * default otherwise. The stream is null if the resource is missing, and the caller must close it.
 */
package unnamed;

import java.io.InputStream;

public class XslExtractor {
	
	private static XslExtractor instance = null;
	
	public static InputStream getTemplateStream(byte[] cdaData) {
		if (instance == null) {
			instance = new XslExtractor();
		}
		
		final CdaParser cdaParser = new CdaParser(cdaData);
		InputStream result = null;
		if ( cdaParser.isVaccinationDocument() ) {
			result = XslExtractor.class.getResourceAsStream("/cda2pdf/trans/RootTemplateVaccination.xsl");
		} else {
			result = XslExtractor.class.getResourceAsStream("/cda2pdf/trans/RootTemplateDefault.xsl");
		}
			
		return result;
	}
}
