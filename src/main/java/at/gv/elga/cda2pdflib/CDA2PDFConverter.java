/*
 * Converts a CDA XML document into a PDF/A-3a file. The document is parsed, rendered by XSLT and
 * FOP with a stylesheet taken from the document itself, and the rendered pages are then split into
 * body pages and attachment placeholder pages. convertStream must run first, because it builds the
 * FOP factory and user agent that transformAndRender and renderXmlString reuse, and it stores the
 * parsed document that getCDAFilename reads. Placeholder pages get each attachment's rotation and
 * are overlaid with the attachment content. The body is then merged with the attachments by a
 * merger chosen from the builder's letter-service and unstructured-body settings, and metadata is
 * added last.
 */
package at.gv.elga.cda2pdflib;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.configuration.DefaultConfiguration;
import org.apache.fop.configuration.DefaultConfigurationBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import unnamed.Attachment;
import unnamed.CdaParser;
import unnamed.ErrorCollector;
import unnamed.HeaderFooterGenerator;
import unnamed.HelperParser;
import unnamed.LetterHeadMerger;
import unnamed.MetadataGenerator;
import unnamed.DefaultConversionSettings;
import unnamed.PdfMerger;
import unnamed.PdfMergerImpl;
import unnamed.UnstructuredBodyMerger;
import unnamed.UnstructuredBodyWithLetterHeadMerger;
import unnamed.XslExtractor;

public class CDA2PDFConverter
{

   private static final Logger logger = LogManager.getLogger(CDA2PDFConverter.class);
   private static final DefaultConversionSettings settings = new DefaultConversionSettings();
   /**
    * Shared by every converter instance, both as the FOP resource resolver for fonts and as the
    * XSLT URI resolver for stylesheet imports.
    */
   private static final ImportsResolver uriResolver = new ImportsResolver();

   private final TransformerFactory transformerFactory = TransformerFactory.newInstance();
   private final CDA2PDFBuilder builder;

   /**
    * Set during a conversion: fopFactory and userAgent come from convertStream and cdaDocument
    * from its parse step, so these hold the state of the last conversion run on this instance.
    */
   private Transformer transformer;
   private FopFactory fopFactory;
   private FOUserAgent userAgent;
   private HelperParser cdaDocument;

   public CDA2PDFConverter(CDA2PDFBuilder builder) {
      this.builder = builder;
   }

   /**
    * Public entry point; any CDA2PDFException is logged as a warning with its cause and turned
    * into a null result, so callers must check for null.
    */
   public ByteArrayOutputStream xmlToPdfPerXsl(InputStream cda2pdfstream)
   {
      try
      {
         return this.convertStream(cda2pdfstream);
      }
      catch (CDA2PDFException e)
      {
         logger.log(Level.WARN, e.getMessage(), e.getCause());
         return null;
      }
   }

   /**
    * Loads the FOP configuration from the classpath, builds the factory and user agent, reads the
    * whole input into memory, parses it and passes the bytes to convertDocument; codes 1023, 1000
    * and 1001 mark configuration, read and close failures.
    */
   private ByteArrayOutputStream convertStream(InputStream cda2pdfstream) throws CDA2PDFException
   {
      InputStream resourceAsStream;
      DefaultConfigurationBuilder cfgBuilder;
      DefaultConfiguration cfg;
      FopFactoryBuilder fopFactoryBuilder;

      resourceAsStream = this.getClass().getResourceAsStream("/cda2pdf/userconf.xml");
      try
      {
         // Registers the ImageIO plugins present on the classpath, so FOP can decode the image
         // formats they add.
         ImageIO.scanForPlugins();

         cfgBuilder = new DefaultConfigurationBuilder();
         cfg = cfgBuilder.build(resourceAsStream);

         // Relative URIs resolve against the working directory, while resource lookups go through
         // the shared resolver.
         fopFactoryBuilder = new FopFactoryBuilder(new File(".").toURI(), uriResolver);
         fopFactoryBuilder.setConfiguration(cfg);
         this.fopFactory = fopFactoryBuilder.build();

         this.userAgent = this.fopFactory.newFOUserAgent();
         // Accessibility tagging is switched on together with PDF/A-3a mode, because that level
         // requires a tagged document.
         this.userAgent.setAccessibility(true);
         this.userAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-3a");
         this.userAgent.setCreator("Example Organization");
         this.userAgent.setCreationDate(builder.getCreatedDate());
         this.userAgent.setAuthor("Example Organization");
      }
      catch (ConfigurationException e1)
      {
         throw new CDA2PDFException(1023, "CDA2PDFConverter: Component cannot be configured", e1);
      }
      finally
      {
         // The configuration stream is closed whether or not configuration succeeded; a failure to
         // close is only logged.
         try
         {
            resourceAsStream.close();
         }
         catch (IOException e3)
         {
            logger.error("unable to close configstream [" + e3.getMessage() + "]", e3);
         }
      }

      logger.log(Level.INFO, "Starting to transform CDA to PDF");

      byte[] cdaBytes;
      try
      {
         // The input is read fully because the same bytes are parsed several times, by
         // HelperParser, CdaParser, XslExtractor and the transformation itself.
         cdaBytes = IOUtils.toByteArray(cda2pdfstream);
      }
      catch (IOException e1)
      {
         throw new CDA2PDFException(1000, "CDA2PDFConverter: Unable to load input stream", e1);
      }
      // Kept in a field so that getCDAFilename and the metadata step can use the parsed document
      // after this point.
      this.cdaDocument = new HelperParser(this.builder);
      this.cdaDocument.parse(cdaBytes, this);

      ByteArrayOutputStream pdf = this.convertDocument(cdaBytes, this.cdaDocument);

      logger.log(Level.INFO, "Transform of CDA(" + cdaDocument.getPdfFileName() + ") to PDF was successfully completed");

      try
      {
         // The caller's stream is closed only after a successful conversion; when an exception is
         // thrown earlier, the stream stays open.
         cda2pdfstream.close();
         return pdf;
      }
      catch (IOException e1)
      {
         throw new CDA2PDFException(1001, "CDA2PDFConverter: Unable to close input stream", e1);
      }
   }

   /**
    * Renders the body with attachment placeholder pages, sets the placeholder orientation, strips
    * the placeholders from the body, merges the attachments back in and adds metadata.
    */
   private ByteArrayOutputStream convertDocument(byte[] cdaBytes, HelperParser cda) throws CDA2PDFException
   {
      final HeaderFooterGenerator headerFooterGenerator = new HeaderFooterGenerator();
      final List<Attachment> attachments = cda.attachments;
      // The sum of all attachment page counts; it is passed to the stylesheet and later used to
      // strip that many placeholder pages from the rendered body.
      int numberOfAttachmentPages = 0;
      for (Attachment attachment : attachments)
      {
         numberOfAttachmentPages += attachment.pageCount;
      }

      CdaParser parser = new CdaParser(cdaBytes);

      // Only documents whose template ids include one of these two values are converted; any other
      // document fails with code 1034.
      boolean isPortableDocumentCDA =
         parser.templateIds.contains("1.2.40.0.34.11.1")
         || parser.templateIds.contains("1.2.40.0.34.6.0.11.0.1");

      if (!isPortableDocumentCDA)
         throw new CDA2PDFException(1034, "Not supported CDA document");

      // The deprecated state is set on the builder before rendering, because transformAndRender
      // reads the document states from the builder.
      if (cda.statusCode != null && cda.statusCode.equals("nullified"))
         builder.setDocumentDeprecated();

      builder.setVaccinationDocument(parser.isVaccinationDocument());

      // Settings are checked against the document kind before any rendering work is done.
      if (parser.isVaccinationDocument())
         builder.validateSettingsForVaccinationDocument();
      else
         builder.validateSettingsForNonVaccinationDocument();

      // An empty parameter map means every builder transform parameter keeps its configured value.
      ByteArrayOutputStream pdfBodyBuffer = this.transformAndRender(cdaBytes, headerFooterGenerator, numberOfAttachmentPages, cda, new HashMap<String, String>());
      byte[] pdfBytes = pdfBodyBuffer.toByteArray();

      try
      {
         // The rendered bytes are loaded only to count pages; body pages are this count minus the
         // placeholder pages, so 7 pages with 3 attachment pages give 4 body pages.
         PDDocument tmpPdfBody = PDDocument.load(new ByteArrayInputStream(pdfBytes));
         final int totalNumberOfPages = tmpPdfBody.getNumberOfPages();
         tmpPdfBody.close();

         int finalNumberOfBodyPages = totalNumberOfPages - numberOfAttachmentPages;
         byte[] complete = headerFooterGenerator.generatePdf(this, finalNumberOfBodyPages, totalNumberOfPages, attachments, cda, builder);

         // Set pdf orientation
         PdfReader tempReader = new PdfReader(complete);
         // Each page of the generated output gets the rotation of the attachment page it maps to;
         // page numbers are matched against cumulative attachment page counts starting at page 1.
         for (int pageCounter = 1; pageCounter <= tempReader.getNumberOfPages(); pageCounter++)
         {
            PdfDictionary page = tempReader.getPageN(pageCounter);

            PdfNumber angle = resolvePageRotation(pageCounter, attachments);

            page.put(PdfName.ROTATE, angle);
         }
         ByteArrayOutputStream rotatedTemp = new ByteArrayOutputStream();
         try
         {
            // Opening and closing a stamper writes the reader, with its changed page dictionaries,
            // to rotatedTemp.
            PdfStamper stamper = new PdfStamper(tempReader, rotatedTemp);
            stamper.close();
            tempReader.close();
         }
         catch(DocumentException e)
         {
            throw new CDA2PDFException(1032, "Unable to save page orientation");
         }

         // The rotated pages only serve as backgrounds for the attachment contents; the body below
         // is cut from the original rendering in pdfBytes.
         this.overlayRotatedPages(rotatedTemp.toByteArray(), attachments);

         ByteArrayOutputStream bodyPdfStream = new ByteArrayOutputStream();
         // numberOfPages equals totalNumberOfPages, since both are counted on the same pdfBytes.
         PDDocument document = PDDocument.load(pdfBytes);

         final int numberOfPages = document.getNumberOfPages();

         // Here the placeholders sit at the end, and the loop removes the last
         // numberOfAttachmentPages pages; for example, with 6 pages and 2 attachment pages it
         // removes indexes 5 and 4 and keeps 0 to 3.
         if (builder.isUnstructuredBodyLast() || !cda.hasUnstructuredBody())
         {
            // Remove the attachment pages at the end of the body
            for (int i = numberOfPages - 1; i > totalNumberOfPages - numberOfAttachmentPages - 1; i--)
            {
               document.removePage(i);
            }
         }
         else
         {
            // Otherwise the placeholders lead the body; each pass removes index 0, or index 1 when
            // the letter-service address page must stay first, so with 2 attachment pages the
            // original indexes 1 and 2 are removed.
            for (int i = 0; i < numberOfAttachmentPages; i++)
            {
               // With the letter service address the first page is kept
               if (this.builder.isAddAddressForLetterService())
                  document.removePage(1);
               else
                  document.removePage(0);
            }
         }

         document.save(bodyPdfStream);
         document.close();

         final byte[] cdaPdf = bodyPdfStream.toByteArray();
         logger.log(Level.INFO, "Concat attachments to the main-PDF-file");

         final PdfMerger merger;
         // With the letter-service address, UnstructuredBodyWithLetterHeadMerger is used only when
         // an unstructured body exists and is not placed last, and LetterHeadMerger otherwise;
         // without the address, UnstructuredBodyMerger is used in that same case and PdfMergerImpl
         // otherwise.
         if (builder.isAddAddressForLetterService() && builder.isUnstructuredBodyLast())
            merger = new LetterHeadMerger();
         else if (builder.isAddAddressForLetterService() && !builder.isUnstructuredBodyLast())
            merger = cda.hasUnstructuredBody() ? new UnstructuredBodyWithLetterHeadMerger() :  new LetterHeadMerger();
         else if (!builder.isAddAddressForLetterService() && !builder.isUnstructuredBodyLast())
            merger = cda.hasUnstructuredBody() ? new UnstructuredBodyMerger() : new PdfMergerImpl();
         else
            merger = new PdfMergerImpl();

         // At this point the attachments hold the overlaid bytes written by overlayRotatedPages.
         byte[] bytes = merger.merge(cdaPdf, attachments);
         ByteArrayOutputStream mergedStream = new ByteArrayOutputStream(bytes.length);
         mergedStream.write(bytes);

         return new MetadataGenerator().generate(mergedStream, builder, cdaDocument, cdaBytes);
      }
      catch (IOException e)
      {
         // Any PDF read or write failure in the steps above is reported as code 1004.
         throw new CDA2PDFException(1004, "CDA2PDFConverter: Unable to access pdf stream", e);
      }
   }

   /**
    * Transforms the CDA document and renders the result to PDF.
    */
   public final ByteArrayOutputStream transformAndRender(final byte[] cdaBytes, final HeaderFooterGenerator headerFooterGenerator,
         int numberOfAttachmentPages, HelperParser cda, Map<String, String> parameters) throws CDA2PDFException
   {
      // The buffered stream must be flushed before pdfByteStream is returned; the finally block
      // does that, also on failure.
      ByteArrayOutputStream pdfByteStream = new ByteArrayOutputStream();
      BufferedOutputStream bufferedPdfStream = new BufferedOutputStream(pdfByteStream);
      ErrorCollector errorCollector = new ErrorCollector();
      try
      {
         this.transformerFactory.setURIResolver(uriResolver);
         // The stylesheet is taken from the CDA bytes themselves, and both the stylesheet and the
         // document are parsed with external entities and external DTDs switched off.
         Templates template = this.transformerFactory.newTemplates(withoutExternalEntities(new StreamSource(XslExtractor.getTemplateStream(cdaBytes))));
         this.transformer = template.newTransformer();
         this.transformer.setURIResolver(uriResolver);
         // Transformation errors are collected rather than only reported, so that they can be
         // thrown after transform returns.
         this.transformer.setErrorListener(errorCollector);

         Fop fop = this.fopFactory.newFop("application/pdf", this.userAgent, bufferedPdfStream);
         Result res = new SAXResult(fop.getDefaultHandler());
         // Only keys known to the builder are set; a caller value replaces the builder value for
         // the same key, and caller keys the builder lacks are ignored.
         for (String key : this.builder.getTransformParameters().keySet())
         {
            if (parameters.containsKey(key))
               this.transformer.setParameter(key, parameters.get(key));
            else
               this.transformer.setParameter(key, this.builder.getTransformParameters().get(key));
         }
         // These fixed parameters are set after the loop, so they replace any builder parameter of
         // the same name.
         this.transformer.setParameter("numberOfAttachmentPages", String.valueOf(numberOfAttachmentPages));
         this.transformer.setParameter("documentState", HeaderFooterGenerator.joinDocumentStates(builder));
         this.transformer.setParameter("documentHeaderTitle", HeaderFooterGenerator.describePatient(cda));
         this.transformer.setParameter("documentHeaderDocumentState", HeaderFooterGenerator.joinDocumentStates(builder));
         this.transformer.setParameter("documentFooterTitle", HeaderFooterGenerator.getFileName(cda));
         this.transformer.setParameter("documentFooterColumnWidth1", this.builder.getFooterColumnsWidth()[0]);
         this.transformer.setParameter("documentFooterColumnWidth2", this.builder.getFooterColumnsWidth()[1]);
         this.transformer.setParameter("documentFooterLogo", this.builder.getLogoB64String());

         this.transformer.transform(withoutExternalEntities(new StreamSource(new ByteArrayInputStream(cdaBytes))), res);

         // The first collected error aborts rendering even when transform itself returned
         // normally.
         if ( !errorCollector.errors.isEmpty())
            throw errorCollector.errors.get(0);
      }
      catch (TransformerConfigurationException e)
      {
         throw new CDA2PDFException(1005, "CDA2PDFConverter: Unable to load transformer factory", e);
      }
      catch (FOPException e)
      {
         throw new CDA2PDFException(1006, "CDA2PDFConverter: Unable to load fop factory", e);
      }
      catch (TransformerException e)
      {
         throw new CDA2PDFException(1007, "CDA2PDFConverter: Unable to transform stream", e);
      }
      finally
      {
         try
         {
            bufferedPdfStream.flush();
            bufferedPdfStream.close();
         }
         catch (IOException e1)
         {
            logger.error("CDA2PDFConverter: Unable to close output buffer [" + e1.getMessage() + "]", e1);
         }
         try
         {
            pdfByteStream.flush();
            pdfByteStream.close();
         }
         catch (IOException e1)
         {
            logger.error("CDA2PDFConverter: Unable to close output stream [" + e1.getMessage() + "]", e1);
         }
      }
      return pdfByteStream;
   }

   /**
    * Renders an XSL-FO string straight to PDF: a transformer created without a stylesheet copies
    * the input unchanged into FOP's handler. It needs the factory and user agent built by
    * convertStream, and it replaces the transformer field.
    */
   public final byte[] renderXmlString(final String xmlString) throws CDA2PDFException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         Fop fop = this.fopFactory.newFop("application/pdf", this.userAgent, out);
         this.transformer = this.transformerFactory.newTransformer();
         Source src = withoutExternalEntities(new StreamSource(new StringReader(xmlString)));
         Result res = new SAXResult(fop.getDefaultHandler());
         this.transformer.transform(src, res);
         this.transformer.reset();
      }
      catch (FOPException e)
      {
         throw new CDA2PDFException(1010, "CDA2PDFConverter: Unable to load fop factory", e);
      }
      catch (TransformerConfigurationException e)
      {
         throw new CDA2PDFException(1011, "CDA2PDFConverter: Unable to load transformer factory", e);
      }
      catch (TransformerException e)
      {
         throw new CDA2PDFException(1012, "CDA2PDFConverter: Unable to load transform stream", e);
      }
      finally
      {
         try
         {
            out.flush();
            out.close();
         }
         catch (IOException e)
         {
            logger.error("CDA2PDFConverter: Unable to close transformed stream [" + e.getMessage() + "]", e);
         }
      }

      return out.toByteArray();
   }

   /**
    * Wraps a stream source in a namespace-aware SAX reader with external general entities,
    * external parameter entities and external DTD loading turned off; parser setup errors become
    * TransformerConfigurationException, so the callers' existing catches apply.
    */
   private static Source withoutExternalEntities(StreamSource source) throws TransformerConfigurationException
   {
      try
      {
         SAXParserFactory parserFactory = SAXParserFactory.newInstance();
         parserFactory.setNamespaceAware(true);
         parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         XMLReader reader = parserFactory.newSAXParser().getXMLReader();
         return new SAXSource(reader, SAXSource.sourceToInputSource(source));
      }
      catch (ParserConfigurationException | SAXException e)
      {
         throw new TransformerConfigurationException(e);
      }
   }

   /**
    * Overlays every attachment with its pages of the given pdf, with the
    * rotation of the attachment pages reset to 0.
    */
   private void overlayRotatedPages(byte[] bytes, List<Attachment> attachments) throws CDA2PDFException
   {
      try
      {
         for (Attachment attachment : attachments)
         {
            // A fresh copy of the rotated output is loaded for each attachment, because pages are
            // removed from it in place.
            PDDocument orientatedPagesDocument = PDDocument.load(bytes);
            String attachmentName = attachment.fileName;

            /*
             * count the pages of the attachments before this attachment
             */
            int emptyPageCountBeforeAttachment = 0;
            for (Attachment compareAttachment : attachments)
            {
               // Attachments are matched by fileName, so when two share a name the first one
               // decides where the slice starts.
               if (compareAttachment.fileName.equals(attachmentName))
               {
                  break;
               }

               // With attachments of 2, 3 and 1 pages, the second attachment's slice starts after
               // 2 removed pages.
               emptyPageCountBeforeAttachment = emptyPageCountBeforeAttachment + compareAttachment.pageCount;
            }
            /**
             * Remove the pages of the preceding attachments
             */
            for (int i = 0; i < emptyPageCountBeforeAttachment; i++)
            {
               orientatedPagesDocument.removePage(0);
            }

            /*
             * count the pages of the attachments after this attachment
             */
            int emptyPageCountAfterAttachment = 0;
            int attachmentIndex = -1;
            int i = 0;
            for (Attachment compareAttachment : attachments)
            {
               // attachmentIndex only flags that the match has been passed; the pages of every
               // attachment after it are summed, giving 1 in the example above.
               if (attachmentIndex != -1)
               {
                  emptyPageCountAfterAttachment = emptyPageCountAfterAttachment + compareAttachment.pageCount;
               }

               if (compareAttachment.fileName.equals(attachmentName))
                  attachmentIndex = i;
               i++;
            }
            /*
             * Remove the pages of the following attachments at the end of the
             * document
             */
            for (i = 0; i < emptyPageCountAfterAttachment; i++)
            {
               // Removing from the end leaves this attachment's slice, for example pages 3 to 5 of
               // a 6-page document for the second attachment.
               orientatedPagesDocument.removePage(orientatedPagesDocument.getNumberOfPages() - 1);
            }

            byte[] attachmentContent = attachment.getPdfBytes();

            /**
             * reset the rotation of every attachment page
             */

            ByteArrayInputStream in = new ByteArrayInputStream(attachmentContent);
            // Every page of the attachment gets /Rotate set to 0, so its content goes into the
            // overlay unrotated while the placeholder page keeps the rotation copied from it.
            PdfReader tempReader = new PdfReader(in);
            for (int pageCounter = 1; pageCounter <= tempReader.getNumberOfPages(); pageCounter++)
            {
               PdfDictionary page = tempReader.getPageN(pageCounter);
               PdfNumber rotate = new PdfNumber(0);
               page.put(PdfName.ROTATE, rotate);
            }
            ByteArrayOutputStream rotatedTemp = new ByteArrayOutputStream();
            PdfStamper stamper;
            try
            {
               try
               {
                  stamper = new PdfStamper(tempReader, rotatedTemp);
                  stamper.close();
               }
               catch(DocumentException e)
               {
                  throw new CDA2PDFException(1035, "Unable to save rotated pdf file.", e);
               }
            }
            catch (Throwable e)
            {
               tempReader.close();
               throw e;
            }
            tempReader.close();

            PDDocument rotatedDocument = PDDocument.load(rotatedTemp.toByteArray());

            Overlay overlay = new Overlay();
            overlay.setInputPDF(orientatedPagesDocument);
            // The attachment is set as the overlay for all pages of the slice; the empty map adds
            // no page-specific overlays.
            overlay.setAllPagesOverlayPDF(rotatedDocument);

            Map<Integer, String> specificPageOverlay = new HashMap<Integer, String>();

            ByteArrayOutputStream overlaidBody = new ByteArrayOutputStream();
            PDDocument document = overlay.overlay(specificPageOverlay);

            document.save(overlaidBody);

            /**
             * replace the attachment content with the overlaid one
             */
            attachment.setPdfBytes(overlaidBody.toByteArray());

            document.close();
            rotatedDocument.close();
         }
      }
      catch (IOException e)
      {
         throw new CDA2PDFException(1027, "CDA2PDFConverter: Unable to overlay pdf document", e);
      }
   }

   /**
    * Resolves the rotation of the attachment page at the given page number.
    */
   private static PdfNumber resolvePageRotation(int pageCounter, List<Attachment> attachments) throws CDA2PDFException
   {
      // Walks cumulative page counts until they reach pageCounter; with attachments of 2 and 3
      // pages, page 4 gives a sum of 5, which selects the second attachment and its local page
      // 4-(5-3)=2.
      Attachment matchingAttachment = null;
      int pageResolvingCounter = 0;
      for (Attachment attachment : attachments)
      {
         pageResolvingCounter = pageResolvingCounter + attachment.pageCount;
         if (pageResolvingCounter >= pageCounter)
         {
            matchingAttachment = attachment;
            break;
         }
      }

      // Pages past the last attachment get no rotation value.
      if (matchingAttachment == null)
         return null;

      try
      {
         PdfReader tempReader = new PdfReader(matchingAttachment.getPdfBytes());
         PdfDictionary page = tempReader.getPageN(pageCounter - (pageResolvingCounter - matchingAttachment.pageCount));
         // The value is null when the attachment page has no /Rotate entry of its own.
         PdfNumber rotation = page.getAsNumber(PdfName.ROTATE);
         tempReader.close();

         return rotation;
      }
      catch (IOException e)
      {
         throw new CDA2PDFException(1033, "Failed to read attachment for orientation resolving.");
      }
   }

   /**
    * Valid only after convertStream has parsed a document; before that, cdaDocument is null.
    */
   public String getCDAFilename()
   {
      return cdaDocument.getPdfFileName();
   }

   public static String getVersionCode()
   {
      return "1.11.1+20220710";
   }
}
