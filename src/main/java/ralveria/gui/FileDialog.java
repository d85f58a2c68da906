/*
 * A modal file picker that pairs a path text field with a live listing of the directory the typed
 * path points into. Each edit of the field queues a background job. The job splits the text into a
 * directory and a name fragment, lists that directory through the optional filter, and hands the
 * result to the Swing thread. There it replaces the list and preselects the first entry matching
 * the fragment. TAB, UP and DOWN are bound on the field, and a double click either enters a
 * directory or picks a file. showGetFile registers canDispose, which accepts only an existing file
 * passing the filter, while showCreateFile returns whatever was typed.
 */
package ralveria.gui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ns.gui.TableLayout;

/**
 * Listens to its own visibility and disposal: it is added as visible listener in the constructor,
 * but as vetoable dispose listener only for the duration of showGetFile.
 */
public class FileDialog extends FrameDialog implements FrameDialog.VisibleListener, FrameDialog.VetoableDisposeListener {

    private static Logger log = Logger.getLogger(FileDialog.class.getName());

    private JLabel titleLabel;
    private JLabel hintsLabel;
    private FileList fileList;
    private JTextField editField;
    /**
     * Set by a double click on a file; when non-null it wins over the field text in getFile, and
     * initGui clears it so an earlier pick does not carry into the next showing.
     */
    private File directlySelectedFile;

    public FileDialog(JFrame f) throws HeadlessException {
        super(f, new JPanel());
        // The title passed here is only a placeholder; initGui overwrites titleLabel on each show.
        buildGui("attributes for ");
        addVisibleListener(this);

        // Focus arriving at gd is passed on to the path field so that typing lands in the field.
        gd.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                editField.requestFocus();
            }

            public void focusLost(FocusEvent e) {

            }
        });

    }

    /**
     * Called through the listener registered in the constructor; puts the caret in the path field
     * when the dialog appears.
     */
    public void isVisibleized() {
        log.fine("isVisibleized");
        editField.requestFocus();
    }

    /**
     * An unfocusable list of one directory's entries; setFile swaps its model, and the path
     * field's key bindings move its selection.
     */
    class FileList extends JList {

        /**
         * The directory currently shown; setFile compares against it, so retyping within the same
         * directory changes only the selection, not the model.
         */
        private File currentDir;

        public FileList() {
            super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setBorder(BorderFactory.createLineBorder(TEXT_COLOR));

            setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value,
                                                               int index, boolean isSelected, boolean cellHasFocus)
                {
                    // Entries are File objects: directories get a trailing separator and gray
                    // text, files black text, so a folder src shows as src/ on Unix.
                    File f = (File) value;
                    String name = f.getName();
                    if (f.isDirectory()) {
                        name = name + File.separator;
                    }
                    JLabel label = (JLabel) super.getListCellRendererComponent
                        (list,name, index, isSelected, cellHasFocus);
                    if (f.isDirectory()) {
                        label.setForeground(Color.gray);
                    } else {
                        label.setForeground(Color.black);
                    }

                    return label;
                }
            });
        }


        /**
         * Returns -1 for an empty list; with nothing selected, UP starts at the last entry and
         * DOWN at the first, otherwise the step wraps around via nextIndex.
         */
        private int getNextIndex(boolean upDirection) {
            if (getModel().getSize() == 0) {
                return -1;
            }
            int i = getSelectedIndex();
            int startIndex = i;
            if (i == -1) {
                return upDirection ? getModel().getSize() - 1 : 0;
            }
            return nextIndex(upDirection, startIndex);

        }

        /**
         * Steps one entry with wraparound: with 3 entries, UP from 0 gives -1, which becomes 2,
         * and DOWN from 2 gives 3, which becomes 0.
         */
        private int nextIndex(boolean upDirection, int currentIndex) {
            int newIndex;
            newIndex = upDirection ? currentIndex - 1 : currentIndex + 1;
            if (newIndex < 0) {
                return getModel().getSize() - 1;
            }
            if (newIndex >= getModel().getSize()) {
                return 0;
            }
            return newIndex;
        }

        /**
         * Selects and scrolls to the neighbouring entry; on an empty list the index passed on is
         * -1.
         */
        public void moveNext(boolean upDirection) {
            int newIndex = getNextIndex(upDirection);
            setSelectedIndex(newIndex);
            ensureIndexIsVisible(newIndex);
        }

        public void setFile(File newDir, File[] children, String selectFile) {
            // Text that parsed to no directory arrives as null and leaves the list as it is; a
            // non-directory is rejected.
            if (newDir == null) return;
            if (!newDir.isDirectory()) {
                throw new IllegalArgumentException("cd must be a directory, was=" + newDir);
            }
            // The model is rebuilt only when the directory changes; otherwise the selection search
            // below runs on the existing model.
            if (!newDir.equals(this.currentDir)) {
                this.currentDir = newDir;
                log.fine("setFile" +
                        " newDir=" + newDir +
                        " childLen=" + (children == null ? "" : "" + children.length)
                    );

                // listFiles yields null when the directory cannot be listed, so an empty model is
                // shown instead.
                if (children == null) {
                    log.warning("null children of dir=" + newDir + " substituting empty array");
                    children = new File[0];
                }
                final File[] finalChildren = children;
                // The model reads straight from the captured array instead of copying entries into
                // the list model.
                fileList.setModel(new DefaultListModel() {
                    public Object getElementAt(int index) {
                        return finalChildren[index];
                    }

                    public int getSize() {
                        return finalChildren.length;
                    }
                });
            }
            // Without a name fragment the selection is left as it is.
            if (selectFile == null || selectFile.length() <= 0) {
                return;
            }
            ListModel lm = getModel();
            for(int i = 0; i < lm.getSize(); i++) {
                File f = (File) lm.getElementAt(i);
                // Selects the first entry whose name starts with the fragment: directories always
                // qualify, files only if the filter accepts them, since the double-click path
                // lists entries unfiltered. For example, fragment do over [docs, download] selects
                // docs.
                if ((ff == null || !f.isFile() || ff.accept(f)) && f.getName().startsWith(selectFile)) {
                    setSelectedIndex(i);
                    ensureIndexIsVisible(i);
                    return;
                }
            }
        }
    }

    /**
     * Binds a key without modifiers in the field's WHEN_FOCUSED map, so the action fires only
     * while the path field has focus; key names the action-map entry and must differ per action.
     */
    private void installAction(int keyChar, Action action, String key) {
        ActionMap am = editField.getActionMap();
        InputMap imFoc = editField.getInputMap(JComponent.WHEN_FOCUSED);
        imFoc.put(KeyStroke.getKeyStroke(keyChar, 0), key);
        am.put(key, action);

    }

    protected void buildGui(String title) {
        JPanel jp = getControlPanel();
        decorateJPanel(jp);

        double[] rows = { -2.0,
                          400,
                          2,
                          -2.0,
                          -2.0 };


        // Placeholder hint text; initGui puts the action wording in front of it.
        hintsLabel = new JLabel("RET=OK, ESC=cancel, TAB=autocomplete");
        decorateComponent(hintsLabel);
        titleLabel = new JLabel(title);
        decorateComponent(titleLabel);

        fileList = new FileList();
        // The list never takes focus, so keystrokes stay in the path field and the list is driven
        // through the field's bindings and the mouse.
        fileList.setFocusable(false);
        fileList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click on a directory only relists it without touching the field text;
                // on a file it records the file so getFile returns it, then calls forceDispose.
                if (e.getClickCount() == 2) {
                    File f = (File) fileList.getSelectedValue();
                    if (f != null) {
                        if (f.isDirectory()) {
                            fileList.setFile(f, f.listFiles(), null);
                        } else {
                            directlySelectedFile = f;
                            forceDispose(false);
                        }
                    }
                }
            }
        });
        editField = new JTextField();

        // TAB copies the selected entry's canonical path into the field and appends a separator
        // for directories. The text change fires the document listener, which then lists that
        // directory's contents.
        installAction(KeyEvent.VK_TAB, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                File f = (File) fileList.getSelectedValue();
                if (f == null) return;
                try {
                    String s = f.getCanonicalPath();
                    if (f.isDirectory()) {
                        s = s + File.separator;
                    }
                    editField.setText(s);
                    // The caret goes to the end so that further typing extends the completed path.
                    editField.getCaret().setDot(s.length());
                } catch (IOException e1) {
                    log.warning("couldn't get canonicalpath f=" + f + " e=" + e1);
                }

            }
        }, "tab");

        installAction(KeyEvent.VK_DOWN, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fileList.moveNext(false);
            }
        }, "for");
        installAction(KeyEvent.VK_UP, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fileList.moveNext(true);
            }
        }, "bac");


        // Every insert, remove or attribute change of the field text schedules a relisting.
        editField.getDocument().addDocumentListener(editFieldListener);

        TableLayout tl = new TableLayout(new double[][]{ { -2.0, 500 }, rows });

        jp.setLayout(tl);
        jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        jp.add(new JScrollPane(fileList), "0,1,1,1");
        JLabel label = new JLabel("path: ");
        decorateComponent(label);
        jp.add(label, "0,3");



        JScrollPane jsp = new JScrollPane(editField);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        jp.add(jsp, "1,3");

        decorateComponent(editField);

        jp.addKeyListener(super.getMyKeyListener());

        jp.add(titleLabel, "1,0");
        // Hints go in the last row: rows has 5 entries, so the constraint is 1,4.
        jp.add(hintsLabel, "1," + (rows.length - 1));

        jp.setFocusCycleRoot(true);

    }

    /**
     * Resets per-show state: clears an earlier double-click pick, sets title and hints, and
     * restores black text after a red validation failure. When initFile is given, it prefills its
     * canonical path, with a trailing separator for directories; with a null initFile the text
     * from the previous showing stays.
     */
    private void initGui(String title, String action, File initFile) {
        directlySelectedFile = null;
        titleLabel.setText(title);
        hintsLabel.setText(action + " RET=OK, ESC=cancel, TAB=autocomplete");
        try {
            editField.setForeground(Color.black);
            if (initFile != null) {
                String path = initFile.getCanonicalPath();
                if (initFile.isDirectory()) {
                    path = path + File.separator;
                }
                editField.setText(path);
                editField.getCaret().setDot(path.length());
            }
        } catch (IOException e) {
            log.warning("couldn't set text: " + e);
        }
    }

    private DocumentListener editFieldListener = new DocumentListener() {
        private volatile int taskId = 0;

        // a single worker at most, which ends after a second without work
        private ExecutorService service = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue());

        // Work goes to the single worker, so parses run one at a time in edit order; filesystem
        // listing happens off the Swing thread, and only the model swap is posted back via
        // invokeLater.
        private void docChanged(DocumentEvent de) {
            service.execute(new Runnable() {
                public void run() {
                    final int id = ++taskId;
                    final FileSpec fs = new FileSpec(editField.getText());
                    // a later edit has superseded this one, so its listing is stale
                    if (id != taskId) {
                        log.fine("skipping taskid=" + id + " as a newer task has arrived id=" + taskId);
                        return;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            log.fine("executing update filelisttask=" + id + " fs=" + fs);
                            fileList.setFile(fs.getDirectory(), fs.getChildFiles(), fs.getFileName());
                        }
                    });
                }
            });
        }

        // Splits field text into the directory to list and a name fragment to preselect, and lists
        // that directory when constructed.
        class FileSpec {
            private File directory;
            private String fileName;
            final File[] childFiles;

            public File[] getChildFiles() {
                return childFiles;
            }

            public File getDirectory() {
                return directory;
            }

            public String getFileName() {
                return fileName;
            }

            /**
             * A nonexistent path splits at its last separator if the part before it exists:
             * /home/u/do gives directory /home/u/ and fragment do. An existing directory is listed
             * as is unless it has peers, and an existing file lists its parent with the file's
             * name as fragment. Nonexistent text with no separator, empty text included, leaves
             * directory null.
             */
            public FileSpec(String s) {
                File f = new File(s);
                if (!f.exists()) {
                    int i = s.lastIndexOf(File.separatorChar);
                    if (i != -1) {

                        String dirPart = s.substring(0, i);

                        File f1 = new File(dirPart + File.separator);
                        if (f1.exists()) {
                            this.directory = f1;
                            this.fileName = s.substring(i + 1);
                            log.finest("dirpart="  + dirPart + " fname=" + fileName + " fpath=" + f1.getAbsolutePath());
                        }else{
                            log.fine("can't parse string=" + s + " into dir/file spec");
                        }
                    }
                } else if (f.isDirectory()) {
                    // For example, /home/u/doc names an existing directory while doc2 also sits in
                    // /home/u; the parent is listed with fragment doc so that the sibling stays
                    // reachable.
                    if (directoryHasMountebankPeerFiles(f, s)) {
                        directory =  f.getParentFile();
                        fileName = f.getName();
                        log.info("mountebank peerfiles have been discovered! treating s=" + s + " as dir/filenamefragment combo to avoid ambiguity");
                    } else {
                        directory = f;
                    }
                } else if (f.isFile()) {
                    directory = f.getParentFile();
                    fileName = f.getName();
                } else {
                    log.warning("not a dir, not a file, what is it? f=" + f);
                }
                log.finer("parsed s=" + s + " into " + toString());
                if (directory != null) {
                    log.finer("directory=" + directory + " ff=" + ff + " dirname=" + directory.getAbsolutePath());
                    // The filter, when set, is applied to the listing here.
                    childFiles = (ff != null ?  directory.listFiles(ff) : directory.listFiles());
                    if (log.isLoggable(Level.FINEST)) {
                        if (childFiles.length > 0) {
                            log.finest("cfs=" + Arrays.asList(childFiles));
                        }
                    }
                } else {
                    // No directory means null children, and setFile then ignores the update.
                    childFiles = null;
                }
                log.fine("parsed s=" + s + " into " + toString());
            }

            /**
             * True when the text names a directory without a trailing separator and the
             * parent directory holds other entries whose names start with that directory's name.
             */
            private boolean directoryHasMountebankPeerFiles(File directory, final String dirName) {
                if (!directory.isDirectory()) {
                    throw new IllegalArgumentException("must be dir!");
                }
                log.finer("looking for mountebanks dir=" + directory + " dirname=" + dirName);
                // A trailing separator marks the text as meaning the directory itself, so no peers
                // are sought.
                if (!dirName.endsWith(File.separator)) {
                    final String directoryName = directory.getName();
                    File parentDir = directory.getParentFile();
                    if (parentDir == null) return false;

                    String[] peerMatches = parentDir.list(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (ff != null) {
                                if (!ff.accept(new File(dir, name))) {
                                    return false;
                                }
                            }
                            // Same length plus same prefix is the directory itself, so only longer
                            // names starting with its name count, and entries the filter rejects
                            // are not peers.
                            return ! (name.length() == directoryName.length())
                                        && name.startsWith(directoryName);
                        }
                    });
                    if (peerMatches.length > 0) {
                        return true;
                    }
                }

                return false;
            }

            public String toString() {
                return "dir=" + directory
                        + " filename=" + fileName
                        + " childfilecount="
                            + (childFiles == null ? "null" : ("" + childFiles.length))
                        ;

            }
        }

        public void changedUpdate(DocumentEvent e) {
            docChanged(e);
        }

        public void insertUpdate(DocumentEvent e) {
            docChanged(e);

        }

        public void removeUpdate(DocumentEvent e) {
            docChanged(e);
        }
    };
    private FileFilter ff;

    /**
     * Affects later listings, peer detection, fragment selection and the check in isValidFile.
     */
    public void setFileFilter(FileFilter ff) {
        this.ff = ff;
    }

    /**
     * A double-click pick takes precedence over the field text.
     */
    private File getFile() {
        if (directlySelectedFile != null) return directlySelectedFile;
        return new File(editField.getText());

    }

    /**
     * Accepts only an existing regular file that the filter, if one is set, also accepts.
     */
    private boolean isValidFile(File f) {
        if (!f.exists()) return false;
        if (!f.isFile()) return false;
        if (ff != null) {
            return ff.accept(f);
        }
        return true;
    }

    /**
     * Allows closing only for a valid file. The field turns red only when the path does not exist,
     * not when it is a directory or filtered out; initGui undoes the red.
     */
    public boolean canDispose() {
        File f = new File(editField.getText());
        boolean fileOk = isValidFile(f);
        if (!f.exists()) {
            editField.setForeground(Color.red);
        }
        log.fine("veto disposal=" + fileOk);
        return fileOk;
    }

    /**
     * Registers the veto only around this showing, leaving showCreateFile unconstrained; returns
     * null when wasCancelled reports true.
     */
    public File showGetFile(String title, File initFile) {
        initGui(title, "choose a file.", initFile);
        addVetoableDisposeListener(this);
        showAndWait();
        removeVetoableDisposeListener(this);
        if (wasCancelled()) return null;
        return getFile();
    }

    /**
     * No veto is registered, so any typed text, including a name that does not exist yet, comes
     * back as a File.
     */
    public File showCreateFile(String title, File initFile) {
        initGui(title, "enter a file name", initFile);
        showAndWait();
        if (wasCancelled()) return null;
        return getFile();
    }
}
