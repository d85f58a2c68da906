/*
 * Tests downloading, installing and removing plugins through the GUI against a local codebase.
 * Before any test the codebase system property is pointed at target/plugins. Plugins are installed
 * under .ralveria/plugins in the user's home, and the tests inspect that folder directly. One test
 * swaps in a tampered codebase and restores the normal one in finally, so later tests are
 * unaffected. The plugin dialog is driven by finding its JList by content through select and
 * findList, and by polling for progress dialogs through busy.
 */
package ralveria.pluginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

import ralveria.Gui;
import ralveria.gui.DocWindow;

public class PluginTest {
    /**
     * Install folder the tests inspect; each plugin gets a subfolder named after it, as in
     * latex/latex.jar.
     */
    static File plugins = new File(System.getProperty("user.home"), ".ralveria/plugins");
    /**
     * The normal codebase URL, kept so that a test which changes the property can restore it.
     */
    static String codebase;

    @BeforeClass
    public static void codebase() throws Exception {
        // Concatenating with an empty string turns the URL into text, a file: URL for
        // target/plugins.
        codebase = new File("target/plugins").toURI().toURL() + "";
        System.setProperty(PluginBlobule.PROPKEY_CODEBASE_URL, codebase);
    }

    @Test
    public void newModeWindowDownloadsAndInstallsThePlugin() throws Exception {
        // Removing the plugin first makes the new mode window need a download.
        Gui.removePlugin("latex");
        DocWindow dw = Gui.plainWindow();
        java.awt.Window[] before = Gui.showing();
        // Opening the mode window brings up the download prompt, which is confirmed with
        // download!.
        Gui.menu(dw, new String[] {"Edit", "new mode window", "latex"});
        Gui.clickButton("download!");
        DocWindow latex = Gui.newWindow(before);
        assertTrue(new File(plugins, "latex/latex.jar").isFile());
        assertEquals("latex", Gui.menuItem(latex, new String[] {"latex"}).getText());
        // a second window of the same mode needs no download
        assertEquals("latex", Gui.menuItem(Gui.modeWindow("latex"), new String[] {"latex"}).getText());
    }

    @Test
    public void aFileFailingItsChecksumIsRemoved() throws Exception {
        Gui.removePlugin("java");
        File bad = new File("target/badplugins/java");
        bad.mkdirs();
        // The real java plugin files are copied into a parallel codebase. listFiles gives null
        // when the folder is absent, so target/plugins/java must exist.
        File[] fs = new File("target/plugins/java").listFiles();
        for (int i = 0; i < fs.length; i++) {
            Files.copy(fs[i].toPath(), new File(bad, fs[i].getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Appending one space changes baseschema.xml's bytes but not its XML meaning, so the file
        // differs only in content that a checksum comparison would reject.
        FileOutputStream os = new FileOutputStream(new File(bad, "baseschema.xml"), true);
        os.write(' ');
        os.close();
        // From here until the finally block, downloads come from the tampered copy.
        System.setProperty(PluginBlobule.PROPKEY_CODEBASE_URL, new File("target/badplugins").toURI().toURL() + "");
        try {
            DocWindow dw = Gui.plainWindow();
            Gui.menu(dw, new String[] {"Edit", "new mode window", "java"});
            Gui.clickButton("download!");
            // OK dismisses the failure message; afterwards no java plugin folder may be left
            // installed.
            Gui.clickButton("OK");
            assertFalse(new File(plugins, "java").exists());
        } finally {
            System.setProperty(PluginBlobule.PROPKEY_CODEBASE_URL, codebase);
        }
    }

    @Test
    public void pluginDialogInstallsAndUninstalls() throws Exception {
        Gui.removePlugin("itext");
        DocWindow dw = Gui.plainWindow();
        Gui.menu(dw, new String[] {"Edit", "plugins..."});
        // Each change takes two clicks: the install or uninstall button for the selected row, then
        // Install/Uninstall.
        select("itext");
        Gui.clickButton("install");
        Gui.clickButton("Install/Uninstall");
        // Waits for both the jar and the end of any progress dialog, so the next selection does
        // not overlap the running install.
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(new File(plugins, "itext/itext.jar").isFile() && !busy());
            }
        });
        select("itext");
        Gui.clickButton("uninstall");
        Gui.clickButton("Install/Uninstall");
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(!new File(plugins, "itext").exists());
            }
        });
        Gui.clickButton("cancel");
    }

    /** Whether a progress dialog is still up. */
    private static boolean busy() {
        // Every showing window is scanned, so a progress dialog opened from anywhere counts.
        java.awt.Window[] ws = java.awt.Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            if (ws[i].isShowing() && ws[i] instanceof ns.gui.ProgressDialog) return true;
        }
        return false;
    }

    /** Selects the plugin in whichever list of the plugin dialog holds it. */
    private void select(final String name) throws Exception {
        // Retried until some showing window holds a list naming the plugin; returning that list
        // ends the wait. Every matching row is selected in turn, so with duplicate names the last
        // one stays selected.
        Gui.waitFor(new Callable() {
            public Object call() {
                java.awt.Window[] ws = java.awt.Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (!ws[i].isShowing()) continue;
                    JList l = findList(ws[i], name);
                    if (l != null) {
                        for (int j = 0; j < l.getModel().getSize(); j++) {
                            if (name.equals(l.getModel().getElementAt(j).toString())) l.setSelectedIndex(j);
                        }
                        return l;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Depth-first search returning the first JList with an element whose toString equals name, or
     * null when none matches. A JList's own children are not searched.
     */
    private static JList findList(java.awt.Container c, String name) {
        java.awt.Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JList) {
                JList l = (JList) cs[i];
                for (int j = 0; j < l.getModel().getSize(); j++) {
                    if (name.equals(l.getModel().getElementAt(j).toString())) return l;
                }
            } else if (cs[i] instanceof java.awt.Container) {
                JList l = findList((java.awt.Container) cs[i], name);
                if (l != null) return l;
            }
        }
        return null;
    }
}
