/*
 * Blocks input to a root pane by swapping in a transparent glass pane that takes mouse and key
 * events and shows a wait cursor. reactivate puts back the glass pane saved by deactivate, and
 * does nothing if deactivate never ran.
 */
package ns.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * overlays a glasspane <br>
 * to disable a rootpane
 *
 */
public class RootPaneDeactivator{
	private static Logger log =	Logger.getLogger(RootPaneDeactivator.class.getName());
	private JRootPane rpc;
	JPanel jp = new JPanel();
	Component oldGp;
	public RootPaneDeactivator(JRootPane rpc){
	    this.rpc = rpc;
	    
	    // Empty listeners make the panel receive mouse and key events, so they stop here instead
	    // of reaching the components below.
	    jp.addMouseListener(new MouseAdapter(){
	    });
	    jp.addKeyListener(new KeyAdapter(){
	    });
        jp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
    
    /**
     * Swaps the panel used by later deactivate calls; the constructor's listeners and cursor stay
     * on the old panel.
     */
    public void setGlasspane(javax.swing.JPanel glassPane){
        log.fine("setGlasspane");
        jp=glassPane;
    }
	
	private boolean deactivated=false;

	public void deactivate(){
	    log.fine("deactivating rootpane");
	    // a nested deactivate keeps the glass pane saved by the first
	    if (rpc.getGlassPane() != jp) oldGp = rpc.getGlassPane();
	    jp.setSize(oldGp.getSize());
	    rpc.setGlassPane(jp);
	    jp.setOpaque(false);
	    jp.setVisible(true);
	    deactivated=true;
	}
    public void reactivate(){
        if (!deactivated){
            log.fine("reactivate called, but not deactivated: ignoring");
            return;
        }
        log.fine("reactivating rootpane");
        rpc.setGlassPane(oldGp);
    }
}
