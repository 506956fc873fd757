/*
 * Reloads a rendered PDF from its bytes and adds PDF/A-3 identification, XMP metadata, and
 * document information with user, time and version. It marks the document as tagged and saves it
 * to a new stream. When the builder enables attaching, the CDA bytes are embedded as an associated
 * source file, listed in the embedded files name tree and in the catalog's AF array. The builder's
 * one created calendar feeds every create and modify date in XMP and in the document information,
 * so these timestamps agree.
 */
package unnamed;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;
import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.jempbox.xmp.XMPSchemaBasic;
import org.apache.jempbox.xmp.XMPSchemaDublinCore;
import org.apache.jempbox.xmp.XMPSchemaPDF;
import org.apache.jempbox.xmp.pdfa.XMPSchemaPDFAId;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;

public final class MetadataGenerator {
    private static final DefaultConversionSettings defaultSettings = new DefaultConversionSettings();

    /**
     * Both the attach flag and getAuthUser come from builder; getAuthUser throws error 7001 when no
     * user is set. The input stream is closed before returning.
     */
    public final ByteArrayOutputStream generate(ByteArrayOutputStream pdfStream, CDA2PDFBuilder builder, HelperParser helperParser, byte[] cdaBytes) throws CDA2PDFException {
        PDDocument pdfDocument = null;
        try {
            pdfDocument = PDDocument.load(new ByteArrayInputStream(pdfStream.toByteArray()));

            PDDocumentCatalog pdDocumentCatalog = pdfDocument.getDocumentCatalog();
            // The metadata stream is attached to the catalog now but filled only near the end,
            // once all XMP schemas are complete.
            PDMetadata metadata = new PDMetadata(pdfDocument);

            //set the metadata of the pdf document;
            pdDocumentCatalog.setMetadata(metadata);

            XMPMetadata xmpMetadata = new XMPMetadata();

            // Declares PDF/A-3 conformance level A in the XMP packet.
            XMPSchemaPDFAId pdfaSchema = new XMPSchemaPDFAId(xmpMetadata);
            pdfaSchema.setAbout("Example Publisher");
            pdfaSchema.setPart(3);
            pdfaSchema.setConformance("A");
            xmpMetadata.addSchema(pdfaSchema);

            XMPSchemaDublinCore dublinCore = xmpMetadata.addDublinCoreSchema();
            dublinCore.addCreator("Example Publisher");
            dublinCore.setAbout("Example Publisher");
            dublinCore.setTitle(helperParser.getPdfFileName());

            XMPSchemaBasic basicSchema = xmpMetadata.addBasicSchema();
            basicSchema.setAbout("Example Publisher");
            basicSchema.setCreatorTool("Example CDA2PDF Converter");
            // Create and modify dates both come from the builder's created calendar, so they are
            // equal.
            basicSchema.setCreateDate(builder.getCreatedCalendar());
            basicSchema.setModifyDate(builder.getCreatedCalendar());


            PDDocumentInformation pdDocumentInformation = new PDDocumentInformation();
            pdDocumentInformation.setProducer("Example CDA2PDF Converter");
            pdDocumentInformation.setAuthor("Example Publisher");
            pdDocumentInformation.setCreator("Example CDA2PDF Converter");
            pdDocumentInformation.setCreationDate(builder.getCreatedCalendar());
            pdDocumentInformation.setModificationDate(builder.getCreatedCalendar());

            // getAuthUser can throw here, and that exception passes through the CDA2PDFException
            // catch unchanged.
            pdDocumentInformation.setCustomMetadataValue("Benutzer", builder.getAuthUser());
            pdDocumentInformation.setCustomMetadataValue("Zeitpunkt", DateFormats.germanLongDateFormat.get().format(builder.getCreatedDate()));
            pdDocumentInformation.setCustomMetadataValue("Version", CDA2PDFConverter.getVersionCode());

            pdDocumentInformation.setTitle(helperParser.getPdfFileName());

            pdfDocument.setDocumentInformation(pdDocumentInformation);

            XMPSchemaPDF pdfSchema = xmpMetadata.addPDFSchema();
            pdfSchema.setProducer("Example CDA2PDF Converter");
            pdfSchema.setAbout("Example Publisher");

            if (builder.attachCDAEnabled()) {
                PDEmbeddedFilesNameTreeNode pdEmbeddedFilesNameTreeNode = new PDEmbeddedFilesNameTreeNode();
                PDComplexFileSpecification fileSpecification = new PDComplexFileSpecification();
                fileSpecification.setFile(helperParser.getXmlFileName());

                COSDictionary cosObject = fileSpecification.getCOSObject();
                // AFRelationship Alternative and the UF Unicode file name describe the embedded
                // CDA as an alternative representation of the document, as PDF/A-3 associated
                // files use them.
                cosObject.setName("AFRelationship", "Alternative");
                cosObject.setString("UF", helperParser.getXmlFileName());

                ByteArrayInputStream data = new ByteArrayInputStream(cdaBytes);
                PDEmbeddedFile embeddedFile;
                try {
                    // A read failure while embedding becomes error 5000, distinct from the outer
                    // 5001.
                    embeddedFile = new PDEmbeddedFile(pdfDocument, data);
                } catch (IOException e) {
                    throw new CDA2PDFException(5000, "MetadataGenerator: Unable to read stream", e);
                }
                embeddedFile.setSubtype("SOURCE");
                // The embedded file's modification and creation dates use the current time, not
                // the builder's created calendar.
                embeddedFile.setModDate(GregorianCalendar.getInstance());
                embeddedFile.setSize(cdaBytes.length);
                embeddedFile.setCreationDate(new GregorianCalendar());
                fileSpecification.setEmbeddedFile(embeddedFile);

                // The name tree holds exactly one entry, keyed by the XML file name.
                pdEmbeddedFilesNameTreeNode.setNames(Collections.singletonMap(helperParser.getXmlFileName(), fileSpecification));

                PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();
                PDDocumentNameDictionary names = new PDDocumentNameDictionary(pdfDocument.getDocumentCatalog());
                names.setEmbeddedFiles(pdEmbeddedFilesNameTreeNode);
                catalog.setNames(names);
                COSArray cosArray = new COSArray();
                cosArray.add(fileSpecification);

                // Listing the file specification in the catalog's AF array associates the embedded
                // file with the whole document.
                catalog.getCOSObject().setItem("AF", cosArray);
            }

            PDMarkInfo pdMarkInfo = new PDMarkInfo();
            // Flags the document as tagged in the MarkInfo dictionary.
            pdMarkInfo.setMarked(true);
            pdfDocument.getDocumentCatalog().setMarkInfo(pdMarkInfo);

            // Serialised only now, so the packet contains every schema added above.
            metadata.importXMPMetadata(xmpMetadata.asByteArray());
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
            // Saving to a fresh stream keeps the returned PDF separate from the input bytes.
            pdfDocument.save(tempOutputStream);

            pdfStream.flush();
            pdfStream.close();

            tempOutputStream.flush();
            tempOutputStream.close();

            pdfDocument.close();

            return tempOutputStream;

        } catch (CDA2PDFException e) {
            // Rethrown as is, so specific codes such as 5000 and 7001 are not rewrapped as 5003 by
            // the general catch below.
            throw e;
        } catch (IOException e) {
            throw new CDA2PDFException(5001, "MetadataGenerator: Unable to read stream", e);
        } catch (Exception e) {
            throw new CDA2PDFException(5003, "MetadataGenerator: General error", e);
        } finally {
            // Runs on every exit, so the document is also closed when an error skipped the close
            // above.
            IOUtils.closeQuietly(pdfDocument);
        }
    }
}
