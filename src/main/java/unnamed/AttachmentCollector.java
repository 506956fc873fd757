/*
 * Normalises a PDF attachment onto A4 pages in two passes. export loads the source with PDFBox and
 * rejects it when the page layout reports an oversized page. It then records one PageSetup per
 * page in attachment.pages under 1-based keys, combining the media box shape, the /Rotate entry
 * read through the lowagie PdfReader and the layout orientation. buildPdf reads those setups back
 * through Attachment.getPage, so it can only run after that loop has filled them. It centres,
 * scales and turns each page on a portrait or rotated A4 sheet and returns the new PDF bytes,
 * which export stores on the attachment.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class AttachmentCollector {

	AttachmentCollector() {}

	/**
	 * Lombok's SneakyThrows lets CDA2PDFException escape without a throws clause; the 20002, 20003
	 * and 20004 exceptions raised inside the try are not IOExceptions, so they pass the catch
	 * unchanged.
	 */
	@SneakyThrows
	final void export(CDA2PDFBuilder builder, Attachment attachment, byte[] pdfSource) {
		
		try {
			final PDDocument pdfDocument = PDDocument.load(pdfSource);
			attachment.pageCount = pdfDocument.getNumberOfPages();
			
			final PageLayout pageLayout = new LandscapePageLayout();
			int incorrectPageLayoutNumber = pageLayout.findOversizedPage(pdfDocument);
			// A positive result aborts before any page is recorded and puts that number in the
			// message; zero or a negative value lets the document through.
			if(incorrectPageLayoutNumber > 0) {
				throw new CDA2PDFException(20002, "Attachment format not supported (page " + incorrectPageLayoutNumber + ")");
			}
			
			// Erfasse für jede Seite Format- und Orientierungsdaten
			final PdfReader reader = new PdfReader(pdfSource);
			for (int i = 0; i < pdfDocument.getNumberOfPages(); i++) {
				final PDPage page = pdfDocument.getPage(i);
				
				// Ermittle die natürliche Orientierung der Seite
				final PdfDictionary pageDictionary = reader.getPageN(i + 1);
				final PdfNumber rotationNumber = pageDictionary.getAsNumber(PdfName.ROTATE);
				// A missing /Rotate counts as 0; other values are kept as written and not
				// normalised, so for example -90 matches none of the 90 or 270 tests below.
				final int naturalRotationValue = (rotationNumber != null) ? rotationNumber.intValue() : 0;

				final Orientation layoutOrientation = pageLayout.getOrientation();
				final Orientation naturalOrientation;
				final PDRectangle mediaBox = page.getMediaBox();
				// Only strictly wider than tall counts as landscape, so a square page is PORTRAIT.
				if(mediaBox.getWidth() > mediaBox.getHeight()) {
					naturalOrientation = Orientation.LANDSCAPE;
				} else {
					naturalOrientation = Orientation.PORTRAIT;
				}
				
				Orientation pageOrientation;
				// First match wins. Under a landscape-family layout, a portrait sheet stays
				// PORTRAIT at rotation 0 and becomes LANDSCAPE at 90, a landscape sheet is always
				// LANDSCAPE, and a portrait sheet at 180 or 270 falls to the final PORTRAIT. Under
				// a portrait-family layout only rotation 270 gives PORTRAIT; everything else,
				// including an unrotated 595 x 842 page, becomes LANDSCAPE. A layout in neither
				// family yields PORTRAIT.
				if (isLandscapeOrientation(layoutOrientation) && naturalOrientation == Orientation.PORTRAIT && naturalRotationValue == 0) {
					pageOrientation = Orientation.PORTRAIT;					
				} else if (isLandscapeOrientation(layoutOrientation) && naturalOrientation == Orientation.PORTRAIT && naturalRotationValue == 90)	{
					pageOrientation = Orientation.LANDSCAPE;
				} else if (isLandscapeOrientation(layoutOrientation) && naturalOrientation == Orientation.LANDSCAPE) {
					pageOrientation = Orientation.LANDSCAPE;
				} else if (isPortraitOrientation(layoutOrientation) && naturalRotationValue == 270) {
					pageOrientation = Orientation.PORTRAIT;
				} else if (isPortraitOrientation(layoutOrientation)) {					
					pageOrientation = Orientation.LANDSCAPE;
				} else {
					pageOrientation = Orientation.PORTRAIT;				
				}

				// Bei deaktivierter Formatauflösung immer Hochformat
				if (pageOrientation == Orientation.LANDSCAPE && builder.isDisableFormatResolving()) {
					pageOrientation = Orientation.PORTRAIT;
				}
				
				// Erzeuge Laufzeit-Seitenkonfiguration
				PageSetup pageSetup = new PageSetup(
					layoutOrientation,             // Orientierung laut Seitenlayout
					pageOrientation,               // Ermittelte Seitenausrichtung
					naturalOrientation,            // Breite > Höhe: LANDSCAPE, sonst PORTRAIT
					naturalRotationValue,	       // Rotationsgrad
					mediaBox.getWidth(),           // Seitenbreite
					mediaBox.getHeight());         // Seitenhöhe
				
				int pageNumber = i + 1;
				// Keys are 1-based to match getPage in the second loop and in buildPdf; running
				// export twice on the same Attachment fails with 20003 at page 1.
				if(attachment.pages.containsKey(pageNumber)) {
					throw new CDA2PDFException(20003, "Page already processed");
				}
				attachment.pages.put(pageNumber, pageSetup);
			}
			
			int horizontalPages = 0;
			// Counts pages that are wide on their own and not turned sideways (rotation 0 or 180).
			// Example: two 842 x 595 pages at rotation 0 and one 595 x 842 page give 2 of 3, so
			// allPagesHorizontal is false; a document without pages gives 0 == 0 and counts as all
			// horizontal.
			for (int i = 1; i <= pdfDocument.getNumberOfPages(); ++i) {
				final PageSetup pageSetup = attachment.getPage(i);
				if(pageSetup.naturalOrientation == Orientation.LANDSCAPE &&
						(pageSetup.rotation == 0 || pageSetup.rotation == 180)) {
					horizontalPages++;
				}
			}
			final boolean allPagesHorizontal = (pdfDocument.getNumberOfPages() == horizontalPages);
			// Both readers are closed before buildPdf, which opens its own reader on the same
			// bytes.
			pdfDocument.close();
			reader.close();				
	
			// setPdfBytes clones the array, so the returned bytes are not shared with the
			// attachment.
			attachment.setPdfBytes(this.buildPdf(builder, pdfSource, attachment, allPagesHorizontal));
			
		} catch (IOException e) {
			throw new CDA2PDFException(6000, "AttachmentExporter: Unable to open pdf file", e);
		}
	}
	
	@SneakyThrows
	private byte[] buildPdf (
		CDA2PDFBuilder builder,
		byte[] sourcePdf,
		Attachment attachment,
		boolean allPagesHorizontal
	) {
		try {
			// The writer is bound to the document before it opens; everything is written into
			// baos, whose contents become the result.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfReader pdfReader = new PdfReader(sourcePdf);
			Document pdfDocument = new Document();
			PdfWriter pdfWriter = PdfWriter.getInstance(
				pdfDocument,
				baos);

			// Verarbeite alle Seiten
			for (int i = 1; i <= pdfReader.getNumberOfPages(); ++i) {	
				// Positioniere jede Seite des Anhangs zentriert auf
				// einer neuen A4-Seite des PDF-Dokumentes.
				final PageSetup pageSetup = attachment.getPage(i);
				
				// Portrait A4 (595 x 842 points) for portrait pages and for landscape pages at
				// rotation 270, otherwise A4 turned to 842 x 595. The size is set before open and
				// newPage because it applies to the next page started.
				if (pageSetup.pageOrientation == Orientation.PORTRAIT || pageSetup.pageOrientation == Orientation.INVERTEDPORTRAIT || 
						(pageSetup.pageOrientation == Orientation.LANDSCAPE && pageSetup.rotation == 270)) {
				      pdfDocument.setPageSize(PageSize.A4);
				} else {
					  pdfDocument.setPageSize(PageSize.A4.rotate());
				} 
					
				// Opening lazily inside the loop gives the first sheet the first page's size.
				if (!pdfDocument.isOpen()){
					pdfDocument.open();
				}
				
				pdfDocument.newPage();
				// The source page becomes a template wrapped in an Image, so it can be placed,
				// scaled and rotated as one unit.
				Image image = Image.getInstance( pdfWriter.getImportedPage(pdfReader, i) );
				LayoutParams params = builder.getLayoutParams();
				Margins margin = params.margins;	
				// Because && binds tighter than ||, the ternary gives false when either holds: the
				// page is not PORTRAIT, its rotation is neither 90 nor 270 and the layout is not
				// portrait-family; or the media box is taller than wide at rotation 90 with format
				// resolving on. Otherwise it gives true. Example: a LANDSCAPE page at rotation 0
				// under a LANDSCAPE layout gives false.
				boolean isLandscape = (pageSetup.pageOrientation != Orientation.PORTRAIT && pageSetup.rotation != 90 
						&& pageSetup.rotation != 270 && (pageSetup.layoutOrientation != Orientation.PORTRAIT 
						&& pageSetup.layoutOrientation != Orientation.INVERTEDPORTRAIT) || (pageSetup.pageWidth < pageSetup.pageHeight 
						&& pageSetup.rotation == 90 && !builder.isDisableFormatResolving())) ? false : true;
				
				// When every page is wide and unrotated, the choice rests only on the builder
				// flag.
				if (allPagesHorizontal) {
					isLandscape = builder.isDisableFormatResolving();
				}
					
				float scaleFactor = 0;
				float xImage = 0;
				float yImage = 0;

				// The target box is portrait A4 less the margins. For a rotation other than 0 or
				// 180 with resolving on, page width and height are swapped because the page shows
				// turned. The smaller ratio makes it fit both ways. Example with 36-point margins:
				// box 523 x 770, page 842 x 595 at rotation 0 gives min(0.621, 1.294) = 0.621,
				// about 523 x 370, placed at x 36, y about 236.
				if(isLandscape) {
					final float finalWidth = PageSize.A4.getWidth() - margin.leftMargin - margin.rightMargin;
					final float finalHeight = PageSize.A4.getHeight() - margin.bottomMargin - margin.topMargin;
					
					float scaledWidth;
					float scaledHeight;
					if (pageSetup.rotation != 0 && pageSetup.rotation != 180 && !builder.isDisableFormatResolving()) {
						final float maxWidth = finalWidth / pageSetup.pageHeight;
						final float maxHeight = finalHeight / pageSetup.pageWidth;
						scaleFactor = Math.min(maxHeight, maxWidth);
						scaledWidth = pageSetup.pageHeight * scaleFactor;
						scaledHeight = pageSetup.pageWidth * scaleFactor;
					} else {
						final float maxWidth = finalWidth / pageSetup.pageWidth;
						final float maxHeight = finalHeight / pageSetup.pageHeight;
						scaleFactor = Math.min(maxHeight, maxWidth);
						scaledWidth = pageSetup.pageWidth * scaleFactor;
						scaledHeight = pageSetup.pageHeight * scaleFactor;
					}
					xImage = margin.leftMargin + ((finalWidth - scaledWidth) / 2);
					yImage = margin.bottomMargin + ((finalHeight - scaledHeight) / 2);

			    } else {
			    	// The box is A4 laid sideways: its width comes from the sheet height less
			    	// bottom and top margins, its height from the sheet width less left and right,
			    	// with x offset by bottomMargin and y by rightMargin; scaling follows the same
			    	// rule as above.
			    	final float finalWidth = PageSize.A4.getHeight() - margin.bottomMargin - margin.topMargin;
					final float finalHeight = PageSize.A4.getWidth() - margin.leftMargin - margin.rightMargin;
					
					float scaledWidth;
					float scaledHeight;
					if (pageSetup.rotation != 0 && pageSetup.rotation != 180 && !builder.isDisableFormatResolving()) {
						final float maxWidth = finalWidth / pageSetup.pageHeight;
						final float maxHeight = finalHeight / pageSetup.pageWidth;
						scaleFactor = Math.min(maxHeight, maxWidth);
						scaledWidth = pageSetup.pageHeight * scaleFactor;
						scaledHeight =	pageSetup.pageWidth * scaleFactor;
					} else {
						final float maxWidth = finalWidth / pageSetup.pageWidth;
						final float maxHeight = finalHeight / pageSetup.pageHeight;
						scaleFactor = Math.min(maxHeight, maxWidth);
						scaledWidth =	pageSetup.pageWidth * scaleFactor;
						scaledHeight = pageSetup.pageHeight * scaleFactor;
					}
					xImage = margin.bottomMargin + ((finalWidth - scaledWidth) / 2);
					yImage = margin.rightMargin + ((finalHeight - scaledHeight) / 2);
				}
					
			    image.setAbsolutePosition(xImage, yImage);
				// scalePercent takes percent, so 0.621 becomes 62.1. The factor is not capped at
				// 1, so pages smaller than the box are enlarged.
				image.scalePercent(scaleFactor * 100);
					
				// setRotation takes radians and branches are tried in order. PORTRAIT pages turn 0
				// under a LANDSCAPE layout, 90 degrees under PORTRAIT at rotation 270, else 180. A
				// LANDSCAPE page at rotation 90 turns 270 degrees; at rotation 0 it turns 0 under
				// a LANDSCAPE layout, or under PORTRAIT when all pages are horizontal, else -270,
				// the same turn as 90. SEASCAPE pages stay unturned; the rest get 270, -270 or 90
				// degrees.
				if (pageSetup.pageOrientation == Orientation.PORTRAIT) {
			        if (pageSetup.layoutOrientation == Orientation.LANDSCAPE) {
			        	image.setRotation(0);
			        } else if (pageSetup.layoutOrientation == Orientation.PORTRAIT && pageSetup.rotation == 270) {
			        	image.setRotation((float) Math.toRadians(90));
			         } else {
			 			image.setRotation((float) Math.toRadians(180));
			    	}
			    } else if (pageSetup.pageOrientation == Orientation.LANDSCAPE	&& pageSetup.rotation == 90)	{
				    image.setRotation((float) Math.toRadians(270));
				} else if (pageSetup.pageOrientation == Orientation.LANDSCAPE && pageSetup.rotation == 0	&& pageSetup.layoutOrientation == Orientation.LANDSCAPE) {
				   	image.setRotation(0);
				} else if (pageSetup.pageOrientation == Orientation.LANDSCAPE && pageSetup.rotation == 0	&& pageSetup.layoutOrientation == Orientation.PORTRAIT)	{
					if (allPagesHorizontal)	{
				        image.setRotation((float) Math.toRadians(0));
					} else { 
						image.setRotation((float) Math.toRadians(-270));
					}
			    } else if (pageSetup.pageOrientation == Orientation.SEASCAPE)	{
				    image.setRotation((float) Math.toRadians(0));
				} else if (pageSetup.pageOrientation == Orientation.LANDSCAPE && pageSetup.layoutOrientation == Orientation.INVERTEDPORTRAIT)	{
					image.setRotation((float) Math.toRadians(270));
				} else if (pageSetup.pageOrientation == Orientation.LANDSCAPE && pageSetup.rotation == 270) {
					image.setRotation((float) Math.toRadians(-270));
				} else {
					image.setRotation((float) Math.toRadians(90));
				}				
	            pdfDocument.add(image);
			}
			// The document is closed before baos is read, since closing writes the last page and
			// the file trailer.
			pdfDocument.close();
			pdfWriter.flush();
			pdfWriter.close();
			pdfReader.close();
			return baos.toByteArray();			
		} catch (DocumentException e) {
			throw new CDA2PDFException(6001, "AttachmentExporter: Unable to read pdf stream", e);
		} catch (IOException e) {
			throw new CDA2PDFException(6002, "AttachmentExporter: Unable to write pdf stream", e);
		}
	}

	/**
	 * LANDSCAPE and SEASCAPE form the landscape family; any other value, null included, is outside
	 * it.
	 */
	private static boolean isLandscapeOrientation(Orientation orientation) {
		return (orientation == Orientation.LANDSCAPE || orientation == Orientation.SEASCAPE);
	}

	/**
	 * PORTRAIT and INVERTEDPORTRAIT form the portrait family; any other value, null included, is
	 * outside it.
	 */
	private static boolean isPortraitOrientation(Orientation orientation) {
		return (orientation == Orientation.PORTRAIT || orientation == Orientation.INVERTEDPORTRAIT);
	}
}
