/*
 * Produces a PDF from an XML document and an XSLT stylesheet in two in-memory stages. processToPdf
 * reads both input streams fully into byte arrays. getFoBytes applies the stylesheet to the XML to
 * get XSL-FO bytes, and getPdfBytes renders those with the FOP Driver into PDF bytes that are then
 * copied to the output stream. Each stage logs its underlying failure and reports it as an
 * FoException with a fixed message. main runs the same path on three file paths.
 */
package ralveria.plugin.fop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FoProcessor {

    private static Logger log = Logger.getLogger(FoProcessor.class.getName());

    /**
     * Reads one byte at a time until end of stream and then closes the stream, so the streams
     * given to processToPdf are consumed and closed before any transform starts.
     */
    private byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        while ((i = in.read()) != -1) {
            baos.write( (byte) i);
        }
        in.close();
        return baos.toByteArray();
    }

    /**
     * transforms the xml with the xsl into XSL:FO, renders that to PDF and writes it to out.
     * 
     * @param xslBytes
     * @param xmlBytes
     * @param out
     * @throws FoException
     */
    public void processToPdf(InputStream xslBytes, InputStream xmlBytes,
             OutputStream out) throws FoException {
        // The stylesheet stream is read before the XML stream. Only IOException, from reading the
        // inputs or writing to out, is turned into FoException here; FoExceptions from the two
        // stages pass through unchanged. out is written but neither flushed nor closed, which is
        // left to the caller.
        try {
            byte[] foBytes = getFoBytes(getBytes(xslBytes), getBytes(xmlBytes));
            byte[] pdf = getPdfBytes(foBytes);
            for (int i = 0; i < pdf.length; i++) {
                byte b = pdf[i];
                out.write(b);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "SAXException", e);
            throw new FoException("couldn't read xml/xsl");
        }
    }

    public byte[] getFoBytes(byte[] xslBytes, byte[] xmlBytes) throws FoException {

        try {

            // The parser built here reads only the XML document; the stylesheet given to
            // newTransformer is parsed by the TransformerFactory's own reader, so these settings
            // do not apply to it.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness lets the stylesheet's templates match namespaced elements in the
            // XML.
            spf.setNamespaceAware(true);
            spf.setValidating(false);
            // These features stop the parser from loading external DTDs and from resolving
            // external general and parameter entities while reading the XML; if the platform
            // parser does not recognize one of them, setFeature throws a SAXException, which ends
            // in the FoException below.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlr = sp.getXMLReader();

            Source src = new SAXSource(xmlr, new InputSource(new ByteArrayInputStream(xmlBytes)));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Result res = new StreamResult(baos);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer(new StreamSource(new ByteArrayInputStream(
                    xslBytes)));
            // An XSLT processor hands this value only to a top-level xsl:param named versionParam;
            // a stylesheet that declares no such parameter ignores it.
            t.setParameter("versionParam", "2.0");

            t.transform(src, res);
            return baos.toByteArray();
        } catch (ParserConfigurationException e) {
            log.log(Level.WARNING, "ParserConfigurationException", e);
        } catch (SAXException e) {
            log.log(Level.WARNING, "SAXException", e);
        } catch (TransformerException e) {
            log.log(Level.WARNING, "TransformerException", e);
        }
        // Reached only after one of the three caught exceptions; the cause is logged but not
        // attached to the thrown exception, and unchecked exceptions from the transform propagate
        // as they are.
        throw new FoException("couldn't convert to XSL:FO");
    }

    public byte[] getPdfBytes(byte[] foBytes) throws FoException {

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Construct driver
            Driver driver = new Driver(new InputSource(new ByteArrayInputStream(foBytes)),
                    baos);

            // Setup Renderer (output format: 1 is PDF)
            driver.setRenderer(1);
            // run parses the FO and renders it in one step; the buffer holds the complete PDF only
            // after it returns.
            driver.run();

            return baos.toByteArray();
        } catch (IOException e) {
            log.log(Level.WARNING, "ParserConfigurationException", e);
        } catch (FOPException e) {
            log.log(Level.WARNING, "ParserConfigurationException", e);
        }
        // On failure the whole FO input is logged as text, decoded with the platform default
        // charset.
        log.warning( "fobytes=" + new String(foBytes));
        throw new FoException("couldn't convert XSL:FO to PDF");
    }

    public static void main(String[] args) {
        try {

            // Arguments are the XML path, the XSL path and the output path; fewer than three throw
            // ArrayIndexOutOfBoundsException, which the catch below prints.
            InputStream xml = new FileInputStream(args[0]), xsl = new FileInputStream(
                    args[1]);

            File f = new File(args[2]);
            FileOutputStream out = new FileOutputStream(f);
            // finally closes all three streams even when conversion fails; getBytes has usually
            // closed the inputs already, and closing a FileInputStream twice has no effect.
            try {
                new FoProcessor().processToPdf(xsl, xml, out);
            } finally {
                out.close();
                xsl.close();
                xml.close();
            }
            System.out.println( "wrote " + f.getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
