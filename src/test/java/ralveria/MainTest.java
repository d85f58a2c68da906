/*
 * End-to-end tests of the program start through real Swing windows, driven by the Gui helper. They
 * check the first window and its menus, that the process ends when its last window closes, and
 * that the start mode saved in the modes dialog is used by the next start.
 */
package ralveria;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.swing.JMenuBar;

import org.junit.Test;

import ralveria.gui.DocWindow;

public class MainTest {

    @Test
    public void startOpensAPlainDocumentWindow() throws Exception {
        // Windows showing before the start are noted so newWindow picks out only the one Main
        // opens.
        java.awt.Window[] before = Gui.showing();
        Main.main(new String[0]);
        final DocWindow dw = Gui.newWindow(before);
        String menus = (String) Gui.onEdt(new Callable() {
            public Object call() {
                JMenuBar mb = dw.getJMenuBar();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mb.getMenuCount(); i++) sb.append(mb.getMenu(i).getText()).append(' ');
                return sb.toString().trim();
            }
        });
        assertEquals("ralveria", dw.getTitle());
        assertEquals("File Edit View Scripts Window Help", menus);
    }

    @Test
    public void closingTheLastWindowEndsTheProgram() throws Exception {
        // Runs CloseLastWindow in a fresh JVM, because System.exit would end this one. It exits
        // with 3 if still alive after ten seconds, so 0 means closing the window ended the
        // program. The same user home and preferences root are passed on.
        String java = new java.io.File(System.getProperty("java.home"), "bin/java").getPath();
        Process p = new ProcessBuilder(new String[] {java, "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
            "-cp", System.getProperty("java.class.path"), "ralveria.CloseLastWindow"}).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void theModesDialogsStartModeIsReadByTheStart() throws Exception {
        DocWindow dw = Gui.plainWindow();
        java.awt.Window[] before = Gui.showing();
        Gui.focus(dw);
        // Ctrl+M should open the modes dialog, found as a newly showing ModeDialog.
        Gui.ctrl(java.awt.event.KeyEvent.VK_M);
        final ralveria.gui.ModeDialog md = (ralveria.gui.ModeDialog) Gui.shown(ralveria.gui.ModeDialog.class, before);
        Gui.onEdt(new Callable() {
            public Object call() {
                select(md, TsMode.HtmlMode);
                return null;
            }
        });
        // Saves the selected mode as start mode; awaitMode also clicks download! if the plugin
        // must be fetched first.
        Gui.clickButton("always start in this mode");
        Gui.clickButton("OK");
        DocWindow html = Gui.awaitMode(before);
        assertEquals("html", Gui.menuItem(html, new String[] {"html"}).getText());
        // The finally clears the saved start mode even when a check fails, so later starts open a
        // plain window.
        try {
            before = Gui.showing();
            Main.main(new String[0]);
            assertEquals("html", Gui.menuItem(Gui.newWindow(before), new String[] {"html"}).getText());
        } finally {
            java.util.prefs.Preferences.userNodeForPackage(ralveria.gui.ModeDialog.class).put("startMode", "");
        }
    }

    /**
     * Selects the value in every JList under c, at any depth.
     */
    private static void select(java.awt.Container c, Object value) {
        java.awt.Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof javax.swing.JList) ((javax.swing.JList) cs[i]).setSelectedValue(value, true);
            if (cs[i] instanceof java.awt.Container) select((java.awt.Container) cs[i], value);
        }
    }
}
