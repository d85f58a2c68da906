package ralveria.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralveria.io.IntBuffer;
import ralveria.schema.Element;

/**
 * Hands out negative int references to elements, encoding list position and tag kind (open, close
 * or simple). Any non-negative int is not an element reference.
 */
public class ElementRefManager  {
    private static Logger log = Logger.getLogger(ElementRefManager.class.getName());


    private static final int SIMPLE=3;
    private static final int OPEN=1;
    private static final int CLOSE=2;
    /**
     * The copy gets its own list but holds the same Element objects.
     */
    protected Object getClone() {
        ElementRefManager erm = new ElementRefManager();
        erm.elements.addAll(elements);
        return erm;
    }

    private List elements = new ArrayList();

    /** element indexes are negative.
            of the negated index, bits 0-27 (counting from 0 at the least significant bit)
            hold the actual position in List elements, the bits from 28 up hold the type.
     */


    private int convertFromListIndex(int listIndex, int type) {
        // Only positions 0-268435455 survive the mask. Example: position 5 as OPEN gives
        // -(5|268435456) = -268435461, and as CLOSE gives -536870917.
        listIndex = listIndex & ((1<<28)-1);
        return -(listIndex | (type<<28));
    }

    private int getType(int index) {
        // Example: -536870917 negates to 536870917, and 536870917>>28 gives 2, i.e. CLOSE.
        return (-index)>>28;
    }

    private int convertToListIndex(int index) {
        return (-index) & ((1<<28)-1);
    }

    public int addElement(Element el) {
        int listIndex = elements.size();
        elements.add(el);
        // The type is at least 1, so a reference is at most -268435456 and never 0.
        return convertFromListIndex(listIndex, OPEN);
    }

    public int addSimpleElement(Element el) {
        int listIndex = elements.size();
        elements.add(el);
        return convertFromListIndex(listIndex, SIMPLE);
    }

    public int getCloseIndex(int openIndex) {
        // Open and close references of one element share the list position and differ only in
        // type.
        return convertFromListIndex(convertToListIndex(openIndex), CLOSE);

    }
    public int getOpenIndex(int closeIndex) {
        return convertFromListIndex(convertToListIndex(closeIndex), OPEN);

    }

    public void removeIndex(int index) {
        // The slot is nulled rather than removed, so positions held by other references stay
        // valid; getElement then returns null for it.
        elements.set(convertToListIndex(index), null);
    }

    public boolean isElementIndex(int index) {
        return index<0;
    }

    public boolean isSimpleIndex(int index) {
        return isElementIndex(index) && SIMPLE == getType(index);
    }

    public boolean isCloseIndex(int index) {
        return isElementIndex(index) && CLOSE == getType(index);
    }

    public boolean isOpenIndex(int index) {
        return isElementIndex(index) && OPEN == getType(index);
    }

    public Element getElement(int index) {
        return (Element) elements.get(convertToListIndex(index));
    }

    public int getOtherIndex(int elementIndex) {
        if (isOpenIndex(elementIndex)) {
            return getCloseIndex(elementIndex);
        } else if (isCloseIndex(elementIndex)) {
            return getOpenIndex(elementIndex);
        } else {
            // Simple and non-element indexes have no partner and come back unchanged.
            log.warning("cannot getOtherIndex for elementIndex="+elementIndex+" returning it as is");
            return elementIndex;
        }
    }

    public int getElementId(int index) {
        // The id is the list position, shared by the element's open and close references.
        return convertToListIndex(index);
    }

    public static class DualInt {
        public int plus[];
        public int minus[];

        /**
         * Note the argument order: minus first, then plus.
         */
        public DualInt(int[] minus, int[] plus) {
            this.minus = minus;
            this.plus = plus;
        }
        public String toString() {
            return "minusLen="+minus.length+ " plusLen="+plus.length;
        }
    }


    private boolean sameListElement(int index1, int index2) {
        // Compares list positions only, so an open and a close of one element count as the same.
        return convertToListIndex(index1)==convertToListIndex(index2);
    }

    /**
     * elementRefsBeforeInParent & -AfterInParent is sorted in order of depth in parse tree.
     * this call removes paired element references and returns the remaining ones in a DualInt.
     * Zero elements are skipped, keeping the order from parse tree (deepest nesting first).
     * @return int arrays - for adding (elements missing a close tag) and deleting surplus close elements.
     */
    public ElementRefManager.DualInt findDanglers(int elementRefsBeforeInParent[], int elementRefsAfterInParent[]) {

        // expected elements in same parent are +ve -ve i.e. they cancel out. excess
        // elements will be +ve or -ve. FInd them!
        int indexes[] = new int[elementRefsBeforeInParent.length+elementRefsAfterInParent.length];
        // Parallel to indexes. Before-refs occupy slots [0,n); an unmatched after-ref i uses slot
        // n+i. Slots of matched after-refs stay at index 0, count 0.
        int counts[] = new int[elementRefsBeforeInParent.length+elementRefsAfterInParent.length];
        for (int i = 0; i < elementRefsBeforeInParent.length; i++) {
            int openIndex = elementRefsBeforeInParent[i];
            indexes[i]=openIndex;
            counts[i]++;
        }
        for (int i = 0; i < elementRefsAfterInParent.length; i++) {
            int closeIndex = elementRefsAfterInParent[i];
            int j;
            for (j = 0; j < elementRefsBeforeInParent.length; j++) {
                // An after-ref cancels against the first before-ref for the same element.
                if (sameListElement(elementRefsBeforeInParent[j], closeIndex )) {
                    counts[j]--;
                    break ;
                }
            }
            // Example: before [O5], after [C5, C7]. C5 cancels O5, slot 1 stays unused, and C7
            // gets slot 2 with count -1, so minus is [C7] and plus is empty.
            if (j==elementRefsBeforeInParent.length) {
                indexes[i+elementRefsBeforeInParent.length] = closeIndex;
                counts[i+elementRefsBeforeInParent.length]--;
            }
        }
        if (log.isLoggable(Level.FINE)) {
            for (int i = 0; i < counts.length; i++) {
                log.fine("index="+indexes[i]+" count="+counts[i]);
            }

        }
        IntBuffer plusBuf = new IntBuffer();
        IntBuffer minusBuf = new IntBuffer();
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
           // Zero marks an unused slot; real references are never 0.
           if (index!=0) {
               // A positive count means opens lacking a close (plus). A negative count means
               // surplus closes (minus).
               for (int j = 0; j < counts[i]; j++) {
                   if (log.isLoggable(Level.FINE)) {
                       log.fine("appending open index="+index+" @ "+i);
                   }
                   plusBuf.append(index);
               }
               for (int j=counts[i]; j<0; j++) {
                   if (log.isLoggable(Level.FINE)) {
                       log.fine("appending close index="+index+" @ "+i);
                   }
                   minusBuf.append(index);
               }
           }
        }
        return new DualInt(minusBuf.getInts(), plusBuf.getInts());
    }
}
