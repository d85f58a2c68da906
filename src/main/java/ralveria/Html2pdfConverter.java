package ralveria;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.JDOMException;

import ralveria.plugin.itext.CannotProcessDocumentException;
import ralveria.plugin.itext.InvalidStyleSheetException;

/**
 * Convert html documents.
 */
public interface Html2pdfConverter
{
    /**
     * configure the converter.
     * @param configStream the configuration stream.
     */
    void configure(InputStream configStream) 
        throws JDOMException, IOException, InvalidStyleSheetException;
    /**
     * write the html to pdf.
     * @param html an html inputstream.
     * @param out the pdf outputstream.
     */
	void writePdf(
        InputStream html, 
        OutputStream out,
        File dir)
        throws CannotProcessDocumentException;

    /**
     * Byte-array form of writePdf; any failure surfaces only as CannotProcessDocumentException.
     */
    void writePdf(byte[] html, OutputStream out, File dir) throws
        CannotProcessDocumentException;
    
    /**
     * Writes RTF instead of PDF from the same inputs, with the same failure type.
     */
    void writeRtf(byte[] html, OutputStream out, File dir) throws
        CannotProcessDocumentException;

}
