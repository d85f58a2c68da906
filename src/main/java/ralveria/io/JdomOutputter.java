/*
 * Serializes JDOM documents with a chosen XMLOutputter, either straight to an output stream or
 * into an in-memory buffer returned as an input stream, optionally passed byte by byte through a
 * CharEscaper.
 */
package ralveria.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JdomOutputter {
   private XMLOutputter xmlo;

   public JdomOutputter(boolean raw) {
      // Raw keeps whitespace as it is, compact normalizes it; both write UTF-8.
      Format f = raw ? Format.getRawFormat() : Format.getCompactFormat();
      f.setEncoding("UTF-8");
      xmlo = new XMLOutputter(f);
   }

   public JdomOutputter(XMLOutputter xmlo) {
      this.xmlo = xmlo;
   }

   public JdomOutputter() {
      this(true);
   }

   public void write(Document d, OutputStream w) throws IOException {
      xmlo.output(d, w);
   }

   public InputStream getXmlInputStream(Document jd, final CharEscaper functor) throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      xmlo.output(jd, byteStream);
      byteStream.close();
      final byte[] bytes = byteStream.toByteArray();
      // escapeChar receives single bytes of the UTF-8 output, not characters, and at the end it
      // also receives -1, which reaches the reader as end of stream only if escapeChar returns
      // null for it.
      StreamEscaper se = new StreamEscaper() {
         public String escapeChar(int c) {
            return functor.escapeChar(c);
         }

         int pos = 0;

         public int nextIn() {
            if (pos >= bytes.length)
               return -1; // end of file
            // Masking turns signed bytes into 0–255, so the byte 0xFF reads as 255 rather than -1,
            // the end marker.
            return bytes[pos++] & 0xff;
         }
      };
      return new InputStream() {

         public int read() {
            return se.nextOut();
         }

      };
   }

   public InputStream getXmlInputStream(Document jd) throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      xmlo.output(jd, byteStream);

      InputStream stream = new ByteArrayInputStream(byteStream.toByteArray());
      byteStream.close();
      return stream;
   }

}
