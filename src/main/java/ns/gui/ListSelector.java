/*
 * Shows two side-by-side lists and moves items between them with the two arrow actions, a double
 * click, or a drag from one list dropped on the other. Every route ends in moveSelectedElements.
 * It adds the moved values to the target list, removes them from the source, updates which arrow
 * is enabled and tells each SelectionChangedListener the contents of jl2. Both list models are
 * rebuilt as new read-only models on every change. A shared selection listener keeps at most one
 * list with a selection, which the drop handler relies on.
 */
package ns.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelector
    extends JPanel
    implements DropTargetListener, DragGestureListener, DragSourceListener {
  /**
   * Marker flavor only: the drop never reads transfer data, it moves whatever is selected in the
   * list other than the drop target.
   */
  public static final DataFlavor LIST_SELECTION_FLAVOR =
		new DataFlavor(Integer.class, "List selection");
  
  /**
   * Action bitmask shared by both drop targets, both gesture recognizers and the calls that accept
   * a drag.
   */
  private int dragAction = DnDConstants.ACTION_COPY_OR_MOVE |
			   DnDConstants.ACTION_REFERENCE;
    
    /**
     * Left list, filled from eastElements; its contents are what getUnSelectedElements returns.
     */
    private LsList jl1 = new  LsList();
    /**
     * Right list, filled from westElements; its contents are what getSelectedElements returns and
     * what SelectionChangedListeners receive.
     */
    private LsList jl2 = new LsList();
    
    /**
     * When true, addElementsToList orders each list by toString instead of keeping arrival order.
     */
    private boolean sort;
    
    /**
     * Told after every move, with a new list holding the contents of jl2.
     */
    public static interface SelectionChangedListener{
        public void selectionChanged(List l);
    }
    
    class LsList extends JList{
        public Dimension getSuperPreferredSize(){
            return super.getPreferredSize();
        }
    }
    
    /**
     * Starts with both lists empty; fill them later with setElements.
     */
    public ListSelector(boolean sort){
        this(Collections.EMPTY_LIST, Collections.EMPTY_LIST, sort);
    }

    /**
     * Moves the selection of jl1 into jl2, then selects the first remaining item of jl1; replacing
     * the model clears the selection, so without this a second press of > would move nothing.
     */
    Action moveEastAction = new AbstractAction(">"){
        public void actionPerformed(ActionEvent e){
            moveSelectedElements(jl1,jl2);
            if (jl1.getModel().getSize()>0)
                jl1.setSelectedIndex(0);
        }
    };
    Action moveWestAction = new AbstractAction("<"){
        public void actionPerformed(ActionEvent e){
            moveSelectedElements(jl2,jl1);
            if (jl2.getModel().getSize()>0)
                jl2.setSelectedIndex(0);
        }
    };

    /**
     * Lays out the lists before filling them. The listeners added below sit on the lists
     * themselves, not on their models, so they keep working after every model swap.
     */
    public ListSelector(List eastElements, List westElements, boolean sort){
        this.sort = sort;
        layoutControls();
        setElements(eastElements, westElements);

        // add double click actions
        MouseListener doubleClickHandler = new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                // Only the second click of a double click moves, acting on the item the first
                // click selected.
                if (e.getClickCount()==2){
                    if (e.getSource()==jl1){
                        moveSelectedElements(jl1,jl2);
                    }
                    else
                        if (e.getSource()==jl2){
                            moveSelectedElements(jl2,jl1);
                        }
                }
            }
        };
        jl1.addMouseListener(doubleClickHandler);
        jl2.addMouseListener(doubleClickHandler);


        // Each list is both a drop target and a drag source, with this object handling every drag
        // and drop event.
        new DropTarget(jl1, dragAction, this, true);
		new DropTarget(jl2, dragAction, this, true);
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(jl1, dragAction, this);
		ds.createDefaultDragGestureRecognizer(jl2, dragAction, this);
        
        ListSelectionListener lsl = new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                Object o = e.getSource();
                // a list that was just cleared clears nothing, or the clear would bounce back
                if (((JList) o).isSelectionEmpty()) return;
                // Selecting in one list clears the other, so drop can treat the non-target list's
                // selection as the dragged items.
                if (o==jl1){
                    jl2.getSelectionModel().clearSelection();
                }
                else 
                    if (o==jl2)
                        jl1.getSelectionModel().clearSelection();;
            }
        };
        jl1.addListSelectionListener(lsl);
        jl2.addListSelectionListener(lsl);
    }

    public Action getMoveWestAction(){
        return moveWestAction;
    }
    
    public Action getMoveEastAction(){
        return moveEastAction;
    }
    
    /**
     * Registers on both lists, so the event source tells which list changed.
     */
    public void addListSelectionListener(ListSelectionListener lsl){
        jl1.addListSelectionListener(lsl);
        jl2.addListSelectionListener(lsl);
    }
    public void removeListSelectionListener(ListSelectionListener lsl){
        jl1.removeListSelectionListener(lsl);
        jl2.removeListSelectionListener(lsl);
    }
    
    private void layoutControls(){
        // Three columns: the two lists share the spare width and the buttons keep their preferred
        // width. Constraints read as column,row.
        TableLayout layout =
            new TableLayout(new double[][]{{TableLayout.FILL,TableLayout.PREFERRED,TableLayout.FILL}, 
                                           {TableLayout.FILL}});
        
        
        JPanel buttonPan = new JPanel(new GridLayout(2,1));
        buttonPan.add(new JButton(moveEastAction));
        buttonPan.add(new JButton(moveWestAction));
        
        // The flow panel keeps the button pair at its preferred height instead of stretching it
        // over the full row.
        JPanel bPan = new JPanel(new java.awt.FlowLayout(FlowLayout.CENTER));
        bPan.add(buttonPan);
        
        setLayout(layout);
        JScrollPane c1 =new JScrollPane(jl1);
        add(c1, "0,0");
        add(bPan, "1,0");
        JScrollPane c2 = new JScrollPane(jl2);
        add(c2, "2,0");
    }

    /**
     * Replaces the contents of both lists without telling any listener; neither collection may be
     * null, since toArray is called on each.
     */
    public void setElements(Collection eastElements, Collection westElements){
        // Fresh empty models make addElementsToList merge with nothing, so the old contents are
        // dropped.
        jl1.setModel(new DefaultListModel());
        jl2.setModel(new DefaultListModel());
        addElementsToList(eastElements.toArray(), jl1);

        addElementsToList(westElements.toArray(), jl2);
    }


    private void moveSelectedElements(JList from, JList to){
        // Values are read before any model swap, since each swap clears the selection.
        Object[] o = from.getSelectedValues();
        // Adding first and removing second leaves the source model untouched until the target
        // holds the values. An empty selection moves nothing but still notifies listeners.
        addElementsToList(o,to);
        removeElementsFromList(o, from);
        
        // Each arrow is enabled only while its source list is non-empty; for example, moving the
        // last item out of jl2 turns < off.
        moveWestAction.setEnabled(jl2.getModel().getSize()>0);
        moveEastAction.setEnabled(jl1.getModel().getSize()>0);
        fireSelectionChanged();
    }

    /**
     * One equal occurrence leaves the list per moved value.
     */
    private void removeElementsFromList(final Object[] elements, JList list){
        ListModel lm = list.getModel();
        final List l1 = new ArrayList();
        for(int i=0; i < lm.getSize(); i++){
            l1.add(lm.getElementAt(i));
        }
        // List.remove(Object) drops the first equal match, so if jl1 holds "a" twice and one "a"
        // is moved, one stays.
        for (int i = 0; i < elements.length; i++) l1.remove(elements[i]);
        
        // The replacement model is read-only and backed by this private copy.
        list.setModel(new AbstractListModel(){
            public Object getElementAt(int index){
                return l1.get(index);
            }
            public int getSize(){
                return l1.size();
            }
        });
    }

    private void addElementsToList(final Object[] elements, JList list){
        ListModel lm = list.getModel();
        Collection l;
        // A TreeSet keyed on toString sorts and keeps one value per string. The moved values go in
        // first, so they win over an existing value with the same string. For example, moving "b"
        // into [a, c] gives [a, b, c].
        if (sort){
            l = new TreeSet(new Comparator(){
                public int compare(Object o1, Object o2){
                    return o1.toString().compareTo(o2.toString());
                }
            });
        }
        else
            l = new ArrayList();
        // Unsorted, moved values come first: moving [x] into [a, b] gives [x, a, b].
        l.addAll(Arrays.asList(elements));
        for(int i=0; i < lm.getSize(); i++){
            l.add(lm.getElementAt(i));
        }
        DefaultListModel dlm = new DefaultListModel();
        for (Iterator iterator=l.iterator(); iterator.hasNext();){
            Object o = iterator.next();
            dlm.addElement(o);
        }
        // The new model reads from this snapshot of the merged collection.
        final List l1 = new ArrayList(l);
        
        list.setModel(new AbstractListModel(){
            public Object getElementAt(int index){
                return l1.get(index);
            }
            public int getSize(){
                return l1.size();
            }
        });
    }

    /**
     * Returns a copy of the contents of jl1; later moves do not change it.
     */
    public List getUnSelectedElements(){
        ListModel lm = jl1.getModel();
        List l1 = new ArrayList();
        for(int i=0; i < lm.getSize(); i++){
            l1.add(lm.getElementAt(i));
        }
        return l1;
    }

    public List getSelectedElements(){
        ListModel lm = jl2.getModel();
        List l1 = new ArrayList();
        for(int i=0; i < lm.getSize(); i++){
            l1.add(lm.getElementAt(i));
        }
        return l1;
    }

    public static void main(String[] args){
        ListSelector ls = 
            new ListSelector(Arrays.asList(new String[]{"aasdfasdfasfdeaseasffsaeasefsdfasdfasdfasdfasdf","bsdf","csdf"}),
                             Arrays.asList(new String[]{"d","e","f"}),
                             true);
        
        JFrame jf= new JFrame();
        jf.getContentPane().add(ls);
        jf.setSize(300, 200);
        jf.show();
    }
    
    /**
     * Calls listeners in registration order, all sharing one list instance.
     */
    private void fireSelectionChanged(){
        List l = getSelectedElements();
        for (Iterator li=listeners.iterator(); li.hasNext();){
            SelectionChangedListener scl = (SelectionChangedListener)li.next();
            scl.selectionChanged(l);
        }
    }
    
    /**
     * Field initializers run before the constructor body, so this list exists before any move can
     * fire.
     */
    private List listeners = new ArrayList();
    public void addSelectionChangedListener(
        ListSelector.SelectionChangedListener scl){
        listeners.add(scl);
    }
    
    public void removeSelectionChangedListener(ListSelector.SelectionChangedListener scl){
        listeners.remove(scl);
    }
    
    
	/**
	 * One shared transferable serves every drag and advertises only the marker flavor.
	 */
	Transferable t = new Transferable(){
	    public Object getTransferData(DataFlavor flavor) {
			return LIST_SELECTION_FLAVOR;
		}


		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { LIST_SELECTION_FLAVOR };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return LIST_SELECTION_FLAVOR.equals(flavor);
		}
	};

	/**
	 * DragGesture stuff
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		// A drag starts only from a list with a selection, shown with the move cursor.
		Component src = dge.getComponent();
		if (src instanceof JList) {
			JList jl = (JList) src;
			if (jl.getSelectedValues().length > 0) {

				dge.startDrag(DragSource.DefaultMoveDrop, t, this);
			}
			else
				System.out.println(
					"DragGestureListener.dragGestureRecognized: ignoring (no selected items in source list)");
		}
	}
	/**
	 * Drop Target stuff
	 */

	public void dragEnter(DropTargetDragEvent dtde) {
	    
        // A drag that does not offer the marker flavor is refused on entry.
        if (dtde.isDataFlavorSupported(LIST_SELECTION_FLAVOR)) {
            dtde.acceptDrag(dragAction);
        } else {
            System.out.println("rejecting drag");
            dtde.rejectDrag();
        }
	}

	public void dragExit(DropTargetEvent dte) {}

	public void dragOver(DropTargetDragEvent dtde) {}

	public void drop(DropTargetDropEvent dtde) {
		if (dtde.isDataFlavorSupported( LIST_SELECTION_FLAVOR)) {
			Component target =
				dtde.getDropTargetContext().getComponent();

				// The drop target picks the direction: a drop on jl1 moves the selection of jl2
				// into it. A drop back on the source list moves the other list's selection, which
				// the selection listener has emptied, so nothing moves.
				if (jl1.equals(target)){
				    moveSelectedElements(jl2,jl1);
				}
				else
                    if (jl2.equals(target))
                        moveSelectedElements(jl1,jl2);
                    else
                        dtde.dropComplete(false);
                
			dtde.dropComplete(true);
		} else {
			dtde.rejectDrop();
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		// Accepts while the user's chosen action overlaps the allowed bitmask.
		if ((dtde.getDropAction() & dragAction) != 0) {
			dtde.acceptDrag(dragAction);
		} else {
			dtde.rejectDrag();
		}
	}

	/**
	 * DragSource stuff
	 */

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Only logs; the items were already moved in drop.
		if (dsde.getDropSuccess()) {
			System.out.println(
				"DragSourceListener.dragDropEnd successful: setting empty mode");
		}
	}

	public void dragEnter(DragSourceDragEvent dsde) {}

	public void dragExit(DragSourceEvent dse) {}

	public void dragOver(DragSourceDragEvent dsde) {}

	public void dropActionChanged(DragSourceDragEvent dsde) {}
}
