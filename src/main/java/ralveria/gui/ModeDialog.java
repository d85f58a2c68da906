/*
 * Modal dialog with two tabs, one listing the TsMode modes and one listing actions that open saved
 * sessions. OK, Enter and double-clicks all run okAction: on the mode tab it creates a window in
 * the chosen mode, disposes the dialog, shows the window and records startMode; on the session tab
 * it fires the chosen action. The selected tab is saved as tabIndex and restored on the next
 * construction, Tab toggles tabs, and setFocus keeps focus on the visible list. On failure the
 * dialog is shown again.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ralveria.TsMode;

/**
 * modal dialog used to choose the mode of a new window
 * or a saved session to open
 */
public class ModeDialog extends JDialog {
    private static Logger log = Logger.getLogger(ModeDialog.class.getName());

    /**
     * Per-user preferences node for this package; holds startMode and tabIndex.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(ModeDialog.class);
    /**
     * list choice widget used to choose the mode
     */
    private JList modeList;
    private JList sessionList;
    /**
     * Session actions shown in sessionList; its length decides whether an initial selection is
     * made.
     */
    private Object[] acts;
    private JTabbedPane jtp;

    class CancelledException extends Exception {
    }

    public ModeDialog(Frame owner) throws HeadlessException {
        // Modal, so showing the dialog holds the caller until it is hidden.
        super(owner, "Mode", true);
        this.addWindowListener(new WindowAdapter() {
            // Each activation moves focus back to the list of the selected tab.
            public void windowActivated(WindowEvent e) {
                log.fine("wactiv");
                setFocus();
            }

            public void windowGainedFocus(WindowEvent e) {
                log.fine("windowGainedFocus");
                setFocus();
            }
        });
        //disable trasv for tab
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        // Size is set before setLocationRelativeTo, which uses it to center the dialog over owner.
        setSize(300, 400);
        setLocationRelativeTo(owner);
        JPanel rootPan = new JPanel(new BorderLayout());
        getContentPane().add(rootPan);
        jtp = new JTabbedPane();
        rootPan.add(jtp);
        // getModePanel also creates defaultChoice, which okAction reads later.
        JPanel modePanel = getModePanel();
        jtp.addTab("modes", modePanel);
        JPanel sessionPanel = getSessionPanel();
        jtp.addTab("sessions", sessionPanel);
        // Tab switches between the two tabs instead of moving focus; only indexes 0 and 1 are
        // handled, and focus then goes to the new tab's list.
        Action tabAction = new AbstractAction("tab") {
            public void actionPerformed(ActionEvent e) {
                int i = jtp.getSelectedIndex();
                switch (i) {
                    case 0:
                        jtp.setSelectedIndex(1);
                        break;
                    case 1:
                        jtp.setSelectedIndex(0);
                        break;
                }
                setFocus();
            }
        };
        // Also moves focus when the tab is changed with the mouse.
        jtp.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                log.fine("tabpanechanged");
                setFocus();
            }

        });
        tabAction.putValue(Action.ACTION_COMMAND_KEY, "tab");
        ActionMap am = rootPan.getActionMap();
        // Bound on rootPan for when any descendant has focus, so Tab works from either list.
        InputMap imFoc = rootPan.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imFoc.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");
        am.put("tab", tabAction);

        // Reopens on the tab last used with OK; okAction only ever stores 0 or 1.
        int i = prefs.getInt("tabIndex", 0);
        jtp.setSelectedIndex(i);

        // Shared by the OK button, Enter through the default button, and double-clicks in either
        // list.
        okAction = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                // The dialog is hidden first, and shown again on each failure path so the user can
                // pick again.
                ModeDialog.this.hide();
                if (jtp.getSelectedIndex() == 0) {
                    TsMode tsMode = (TsMode) modeList.getSelectedValue();
                    try {
                        // newWindow may throw; the dialog is disposed only once a window exists.
                        DocWindow docWindow = tsMode.newWindow();
                        ModeDialog.this.dispose();
                        docWindow.show();
                        // The checkbox decides startMode: the mode's toString when ticked,
                        // otherwise cleared, so an earlier default is dropped.
                        if (defaultChoice.isSelected()) {
                            log.fine("saving default choice=" + tsMode.toString());
                            prefs.put("startMode", tsMode.toString());
                        } else {
                            prefs.put("startMode", "");
                        }
                        prefs.putInt("tabIndex", 0);
                    } catch (UserCancelledException e1) {
                        // A cancel by the user reopens the dialog without an error message.
                        ModeDialog.this.show();
                    } catch (Exception e1) {
                        // Any other failure is logged and its message shown in a dialog titled
                        // with the mode before reopening.
                        log.log(Level.SEVERE, "couldn't new tsMode=" + tsMode, e1);
                        JOptionPane.showMessageDialog(ModeDialog.this, e1.getMessage(), tsMode.toString(), JOptionPane.ERROR_MESSAGE);
                        ModeDialog.this.show();
                    }
                } else {
                    // The selected item is an Action from SessionSaver and is fired with a null
                    // event; with nothing selected a is null and the resulting exception takes the
                    // error branch.
                    Action a = (Action) sessionList.getSelectedValue();
                    try {
                        // tabIndex is stored before the action runs, so it is kept even if the
                        // action fails.
                        prefs.putInt("tabIndex", 1);
                        a.actionPerformed(null);
                    } catch (Exception e1) {
                        log.log(Level.SEVERE, "couldn't new session=a", e1);
                        JOptionPane.showMessageDialog(ModeDialog.this, e1.getMessage(), "session", JOptionPane.ERROR_MESSAGE);
                        ModeDialog.this.show();
                    }
                }
            }
        };

        JPanel buttonpan = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonpan.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rootPan.add(buttonpan, BorderLayout.SOUTH);
        JButton ok = new JButton(okAction);
        buttonpan.add(ok);
        // As default button, OK fires when Enter is pressed in the dialog.
        getRootPane().setDefaultButton(ok);
    }

    /**
     * (re)set the focus to the appropriate component
     * need for windowActivated etc
     */
    private void setFocus() {
        // Asks the current tab's list for focus; any other index leaves focus alone.
        int i = jtp.getSelectedIndex();
        switch (i) {
            case 0:
                log.fine("requestfocus mlist=" + modeList.requestFocusInWindow());
                break;
            case 1:
                log.fine("requestfocus slist=" + sessionList.requestFocusInWindow());
                break;
        }
    }

    /**
     * action to accept the choice and close the window
     */
    private Action okAction;

    /**
     * get panel for all to do with modes
     */
    private JPanel getModePanel() {
        // Lists the modes in the iteration order of TsMode.getModes.
        Object[] mods = TsMode.getModes().toArray();
        modeList = new JList(mods);

        JPanel mainpan = new JPanel(new BorderLayout());
        mainpan.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        JLabel jl1 = new JLabel("select mode:");
        jl1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainpan.add(jl1, BorderLayout.NORTH);
        JScrollPane js = new JScrollPane(modeList);
        js.setBorder(BorderFactory.createLineBorder(Color.black));

        mainpan.add(js);


        defaultChoice = new JCheckBox("always start in this mode");


        // First mode preselected so OK works without a click.
        modeList.setSelectedIndex(0);
        modeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The listener reads okAction only on a click; okAction is assigned after this panel is
        // built, but before the dialog can be shown.
        modeList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    okAction.actionPerformed(new ActionEvent(this, -1, null));
                }
            }
        });
        JPanel buttonpan = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonpan.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        mainpan.add(buttonpan, BorderLayout.SOUTH);
        buttonpan.add(defaultChoice);
        return mainpan;
    }

    /**
     * when selected, the chosen mode is saved as the start mode
     */
    private JCheckBox defaultChoice;

    /**
     * get cp for all to do with saved sessions
     */
    private JPanel getSessionPanel() {
        acts = SessionSaver.getOpenSessionActions().toArray();
        sessionList = new JList(acts);
        // Shows each action's NAME, which must be a String, rather than the action's toString.
        sessionList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel jl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Action a = (Action) value;
                jl.setText((String) a.getValue(Action.NAME));
                return jl;
            }
        });
        JPanel mainpan = new JPanel(new BorderLayout());

        mainpan.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        JLabel jl1 = new JLabel("select session:");
        jl1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainpan.add(jl1, BorderLayout.NORTH);
        JScrollPane js = new JScrollPane(sessionList);
        js.setBorder(BorderFactory.createLineBorder(Color.black));

        mainpan.add(js);


        // No initial selection on an empty list, so OK there goes to the error branch.
        if (acts.length > 0) sessionList.setSelectedIndex(0);
        sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sessionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    okAction.actionPerformed(new ActionEvent(this, -1, null));
                }
            }
        });

        return mainpan;
    }
}
