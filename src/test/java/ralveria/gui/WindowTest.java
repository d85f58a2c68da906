/*
 * Robot-driven tests of window management: cascading new windows, Window-menu listing and
 * switching, View-menu toggles stored in preferences, saved window geometry, sessions, cancelled
 * mode windows, the About dialog and the demonstration mains of several GUI classes. Screen state
 * is checked either through component queries run on the event dispatch thread or by comparing
 * captured screen pixels, as firstRow does. Stored settings are read back through java.util.prefs
 * from the node of DocWindow's package. Some tests reuse DocumentTest.saved to get a window whose
 * title is known.
 */
package ralveria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.Test;

import ralveria.Gui;

public class WindowTest {

    /** The window entries of dw's Window menu, after its separator. */
    static int windowEntries(final DocWindow dw) throws Exception {
        return ((Integer) Gui.onEdt(new Callable() {
            public Object call() throws Exception {
                JMenu m = (JMenu) Gui.menuItem(dw, new String[] {"Window"});
                Component[] cs = m.getMenuComponents();
                int n = 0;
                // The loop counts backwards and stops at the first component that is not an
                // AbstractButton; a JSeparator is not one, so entries above it are not counted.
                for (int i = cs.length - 1; i >= 0 && cs[i] instanceof AbstractButton; i--) n++;
                return new Integer(n);
            }
        })).intValue();
    }

    @Test
    public void newWindowIsCascadedAndListedInEveryWindowMenu() throws Exception {
        DocWindow first = Gui.plainWindow();
        Window[] before = Gui.showing();
        Gui.focus(first);
        Gui.ctrl(KeyEvent.VK_N);
        DocWindow second = Gui.newWindow(before);
        // cascaded from a window that was showing
        boolean cascaded = false;
        // Only DocWindows that were showing before count as origins; the new window must sit
        // exactly 20 pixels right of and below one of them.
        for (int i = 0; i < before.length; i++) {
            if (!(before[i] instanceof DocWindow)) continue;
            Point p = before[i].getLocationOnScreen();
            p.translate(20, 20);
            cascaded |= p.equals(second.getLocation());
        }
        assertTrue(cascaded);
        // Both the old and the new window must list one entry per existing window, so every Window
        // menu is updated when a window opens.
        assertEquals(DocWindow.getWindowCount(), windowEntries(first));
        assertEquals(DocWindow.getWindowCount(), windowEntries(second));
    }

    /** The pixels of the first cells of the window's first grid row, as the screen shows them. */
    static String firstRow(final DocWindow dw) throws Exception {
        java.awt.Point p = (java.awt.Point) Gui.onEdt(new Callable() {
            public Object call() {
                return dw.getTextGrid().getLocationOnScreen();
            }
        });
        // The capture covers the first 12 cells (84 by 16 pixels) of row 0, and the pixels are
        // turned into a string so that two captures can be compared with equals.
        java.awt.image.BufferedImage img = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(p.x, p.y, 84, 16));
        return java.util.Arrays.toString(img.getRGB(0, 0, 84, 16, null, 0, 84));
    }

    @Test
    public void windowMenuBringsTheChosenWindowForward() throws Exception {
        final DocWindow doc = DocumentTest.saved("switch to me", "switchme");
        final String shown = firstRow(doc);
        final DocWindow other = Gui.plainWindow();
        Gui.onEdt(new Callable() {
            public Object call() {
                // The other window gets doc's exact bounds and so covers it on screen.
                other.setBounds(doc.getBounds());
                return null;
            }
        });
        // Polling until doc's captured pixels change confirms that the other window now hides it.
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!shown.equals(firstRow(doc)));
            }
        });
        // doc's Window-menu entry is its title; choosing it from the other window's menu must
        // bring doc back on top, which restores the first captured pixels.
        Gui.menu(other, new String[] {"Window", "switchme.tscape ralveria"});
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(shown.equals(firstRow(doc)));
            }
        });
    }

    @Test
    public void viewMenuTogglesToolbarBlanksAndLineBreaks() throws Exception {
        final DocWindow dw = Gui.plainWindow();
        boolean blanks = dw.getTextGrid().isShowBlanks();
        boolean lfs = dw.getTextGrid().isShowLinefeeds();
        final Preferences prefs = Preferences.userNodeForPackage(DocWindow.class);
        // Two passes each flip the toolbar once, which leaves it as it was at the start.
        for (int i = 0; i < 2; i++) {
            final boolean toolbar = dw.getToolbar().isShowing();
            Gui.menu(dw, new String[] {"View", "show shortcut buttons"});
            Gui.waitFor(new Callable() {
                public Object call() {
                    return Boolean.valueOf(dw.getToolbar().isShowing() != toolbar);
                }
            });
            // The default passed to getBoolean is the old state, so the assertion fails unless the
            // key is actually stored with the new state.
            assertEquals(!toolbar, prefs.getBoolean("ralveria.gui.DocWindow.toolbarvisible", toolbar));
        }
        Gui.menu(dw, new String[] {"View", "show horizontal lines"});
        Gui.menu(dw, new String[] {"View", "show line breaks"});
        Gui.sync();
        // Each View entry is chosen once, so the blanks and line-break settings must each end
        // opposite to their starting values.
        assertEquals(!blanks, dw.getTextGrid().isShowBlanks());
        assertEquals(!lfs, dw.getTextGrid().isShowLinefeeds());
    }

    @Test
    public void saveSizeAndPositionStoresTheMenusWindow() throws Exception {
        final DocWindow dw = Gui.plainWindow();
        Gui.onEdt(new Callable() {
            public Object call() {
                // The bounds are set on the event dispatch thread before the menu stores them.
                dw.setBounds(30, 40, 450, 500);
                return null;
            }
        });
        Gui.menu(dw, new String[] {"Window", "save size and position"});
        final Preferences prefs = Preferences.userNodeForPackage(DocWindow.class);
        Gui.waitFor(new Callable() {
            public Object call() {
                // Storing happens after the menu action, so the test polls the width until it
                // shows up before it reads the other keys.
                return Boolean.valueOf(prefs.getInt("width", 0) == 450);
            }
        });
        assertEquals(500, prefs.getInt("height", 0));
        // x and y are compared with where the window actually is rather than with 30 and 40, since
        // the platform can place a window elsewhere than asked.
        assertEquals(dw.getX(), prefs.getInt("x", 0));
        assertEquals(dw.getY(), prefs.getInt("y", 0));
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"File", "new window..."});
        // A window made from the menu afterwards must take the stored size.
        assertEquals(new java.awt.Dimension(450, 500), Gui.newWindow(before).getSize());
    }

    @Test
    public void sessionsReopenEachWindowWithItsFileAndMode() throws Exception {
        DocWindow doc = DocumentTest.saved("in session", "sess");
        DocWindow jsp = Gui.modeWindow("jsp2");
        final File f = new File(System.getProperty("user.home"), ".ralveria/sessions/work");
        Window[] before = Gui.showing();
        Gui.menu(doc, new String[] {"Window", "save session..."});
        // Gui.shown returns the SessionSaver window that was not showing before the menu was used.
        final SessionSaver ss = (SessionSaver) Gui.shown(SessionSaver.class, before);
        Gui.onEdt(new Callable() {
            public Object call() {
                ss.nameField.setText("work");
                // only the document's window and the jsp2 window (the last one opened) are kept
                javax.swing.table.TableModel m = ss.jt.getModel();
                for (int r = 0; r < m.getRowCount(); r++) {
                    // Column 1 holds window titles and column 0 the keep flag; only the row titled
                    // after the saved document and the final row are checked.
                    boolean keep = "sess.tscape ralveria".equals(m.getValueAt(r, 1)) || r == m.getRowCount() - 1;
                    m.setValueAt(Boolean.valueOf(keep), r, 0);
                }
                return null;
            }
        });
        Gui.clickButton("save");
        Gui.waitFile(f);
        String xml = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("mode=\"jsp2\""));
        assertTrue(xml, xml.contains("sess.tscape"));

        DocWindow fresh = Gui.plainWindow();
        int count = DocWindow.getWindowCount();
        Gui.menu(fresh, new String[] {"Window", "open session", "work"});
        Gui.waitFor(new Callable() {
            public Object call() {
                // Opening the session adds at least the two kept windows to the count.
                return Boolean.valueOf(DocWindow.getWindowCount() >= count + 2);
            }
        });
        final DocWindow[] reopened = new DocWindow[2];
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                java.awt.Frame[] fs = java.awt.Frame.getFrames();
                for (int i = 0; i < fs.length; i++) {
                    if (!(fs[i] instanceof DocWindow) || !fs[i].isShowing()) continue;
                    DocWindow d = (DocWindow) fs[i];
                    // The windows that were saved are skipped, so only the reopened copies are
                    // matched.
                    if (d == doc || d == jsp) continue;
                    if ("sess.tscape ralveria".equals(d.getTitle())) reopened[0] = d;
                    // The jsp2 window is recognised by a menu bar of more than six menus whose
                    // last menu is labelled "jsp", since its title is not fixed.
                    if (d.getJMenuBar().getMenuCount() > 6 && "jsp".equals(d.getJMenuBar().getMenu(d.getJMenuBar().getMenuCount() - 1).getText())) reopened[1] = d;
                }
                return Boolean.valueOf(reopened[0] != null && reopened[1] != null);
            }
        });
        // The reopened document window must hold the saved text, which shows that the file was
        // reloaded.
        assertEquals("in session", Gui.text(reopened[0]));
    }

    @Test
    public void aCancelledModeLeavesNoHiddenWindow() throws Exception {
        // With the jscheme plugin removed, asking for a jscheme window leads to the choice offered
        // by the "choose a different mode" button.
        Gui.removePlugin("jscheme");
        DocWindow dw = Gui.plainWindow();
        final int count = DocWindow.getWindowCount();
        Gui.menu(dw, new String[] {"Edit", "new mode window", "jscheme"});
        Gui.clickButton("choose a different mode");
        Gui.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(DocWindow.getWindowCount() == count);
            }
        });
        // Equal counts mean that the cancelled attempt left no hidden window behind.
        assertEquals(DocWindow.getVisibleWindowCount(), DocWindow.getWindowCount());
    }

    @Test
    public void aboutShowsTheProgramsPage() throws Exception {
        DocWindow dw = Gui.plainWindow();
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"Help", "about ralveria..."});
        final TextDialog td = (TextDialog) Gui.shown(TextDialog.class, before);
        assertEquals("about ralveria", td.getTitle());
        // The dialog is disposed so it does not stay open during later tests.
        td.dispose();
    }

    @Test
    public void demonstrationMainsShowTheirFrames() throws Exception {
        Class[] demos = {TextGrid.class, TagPainter.class, ns.gui.WaitPanel.class, ns.gui.ListSelector.class};
        for (int i = 0; i < demos.length; i++) {
            final Window[] before = Gui.showing();
            final Class demo = demos[i];
            Gui.onEdt(new Callable() {
                public Object call() throws Exception {
                    // Each class's static main(String[]) is invoked by reflection on the event
                    // dispatch thread with an empty argument array.
                    demo.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
                    return null;
                }
            });
            Window w = Gui.shown(JFrame.class, before);
            Window[] all = Window.getWindows();
            for (int j = 0; j < all.length; j++) {
                // Every new JFrame that is not a DocWindow is disposed, so the next demo's
                // Gui.shown finds only the frame that its own main opens.
                if (all[j] instanceof JFrame && !(all[j] instanceof DocWindow) && !java.util.Arrays.asList(before).contains(all[j])) all[j].dispose();
            }
        }
    }
}
