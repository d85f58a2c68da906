/*
 * A transparent panel laid over a window that appears on demand and makes a calling thread wait
 * for a keystroke. showAndWaitForKeypress installs a DefaultKeyListener, shows the pane and blocks
 * on a private lock. The listener records each typed character, decides whether that key ends the
 * wait, and calls unBlock. The released thread then hides the pane and returns the character, or
 * -1 when cancelled. Focus traversal keys are disabled, and a window listener gives focus back to
 * the visible pane whenever its window is activated again.
 */
package ralveria.gui;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Glasspane extends JPanel {

	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean b) {
		cancelled=b;
	}
    protected static Logger log=Logger.getLogger("ralveria.gui."+
            Glasspane.class.getSimpleName());

    protected boolean cancelled=false;
    protected MouseAdapter ma=new MouseAdapter(){
        public void mouseClicked(MouseEvent e){
            log.finest("mouseclicked e="+e);
        }
    };
    protected KeyListener kl;

    public Glasspane() {
        this(null);
        id=idval++;
    }
/**
 * Monitor shared by block and unBlock; the block flag is read and changed only while holding it.
 */
private Object lock=new Object();
private static int idval=0;
private int id;
/**
 * -1 means no key has been recorded since the last prompt.
 */
private int lastCharTyped=-1;
    public String toString(){
        return "glasspane id="+id;
    }
	public Glasspane(LayoutManager layout) {
		super(layout);
		addFocusListener(new FocusCanary("glasspane"));
		id = idval++;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);
		log.fine("disabled foccus keys");
        setOpaque(false);
		setVisible(false);
	}

    /**
     * On the event dispatch thread the work is deferred with invokeLater. From any other thread,
     * showPaneEdt runs directly on the caller.
     */
    public void showPane(final KeyListener kl) {
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showPaneEdt(kl);
                }
            });
        } else {
            showPaneEdt(kl);
        }
    }

    private WindowAdapter focusListener;

    /**
     * With a null listener the pane is shown but no mouse or key listener is added. The pane is
     * sized to its parent so that it covers the whole window.
     */
    protected void showPaneEdt(KeyListener kl) {
        if (kl != null) {
            log.fine("setting mouselistener");
            addMouseListener(ma);
            addKeyListener(kl);
            this.kl=kl;
        }
        Container parent = getParent();
        if (parent != null) {
            setSize(parent.getWidth(), parent.getHeight());
            
        }
        Window w=SwingUtilities.getWindowAncestor(this);
        if(w!=null && focusListener==null){
            // Whenever the window is reactivated while the pane is visible, focus returns to the
            // pane. The listener is added once.
            w.addWindowListener(focusListener=new WindowAdapter(){
                
                private void setFocus(){

                    if(isVisible()){
                        log.fine("galsspnae set activ, requesting foccus");
                        requestFocus();
                    }
                }
                public void windowActivated(WindowEvent e) {
                    log.fine("wactiv");
setFocus();
                }
            });
        }

        setVisible(true);

        log.fine("requesting focus="+requestFocusInWindow());
    }

    protected void hidePane() {
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    hidePaneEdt();
                }
            });
        } else {
            hidePaneEdt();
        }
    }

    /**
     * Removes whichever listener was last stored in the kl field by showPaneEdt.
     */
    protected void hidePaneEdt() {
        removeMouseListener(ma);
        removeKeyListener(kl);
        log.fine("invisiblizing");
        setVisible(false);
    }
    protected class DefaultKeyListener extends KeyAdapter {
    	protected char[] options;
    	protected int defaultIndex;
        public DefaultKeyListener(int defaultIndex, char[] options){
            this.defaultIndex=defaultIndex;
            this.options=options;
        }
        /**
         * Returns true when the key should end the wait. Escape cancels. Enter maps to the default
         * option; for example, with options {'y','n'} and defaultIndex 1, Enter yields 'n'. A
         * typed option character is kept as typed. Any other key returns false and the wait goes
         * on, although keyTyped has already stored that character.
         */
        protected boolean processCharTyped(char charTyped) {
            log.fine("exit listener keytyped char="+charTyped);
            if(charTyped==27){       
                log.fine("escape pressed gpid="+id);
                setCancelled(true);
                return true;
            } else if(defaultIndex!=-1 && charTyped=='\n'){
                log.fine("enter pressed");
                lastCharTyped=options[defaultIndex];
                setCancelled(false);
                return true;
            } 
	        for(int i=0;i<options.length;++i){
	        	if(charTyped==options[i]){
	        	    setCancelled(false);
	        		return true;
	        	}
	        }
            log.fine("ignore keystroke");
	        return false;
        }
        /**
         * The character is recorded before it is checked, so a matching option is returned exactly
         * as typed unless Enter substitutes the default.
         */
        public void keyTyped(KeyEvent e){
            char c=e.getKeyChar();
            lastCharTyped = c;
            if(processCharTyped(c)) unBlock();
        }
    }

    public int showAndWaitForKeypress(char[] options, int defaultIndex){
        lastCharTyped=-1;
        showPane(new DefaultKeyListener(defaultIndex, options));
        log.fine("calling block");
        block();
// A cancelled prompt returns -1. Otherwise the result is the code of the recorded character.
int i = isCancelled()?-1:lastCharTyped;
        log.fine("gpid="+id+" returning val="+i);
        return i;
    }
    private volatile boolean block=false;

    /**
     * The flag is set under the lock before waiting, and the loop re-waits on spurious wakeups or
     * interrupts until unBlock clears it. The pane is hidden only after the lock is released.
     */
    protected void block() {
        
        synchronized (lock) {
            block = true;
            while (block) {
                try {
                    lock.wait();
                    log.fine("awoken block="+block+" Thread="+Thread.currentThread()+" gp-id="+id);
                } catch (InterruptedException e) {
                    log.log(Level.SEVERE,"InterruptedException",e);
                }
                log.fine("gp="+id+" hdiing"+1);

            }
        }
        hidePane();
    }

    protected void unBlock() {
        synchronized (lock) {
            log.fine(
                "unBlock="+block+" Thread="+Thread.currentThread()+" gp-id="+id);
            block = false;
            lock.notifyAll();
        }
    }
    
}
