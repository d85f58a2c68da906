/*
 * Shows a text area for display only: a transparent panel stacked over it by OverlayLayout takes
 * mouse and key events, and the area has no visible caret, no highlighting and no focus.
 */
package ns.gui;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.OverlayLayout;
import javax.swing.text.DefaultCaret;

/**
 * the TextDisplay extends the JPanel class and provides
 * a non-editable, non-focusable text area which displays the passed in text area
 *
 * mouse clicks are ignored
 */

public class TextDisplay extends JPanel {

    public TextDisplay(JTextArea messageArea) {
        setOpaque(false);

        OverlayLayout ol = new OverlayLayout(this);
        setLayout(ol);
        // Added first, this panel sits on top, and its empty listeners make it receive the mouse
        // and key events instead of the text.
        JPanel glassPanel = new JPanel();
        glassPanel.setOpaque(false);
        glassPanel.addKeyListener(new KeyAdapter(){});
        glassPanel.addMouseListener(new MouseAdapter(){});
        glassPanel.setFocusable(false);
        add(glassPanel);
        add(messageArea);
        
        messageArea.setEditable(false);

        // A caret of zero size draws nothing.
        DefaultCaret dc = new DefaultCaret() {
            public Dimension getSize(){
               return new Dimension((int)getWidth(),(int)getHeight());
            }
            public double getWidth(){
                return 0.0d;
            }
            public double getHeight(){
                return 0.0d;
            }
        };
        messageArea.setCaret(dc);
        messageArea.setHighlighter(null);
        messageArea.setFocusable(false);
        messageArea.setEditable(false);
    }
}
