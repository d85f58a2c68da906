package ralveria;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import ralveria.gui.DocWindow;

/**
 * Test helper: waits for what the event thread shows, and reads it there.
 */
public class Gui {
    static {
        new java.io.File(System.getProperty("java.io.tmpdir")).mkdirs();
        // modes download their plugins from the folders the build laid out
        try {
            if (System.getProperty("ralveria.pluginservice.codebaseurl") == null) {
                System.setProperty("ralveria.pluginservice.codebaseurl", new java.io.File("target/plugins").toURI().toURL() + "");
            }
        } catch (java.net.MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object onEdt(final Callable c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        final Object[] r = new Object[1];
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    r[0] = c.call();
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        });
        if (ex[0] != null) throw ex[0];
        return r[0];
    }

    /** Polls c on the event thread until it gives a non-null, non-false value. */
    public static Object waitFor(Callable c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object o = onEdt(c);
            if (o != null && !Boolean.FALSE.equals(o)) return o;
            Thread.sleep(100);
        }
        java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
        javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(screen), "png", new java.io.File("target/timeout.png"));
        StringBuffer threads = new StringBuffer();
        java.util.Map all = Thread.getAllStackTraces();
        for (java.util.Iterator i = all.keySet().iterator(); i.hasNext();) {
            Thread t = (Thread) i.next();
            threads.append(t).append('\n');
            StackTraceElement[] st = (StackTraceElement[]) all.get(t);
            for (int j = 0; j < st.length; j++) threads.append("\tat ").append(st[j]).append('\n');
        }
        java.nio.file.Files.write(new java.io.File("target/timeout-threads.txt").toPath(), threads.toString().getBytes());
        throw new AssertionError("timed out waiting for " + c);
    }

    /** The showing DocWindow that is not one of those given. */
    public static DocWindow newWindow(Window[] known) throws Exception {
        return (DocWindow) shown(DocWindow.class, known);
    }

    public static Window[] showing() throws Exception {
        return (Window[]) onEdt(new Callable() {
            public Object call() {
                java.util.List l = new java.util.ArrayList();
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) if (ws[i].isShowing()) l.add(ws[i]);
                return l.toArray(new Window[0]);
            }
        });
    }

    /** The menu item reached by the menu texts in path, e.g. "Edit", "new mode window", "latex". */
    public static AbstractButton menuItem(final JFrame f, final String[] path) throws Exception {
        return (AbstractButton) onEdt(new Callable() {
            public Object call() {
                JMenuBar mb = f.getJMenuBar();
                Component[] items = new Component[mb.getMenuCount()];
                for (int i = 0; i < items.length; i++) items[i] = mb.getMenu(i);
                AbstractButton found = null;
                for (int p = 0; p < path.length; p++) {
                    found = null;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] instanceof AbstractButton && path[p].equals(((AbstractButton) items[i]).getText())) {
                            found = (AbstractButton) items[i];
                        }
                    }
                    if (found == null) throw new AssertionError("no menu item " + path[p]);
                    if (found instanceof JMenu) items = ((JMenu) found).getMenuComponents();
                }
                return found;
            }
        });
    }

    /** Clicks b later on the event thread, so a modal dialog it opens doesn't block the test. */
    public static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    public static void menu(JFrame f, String[] path) throws Exception {
        click(menuItem(f, path));
    }

    /** Waits for a showing button with this text in any window, and clicks it. */
    public static void clickButton(final String text) throws Exception {
        click((AbstractButton) waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (!ws[i].isShowing()) continue;
                    AbstractButton b = find(ws[i], text);
                    if (b != null) return b;
                }
                return null;
            }
        }));
    }

    private static AbstractButton find(Container c, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText()) && cs[i].isShowing()) {
                return (AbstractButton) cs[i];
            }
            if (cs[i] instanceof Container) {
                AbstractButton b = find((Container) cs[i], text);
                if (b != null) return b;
            }
        }
        return null;
    }

    public static DocWindow plainWindow() throws Exception {
        return (DocWindow) onEdt(new Callable() {
            public Object call() {
                DocWindow d = DocWindow.createDocumentView();
                d.show();
                return d;
            }
        });
    }

    /** Opens a window of the mode from a plain one's menu, downloading the plugin when asked. */
    public static DocWindow modeWindow(final String mode) throws Exception {
        DocWindow dw = plainWindow();
        final Window[] before = showing();
        menu(dw, new String[] {"Edit", "new mode window", mode});
        return awaitMode(before);
    }

    /** Waits for the mode window that was asked for, downloading its plugin when asked. */
    public static DocWindow awaitMode(final Window[] before) throws Exception {
        Object o = waitFor(new Callable() {
            public Object call() throws Exception {
                Frame[] fs = Frame.getFrames();
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i] instanceof DocWindow && fs[i].isShowing() && !java.util.Arrays.asList(before).contains(fs[i])) return fs[i];
                }
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && find(ws[i], "download!") != null) return find(ws[i], "download!");
                }
                return null;
            }
        });
        if (o instanceof AbstractButton) {
            click((AbstractButton) o);
            return newWindow(before);
        }
        return (DocWindow) o;
    }

    private static java.awt.Robot robot;

    /** Presses and releases a key with modifiers (KeyEvent.VK_SHIFT, VK_CONTROL, ...) held. */
    public static void key(int code, int[] modifiers) throws Exception {
        if (robot == null) {
            robot = new java.awt.Robot();
            robot.setAutoDelay(15);
        }
        for (int i = 0; i < modifiers.length; i++) robot.keyPress(modifiers[i]);
        robot.keyPress(code);
        robot.keyRelease(code);
        for (int i = modifiers.length - 1; i >= 0; i--) robot.keyRelease(modifiers[i]);
        sync();
    }

    public static void key(int code) throws Exception {
        key(code, new int[0]);
    }

    public static void ctrl(int code) throws Exception {
        key(code, new int[] {java.awt.event.KeyEvent.VK_CONTROL});
    }

    /** Types text as a user does; letters, digits, blanks and . / - _ : = ( ) newlines. */
    public static void type(String text) throws Exception {
        String shifted = "_:()";
        String plain = "-;90";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = shifted.indexOf(c);
            if (k >= 0) {
                key(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(plain.charAt(k)), new int[] {java.awt.event.KeyEvent.VK_SHIFT});
            } else if (c == '\n') {
                key(java.awt.event.KeyEvent.VK_ENTER);
            } else if (Character.isUpperCase(c)) {
                key(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c), new int[] {java.awt.event.KeyEvent.VK_SHIFT});
            } else {
                key(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c));
            }
        }
    }

    /** Waits until a glass prompt holds the focus, ready for typing. */
    public static void waitGlass() throws Exception {
        waitFor(new Callable() {
            public Object call() {
                Window w = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                if (w instanceof ns.gui.GlassDialog && w.isShowing()) return Boolean.TRUE;
                // a window that opened later took the focus: the user clicks on the prompt
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i] instanceof ns.gui.GlassDialog && ws[i].isShowing()) {
                        ws[i].toFront();
                        ws[i].requestFocus();
                    }
                }
                return null;
            }
        });
        Thread.sleep(200);
    }

    /** Brings the window forward and waits until its grid has the focus. */
    public static void focus(final DocWindow dw) throws Exception {
        onEdt(new Callable() {
            public Object call() {
                dw.toFront();
                dw.getTextGrid().requestFocus();
                return null;
            }
        });
        java.awt.Point p = (java.awt.Point) onEdt(new Callable() {
            public Object call() {
                return dw.getTextGrid().getLocationOnScreen();
            }
        });
        // without a window manager, keys may follow the pointer
        if (robot == null) key(java.awt.event.KeyEvent.VK_SHIFT);
        robot.mouseMove(p.x + 150, p.y + 200);
        waitFor(new Callable() {
            public Object call() {
                if (dw.isFocused() && dw.getTextGrid().hasFocus()) return Boolean.TRUE;
                dw.toFront();
                dw.getTextGrid().requestFocus();
                return null;
            }
        });
        Thread.sleep(100);
    }

    public static String text(final DocWindow dw) throws Exception {
        return ((String) onEdt(new Callable() {
            public Object call() {
                return dw.getTextGrid().getText();
            }
        })).trim();
    }

    /** Waits until the file exists and is no longer being written. */
    public static void waitFile(final java.io.File f) throws Exception {
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(f.isFile() && f.length() > 0);
            }
        });
        Thread.sleep(300);
    }

    /** The showing window of this class that is not one of those given. */
    public static Window shown(final Class c, final Window[] known) throws Exception {
        return (Window) waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (c.isInstance(ws[i]) && ws[i].isShowing() && !java.util.Arrays.asList(known).contains(ws[i])) return ws[i];
                }
                return null;
            }
        });
    }

    /** Waits until the window's text is the expected one, then checks it. */
    public static void expectText(final DocWindow dw, final String expected) throws Exception {
        try {
            waitFor(new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(expected.equals(text(dw)));
                }
            });
        } catch (AssertionError e) {
            org.junit.Assert.assertEquals(expected, text(dw));
        }
    }

    /** Removes a downloaded plugin's files, so its mode asks to download again. */
    public static void removePlugin(String name) {
        java.io.File dir = new java.io.File(System.getProperty("user.home"), ".ralveria/plugins/" + name);
        java.io.File[] fs = dir.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
        dir.delete();
    }

    /**
     * Lets what the robot sent reach the event thread. Robot.waitForIdle is not used: it never
     * returns while a repeating timer (the WaitPanel demo's) keeps the event thread busy.
     */
    public static void sync() throws Exception {
        Thread.sleep(40);
        onEdt(new Callable() {
            public Object call() {
                return null;
            }
        });
    }

    /** All text of the text areas in the glass prompt that holds the focus. */
    public static String glassText() throws Exception {
        waitGlass();
        return (String) onEdt(new Callable() {
            public Object call() {
                StringBuffer sb = new StringBuffer();
                texts(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), sb);
                return sb.toString();
            }
        });
    }

    private static void texts(Container c, StringBuffer sb) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof javax.swing.text.JTextComponent) sb.append(((javax.swing.text.JTextComponent) cs[i]).getText());
            if (cs[i] instanceof Container) texts((Container) cs[i], sb);
        }
    }

    public static Component findComponent(Container c, Class type) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && cs[i].isShowing()) return cs[i];
            if (cs[i] instanceof Container) {
                Component found = findComponent((Container) cs[i], type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a showing component of this type in any window. */
    public static Component showingComponent(final Class type) throws Exception {
        return (Component) waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    Component c = ws[i].isShowing() ? findComponent(ws[i], type) : null;
                    if (c != null) return c;
                }
                return null;
            }
        });
    }

    /** Types the value into the input dialog that asks for one, and presses its OK. */
    public static void answerInput(final String value) throws Exception {
        final javax.swing.JOptionPane pane = (javax.swing.JOptionPane) showingComponent(javax.swing.JOptionPane.class);
        onEdt(new Callable() {
            public Object call() {
                ((javax.swing.JTextField) findComponent(pane, javax.swing.JTextField.class)).setText(value);
                return null;
            }
        });
        clickButton("OK");
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(!pane.isShowing());
            }
        });
    }

    /** Picks the file in the file chooser that is showing. */
    public static void chooseFile(final java.io.File f) throws Exception {
        final javax.swing.JFileChooser fc = (javax.swing.JFileChooser) showingComponent(javax.swing.JFileChooser.class);
        onEdt(new Callable() {
            public Object call() {
                fc.setSelectedFile(f);
                fc.approveSelection();
                return null;
            }
        });
    }

    /** A command that stands in for a host program (viewer, mail, browser) and records its arguments. */
    public static String recorder() throws Exception {
        java.io.File script = new java.io.File("target/recorder.sh").getAbsoluteFile();
        java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + recorded().getPath() + "\necho HOME=$HOME >> " + recorded().getPath() + "\n").getBytes());
        script.setExecutable(true);
        return "/bin/sh " + script.getPath();
    }

    public static void clearRecorded() {
        recorded().delete();
    }

    public static java.io.File recorded() {
        return new java.io.File("target/recorded.txt").getAbsoluteFile();
    }

    /** Waits until the recorder was handed an argument ending with suffix, and gives it. */
    public static String recordedArgument(String suffix) throws Exception {
        return recorded(suffix, true);
    }

    /** Waits until the recorder was handed an argument holding part, and gives that line. */
    public static String recordedLine(String part) throws Exception {
        return recorded(part, false);
    }

    private static String recorded(final String part, final boolean atEnd) throws Exception {
        return (String) waitFor(new Callable() {
            public Object call() throws Exception {
                if (!recorded().exists()) return null;
                java.util.List lines = java.nio.file.Files.readAllLines(recorded().toPath());
                for (int i = lines.size() - 1; i >= 0; i--) {
                    String l = ((String) lines.get(i)).trim();
                    if (atEnd ? l.endsWith(part) : l.indexOf(part) >= 0) return l;
                }
                return null;
            }
        });
    }

    /** Clicks "download!" if a mode or converter asks for its plugin within a few seconds. */
    public static void downloadIfAsked() throws Exception {
        for (int t = 0; t < 30; t++) {
            AbstractButton b = (AbstractButton) onEdt(new Callable() {
                public Object call() {
                    Window[] ws = Window.getWindows();
                    for (int i = 0; i < ws.length; i++) {
                        if (ws[i].isShowing() && find(ws[i], "download!") != null) return find(ws[i], "download!");
                    }
                    return null;
                }
            });
            if (b != null) {
                click(b);
                return;
            }
            Thread.sleep(100);
        }
    }

    /** Waits until a showing dialog of this title holds the text, and gives all its text. */
    public static String dialogText(final String title, final String part) throws Exception {
        return (String) waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && ws[i] instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) ws[i]).getTitle())) {
                        StringBuffer sb = new StringBuffer();
                        texts(ws[i], sb);
                        if (sb.indexOf(part) >= 0) return sb.toString();
                    }
                }
                return null;
            }
        });
    }

    /** A window of the mode holding the document given as XML, as the imports insert it. */
    public static DocWindow modeDocument(String mode, String xml) throws Exception {
        final DocWindow dw = modeWindow(mode);
        final org.jdom.Element root = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(xml)).getRootElement();
        onEdt(new Callable() {
            public Object call() throws Exception {
                dw.getTextGrid().insertXml(root);
                return null;
            }
        });
        return dw;
    }
}
