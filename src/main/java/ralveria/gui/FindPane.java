/*
 * An incremental search prompt over a TextGrid: each typed character or backspace rebuilds the
 * search string and calls findNext. For a changed string findNext starts a fresh finder from the
 * start offset; for the same string it advances the current one. UP and DOWN flip the direction,
 * and RET repeats the search to reach the next match. The message area is rewritten after each
 * change to show the string, the direction, and not-found or error text.
 */
package ralveria.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import ns.gui.TableLayout;

public class FindPane extends ModalPane {

    private static final Logger log = Logger.getLogger(FindPane.class.getName());

    private JTextArea messageArea = new JTextArea();

    private static final Font messageFont = new Font("dialog", Font.BOLD, 25);

    private TextGrid tg;

    /**
     * Set by show; every changed search string starts matching from this offset, not from the last
     * hit.
     */
    private int startOff;
    private String extraMessage;

    private String getMessage() {
        String s =
                     "Find:\n"
                   + "type the word or phrase you want to find...\n"
                   + "press RET to bounce.\n"
                   + "Searching " + (backwards ? "BACKWARDS" : "FORWARDS")
                   + " (UP/DOWN to toggle)"
                   + "\nESC to exit"
                   + "\nprefix r for regex"
                   + "\n"
                   + isearch
                   ;
        if (triedAndFailed) {
            s = s + "\nnot found.";
        }
        if (extraMessage != null) {
            s = s + "\n" + extraMessage;
        }
        return s;
    }

    public FindPane(TextGrid tg) throws HeadlessException {
        this.tg = tg;
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        messageArea.setForeground(Color.black);

        refreshMessage();
        messageArea.setWrapStyleWord(true);
        messageArea.setLineWrap(true);
        messageArea.setFont(messageFont);
        messageArea.setColumns(60);
        TableLayout tl = new TableLayout(new double[][]{{-1, -2, -1},
                                                        {-1, -2, -1}});
        setLayout(tl);
        add(messageArea, tl.getConstraintText(0, 1));
        messageArea.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                log.fine("keypressed code=" + code);
                switch(code) {
                    case KeyEvent.VK_ESCAPE :
                        return;
                    case KeyEvent.VK_UP :
                        backwards = true;
                        refreshMessage();
                        return;
                    case KeyEvent.VK_DOWN :
                        backwards = false;
                        refreshMessage();
                        return;
                }
            }


            public void keyTyped(KeyEvent e) {

                log.fine("keytyped ascii=" + ((int) e.getKeyChar()));

                char keyChar = e.getKeyChar();

                // Works on a copy so that findNext can still compare the new string with the
                // previous one held in the field.
                String isearch = FindPane.this.isearch;
                if (e.isConsumed())  return;
                if (e.isMetaDown() || e.isControlDown() ) return;

                // Backspace (8) drops the last character; an empty string stays empty, and the
                // search is reset.
                if (keyChar == 8) {
                    if (isearch.length() == 1) {
                        isearch = "";
                    } else if (isearch.length() > 1) {
                        isearch = isearch.substring(0, isearch.length() - 1);
                    }
                    findNext(isearch);
                    refreshMessage();
                    return;
                }
                // Newline, escape and tab are kept out of the search text.
                if (keyChar == 10) return;
                if (keyChar == 27) return;
                if (keyChar == 9) return;
                isearch = isearch + e.getKeyChar();
                findNext(isearch);
                refreshMessage();
            }
        });
    }


    private boolean backwards = false;


    public void onVisible() {
        messageArea.requestFocus();
    }

    private String isearch = "";
    boolean triedAndFailed = false;
    private TextGrid.Finder finder;


    /**
     * Empty text resets highlighting, text equal to the previous string moves to the next match,
     * and anything else gets a new finder. An invalid pattern shows its message instead of not
     * found.
     */
    private void findNext(String isearch) {

        if (isearch.length() == 0) {
            if (finder != null) {
                finder.reset();
            }
            triedAndFailed = false;
            extraMessage = null;
        } else if (this.isearch.equals(isearch)) {
            triedAndFailed = !finder.highlightNext(backwards);
            extraMessage = null;
        } else {
            finder = tg.getFinder();
            try {
                triedAndFailed = !finder.highlightInstance(isearch, startOff, backwards);
                extraMessage = null;
            } catch (TextGrid.Finder.InvalidSearchException e) {
                triedAndFailed = false;
                extraMessage = e.getMessage();
            }
        }
        // Stored last, because the equality test above must see the previous string.
        this.isearch = isearch;
    }

    /**
     * RET re-runs with the unchanged string, which takes the next-match branch.
     */
    protected void onOk() {
        findNext(isearch);
    }

    /**
     * Clears the string and failure flag for each showing; backwards keeps its previous value.
     */
    public void show(JComponent c, int startOff) {
        this.startOff = startOff;
        isearch = "";
        triedAndFailed = false;
        refreshMessage();
        super.show(c);
    }

    private void refreshMessage() {
        this.messageArea.setText(getMessage());
    }

}
