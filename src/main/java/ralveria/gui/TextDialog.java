/*
 * Shows a non-modal 400 by 300 dialog whose scrolling text pane can display plain text or HTML,
 * and which disposes itself when closed or when Escape is pressed in the pane. The main panel is
 * exposed so callers can add components around the scroll pane in its BorderLayout. setText and
 * setHtml switch the pane's content type before filling it, and installAction binds a keystroke to
 * an action through the component's input map and action map.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

/**
 * A JDialog for displaying and editing a few lines of text.
 *
 */
public class TextDialog extends JDialog {
    /**
     * Declared as JEditorPane but created in the constructor as a JTextPane.
     */
    JEditorPane jta;
    JPanel mainPanel = new JPanel(new BorderLayout());

    public TextDialog(Frame hostFrame, String title) throws HeadlessException {
        super(hostFrame, title, false);
        setSize(400, 300);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(mainPanel);
        mainPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        jta = new JTextPane();
        mainPanel.add(new JScrollPane(jta));

        Action CancelAction = new AbstractAction("cancel") {
            public void actionPerformed(ActionEvent e) {
                TextDialog.this.dispose();
            }
        };
        CancelAction.putValue(Action.ACTION_COMMAND_KEY, "cancel");
        // The "AcceleratorKey" string is the value of Action.ACCELERATOR_KEY, and installAction
        // reads that same key to bind Escape.
        CancelAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0));
        // The binding goes into the focused input map, so Escape closes the dialog only while the
        // text pane has focus.
        installAction(jta, CancelAction);

    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public void setText(String text) {
        jta.setText("");
        // The content type is set before the text so that the new text is parsed as plain text and
        // not by the previous editor kit.
        jta.setContentType("text/plain");
        jta.setText(text);
    }

    public void setHtml(String html) {
        jta.setContentType("text/html");
        jta.setText(html);
    }

    public JEditorPane getTextPane() {
        return jta;
    }

    /**
     * Install action into actionmap and inputmap so it works.
     *
     * @param component
     * @param elementAction
     */
    protected void installAction(JComponent component, Action elementAction) {
        ActionMap am = component.getActionMap();
        InputMap imFoc = component.getInputMap(JComponent.WHEN_FOCUSED);
        // The action command string links the two maps: the input map sends the keystroke to that
        // string and the action map sends the string to the action, so the action must carry both
        // values before this call.
        imFoc.put((KeyStroke) elementAction.getValue("AcceleratorKey"),
                elementAction.getValue(Action.ACTION_COMMAND_KEY));
        am.put(elementAction.getValue(Action.ACTION_COMMAND_KEY), elementAction);
    }


}
