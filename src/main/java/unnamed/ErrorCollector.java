/*
 * Records every XSL transformation callback as a coded CDA2PDFException instead of throwing, so
 * the caller inspects the list after transforming: 2000 or 2001 for warnings, 2002 for errors,
 * 2003 for fatal errors.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public final class ErrorCollector
	implements ErrorListener {
	
	public final List<CDA2PDFException> errors = new ArrayList<>();

	@Override
	public final void warning (TransformerException exception) {
		// Only a warning with exactly this message gets 2000; a null message goes to 2001.
		if (exception.getMessage() != null && exception.getMessage().equals("document contains invalid format structure")) {
			errors.add(new CDA2PDFException(2000, "document contains invalid format structure", exception));
		} else {
			errors.add(new CDA2PDFException(2001, "transformation warning " + exception.getMessage(), exception));
		}
	}
	
	@Override
	public final void error (TransformerException exception) {
		errors.add(new CDA2PDFException(2002, "transformation error " + exception.getMessage(), exception));
	}
	
	@Override
	public final void fatalError (TransformerException exception) {
		errors.add(new CDA2PDFException(2003, "transformation fatal error " + exception.getMessage(), exception));
	}
}
