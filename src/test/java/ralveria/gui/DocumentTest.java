/*
 * Robot-driven GUI tests of how documents reach and leave disk: save, open, save-as with overwrite
 * confirmation, autosave recovery, templates, version checks, XML and schema export, and
 * script-made documents. The tests type into real windows through the Gui helper and then check
 * titles, dirty flags, grid text and the files written under the user's home folder. The static
 * helpers saved, open and waitClean are shared with WindowTest, which builds on saved. Every step
 * that raises a prompt is followed by Gui.waitGlass before the answer is typed, because keystrokes
 * sent too early land in the grid instead.
 */
package ralveria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import ralveria.Gui;
import ralveria.io.AutoSaver;

public class DocumentTest {
    /**
     * Every file these tests write or wait for is resolved against the user's home folder,
     * including the .ralveria subfolders for backups, templates, scripts and schemas.
     */
    static File home = new File(System.getProperty("user.home"));

    /** A new window holding the text, saved under name in the home folder. */
    static DocWindow saved(String text, String name) throws Exception {
        // Ctrl+S is sent only after the text has been typed into the fresh window, so it is this
        // text that gets saved.
        final DocWindow dw = EditingTest.typed(text);
        Gui.ctrl(KeyEvent.VK_S);
        Gui.waitGlass();
        Gui.type(name + "\n");
        // Only the bare name is typed; the save adds the .tscape suffix, so the file to wait for
        // is name + ".tscape".
        final File f = new File(home, name + ".tscape");
        Gui.waitFile(f);
        return dw;
    }

    static DocWindow open(DocWindow from, String fileName) throws Exception {
        // The windows showing before the open are recorded so that Gui.newWindow can pick out the
        // one the open creates.
        Window[] before = Gui.showing();
        Gui.focus(from);
        Gui.ctrl(KeyEvent.VK_O);
        Gui.waitGlass();
        Gui.type(fileName + "\n");
        // This only returns once a new window appears, so from must already hold text; an empty
        // window takes the opened document itself (see openRecovered).
        return Gui.newWindow(before);
    }

    @Test
    public void saveAndOpenKeepTextAndTitle() throws Exception {
        DocWindow dw = saved("hello world", "first");
        // A saved document's title is the file name followed by the program name.
        assertEquals("first.tscape ralveria", dw.getTitle());
        assertFalse(dw.documentIsDirty());
        // opened from a window that holds text, the document gets a window of its own
        DocWindow reopened = open(dw, "first.tscape");
        assertEquals("first.tscape ralveria", reopened.getTitle());
        assertEquals("hello world", Gui.text(reopened));
        assertFalse(reopened.documentIsDirty());
    }

    @Test
    public void saveAsAsksBeforeOverwriting() throws Exception {
        DocWindow dw = saved("one", "twice");
        File f = new File(home, "twice.tscape");
        Gui.focus(dw);
        Gui.type(" two");
        Gui.menu(dw, new String[] {"File", "save as..."});
        // The first save-as names a file that already exists, so a second prompt follows, and
        // Escape declines the overwrite.
        Gui.waitGlass();
        Gui.type("twice\n");
        Gui.waitGlass();
        Gui.key(KeyEvent.VK_ESCAPE);
        // A fixed pause is used because a declined overwrite changes nothing that could be polled
        // for.
        Thread.sleep(500);
        assertTrue(dw.documentIsDirty());
        Gui.menu(dw, new String[] {"File", "save as..."});
        Gui.waitGlass();
        Gui.type("twice\n");
        Gui.waitGlass();
        // This time "y" confirms the overwrite, and waitClean holds until the save has cleared the
        // dirty flag, before the file is reopened.
        Gui.type("y");
        waitClean(dw);
        assertEquals("one two", Gui.text(open(dw, "twice.tscape")));
    }

    static void waitClean(final DocWindow dw) throws Exception {
        // Gui.waitFor polls the callable until it returns true, so this waits until the document
        // is no longer dirty.
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(!dw.documentIsDirty());
            }
        });
    }

    @Test
    public void autosaveBacksUpAndOpeningOffersTheLaterVersion() throws Exception {
        DocWindow dw = saved("draft", "recover");
        File f = new File(home, "recover.tscape");
        Gui.focus(dw);
        Gui.type(" later");
        // Waiting for the grid to show the new text makes sure the edit is in place before the
        // autosave is called directly instead of waiting for its timer.
        Gui.expectText(dw, "draft later");
        dw.getAutoSaver().save();
        File backup = AutoSaver.getCounterpartFile(f);
        // The backup counterpart must lie in .ralveria/backup under home; the assertion message is
        // its path.
        assertTrue(backup.getPath(), backup.getParentFile().equals(new File(home, ".ralveria/backup")));
        Gui.waitFile(backup);
        // The backup now holds text newer than the saved file, and this is what makes the open ask
        // which version to take.
        assertTrue(AutoSaver.hasMoreRecentFile(f));

        // l: the later version, unattached and unsaved
        DocWindow latest = openRecovered(Gui.plainWindow(), 'l');
        assertEquals("draft later", Gui.text(latest));
        assertTrue(latest.documentIsDirty());
        assertTrue(latest.getTitle().startsWith("recover.tscape - latest"));
        Gui.waitGlass();
        // Another glass prompt follows the recovered open; Enter dismisses it before the second
        // open starts.
        Gui.key(KeyEvent.VK_ENTER);
        // e: the earlier version, as saved
        DocWindow earlier = openRecovered(Gui.plainWindow(), 'e');
        assertEquals("draft", Gui.text(earlier));
        // Choice 'e' loads the file as saved, so the text lacks " later" and the title is the
        // plain saved-document title.
        assertEquals("recover.tscape ralveria", earlier.getTitle());
    }

    private DocWindow openRecovered(DocWindow from, char choice) throws Exception {
        Window[] before = Gui.showing();
        Gui.focus(from);
        Gui.ctrl(KeyEvent.VK_O);
        Gui.waitGlass();
        Gui.type("recover.tscape\n");
        // The open asks which version to use, and the choice character is typed only once that
        // prompt is up.
        Gui.waitGlass();
        Gui.type("" + choice);
        // an empty window takes the document itself
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Gui.text(from).length() > 0);
            }
        });
        // from itself is returned, because it was empty and received the document; no new window
        // is looked for.
        return from;
    }

    @Test
    public void templatesAreSavedOpenedAndInserted() throws Exception {
        DocWindow dw = EditingTest.typed("tmpl");
        Gui.menu(dw, new String[] {"File", "save template..."});
        Gui.waitGlass();
        Gui.type("t1\n");
        // A template is stored under .ralveria/templates, with the .tscape suffix added to the
        // typed name.
        Gui.waitFile(new File(home, ".ralveria/templates/t1.tscape"));

        final DocWindow empty = Gui.plainWindow();
        Gui.focus(empty);
        // Ctrl+T opens the template as the content of the empty focused window.
        Gui.ctrl(KeyEvent.VK_T);
        Gui.waitGlass();
        Gui.type("t1.tscape\n");
        Gui.expectText(empty, "tmpl");
        // inserted at the caret, row 1 column 3
        EditingTest.drag(EditingTest.cell(empty, 3, 1), EditingTest.cell(empty, 3, 1), false);
        Gui.menu(empty, new String[] {"File", "insert template..."});
        Gui.waitGlass();
        Gui.type("t1.tscape\n");
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                TextGrid g = empty.getTextGrid();
                // The grid text is read as one array holding getCols() characters per row, so row
                // 1 column 3 is at index getCols() + 3; with 80 columns that is index 83, where
                // the template's first letter 't' must land.
                return Boolean.valueOf(g.texticle.getText()[g.getCols() + 3] == 't');
            }
        });
    }

    @Test
    public void anUnsupportedVersionCannotBeReadAndLeavesNoWindow() throws Exception {
        File f = new File(home, "v9.tscape");
        // The file declares document version 9, and the test expects the reader to refuse that
        // version.
        Files.write(f.toPath(), ("<ralveria:document xmlns:ralveria=\"http://ralveria/gui/TextBlanket\""
            + " ralveria:docVersion=\"9\">old</ralveria:document>").getBytes("UTF-8"));
        EditingTest.typed("kept");
        // The count is taken after the window holding "kept" exists, so it includes that window;
        // the refused open must not add another, even a hidden one.
        int windows = DocWindow.getWindowCount();
        Gui.ctrl(KeyEvent.VK_O);
        Gui.waitGlass();
        Gui.type("v9.tscape\n");
        assertTrue(Gui.glassText().contains("cannot read document: version 9 not supported"));
        // Enter dismisses the error shown on the glass pane.
        Gui.key(KeyEvent.VK_ENTER);
        assertEquals(windows, DocWindow.getWindowCount());
    }

    @Test
    public void closeTagsWithReferenceIdsCloseTheirOwnOpens() throws Exception {
        DocWindow dw = EditingTest.typed("refs");
        File f = new File(home, "refs.tscape");
        // Open 3 wraps a <b> and open 4 an <i>; each close names the id of the open it ends, so
        // the inner close (4) must end the <i> and the outer close (3) the <b>.
        Files.write(f.toPath(), ("<ralveria:document xmlns:ralveria=\"http://ralveria/gui/TextBlanket\""
            + " ralveria:docVersion=\"2\"><ralveria:open indexId=\"3\"><b/></ralveria:open>x"
            + "<ralveria:open indexId=\"4\"><i/></ralveria:open>y<ralveria:close indexId=\"4\"><i/></ralveria:close>"
            + "<ralveria:close indexId=\"3\"><b/></ralveria:close></ralveria:document>").getBytes("UTF-8"));
        // The file is opened from a window that already holds text, so open returns the new window
        // that receives it.
        String xml = EditingTest.xml(open(dw, "refs.tscape"));
        assertTrue(xml, xml.startsWith("<content><b>x<i>y</i></b>"));
    }

    @Test
    public void exportXmlWritesTheNestedDocument() throws Exception {
        DocWindow dw = EditingTest.typed("some words");
        Gui.menu(dw, new String[] {"File", "export XML..."});
        Gui.waitGlass();
        Gui.type("exported.xml\n");
        File f = new File(home, "exported.xml");
        Gui.waitFile(f);
        String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // The export must be a full XML file with a declaration, and the typed words must appear
        // as element content.
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains(">some words"));
    }

    @Test
    public void newDocFromScriptOpensTheTransformedDocument() throws Exception {
        File scripts = new File(home, ".ralveria/scripts");
        scripts.mkdirs();
        File src = new File(scripts, "Upper.java");
        // The script is a class with a transform(Element) method that upper-cases all text under
        // the root it receives.
        Files.write(src.toPath(), ("public class Upper {\n"
            + " public org.w3c.dom.Element transform(org.w3c.dom.Element root) {\n"
            + "  root.setTextContent(root.getTextContent().toUpperCase());\n"
            + "  return root;\n }\n}\n").getBytes("UTF-8"));
        // The JDK's system compiler returns 0 on success; with no output folder given, Upper.class
        // is written next to its source in the scripts folder.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        DocWindow dw = EditingTest.typed("shout");
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"Scripts", "new doc from script..."});
        Gui.waitGlass();
        Gui.type("Upper.class\n");
        // The transformed document opens in a new window, so "shout" typed in dw reappears there
        // as "SHOUT".
        assertEquals("SHOUT", Gui.text(Gui.newWindow(before)));
    }

    @Test
    public void exportSchemaWritesTheElementDescriptors() throws Exception {
        String xml = exportedSchema("latex");
        // The latex schema must list both the documentclass element and its options attribute by
        // name.
        assertTrue(xml, xml.contains("name=\"documentclass\"") && xml.contains("name=\"options\""));
        // namespace declarations are written as the schema reader expects them
        xml = exportedSchema("jsp2");
        // The jsp2 namespace declaration must be written as a namespacedeclaration element with
        // prefix and uri attributes.
        assertTrue(xml, xml.contains("<namespacedeclaration prefix=\"jsp\" uri=\"http://java.sun.com/JSP/Page\""));
    }

    private static String exportedSchema(String mode) throws Exception {
        DocWindow dw = Gui.modeWindow(mode);
        Gui.menu(dw, new String[] {"File", "export schema..."});
        Gui.waitGlass();
        Gui.type(mode + "\n");
        // A schema is exported under .ralveria/schemas in a file named after the mode, with the
        // .tscape suffix.
        File f = new File(home, ".ralveria/schemas/" + mode + ".tscape");
        Gui.waitFile(f);
        org.jdom.Element root = new org.jdom.input.SAXBuilder().build(f).getRootElement();
        assertEquals("elements", root.getName());
        // The root, checked to be "elements", is serialized with JDOM so that callers can search
        // it as a string.
        return new org.jdom.output.XMLOutputter().outputString(root);
    }
}
