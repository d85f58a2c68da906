/*
 * Exercises the html menu of the xhtml and jsp2 modes, from import to generated output. A
 * class-level setup points the pdf and rtf commands at the recorder. It also writes executable
 * scripts under target/hostbin that exec the recorder, so browse, PDF and RTF jobs leave their
 * file paths to be read back. Each test imports PAGE through page, then either saves generated
 * files through generate or runs a job whose output is found through the recorder. PDF content is
 * checked with pdftotext, through LatexTest.pdfText, and with pdfinfo. The last test runs the
 * converter main classes in a child JVM.
 */
package ralveria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import ralveria.Gui;
import ralveria.gui.DocWindow;
import ralveria.gui.TextDialog;

public class XhtmlTest {
    /**
     * One page covering a heading, bold text inside a paragraph, a list, a table with header and
     * data cells, and a link; assertPage and the generated-HTML checks look for pieces of it.
     */
    static final String PAGE = "<html><head><title>T</title></head><body><h1>Big heading</h1><p>First <b>bold</b> para</p>"
        + "<p>Second para</p><ul><li>item one</li></ul><table><tr><th>head a</th></tr><tr><td>cell a</td></tr></table>"
        + "<p><a href=\"http://example.org/x\">a link</a></p></body></html>";

    @BeforeClass
    public static void commands() throws Exception {
        DocWindow dw = Gui.modeWindow("xhtml");
        String rec = Gui.recorder();
        // Both commands get the recorder followed by the produced file's path, so recordedArgument
        // can find the PDF or RTF by its extension.
        Gui.menu(dw, new String[] {"html", "edit pdf command"});
        Gui.answerInput(rec + " ${WORKINGDIR}/${FILENAME}");
        Gui.menu(dw, new String[] {"html", "edit rtf command"});
        Gui.answerInput(rec + " ${WORKINGDIR}/${FILENAME}");
        // the browsers the Browser class looks for first, standing in as recorders
        File bin = new File("target/hostbin");
        // mkdirs does nothing on a folder that already exists, so reruns do not fail here.
        bin.mkdirs();
        String[] browsers = {"open", "firefox"};
        for (int i = 0; i < browsers.length; i++) {
            File b = new File(bin, browsers[i]);
            // The quoted "$@" passes every argument to the recorder unchanged, even arguments with
            // spaces, so a browser launch records the page address it was given.
            Files.write(b.toPath(), ("#!/bin/sh\nexec " + rec + " \"$@\"\n").getBytes());
            // Without the execute bit the scripts could not be started as commands.
            b.setExecutable(true);
        }
    }

    /** A window of the mode with the page imported through JTidy. */
    static DocWindow page(String mode) throws Exception {
        // Every call rewrites the same target/page.html, so each import always reads the current
        // PAGE.
        File f = new File("target/page.html");
        Files.write(f.toPath(), PAGE.getBytes("UTF-8"));
        final DocWindow dw = Gui.modeWindow(mode);
        Gui.menu(dw, new String[] {"html", "import html file..."});
        Gui.chooseFile(f.getAbsoluteFile());
        // The window title gains the (imported html) suffix once the import is done, and the wait
        // polls for exactly that.
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(dw.getTitle().endsWith("(imported html)"));
            }
        });
        return dw;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Saves the generated file the menu job asks to save. */
    static File generate(DocWindow dw, String menu, String job, String name) throws Exception {
        // Deleting the file first means waitFile can only be satisfied by the file this job
        // writes, not by one left from an earlier run.
        File out = new File("target/" + name).getAbsoluteFile();
        out.delete();
        Gui.menu(dw, new String[] {menu, job});
        Gui.chooseFile(out);
        Gui.waitFile(out);
        return out;
    }

    /**
     * Checks one text from each kind of element in PAGE: heading, paragraph, list item, table cell
     * and link. The whole text is the failure message, so a miss shows what was produced.
     */
    static void assertPage(String text) {
        String[] parts = {"Big heading", "First", "item one", "cell a", "a link"};
        for (int i = 0; i < parts.length; i++) assertTrue(text, text.contains(parts[i]));
    }

    @Test
    public void importedPageGivesHtmlAndSource() throws Exception {
        DocWindow dw = page("xhtml");
        // The saved HTML must carry a doctype and keep PAGE's markup as written, including the
        // link's href.
        String html = read(generate(dw, "html", "generate HTML file", "out.html"));
        assertTrue(html, html.contains("<!DOCTYPE html") && html.contains("<h1>Big heading</h1>") && html.contains("<p>First <b>bold</b> para</p>") && html.contains("<td>cell a</td>")
            && html.contains("href=\"http://example.org/x\""));
        // Listing the windows shown before the menu call lets shown pick out the new source
        // dialog.
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"html", "show source..."});
        TextDialog td = (TextDialog) Gui.shown(TextDialog.class, before);
        assertTrue(td.getTextPane().getText().contains("<li>item one</li>"));
        td.dispose();
    }

    @Test
    public void browseHandsTheBrowserTheHtmlFile() throws Exception {
        DocWindow dw = page("xhtml");
        Gui.clearRecorded();
        // Ctrl+Y goes to the focused window, so focus is set first. The browse job's save offer is
        // then declined with n.
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_Y);
        Gui.waitGlass();
        Gui.type("n");
        // Takes the page address from the first recorded line holding file:, up to the first space
        // or closing parenthesis. For example, a line ending file:/w/target/a.html) yields
        // file:/w/target/a.html.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("file:[^ )]*\\.html").matcher(Gui.recordedLine("file:"));
        assertTrue(m.find());
        // Turning the URL into a URI and then a File gives back a path, so the page the browser
        // received can be read and checked.
        assertPage(read(new File(new java.net.URL(m.group()).toURI())));
    }

    @Test
    public void pdfAndRtfThroughTheItextPlugin() throws Exception {
        // Removing the plugin first forces the download prompt that the test clicks through below.
        Gui.removePlugin("itext");
        DocWindow dw = page("xhtml");
        Gui.clearRecorded();
        Gui.focus(dw);
        // Ctrl+U starts the PDF job, whose save offer is declined with n.
        Gui.ctrl(KeyEvent.VK_U);
        Gui.waitGlass();
        Gui.type("n");
        // the stylesheet prompt: cancelled, the defaults serve
        Gui.waitGlass();
        Gui.key(KeyEvent.VK_ESCAPE);
        // first use: the itext plugin is downloaded
        Gui.clickButton("download!");
        String pdf = Gui.recordedArgument(".pdf");
        assertPage(LatexTest.pdfText(pdf));

        // By now the itext plugin has been downloaded, so the RTF job only needs its save offer
        // declined and its stylesheet prompt cancelled.
        withDefaults(dw, "generate RTF file");
        // iText's RTF writer leaves out PDF tables, so the table is not looked for here
        String rtf = read(new File(Gui.recordedArgument(".rtf")));
        // The link must appear as an RTF HYPERLINK field naming the page's address.
        assertTrue(rtf, rtf.contains("Big heading") && rtf.contains("item one") && rtf.contains("HYPERLINK http://example.org/x"));
    }

    @Test
    public void aStylesheetUnderItsFolderConfiguresThePdf() throws Exception {
        // Stylesheets are read from this folder under the user's home. a5.xml sets only an A5 page
        // size and empty styles.
        File sheets = new File(System.getProperty("user.home"), ".ralveria/itext_stylesheets");
        sheets.mkdirs();
        Files.write(new File(sheets, "a5.xml").toPath(), "<itext><pagesize name=\"a5\"/><styles/></itext>".getBytes());
        DocWindow dw = page("xhtml");
        Gui.clearRecorded();
        Gui.menu(dw, new String[] {"html", "generate PDF file"});
        Gui.waitGlass();
        Gui.type("n");
        Gui.waitGlass();
        // Typing the sheet's file name and Enter answers the stylesheet prompt.
        Gui.type("a5.xml\n");
        // The itext plugin may or may not already be installed by earlier tests, so the download
        // is confirmed only if it is offered.
        Gui.downloadIfAsked();
        // pdfinfo prints the page size with the paper name in parentheses, so (A5) shows the
        // stylesheet was applied.
        assertTrue(pdfinfo(Gui.recordedArgument(".pdf")).contains("(A5)"));
        // cancelling the prompt the next time brings back the defaults
        withDefaults(dw, "generate PDF file");
        assertTrue(pdfinfo(Gui.recordedArgument(".pdf")).contains("(A4)"));
    }

    /** Runs a job that offers to save, answered no, and asks for a stylesheet, cancelled. */
    static void withDefaults(DocWindow dw, String job) throws Exception {
        // Clearing first means the caller's recordedArgument only sees this job's output.
        Gui.clearRecorded();
        Gui.menu(dw, new String[] {"html", job});
        Gui.waitGlass();
        Gui.type("n");
        Gui.waitGlass();
        // Escape cancels the stylesheet prompt, so the job falls back to its default page setup,
        // which the stylesheet test sees as A4.
        Gui.key(KeyEvent.VK_ESCAPE);
    }

    static String pdfinfo(String pdf) throws Exception {
        // Merging stderr into stdout means error messages also end up in the returned text, and
        // only one stream has to be drained.
        Process p = new ProcessBuilder(new String[] {"pdfinfo", pdf}).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies chunks until read reports end of stream with -1, which the > 0 test stops on.
        for (int n; (n = p.getInputStream().read(b)) > 0;) out.write(b, 0, n);
        // Decodes the bytes with the platform's default charset.
        return out.toString();
    }

    @Test
    public void importTextBuildsXhtmlParagraphsInANewWindow() throws Exception {
        DocWindow dw = page("xhtml");
        File txt = new File("target/plain.txt").getAbsoluteFile();
        // The text has a single newline, then one blank line, then two blank lines. The assertions
        // expect these as a line kept inside a paragraph, a <br /> and a new paragraph.
        Files.write(txt.toPath(), "First line\nsame para\n\nafter break\n\n\nnew para\n".getBytes("UTF-8"));
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"html", "import text document..."});
        Gui.chooseFile(txt);
        DocWindow imported = Gui.newWindow(before);
        String html = read(generate(imported, "html", "generate HTML file", "plain.html"));
        // The single newline is written as CRLF inside the paragraph.
        assertTrue(html, html.contains("First line\r\nsame para") && html.contains("<br />") && html.contains("<p>new para</p>"));
        // The body carries the XHTML namespace, and the namespace the assertion names must not
        // appear in the output.
        assertTrue(html, html.contains("<body xmlns=\"http://www.w3.org/1999/xhtml\">") && !html.contains("ralveria/plugin/xhtml"));
        // the first window's menu still works on its own document
        assertTrue(read(generate(dw, "html", "generate HTML file", "again.html")).contains("Big heading"));
    }

    @Test
    public void jspWindowWritesThePageWithoutDoctype() throws Exception {
        DocWindow dw = page("jsp2");
        // The jsp menu's job writes the page without any doctype, but with the body markup intact.
        String jsp = read(generate(dw, "jsp", "generate JSP file", "out.jsp"));
        assertFalse(jsp, jsp.contains("<!DOCTYPE"));
        assertTrue(jsp, jsp.contains("<h1>Big heading</h1>"));
    }

    @Test
    public void commandLineConverters() throws Exception {
        File html = new File("target/cl.html");
        // The command-line converter gets PAGE with the XHTML namespace added to its root element.
        Files.write(html.toPath(), PAGE.replace("<html>", "<html xmlns=\"http://www.w3.org/1999/xhtml\">").getBytes("UTF-8"));
        File conf = new File("target/cl.xml");
        Files.write(conf.toPath(), "<itext><pagesize name=\"a4\"/><styles/></itext>".getBytes());
        // Html2pdf takes the input HTML, the output PDF and the itext configuration, in that
        // order.
        run(new String[] {"ralveria.plugin.itext.Html2pdf", html.getPath(), "target/cl.pdf", conf.getPath()});
        assertPage(LatexTest.pdfText("target/cl.pdf"));
        // a first row narrower than the next, and a cell spanning two columns
        Files.write(html.toPath(), ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><table><tr><td>cell a</td></tr>"
            + "<tr><td colspan=\"2\">cell w</td><td>cell z</td></tr></table></body></html>").getBytes("UTF-8"));
        run(new String[] {"ralveria.plugin.itext.Html2pdf", html.getPath(), "target/table.pdf", conf.getPath()});
        String table = LatexTest.pdfText("target/table.pdf");
        assertTrue(table, table.contains("cell a") && table.contains("cell w") && table.contains("cell z"));

        // FoProcessor takes the XML data, the XSLT stylesheet and the output PDF. The stylesheet
        // makes one block per doc/line on a 21cm by 29.7cm page.
        File xml = new File("target/fo.xml");
        Files.write(xml.toPath(), "<doc><line>Hello from FOP</line></doc>".getBytes());
        File xsl = new File("target/fo.xsl");
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<xsl:template match=\"/\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"p\" page-height=\"29.7cm\" page-width=\"21cm\" margin=\"2cm\">"
            + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<xsl:for-each select=\"doc/line\"><fo:block><xsl:value-of select=\".\"/></fo:block></xsl:for-each></fo:flow></fo:page-sequence></fo:root>"
            + "</xsl:template></xsl:stylesheet>").getBytes());
        run(new String[] {"ralveria.plugin.fop.FoProcessor", xml.getPath(), xsl.getPath(), "target/fo.pdf"});
        assertTrue(LatexTest.pdfText("target/fo.pdf").contains("Hello from FOP"));
    }

    private void run(String[] args) throws Exception {
        // The child JVM comes from the running java.home and gets this test's class path, so it
        // sees the same classes; a non-zero exit fails the test.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Three slots come before the arguments: the java binary, -cp and the class path. With two
        // args, for example, the command has five elements.
        String[] cmd = new String[args.length + 3];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}
