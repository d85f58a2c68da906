/*
 * Puts either a Swing JFileChooser or an AWT FileDialog behind one open and save API, chosen once
 * from the os.name property. In AWT mode the setters only record the filter, directory, file and
 * title in fields, and showFd builds a fresh FileDialog on every call and applies them, so
 * settings made before the first show are kept. Both modes report JFileChooser.APPROVE_OPTION or
 * CANCEL_OPTION and leave the choice in selectedFile.
 */
package ralveria.gui;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * uses an AWT FileDialog on Mac OS and a JFileChooser elsewhere
 */
public class FileChooser {
    private static Logger log = Logger.getLogger(FileChooser.class.getName());

    private JFileChooser jfc;
    private java.awt.FileDialog fd;
    /**
     * True unless os.name starts with "Mac"; jfc exists only when this is true.
     */
    private boolean swing;
    private String title;

    private File selectedFile;
    /**
     * AWT-mode settings, held until the next FileDialog is built.
     */
    private String fdFile;
    private String fdDirectory;
    private FilenameFilter fdFilenameFilter;

    public FileChooser() {
        if (!System.getProperty("os.name").startsWith("Mac")) {
            swing = true;
            jfc = new JFileChooser();
        }
    }

    public int showSaveDialog(Component parent) {

        if (swing) {
            int i = jfc.showSaveDialog(parent);
            selectedFile = jfc.getSelectedFile();
            return i;
        } else {
            int mode = FileDialog.SAVE;
            String title = "save";
            return showFd(mode, title, parent);
        }
    }

    private int showFd(int mode, String title, Component parent) {
        // FileDialog needs a Frame owner: the parent itself if it is one, otherwise its nearest
        // Frame ancestor.
        Frame frame = parent instanceof Frame ? (Frame)parent : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        fd = new FileDialog(frame);
        fd.setModal(true);
        initFd(fd);
        fd.setMode(mode);
        // A title given through setTitle overrides the "save" or "open" default.
        fd.setTitle(this.title != null ? this.title : title);
        fd.setLocationRelativeTo(parent);
        // The dialog is modal, so show blocks until the user closes it.
        fd.show();

        final String file = fd.getFile();
        // A null file name means the user cancelled; otherwise the name is joined to the chosen
        // directory.
        selectedFile = file==null ? null : new File(fd.getDirectory(), file);
        return selectedFile==null
            ? JFileChooser.CANCEL_OPTION
            : JFileChooser.APPROVE_OPTION;
    }

    public int showOpenDialog(Component parent) {
        if (swing) {
            int i = jfc.showOpenDialog(parent);
            selectedFile = jfc.getSelectedFile();
            return i;
        } else {
            return showFd(FileDialog.LOAD, "open", parent);
        }
    }


    public File getSelectedFile() {
        return selectedFile;
    }

    public void setFileFilter(final FileFilter fileFilter) {
        if (swing) {
            jfc.setFileFilter(fileFilter);
        } else {
            // Adapts the Swing filter: each name is turned back into a File in its directory and
            // passed to accept.
            fdFilenameFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return fileFilter.accept(new File(dir, name));
                }
            };
            // Takes effect at once if a FileDialog has already been shown; before that initFd
            // returns early and showFd applies the value later.
            initFd(fd);
        }
    }

    public void setCurrentDirectory(File file) {
        if (swing) {
            jfc.setCurrentDirectory(file);
        } else {
            fdDirectory = file.getAbsolutePath();
            initFd(fd);
        }
    }

    public void setSelectedFile(File file) {
        if (swing) {
            jfc.setSelectedFile(file);
        } else {
            fdFile = file.getAbsolutePath();
            initFd(fd);
        }
    }

    private void initFd(FileDialog fd) {
        // fd stays null until showFd first runs.
        if (fd == null) {
            return;
        }
        if (fdFilenameFilter!= null) {
            fd.setFilenameFilter(fdFilenameFilter);
        }
        if (fdFile != null) {
            fd.setFile(fdFile);
        }
        if (fdDirectory != null) {
            fd.setDirectory(fdDirectory);
        }
    }

    public boolean isSwing() {
        return swing;
    }

    public void setTitle(String s) {
        if (swing) {
            jfc.setDialogTitle(s);
        } else {
            this.title = s;
        }
    }
}
