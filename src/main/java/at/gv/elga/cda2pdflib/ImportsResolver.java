/*
 * Resolves resources for FOP and XSLT from the classpath. Fonts are found by cutting the URI at
 * the Liberation font folder marker, and stylesheet imports by looking up href through the class
 * loader; writing resources is refused.
 */
package at.gv.elga.cda2pdflib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;

public class ImportsResolver implements URIResolver, ResourceResolver
{
   @Override
   public OutputStream getOutputStream(URI uri)
   {
      throw new RuntimeException("1024: URI Stream Resolving not supported.");
   }

   @Override
   public Resource getResource(URI uri)
   {
      // For example, file:/x/cda2pdf/fonts/LiberationSans.ttf splits into two parts and resolves
      // to /cda2pdf/fonts/LiberationSans.ttf; a URI without the marker, or with it twice, fails
      // with code 1025.
      String[] resolvedFont = uri.toString().split("cda2pdf/fonts/Liberation");
      if (resolvedFont.length != 2)
      {
         throw new RuntimeException("1025: URI resolving of (" + uri.toString() + ") failed. Invalid URI.");
      }

      String fontUriString = "/cda2pdf/fonts/Liberation" + resolvedFont[1];
      InputStream istream = this.getClass().getResourceAsStream(fontUriString);

      if (istream != null)
         return new Resource(istream);
      else
         throw new RuntimeException("1026: URI resolving of (" + uri.toString() + ") to font (" + fontUriString + ") failed.");
   }

   @Override
   public Source resolve(final String href, final String context) throws TransformerException {

      // The href is looked up from the classpath root; context appears only in the error message.
      URL url = this.getClass().getClassLoader().getResource(href);

      StreamSource ss = new StreamSource();
      try
      {
         InputStream openStream = (url != null) ? url.openStream() : null;
         if (openStream != null)
            ss.setInputStream(openStream);
         else
            throw new TransformerException("IMPORT " + href + " BASE " + context + " CAN'T BE RESOLVED!");
      }
      catch (IOException e)
      {
         throw new TransformerException(e);
      }
      return ss;
   }

}
