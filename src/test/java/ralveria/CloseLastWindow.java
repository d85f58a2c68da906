package ralveria;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import ralveria.gui.DocWindow;

/**
 * Test helper run in its own JVM: starts the program, closes its only window as a user does, and
 * exits with 3 if the program is still running afterwards.
 */
public class CloseLastWindow {
    public static void main(String[] args) throws Exception {
        Main.main(args);
        final DocWindow dw = Gui.newWindow(new java.awt.Window[0]);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dw.dispatchEvent(new WindowEvent(dw, WindowEvent.WINDOW_CLOSING));
            }
        });
        Thread.sleep(10000);
        System.exit(3);
    }
}
