/*
 * Drives the latex mode of the GUI end to end. A class-level setup points the pdf, mail and rtf
 * viewer commands of the latex menu at the recorder command. Each test can then build a document,
 * run a menu job and read back the file path that the job passed on. Documents are written as
 * SGMLE files under target and imported through the menu, while runUnsaved and source handle the
 * prompts that the jobs raise. PDF output is checked as text pulled out by the external pdftotext
 * tool, and XhtmlTest reuses this through pdfText.
 */
package ralveria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JScrollPane;
import javax.swing.text.Highlighter;

import org.junit.BeforeClass;
import org.junit.Test;

import ralveria.Gui;
import ralveria.gui.DocWindow;
import ralveria.gui.TextDialog;

public class LatexTest {
    /**
     * Namespace declaration put on the root element of every generated SGMLE document; the l:
     * prefix used throughout sgmle's markup only resolves because of it.
     */
    static final String NS = "xmlns:l=\"http://sgmle/schema/latex\"";

    /**
     * Runs once before any test of the class, so every test relies on the commands set here being
     * in place.
     */
    @BeforeClass
    public static void commands() throws Exception {
        DocWindow dw = Gui.modeWindow("latex");
        String rec = Gui.recorder();
        String[] names = {"pdf", "mail", "rtf viewer"};
        // Each of the three commands gets the recorder followed by the produced file's path, which
        // lets recordedArgument later find that file by its extension.
        for (int i = 0; i < names.length; i++) {
            Gui.menu(dw, new String[] {"latex", "edit " + names[i] + " command"});
            Gui.answerInput(rec + " ${WORKINGDIR}/${FILENAME}");
        }
        // The rtf command gets a real latex2rtf path rather than the recorder, so the RTF job
        // yields an actual file whose content rtfAndMailHandTheirFilesOn reads.
        Gui.menu(dw, new String[] {"latex", "edit rtf command"});
        Gui.answerInput("/usr/bin/latex2rtf ${WORKINGDIR}/${FILENAME}");
    }

    /** A latex window holding the SGMLE document with this content of its document element. */
    static DocWindow sgmle(String body) throws Exception {
        // createTempFile gives each call a distinct name under target, so documents imported by
        // different tests do not overwrite one another; the target folder must already exist.
        File f = File.createTempFile("doc", ".sgmle", new File("target"));
        // The body is always preceded by a 12pt article documentclass element, which
        // sourceAndWordcount looks for as \documentclass[12pt]{article} in the generated source.
        Files.write(f.toPath(), ("<l:root " + NS + "><l:documentclass class=\"article\" options=\"12pt\"/>"
            + "<l:document>" + body + "</l:document></l:root>").getBytes("UTF-8"));
        final DocWindow dw = Gui.modeWindow("latex");
        Gui.menu(dw, new String[] {"latex", "import SGMLE document..."});
        Gui.chooseFile(f);
        // Polls until the text grid is non-empty, so a caller never gets a window whose import has
        // not landed yet.
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(dw.getTextGrid().getDocumentLength() > 0);
            }
        });
        return dw;
    }

    /** Runs a latex menu job that first offers to save, and answers no. */
    static void runUnsaved(DocWindow dw, String job) throws Exception {
        // Clearing first means that recordedArgument and recordedLine only see what this job
        // records.
        Gui.clearRecorded();
        Gui.menu(dw, new String[] {"latex", job});
        // The save offer shows on the glass pane, and typing n declines it so the job works on the
        // unsaved imported text.
        Gui.waitGlass();
        Gui.type("n");
    }

    /**
     * Writes the extracted text to a sibling file, so out.pdf yields out.pdf.txt. The test fails
     * if pdftotext exits with anything but 0.
     */
    static String pdfText(String pdf) throws Exception {
        File txt = new File(pdf + ".txt");
        assertEquals(0, new ProcessBuilder(new String[] {"pdftotext", pdf, txt.getPath()}).start().waitFor());
        return new String(Files.readAllBytes(txt.toPath()), "UTF-8");
    }

    @Test
    public void typesetMakesThePdfAndHandsItToTheViewer() throws Exception {
        // The body mixes a backslash and non-ASCII characters with a paragraph break and an
        // equation; the (1) looked for below is the equation's number in the PDF.
        DocWindow dw = sgmle("Hello ralveria a\\b \u00ac\u00a2<l:paragraph/>Second paragraph<l:equation>x^2+1</l:equation>");
        // keep latex output is toggled here and toggled once more as the test's last step, so the
        // other tests keep its prior setting.
        Gui.menu(dw, new String[] {"latex", "keep latex output"});
        runUnsaved(dw, "typeset");
        String pdf = Gui.recordedArgument(".pdf");
        // the viewer runs with this program's environment
        Gui.recordedLine("HOME=/");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("Hello ralveria a\\b \u00ac") && text.contains("Second paragraph") && text.contains("(1)"));
        Gui.menu(dw, new String[] {"latex", "keep latex output"});
    }

    @Test
    public void aLatexErrorMarksTheFailingLineOfTheSource() throws Exception {
        // The raw latex holds an undefined command, so typesetting fails at the line of the
        // generated source that contains it.
        DocWindow dw = sgmle("Fine text<l:endline/>more<l:rawlatex>\\nosuchcommand</l:rawlatex>");
        Window[] before = Gui.showing();
        runUnsaved(dw, "typeset");
        // A one-slot array lets the anonymous Callable pass the found dialog out, since an
        // anonymous class can only read final locals.
        final JDialog[] err = new JDialog[1];
        // Returns null while the typeset error dialog is missing or its source has no highlight
        // yet; otherwise it returns the highlighted text.
        String marked = (String) Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && ws[i] instanceof JDialog && "typeset error".equals(((JDialog) ws[i]).getTitle())) err[0] = (JDialog) ws[i];
                }
                if (err[0] == null) return null;
                JTabbedPane tabs = (JTabbedPane) Gui.findComponent(err[0], JTabbedPane.class);
                // The tab at index 1 is taken to hold the latex source in a scroll pane, and the
                // first highlight is taken as the marked line.
                JTextArea src = (JTextArea) ((JScrollPane) tabs.getComponentAt(1)).getViewport().getView();
                Highlighter.Highlight[] hs = src.getHighlighter().getHighlights();
                if (hs.length == 0) return null;
                return src.getText().substring(hs[0].getStartOffset(), hs[0].getEndOffset());
            }
        });
        assertTrue(marked, marked.contains("\\nosuchcommand"));
        // The dialog is closed so that later tests do not find it among the showing windows.
        err[0].dispose();
    }

    @Test
    public void rtfAndMailHandTheirFilesOn() throws Exception {
        // One document runs three jobs in turn; runUnsaved clears the recorder each time, so each
        // recordedArgument reads only its own job's file.
        DocWindow dw = sgmle("Rich text here");
        runUnsaved(dw, "RTF");
        String rtf = Gui.recordedArgument(".rtf");
        assertTrue(new String(Files.readAllBytes(new File(rtf).toPath()), "UTF-8").contains("Rich text here"));
        runUnsaved(dw, "mail");
        // mail passes on a PDF, because commands gave the mail command the recorder, and its text
        // is checked through pdftotext.
        assertTrue(pdfText(Gui.recordedArgument(".pdf")).contains("Rich text here"));
        runUnsaved(dw, "mail RTF");
        assertTrue(new File(Gui.recordedArgument(".rtf")).isFile());
    }

    /** The text of the source dialog that the window's latex menu shows. */
    static String source(DocWindow dw) throws Exception {
        // Listing the windows shown before the menu call lets Gui.shown pick out the newly opened
        // TextDialog.
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"latex", "show latex source..."});
        final TextDialog td = (TextDialog) Gui.shown(TextDialog.class, before);
        // The pane may fill after the dialog appears, so its text is polled until non-empty. The
        // dialog is then disposed so it does not linger into later tests.
        String text = (String) Gui.waitFor(new Callable() {
            public Object call() {
                String t = td.getTextPane().getText();
                return t.length() > 0 ? t : null;
            }
        });
        td.dispose();
        return text;
    }

    @Test
    public void sourceAndWordcount() throws Exception {
        // Six words are spread over plain text, a paragraph element and an endline element, so a
        // count of 6 requires that the markup neither adds nor merges words.
        DocWindow dw = sgmle("one two three<l:paragraph>four</l:paragraph>five<l:endline/>six");
        String src = source(dw);
        assertTrue(src, src.contains("\\documentclass[12pt]{article}") && src.contains("\\begin{document}") && src.contains("one two three"));
        Gui.menu(dw, new String[] {"latex", "wordcount..."});
        // The count appears as glass-pane text, and Enter dismisses it afterwards.
        assertTrue(Gui.glassText(), Gui.glassText().contains("6 words"));
        Gui.key(KeyEvent.VK_ENTER);
    }

    @Test
    public void importTextIntoAFullWindowOpensANewLatexWindow() throws Exception {
        DocWindow dw = sgmle("first document");
        File txt = new File("target/imported.txt");
        // The file has a single newline after Alpha line and three newlines before Beta line.
        Files.write(txt.toPath(), "Alpha line\none\n\n\nBeta line\n".getBytes("UTF-8"));
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"latex", "import text document..."});
        Gui.chooseFile(txt.getAbsoluteFile());
        // Because dw already holds a document, the import opens a second window; newWindow tells
        // it apart from the windows listed before.
        DocWindow imported = Gui.newWindow(before);
        assertEquals("imported.txt (imported from text file)", imported.getTitle());
        String importedSource = source(imported);
        // The pattern needs one whitespace character between Alpha line and one, then at least two
        // newlines before Beta line. The triple newline may therefore become a paragraph break in
        // the latex source, and (?s) lets .* cross lines.
        assertTrue(importedSource, importedSource.matches("(?s).*Alpha line\\sone\\n\\s*\\n\\s*Beta line.*"));
        // the first window's menu still works on its own document
        assertTrue(source(dw).contains("first document"));
    }
}
