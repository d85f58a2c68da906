package ns.gui;

import java.util.LinkedList;
import java.util.logging.Logger;

import ralveria.gui.CannotEditException;
import ralveria.gui.CannotUndoItException;
import ralveria.gui.Editation;

/**
 * Each queue holds at most 50 edits. The oldest undo and the redo furthest back are dropped first.
 */
public class UndoManager {
	private static Logger log =	Logger.getLogger(UndoManager.class.getName());
	LinkedList undoQueue = new LinkedList();
	LinkedList redoQueue = new LinkedList();
	public UndoManager(){}
	
	/**
	 * calls doIt on ed and adds it to the undoQueue<br>
	 * will clear redoQueue
	 * @param ed Editation - the action to be carried out
	 */
	public void doIt(Editation ed) throws CannotEditException{
	    // The edit runs before it is queued. If it throws, nothing is recorded and the redo queue
	    // is kept.
	    ed.doIt();
	    undoQueue.addLast(ed);
	    if (undoQueue.size()>50)
	        undoQueue.removeFirst();
	    redoQueue.clear();
	}
	
	/**
	 * removes the last edition from the undoQueue,
	 *  calls undo on it and adds it to the beginning of the redoQueue
	 */
	public void undoLast() throws CannotUndoItException{
	    if (undoQueue.size()<1){
	        log.info("nothing on undoQueue, ignoring");
	        return;
	    }
	    Editation ed = (Editation)undoQueue.getLast();
	    log.fine("calling undoLast ed="+ed.getDescription());
	    // undoIt runs before removal, so an edit that fails to undo stays on the undo queue.
	    ed.undoIt();
	    undoQueue.removeLast();
	    redoQueue.addFirst(ed);
	    if (redoQueue.size()>50)
	        redoQueue.removeLast();
	}
	
	
	/**
	 * removes the first edition from the redoQueue,
	 *  calls doIt on it and adds it to the end of the undoQueue
	 */
	public void redoFirst() throws CannotEditException{
	    if (redoQueue.size()<1){
	        log.info("nothing on redoQueue, ignoring");
	        return;
	    }
	    Editation ed = (Editation)redoQueue.getFirst();
	    log.fine("calling doIt ed="+ed.getDescription());
	    // Likewise for redo: a failing doIt leaves the edit at the front of the redo queue.
	    ed.doIt();
	    undoQueue.addLast(ed);
	    redoQueue.removeFirst();  
	    if (undoQueue.size()>50)
	        undoQueue.removeFirst();
	}
	
	/**
	 * empties the undo and redo queue
	 */
	public void reset(){
	    undoQueue.clear();
	    redoQueue.clear();
	}
}
