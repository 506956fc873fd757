/*
 * Converts the CDA file named by the first argument to a PDF with default settings plus an auth
 * user, then writes it to the second argument or, without one, to the file name the converter
 * takes from the document.
 */
import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Beispiel: wandelt eine CDA-Datei in ein PDF/A-3 um.
 * Aufruf: java ConvertExample.java <cda.xml> [<ausgabe.pdf>]
 */
public class ConvertExample {

   public static void main(String[] args) throws Exception {
      CDA2PDFBuilder builder = new CDA2PDFBuilder();
      builder.setAuthUser("Beispielbenutzer");

      CDA2PDFConverter converter = new CDA2PDFConverter(builder);
      try (InputStream cda = new FileInputStream(args[0])) {
         ByteArrayOutputStream pdf = converter.xmlToPdfPerXsl(cda);
         // A null result means the conversion was refused or failed, so the process ends with
         // status 1 before any file is written.
         if (pdf == null) {
            System.err.println("Conversion failed, see the log");
            System.exit(1);
         }
         String target = args.length > 1 ? args[1] : converter.getCDAFilename();
         Files.write(Paths.get(target), pdf.toByteArray());
         System.out.println(converter.getCDAFilename() + " written to " + target);
      }
   }
}
