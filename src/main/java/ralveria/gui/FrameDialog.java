/*
 * Shows a control panel centred in a GlassDialog over a frame and blocks the calling thread until
 * the dialog is disposed. showAndWait makes the dialog visible on the event dispatch thread and
 * notifies the visible listeners, then waits on the dialog's monitor while the waiting flag is
 * set. forceDispose hides the dialog, clears the flag and wakes that waiter. The shared key
 * listener turns Enter into a dispose request and Escape into a cancelled dispose, and a dispose
 * that is not cancelled goes ahead only if no vetoable dispose listener objects. Callers read
 * wasCancelled after showAndWait returns.
 */
package ralveria.gui;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ns.gui.GlassDialog;
import ns.gui.TableLayout;

public abstract class FrameDialog {
	private static Logger log=Logger.getLogger(FrameDialog.class.getName());

	protected GlassDialog gd;
	/**
	 * Default key handling shared by the dialog and by the decorated fields; a non-null listener
	 * passed to the constructor replaces it.
	 */
	private KeyListener myKeyListener=new KeyAdapter(){
		public void keyTyped(KeyEvent e){
			char c=e.getKeyChar();
			switch(c){
			// escape cancels, then falls through to dispose like enter
			case 27: setCancelled(true);
			// Enter reaches here uncancelled, so the dialog closes only if no dispose listener
			// vetoes.
			case '\n': dispose();
			}
		}
		// When os.name starts with "Mac", Escape is also acted on at key release: it cancels and
		// then disposes.
		private boolean mac=System.getProperty("os.name").startsWith("Mac");
		public void keyReleased(KeyEvent e){
			if(mac&&e.VK_ESCAPE==e.getKeyCode()){
				setCancelled(true);
				dispose();
			}
		}
	};
	/**
	 * The waiting flag is changed under the dialog's monitor, and showAndWait resets both flags,
	 * so a result never carries over from an earlier showing.
	 */
	private volatile boolean waiting=true;
	private volatile boolean cancelled=false;
	private JPanel controlPanel;

	protected FrameDialog(JFrame f, JPanel controlPanel){
		this(f, null, controlPanel);
	}
	private void setCancelled(boolean b) {
		cancelled=b;
	}
	/**
	 * A null listener keeps the default handler.
	 */
	protected FrameDialog(JFrame f, KeyListener kl, JPanel controlPanel){
		this.controlPanel=controlPanel;
		if(kl!=null)
			myKeyListener=kl;

		// The control panel goes in the middle cell (1,1) of a three-by-three grid, and the glass
		// panel is non-opaque, so the frame shows through around it.
		TableLayout tl=new TableLayout(new double[][]{{-1,-2,-1},{-1,-2,-1}});
		JPanel glassPanel=new JPanel();
		glassPanel.setLayout(tl);
		glassPanel.add(controlPanel, "1,1");
		glassPanel.setOpaque(false);
		gd=new GlassDialog(f,null,glassPanel);

		if(myKeyListener!=null)
			gd.addKeyListener(myKeyListener);
		gd.addFocusListener(new FocusCanary("gdfocus"));
	}
	/**
	 * A cancelled dispose skips the veto check. Escape closes the dialog even when a listener
	 * objects, while Enter with an objecting listener only logs and leaves the dialog open.
	 */
	private void dispose() {
		if(cancelled||canDispose()){
			forceDispose(cancelled);
		} else {
			log.fine("dispose but  canDispose() return false");
		}
	}
	/**
	 * Can be called from any thread. Clearing the flag and calling notifyAll under the dialog's
	 * monitor is what ends the wait loop in showAndWait.
	 */
	public void forceDispose(boolean canceled) {
		cancelled=canceled;
		gd.setVisible(false);
		synchronized(gd){
			waiting=false;
			gd.notifyAll();
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}
	public KeyListener getMyKeyListener() {
		return myKeyListener;
	}

	public JPanel getControlPanel() {
		return controlPanel;
	}
	protected final static Color TEXT_COLOR=new Color(240,240,240);
	protected final static Color BACK_COLOR=new Color(0,0,0,127);

	protected void decorateLabel(JLabel hintsLabel) {
		//		  make label transparent and unfocusable
		hintsLabel.setForeground(TEXT_COLOR);
		hintsLabel.setOpaque(false);
		hintsLabel.setFocusable(false);			
	}

	/**
	 * With empty traversal key sets, Tab and Shift-Tab are delivered as ordinary key events and do
	 * not move focus out of the panel.
	 */
	protected void decorateJPanel(JPanel jp) {
		jp.setBackground(BACK_COLOR);
		jp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,Collections.EMPTY_SET);
		jp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,Collections.EMPTY_SET);
		jp.setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,Collections.EMPTY_SET);
	}

	public void addVetoableDisposeListener(VetoableDisposeListener vl) {
		vdListeners.add(vl);
	}
	public void removeVetoableDisposeListener(VetoableDisposeListener vl) {
		vdListeners.remove(vl);
	}

	private List vdListeners=new ArrayList();
	/**
	 * With no listeners registered this returns true. Otherwise it stops at the first listener
	 * that returns false.
	 */
	private boolean canDispose() {
		for(Iterator i = vdListeners.iterator();i.hasNext();){
			VetoableDisposeListener v=(VetoableDisposeListener)i.next();
			if(!v.canDispose())
				return false;
		}
		return true;
	}

	public void addVisibleListener(VisibleListener vl) {
		visibleListeners.add(vl);
	}
	private List visibleListeners=new ArrayList();
	private void fireVisible(){
		for(Iterator i=visibleListeners.iterator();i.hasNext();){
			VisibleListener vl=(VisibleListener)i.next();
			vl.isVisibleized();
		}		
	}
	
	/**
	 * Labels and panels are styled, combo boxes and text fields get the key handling, and any
	 * other type is only logged.
	 */
	public void decorateComponent(JComponent jc){
		if(jc instanceof JLabel){
			decorateLabel((JLabel)jc);
		} else if(jc instanceof JPanel){
			decorateJPanel((JPanel)jc);
		} else if(jc instanceof JComboBox || jc instanceof JTextField){
			addKeyListener(jc);
		} else {
			log.warning("don't know how to decorate component="+jc+": ignoring");
		}
		
		
	}
	
	/**
	 * An editable combo box receives its keys in the editor component, so the listener goes there.
	 * A non-editable combo box takes the listener itself.
	 */
	protected void addKeyListener(JComponent jc) {
		if(jc instanceof JComboBox){
			final JComboBox jcb=(JComboBox) jc;
			class ComboListener extends KeyAdapter implements PopupMenuListener {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}
				/**
				 * Set when the popup opens. The next Escape or Enter typed after the popup closes
				 * is assumed to have closed it, so that key is swallowed instead of closing the
				 * dialog.
				 */
				private boolean eatNextStroke=false;
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					log.finer("menuVisible event");
					eatNextStroke=true;
					
				}
				/**
				 * Keys typed while the popup is open are ignored. The flag is cleared only when an
				 * Escape or Enter is swallowed, so other keys leave it set.
				 */
				public void keyTyped(KeyEvent e){
					log.fine("jcb.isPopupVisible()="+jcb.isPopupVisible());
					if(jcb.isPopupVisible())
						return;
					char c=e.getKeyChar();
					if(eatNextStroke&&(c==27||c=='\n')){
						log.info("popup may have been visible at keypress-time, eating keystroke");
						eatNextStroke=false;
						return;
					}
					myKeyListener.keyTyped(e);
				}
			}
			ComboListener cl=new ComboListener();
			jcb.addPopupMenuListener(cl);
			if(jcb.isEditable()){
				jcb.getEditor().getEditorComponent().addKeyListener(cl);
			} else {
				jcb.addKeyListener(cl);
			}
		} else {
			jc.addKeyListener(myKeyListener);
		}
			
		
		//set the key listening stuff in this control pane
		//by default, add this frameDialog's keylistener 		
	}
	
	/**
	 * Because invokeAndWait cannot be called from the event dispatch thread, this method must run
	 * on another thread.
	 */
	protected void showAndWait() {
		waiting=true;
		cancelled=false;
		try {
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run() {
					gd.setVisible(true);
					fireVisible();
				}
			});
		} catch (InterruptedException e1) {
			log.warning("interrupted during invokeandwait");
		} catch (InvocationTargetException e1) {
			log.warning("InvocationTargetException during invokeandwait: "+e1);
		}
		// The loop repeats the wait after spurious wakeups and after ignored interrupts, so only
		// forceDispose can end it.
		synchronized(gd){
			while(waiting){
				try{
				gd.wait();
				}catch(InterruptedException ignore){}
			}
		}
	}
	public static interface VetoableDisposeListener {
		boolean canDispose();
	}
	public static interface VisibleListener {
		void isVisibleized();
	}

}
