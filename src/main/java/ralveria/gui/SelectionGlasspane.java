/*
 * Lets the user pick one item from a collection on a glass pane holding a list and a help message.
 * showAndGetSelection loads the items into a new list model, sets the message, attaches a key
 * listener that does a case-insensitive prefix search, then calls showPane and block; after Escape
 * it returns null, otherwise the selected item. A Stringifier turns items into the text used both
 * for display and for matching.
 */
package ralveria.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;

import ns.gui.TableLayout;

public class SelectionGlasspane extends Glasspane {
    private static final Logger log = Logger.getLogger(SelectionGlasspane.class.getName());
    /**
     * The list the user picks from; its model is replaced on every showAndGetSelection call.
     */
    JList jl = new JList();

    private JTextArea messageArea = new JTextArea();
    private final String title;

    public JList getList() {
        return jl;
    }

    private static final String defaultMessage = "select an item from the list by typing the first few letters of its name and RET.\n" +
            "Press backspace to correct.\n" +
            "Press ESC to exit menu.";
    private static final String noItemsMessage = "no items available.\n" +
            "Press ESC to exit menu";
    private static final Font messageFont = new Font("monospaced", Font.BOLD, 15);

    public SelectionGlasspane(String title) throws HeadlessException {
        this.title = title;

        messageArea = MessageGlasspane.createMessageArea();

        messageArea.setFont(messageFont);
        int width = 150;
        TableLayout tl = new TableLayout(new double[][]
                {{-1.0, -2.0, -1.0},
                 {-1.0}});
        setLayout(tl);
        add(messageArea, tl.getConstraintText(0, 2));
        JScrollPane js = new JScrollPane(jl);
        js.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        js.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(js, tl.getConstraintText(0, 1));
        jl.setFixedCellHeight(15);
        // FocusCanary listeners are attached only when FINE logging is on.
        if (log.isLoggable(Level.FINE)) {
            messageArea.addFocusListener(new FocusCanary("messageArea"));
            jl.addFocusListener(new FocusCanary("jl"));
            addFocusListener(new FocusCanary("selectionglasspane"));
        }
        jl.setFixedCellWidth(width);

        jl.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Text comes from stringy, falling back to toString if stringy was set to null.
                String s = (stringy == null) ? value.toString() : stringy.toString(value);
                return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
            }
        });
        jl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click calls unBlock without setting cancelled, which
                // showAndGetSelection cleared before showing.
                if (e.getClickCount() == 2) unBlock();
            }
        });
    }

    /**
     * Default maps null to an empty label and everything else to toString.
     */
    private Stringifier stringy = new Stringifier() {
        public String toString(Object o) {
            return (o == null ? "" : o.toString());
        }
    };

    /**
     * set the stringifier to convert an object to its string name for display
     * @param stringy
     */
    public void setStringifier(Stringifier stringy) {
        this.stringy = stringy;
    }

    /**
     * get current message to display
     */
    private String getMessage() {
        String message;
        // Example: title files and an empty list give files, a colon and a line break, followed by
        // noItemsMessage.
        if (jl.getModel().getSize() == 0) {
            message = noItemsMessage;
        } else {
            message = defaultMessage;
        }
        if (title != null) {
            return title + ":\n"
                    + message;
        }
        return message;
    }

    public Object showAndGetSelection(Collection possibleObjects) {

        DefaultListModel dlm = new DefaultListModel();
        for (Iterator iterator = possibleObjects.iterator(); iterator.hasNext();) {
            dlm.addElement(iterator.next());

        }
        jl.setModel(dlm);


        // Reset so a cancel from an earlier call does not carry over.
        setCancelled(false);

        String message = getMessage();
        if (!messageArea.getText().equals(message)) messageArea.setText(message);
        int i = jl.getSelectedIndex();
        if (i > -1) jl.ensureIndexIsVisible(i);

        // A fresh listener per call, so each selection starts with an empty search prefix.
        KeyListener kl = new DefaultKeyListener(0, new char[]{'\0'}) {
            private String isearch = "";

            /**
             * incremental search of the list by the typed prefix
             * @return true if the key ends the selection, else false
             */
            protected boolean processCharTyped(char charTyped) {

                log.fine("sel listener keytyped char=" + charTyped);
                if (charTyped == '\033') {
                    log.fine("escape pressed");
                    setCancelled(true);
                    return true;
                }
                // Enter accepts only while defaultIndex is not -1; otherwise it falls through and
                // is appended to the prefix.
                if (defaultIndex != -1 && charTyped == '\n') {
                    log.fine("enter pressed");
                    setCancelled(false);
                    return true;
                }
                // Backspace on an empty prefix keeps it empty, and an empty prefix matches the
                // first item, so it selects index 0.
                if (charTyped == '\b') {
                    //backspace
                    if (isearch.length() == 1) isearch = "";
                    else if (isearch.length() > 1) isearch = isearch.substring(0, isearch.length() - 1);
                } else {
                    isearch += charTyped;
                }
                isearch = isearch.toLowerCase();
                ListModel listModel = jl.getModel();
                // Picks the first item whose lowercased text starts with the prefix; with no match
                // the selection stays. Example: with items alpha, beta, bravo, typing b selects
                // beta and br selects bravo.
                for (int i = 0; i < listModel.getSize(); i++) {
                    Object item = listModel.getElementAt(i);
                    String s = (stringy == null) ? item.toString() :
                            stringy.toString(item);
                    if (s.toLowerCase().startsWith(isearch)) {
                        jl.setSelectedIndex(i);

                        // Moves the visible rectangle's corner to the item while keeping its size,
                        // so the item scrolls to the top of the view where the list allows.
                        Point p = jl.indexToLocation(i);
                        Rectangle r = jl.getVisibleRect();
                        r.x = p.x;
                        r.y = p.y;
                        log.fine("str=" + r);
                        jl.scrollRectToVisible(r);
                        break;
                    }
                }
                // Other keys never end the selection.
                return false;
            }

        };

        // The listener lives only for this call: added before showPane, removed once block
        // returns.
        jl.addKeyListener(kl);
        showPane(kl);
        block();
        jl.removeKeyListener(kl);
        // Returns null on cancel, otherwise the selected item, which may be null if nothing is
        // selected.
        if (isCancelled()) return null;
        log.finer("getSelectedValue=" + jl.getSelectedValue());
        return jl.getSelectedValue();
    }

    /**
     * Focus requests go to the list so typed keys reach the search listener.
     */
    public boolean requestFocusInWindow() {
        return jl.requestFocusInWindow();
    }
}
