package ns.gui;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows a non-opaque panel over the whole of its owner frame, translucent where the platform
 * allows. It is not modal: setVisible(true) returns at once, and the dialog then holds the focus,
 * so its own key and focus listeners get what the user types.
 */
public class GlassDialog extends JDialog {

    public GlassDialog(JFrame owner, Object unused, JPanel content) {
        super(owner, false);
        setUndecorated(true);
        setContentPane(content);
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            setBackground(new Color(0, 0, 0, 0));
        }
    }

    public void setVisible(boolean b) {
        if (b) {
            Window owner = getOwner();
            if (owner != null) setBounds(owner.getBounds());
            validate();
        }
        super.setVisible(b);
        if (b) {
            toFront();
            requestFocus();
        }
    }
}
