/*
 * Keeps an undo list with the newest edit at its end and a redo list with the newest at its front.
 * A new edit, run through doIt, empties the redo list. A running total of Editation.getSize caps
 * the undo list at 1,000,000: the oldest entries are dropped to make room.
 */
package ralveria.gui;

import java.util.LinkedList;
import java.util.logging.Logger;

public class UndoManager {
	private static Logger log = Logger.getLogger(UndoManager.class.getName());
	LinkedList undoQueue = new LinkedList();
	LinkedList redoQueue = new LinkedList();

	/** execute the Editation, add it to the Undo Q and clear redo */
	public void doIt(Editation ed) throws CannotEditException {
		ed.doIt();
		addToUndoQ(ed);
		clearRedo();
	}

	private void clearRedo() {
		redoQueue.clear();
	}

	/** undo the most recent thing on the undo Q */
	public void undoLast() throws CannotUndoItException {
		if (undoQueue.size() < 1) {
			log.info("nothing on undoQueue, ignoring");
			return;
		}
		Editation ed = getNextUndo();
		log.fine("calling undoLast ed=" + ed.getDescription());
		// undoIt runs before the entry is moved, so a CannotUndoItException leaves both lists
		// unchanged.
		ed.undoIt();
		removeUndo();
		addToRedoQ(ed);
	}

	/** do the first thing on the redo queue */
	public void redoFirst() throws CannotEditException {
		if (redoQueue.size() < 1) {
			log.info("nothing on redoQueue, ignoring");
			return;
		}
		Editation ed = (Editation) redoQueue.getFirst();
		log.fine("calling doIt ed=" + ed.getDescription());
		// Redo does not clear the rest of the redo list, unlike doIt; a failing doIt leaves the
		// entry in place.
		ed.doIt();
		addToUndoQ(ed);
		removeRedo();
	}

	/** clear the undo/redo Qs */
	public void reset() {
		clearUndo();
		clearRedo();
	}

	private Editation getNextUndo() {
		return (Editation) undoQueue.getLast();
	}

	private int maxUndoQueueBytes = 1000000;

	private int queueSize = 0;

	private void clearUndo() {
		undoQueue.clear();
		queueSize = 0;
	}

	private void addToUndoQ(Editation ed) {
		// An edit larger than the whole cap has already run but is not kept, and it wipes all
		// earlier undo history.
		if (ed.getSize() > maxUndoQueueBytes) {
			undoQueue.clear();
			queueSize = 0;
			log.warning("cannot undo " + ed + ", size=" + ed.getSize()
									+ " > maxUndoQueueBytes=" + maxUndoQueueBytes
									+ " " + "clearing undo queue");
			return;
		}
		int size = ed.getSize();
		// Example: with 999,990 used and a new size of 20, the oldest entries go until the total
		// is at most 999,980.
		while (undoQueue.size() > 0 && queueSize + size > maxUndoQueueBytes) {
			Editation ed1 = (Editation) undoQueue.removeFirst();
			queueSize -= ed1.getSize();
		}
		undoQueue.addLast(ed);
		queueSize += ed.getSize();
		// Integer percent: 250,000 used gives 25%.
		log.fine("added " + ed + " to undoQueue, size=" + ed.getSize()
				+ " qSize=" + queueSize + " : " + queueSize * 100
				/ maxUndoQueueBytes + "%");
	}

	private void removeUndo() {
		queueSize -= ((Editation) undoQueue.removeLast()).getSize();
	}

	private void addToRedoQ(Editation ed) {
		redoQueue.addFirst(ed);
	}

	private void removeRedo() {
		redoQueue.removeFirst();
	}

}
