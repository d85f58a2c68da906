package ns.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * progressdialog provides an undecorated display of progress with a status text
 */

public class ProgressDialog extends JDialog{

    private JTextArea stat = new JTextArea();

    JProgressBar progressBar;
    
    /**
     * creates a progressdialog with the specified properties
     * @param owner Frame
     * @param title String
     * @param modal boolean
     * @param totProgress int - maximum progress, negative for an indeterminate bar
     * @param size Dimension
     * @throws HeadlessException
     */
    public ProgressDialog(Frame owner, String title, boolean modal, int totProgress, Dimension size)
                   throws HeadlessException{
        super(owner, title, modal);
        JPanel mainPan = new JPanel(new BorderLayout());
        getContentPane().add(mainPan);
        // A negative total gives an indeterminate bar with no percentage. Zero or more gives a
        // 0..totProgress bar that paints its percentage.
        if (totProgress<0){
            progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
        }
        else{
            progressBar = new JProgressBar(0, totProgress);
            progressBar.setStringPainted(true);
        }
        stat.setLineWrap(true);
        stat.setWrapStyleWord(true);
        // This must happen before the dialog becomes displayable, or Swing throws. The titled
        // border then stands in for the missing title bar.
        setUndecorated(true);
        mainPan.setBorder(BorderFactory.createTitledBorder(title));
        // Size is set before positioning so that centring on the owner uses the final size.
        setSize(size);
        setLocationRelativeTo(owner);
        mainPan.add(progressBar, BorderLayout.NORTH);
        mainPan.add(stat);
        mainPan.setOpaque(true);
        mainPan.setBackground(Color.white);
        stat.setEditable(false);
    }
    
    /**
     * sets the status text and progress bar position prior
     *   to displaying
     */  
    public void show(String text, int progress){
        updateStatus(text, progress);
        super.show();
    }
    
    /**
     * Shows the modal dialog and starts the worker once it shows, so a worker that disposes the
     * dialog when done cannot do so before show() and leave it waiting.
     */
    public void showWhileRunning(final Thread worker) {
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                worker.start();
            }
        });
        show();
    }

    /**
     * sets the status message and progress bar position. this method can
     *  be called from working threads
     */
    public void setStatus(final String text, final int progress) {
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                updateStatus(text, progress);
            }
        });
    }
    
    /**
     * Progress is ignored while the bar is indeterminate; otherwise the bar clamps it to its
     * range.
     */
    private void updateStatus(String text, int progress) {
        stat.setText(text);
        if (!progressBar.isIndeterminate())
            progressBar.setValue(progress);
    }
}
