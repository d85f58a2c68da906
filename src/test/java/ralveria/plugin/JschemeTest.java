/*
 * Robot-driven tests of the jscheme mode plugin: running a Scheme document, feeding the running
 * program's standard input from the output dialog, and showing and writing the Scheme source. DOC
 * defines square and displays (square 7), so a run prints 49. The stdin test swaps the argument
 * for a number read from one input line and drives the dialog's text field directly. The last test
 * checks that the file written by Ctrl+U holds exactly the document's text.
 */
package ralveria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralveria.Gui;
import ralveria.gui.DocWindow;

public class JschemeTest {
    static final String DOC = "<s:root xmlns:s=\"http://ralveria/plugin/jscheme\">(define (square x) (* x x)) (display (square 7))</s:root>";

    @Test
    public void runHandsTheSchemeFileToTheSchemeCommand() throws Exception {
        DocWindow dw = Gui.modeDocument("jscheme", DOC);
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_Y);
        Gui.answerInput("");
        // Running DOC must show 49 in the "scheme" dialog, since 7 times 7 is 49.
        Gui.dialogText("scheme", "49");
        // the program reads its standard input from the dialog's input field
        DocWindow reader = Gui.modeDocument("jscheme", DOC.replace("(square 7)", "(square (string->number (read-line)))"));
        Gui.menu(reader, new String[] {"jscheme", "run!"});
        Gui.answerInput("");
        // The input field is found inside the active, showing JDialog titled "scheme"; waitFor
        // keeps polling while the callable returns null and returns the field once found.
        final javax.swing.JTextField input = (javax.swing.JTextField) Gui.waitFor(new java.util.concurrent.Callable() {
            public Object call() {
                java.awt.Window[] ws = java.awt.Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && ws[i] instanceof javax.swing.JDialog && "scheme".equals(((javax.swing.JDialog) ws[i]).getTitle())
                        && ((javax.swing.JDialog) ws[i]).isActive()) {
                        return Gui.findComponent(ws[i], javax.swing.JTextField.class);
                    }
                }
                return null;
            }
        });
        // Focus is requested on the event dispatch thread, and typing waits until the field
        // actually has it, so the keys reach the program and not the document.
        Gui.onEdt(new java.util.concurrent.Callable() {
            public Object call() {
                input.requestFocus();
                return null;
            }
        });
        Gui.waitFor(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(input.hasFocus());
            }
        });
        // The line "12" is read and squared, so the dialog must then show 144.
        Gui.type("12\n");
        Gui.dialogText("scheme", "144");
    }

    @Test
    public void sourceAndSchemeFile() throws Exception {
        DocWindow dw = Gui.modeDocument("jscheme", DOC);
        Gui.menu(dw, new String[] {"jscheme", "show scheme source..."});
        Gui.dialogText("jscheme", "(display (square 7))");
        File f = new File(System.getProperty("java.io.tmpdir"), "output");
        // The old output file is deleted so that waitFile only succeeds once Ctrl+U has written it
        // anew.
        f.delete();
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_U);
        Gui.waitFile(f);
        // The written file, trimmed, must equal the document's text with the root element removed.
        assertEquals("(define (square x) (* x x)) (display (square 7))", new String(Files.readAllBytes(f.toPath()), "UTF-8").trim());
    }
}
