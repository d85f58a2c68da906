/*
 * Shows a non-modal dialog that lists the given windows with a checkbox each and writes the
 * checked ones into one XML session file, and also builds menu actions that restore saved
 * sessions. The table model reads and writes the save flags, and the save action later reads the
 * same flags to pick windows, so flags and list rows match by index. Saving needs a non-blank name
 * and asks before overwriting; files go in a sessions folder under the settings directory.
 * Restoring parses a chosen file and opens one new window per document element in it.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import ralveria.io.IoFunctions;

/**
 * Presents user-facing controls for saving the current session.
 * @see ralveria.gui.DocWindow.Session
 */
public class SessionSaver extends JDialog {
    private static Logger log = Logger.getLogger(SessionSaver.class.getName());

    JTextField nameField = new JTextField();
    JTable jt = new JTable();
    /**
     * Windows offered for saving; the table rows and the save flags follow this list's order.
     */
    private List documentViews;
    /**
     * One flag per window, indexed like documentViews. It is sized once in the constructor, so it
     * matches the list only while the list keeps the size it had then.
     */
    private boolean[] save;

    public SessionSaver(JComponent ancestor, List documentViews) {
        super((Frame) null, "save window session", false);
        this.documentViews = documentViews;
        // Every window starts checked, so pressing save straight away stores all of them.
        save = new boolean[documentViews.size()];
        for (int i = 0; i < save.length; i++) {
            save[i] = true;
        }
        setLocationRelativeTo(ancestor);
        JPanel mainP = new JPanel(new BorderLayout());
        getContentPane().add(mainP);

        JPanel topP = new JPanel(new BorderLayout());
        topP.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel buttonP = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonP.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel label = new JLabel("name:");
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        topP.add(label, BorderLayout.WEST);
        topP.add(nameField);
        mainP.add(topP, BorderLayout.NORTH);
        mainP.add(new JScrollPane(jt));
        mainP.add(buttonP, BorderLayout.SOUTH);
        jt.setModel(new tModel());

        buttonP.add(new JButton(new AbstractAction("cancel") {
            public void actionPerformed(ActionEvent e) {
                SessionSaver.this.dispose();
            }
        }));

        JButton ok = new JButton(new AbstractAction("save") {
            public void actionPerformed(ActionEvent e) {
                // i advances in step with the loop so each window is paired with the flag at the
                // same position.
                int i = 0;
                List l = new ArrayList();
                for (Object documentView1 : documentViews) {
                    UserInterface dw = (UserInterface) documentView1;
                    if (save[i]) {
                        l.add(dw);
                    }
                    i++;
                }

                String name = nameField.getText();
                // A null or whitespace-only name is refused and the dialog stays open; any other
                // name is used exactly as typed, untrimmed, as the file name.
                if (null == name || "".equals(name.trim())) {
                    JOptionPane.showMessageDialog(SessionSaver.this, "please enter a name for the session", "save session", JOptionPane.ERROR_MESSAGE);
                } else {
                    File f = new File(getSessionDir(), name);
                    if (f.exists()) {
                        // showConfirmDialog offers yes, no and cancel; any answer but yes,
                        // including closing the prompt, returns without saving and leaves the
                        // dialog open.
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(SessionSaver.this, "overwrite existing session file?\n" + f)) {
                            return;
                        }
                    }
                    try {
                        saveSession(f, l);
                        // The dialog is disposed only after a successful write; on an IOException
                        // it stays open so the user can change the name or try again.
                        dispose();
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "IOException", e1);
                        JOptionPane.showMessageDialog(SessionSaver.this, "couldn't save:\n" + e1, "save session", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        buttonP.add(ok);
        // Pressing Enter in the dialog triggers save.
        getRootPane().setDefaultButton(ok);
        setSize(300, 300);
    }

    /**
     * @return the path within which all session files shall be stored.
     *         If that path doesnt exist, it is created.
     */
    private static File getSessionDir() {
        // The folder is created on demand, so callers can write into it or list it directly.
        File f = new File(IoFunctions.getInstance().getSettingsDir(), "sessions");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * @param documentViews the {@link DocWindow} instances whose sessions are saved in the session file.
     * @throws IOException
     */
    private void saveSession(File f, List documentViews) throws IOException {
        Document d = new Document();
        Element root = new Element("session");
        // Only the file name, not the full path, is stored as the session's name attribute.
        root.setAttribute("name", f.getName());
        d.addContent(root);
        for (Object documentView : documentViews) {
            DocWindow docWindow = (DocWindow) documentView;
            // Each window supplies its own element; they are appended in list order, which is the
            // order a restore reopens them in.
            Element el = docWindow.getSession().getElement();
            root.addContent(el);
        }
        XMLOutputter xmlo = new XMLOutputter();
        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        // The finally block closes the stream even when output fails; the exception still
        // propagates, so rebuildWindowMenus below runs only after a complete write.
        try {
            xmlo.output(d, os);
        } finally {
            os.close();
        }
        DocWindow.rebuildWindowMenus();
    }

    public static List getOpenSessionActions() {
        // getSessionDir has already tried to create the folder, so this check fails only if that
        // creation did not succeed.
        File f = getSessionDir();
        if (!f.exists()) {
            return Collections.EMPTY_LIST;
        }
        File fs[] = f.listFiles();
        List actions = new ArrayList(fs.length);
        // One action per folder entry, labelled with its file name; no file is parsed until its
        // action fires.
        for (int i = 0; i < fs.length; i++) {
            final File file = fs[i];
            actions.add(new AbstractAction(file.getName()) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        SAXBuilder builder = new SAXBuilder();
                        // session files never need external entities
                        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document d = builder.build(file);
                        // Only direct children named document are restored; other children are
                        // ignored, and a file with none of them opens no window.
                        List documents = d.getRootElement().getChildren("document");
                        for (Object documentView : documents) {
                            Element doc = (Element) documentView;
                            DocWindow.Session s = new DocWindow.Session(doc);
                            // Each document element becomes a new window, shown at once, in file
                            // order.
                            DocWindow.createDocumentView(s).setVisible(true);
                        }
                    } catch (JDOMException e1) {
                        log.log(Level.WARNING, "JDOMException", e1);
                        JOptionPane.showMessageDialog(null, "couldn't read session file:\n" + file + "\n" + e1, "restore session", JOptionPane.ERROR_MESSAGE);
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "IOException", e1);
                        JOptionPane.showMessageDialog(null, "couldn't read session file:\n" + file + "\n" + e1, "restore session", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return actions;
    }

    /**
     * Backs the table with two columns, a checkbox column bound to save and a read-only
     * window-title column; rows come from documentViews, not from DefaultTableModel's own storage.
     */
    private class tModel extends DefaultTableModel {
        public int getRowCount() {
            return documentViews.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                // A Boolean column class makes JTable render and edit these cells as checkboxes.
                return Boolean.class;
            } else {
                return String.class;
            }
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return "save in session";
            } else {
                return "window name";
            }
        }

        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return new Boolean(save[row]);
            } else {
                return ((DocWindow) documentViews.get(row)).getTitle();
            }
        }

        public void setValueAt(Object aValue, int row, int column) {
            if (column == 0) {
                // Checkbox edits write straight into save, which the save action reads when
                // pressed.
                save[row] = ((Boolean) aValue).booleanValue();
            }
        }

        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }
    }
}
