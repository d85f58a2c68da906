package ralveria.io;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Class that is able to execute external process/command line programs.
 * 
 * 
 */
public class ExternalProsecutor {
    private static Logger log = Logger.getLogger(ExternalProsecutor.class.getName());

    /**
     * Non-modal (third argument false), so showing it does not block the caller.
     */
    JDialog jd;

    private JTextArea sout, serr;

    private boolean allowsInput;

    private OutputStream outputStream;

    JTextField inputField;

    /**
     * @param owner
     * @param title
     */
    public ExternalProsecutor(Frame owner, String title) {
        this(owner, title, false);
    }

    /**
     * @param owner
     * @param title
     * @param allowsInput
     *            if set to true, then text input to stdin is allowed
     */
    public ExternalProsecutor(Frame owner, String title, boolean allowsInput) {
        this.allowsInput = allowsInput;
        jd = new JDialog(owner, title, false);
        jd.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                log.fine("terminated");
                // Never reset: closing the dialog stops the output readers for this command and
                // any later execute on this instance.
                terminated = true;
            }
        });
        sout = new JTextArea();
        serr = new JTextArea();
        sout.setEditable(false);
        serr.setEditable(false);

        final JPanel jp = new JPanel(new BorderLayout());
        jd.getContentPane().add(jp);
        JSplitPane jtp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, new JScrollPane(sout),
                new JScrollPane(serr));
        jtp.setOneTouchExpandable(true);
        jp.add(jtp);

        if (allowsInput) {
            inputField = new JTextField();
            jp.add(inputField, BorderLayout.SOUTH);

            final Action exAction = new AbstractAction("execute") {
                public void actionPerformed(ActionEvent e) {
                    // Null until a command has started with input allowed; text entered before
                    // then is ignored and left in the field.
                    if (outputStream != null) {
                        try {
                            // A newline is appended so the program receives a complete line; it is
                            // encoded as UTF-8 whatever the platform charset.
                            final String s = inputField.getText() + '\n';
                            log.fine("executing=" + s);
                            outputStream.write(s.getBytes("UTF-8"));
                            outputStream.flush();
                            inputField.setText("");
                        } catch (IOException e1) {
                            log.warning(e1.toString());
                        }
                    }
                }
            };
            inputField.getActionMap().put("additem", exAction);
            inputField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "additem");

        }
        int h = 600;
        jd.setSize(500, h);
        // Divider at half the 600-pixel height, 300 pixels.
        jtp.setDividerLocation(h / 2);
        jd.setLocationRelativeTo(owner);
    }

    /**
     * executes the given program
     * 
     * @param cmd
     */
    public void execute(String cmd) {
        execute(cmd, null);
    }

    /**
     * executes the given program in a given workingdir (if not null)
     * 
     * @param cmd
     * @param workingDir
     */
    public void execute(String cmd, final File workingDir) {
        execute(new String[] { cmd }, workingDir);
    }

    /**
     * executes the given sequence of commands in a given workingdir (if not null)
     * 
     * @param cmd
     * @param workingDir
     */
    public void execute(final String[] cmd, final File workingDir) {

        // Commands run on a separate thread, so execute returns at once. finished() runs after the
        // last command, and also after an IOException.
        new Thread() {
            public void run() {
                try {
                    invokeCommands(cmd, workingDir);

                } catch (IOException e) {

                    updateTextComponent(serr, "IOException:" + e.getMessage());

                }
                finished();
            }
        }.start();
        // The dialog is always shown on the event dispatch thread.
        if (!jd.isVisible()) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jd.show();
                    }
                });
            } else {
                jd.show();
            }
        }
    }

    /**
     * Volatile because it is written on the event dispatch thread and read by the reader threads.
     */
    volatile boolean terminated = false;

    /**
     * outStr and errStr hold only the most recent command's output; each command overwrites them.
     */
    private String outStr;

    private String errStr;

    public void hideDialog() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    jd.hide();
                }
            });
        } else {
            jd.hide();
        }

    }

    /**
     * Hook with no default behaviour. It is called on the worker thread, not on the event dispatch
     * thread.
     */
    protected void finished() {
    }

    /**
     * Safe to call from any thread; the append is always done on the event dispatch thread.
     */
    private void updateTextComponent(final JTextArea jta, final String s) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                jta.append(s);

            }
        });
    }

    private void invokeCommands(String[] cmds, File workingdir) throws IOException {

        try {
            for (int i = 0; i < cmds.length; i++) {
                String cmd = cmds[i];
                log.info("EXECUTING: " + "cmd=" + cmd + " wdir=" + workingdir);

                final Process p;
                if (workingdir == null) {
                    p = Runtime.getRuntime().exec(cmd);
                } else {
                    // A null environment inherits this process's environment.
                    p = Runtime.getRuntime().exec(cmd, null, workingdir);
                }
                if (allowsInput) {

                    // Input typed into the dialog goes to the command running now; each command
                    // replaces the stream.
                    outputStream = p.getOutputStream();
                }
                updateTextComponent(sout, "EXECUTING: " + cmd + "\n");
                final StreamReader oSr = new StreamReader(p.getInputStream(), sout);
                final StreamReader eSr = new StreamReader(p.getErrorStream(), serr);

                /*
                 * note that both oSr, eSr will run in their own private thread. They end when
                 * their stream reaches EOF or when the user closes the dialog window.
                 */
                oSr.start();
                eSr.start();

                /*
                 * waits till the spawned process p completes
                 */
                log.fine("waiting for " + cmd + " processScriptElement to complete");
                // The readers drain stdout and stderr while this waits, so a full pipe cannot
                // stall the process.
                p.waitFor();
                log.fine("finished waiting for " + cmd + " processScriptElement to complete");
                /*
                 * wait for std(out,err), but give up after maxWait milliseconds
                 */
                int maxWait = 1500;
                oSr.waitForCompletion(maxWait);
                eSr.waitForCompletion(maxWait);

                outStr = oSr.getOutput();
                errStr = eSr.getOutput();

                /*
                 * check exitvalue
                 */

                if (!commandSucceeded(cmd, p.exitValue())) {
                    // No trailing newline, so any following text continues on the same line.
                    updateTextComponent(sout, "ABORTED: processScriptElement failed");
                    if (!handleException(cmd, p.exitValue())) {
                        return;
                    }
                }
                updateTextComponent(sout, "COMPLETED: returncode=" + p.exitValue() + "\n");
            }
        } catch (InterruptedException e) {
            log.log(Level.WARNING, "InterruptedException", e);
            updateTextComponent(sout,
                    "ABORTED: wait for processScriptElement was interrupted: " + e.toString());
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception", e);
            updateTextComponent(sout, "ABORTED: " + e.toString());
        }

    }

    /**
     * may be overridden
     * 
     * @param cmd
     * @param returnCode
     * @return true iff execution of further commands should continue
     */
    protected boolean handleException(String cmd, int returnCode) {
        return false;
    }

    /**
     * may be overridden
     * @param cmd
     * @param returnCode
     * @return true iff execution of <code>cmd</code> succeeded in the view of the user
     */
    protected boolean commandSucceeded(String cmd, int returnCode) {
        // By default only exit code 0 counts as success.
        return returnCode == 0;
    }

    protected void finalize() throws Throwable {
        if (log.isLoggable(Level.FINE))
            log.fine("finalizing");
        super.finalize();
    }

    public String getStdErr() {
        return errStr;
    }

    public String getStdOut() {
        return outStr;
    }

    /**
     * Each reader uses two threads. The inner one collects characters; this one passes them to the
     * text area in batches, when woken or after the interval.
     */
    class StreamReader extends Thread {
        private InputStreamReader is;

        private JTextArea jta;

        public StreamReader(InputStream is, JTextArea jta) {
            this.jta = jta;
            // Decodes with the platform default charset.
            this.is = new InputStreamReader(is);
            // Taken before the collector starts, so waitForCompletion can acquire it only after
            // the collector releases it at EOF.
            finishedObject.acquireUninterruptibly();
        }

        volatile boolean eof = false;

        final StringBuffer sb = new StringBuffer();

        public void run() {
            /*
             * collect io in separate thread
             */
            new Thread() {
                public void run() {
                    try {
                        int c;
                        // Reads to EOF even after the dialog is closed, so the command never blocks
                        // on a full pipe.
                        while ((c = (is.read())) != -1) { // does
                                                          // block

                            synchronized (sb) {
                                sb.append((char) c);
                            }
                            // sb1 keeps the whole output for getOutput; sb holds only what has not
                            // yet been shown.
                            sb1.append((char) c); // take all for sb1
                        }

                    } catch (IOException e) {
                        log.log(Level.WARNING, "IOException", e);
                    } finally {
                        // Runs on EOF and on IOException alike, so the GUI loop is woken and ends.
                        eof = true;
                        synchronized (guiUpdateLock) {
                            guiUpdateLock.notify(); // we won't
                                                    // have anything for update any more
                        }
                        finishedObject.release();

                    }
                }

            }.start();

            while (!eof) {
                try {
                    /*
                     * wait for updateguilock - use timed wait because the user may have closed
                     * the dialog in the meantime
                     */
                    synchronized (guiUpdateLock) {
                        if (log.isLoggable(Level.FINEST))
                            log.finest("waiting on guiUpdateLock");
                        // Waits at most 1000 ms per round.
                        guiUpdateLock.wait(1000 * guiUpdateIntervalSecs);
                        // Once the dialog is closed, pending text is no longer shown.
                        if (terminated)
                            return;
                        if (log.isLoggable(Level.FINEST))
                            log.finest("continuing after guiUpdateLock");
                    }

                } catch (InterruptedException e) {
                    log.warning(e.toString());
                }
                /*
                 * we got a gui update request (or a timeout)!
                 */

                String s;
                synchronized (sb) {
                    // An empty buffer means a timeout with nothing new; the loop goes round and
                    // checks eof again.
                    if (sb.length() == 0)
                        continue; // maybe we had a timeout: nothing
                                    // to update
                    s = sb.toString();
                    // Cleared right after copying, so each character is shown once.
                    sb.setLength(0);
                }

                updateTextComponent(jta, s);
            }

        }

        /**
         * saves the output that only gets reset by calling the constructor.
         */
        private volatile StringBuffer sb1 = new StringBuffer();

        /**
         * Returns whatever has been read so far, even if waitForCompletion timed out.
         */
        public String getOutput() {
            return sb1.toString();
        }

        private Object guiUpdateLock = new Object();

        /**
         * One permit, held by the collector thread while it reads.
         */
        private final Semaphore finishedObject = new Semaphore(1);

        private final int guiUpdateIntervalSecs = 1;

        public void waitForCompletion(long maxWait_ms) {
            try {
                log.finest("waitforcompletion");
                // The result of tryAcquire is ignored; this returns after at most maxWait_ms
                // either way.
                finishedObject.tryAcquire(maxWait_ms, TimeUnit.MILLISECONDS);
                log.finest("return from waitforcompletion");
            } catch (InterruptedException e) {
                log.warning(e.toString());
            }

        }

    }
}
