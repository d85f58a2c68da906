/*
 * Stores editable text as one int array laid out as a grid of cols cells per row, where 0 is a
 * blank, other values are characters, and values that elementRefManager recognises stand for open,
 * close or simple element tags. Public read methods mostly take the read lock of a shared
 * ReentrantReadWriteLock. Every change to the cells is built as a DefaultEditation whose edit and
 * reverseEdit run under the write lock in doIt and undoIt; the row-count and mutation events they
 * record go to the listeners afterwards. Many edits use a ChunkEdit to add or trim blanks in the
 * gap after the changed text, so later text shifts by whole rows and keeps its columns. Ranges are
 * written out as a tscape JDOM tree of text runs, nullspace counts and wrapped tags, and
 * insertTscapeDocument parses tscape or converted XML trees back into cells.
 */
package ralveria.gui;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import ns.TaskTimer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.IllegalNameException;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import ralveria.io.CannotReadException;
import ralveria.io.CannotWriteException;
import ralveria.io.IntBuffer;
import ralveria.io.IoFunctions;
import ralveria.io.JdomOutputter;
import ralveria.io.TscapeJdomConverter;
import ralveria.schema.Element;
import ralveria.schema.ElementDescriptor;

/**
 * Doubles as a CharSequence over every cell, blanks included: charAt returns a blank cell as the
 * char 0, while subSequence goes through getText, which renders each blank cell as a space.
 */
public class Texticle implements TextArr, CharSequence {
	//~ Instance variables -----------------------------------------------------
	private static Logger log = Logger.getLogger(Texticle.class.getName());
	/**
	 * Row width in cells. Positions are pure arithmetic on it (row = offset / cols, column =
	 * offset % cols), so changing it re-wraps the existing cells rather than moving any.
	 */
	private int cols;
	Pattern pattern;
	/**
	 * Guards text and cols. Public readers take the read lock, DefaultEditation.doIt and undoIt
	 * take the write lock around edit and reverseEdit, and the NoLocks helpers and private splice
	 * methods expect the caller to hold one of them already.
	 */
	private ReadWriteLock rw = new ReentrantReadWriteLock();

	/**
	 * Hands out the live array without locking; spliceIn and spliceReplace assign a new array to
	 * text, so a reference kept across such an edit no longer reflects the grid.
	 */
	public int[] getText() {
		return text;
	}

	/**
	 * Cell storage: 0 is a blank, other values are characters or element index values understood
	 * by elementRefManager. Splices may leave a length that is not a multiple of cols; row
	 * counting floors, so a trailing partial row is not counted.
	 */
	private int[] text;

	/**
	 * Only swaps the width under the write lock; no cell moves, so every row boundary shifts to
	 * the new width.
	 */
	public void setCols(int newCols) {
		rw.writeLock().lock();
		try {
			cols = newCols;
		} finally {
			rw.writeLock().unlock();
		}
	}

	//~ Constructors -----------------------------------------------------------
	public Texticle(int cols) {
		this.cols = cols;
		// Starts with 20 blank rows.
		text = new int[cols * 20];
	}

	//~ Methods ----------------------------------------------------------------
	public int getLineCount() {
		rw.readLock().lock();
		try {
			return getLineCountNoLocks();
		} finally {
			rw.readLock().unlock();
		}
	}

	/**
	 * Counts whole rows only: with 85 cells and cols 20 this gives 4.
	 */
	private int getLineCountNoLocks() {
		return (int) Math.floor((((double) text.length) / cols));
	}

	/**
	 * Counts cells whose value cast to char is non-zero, so blank cells are skipped; the count
	 * covers the whole array, not a range.
	 */
	public int getCharacterCount() {
		rw.readLock().lock();
		int j = 0;
		try {
			for (int i = 0; i < text.length; i++) {
				if (0 != ((char) text[i])) {
					j++;
				}
			}
		} finally {
			rw.readLock().unlock();
		}
		return j;
	}

	/**
	 * Scans the row left to right for the first non-blank cell and returns -1 for an all-blank
	 * row. A row past the end of the array throws ArrayIndexOutOfBoundsException rather than
	 * returning -1.
	 */
	public int getFirstCharCol(int row) {
		rw.readLock().lock();
		try {
			int off = getOffset(row, 0);
			for (int i = 0; i < cols; i++) {
				if (text[off + i] != 0) {
					return i;
				}
			}
		} finally {
			rw.readLock().unlock();
		}
		return -1;
	}

	/**
	 * Mirror of getFirstCharCol, scanning from column cols - 1 down to 0; -1 for an all-blank row.
	 */
	public int getLastCharCol(int row) {
		rw.readLock().lock();
		try {
			int off = getOffset(row, 0);
			for (int i = cols - 1; i >= 0; i--) {
				if (text[off + i] != 0) {
					return i;
				}
			}
		} finally {
			rw.readLock().unlock();
		}
		return -1;
	}

    /**
     * Returns the column of the nearest blank cell before offset, which insertCr uses as the
     * continuation indent. Example with cols 10: a row blank in columns 0..3 with text from column
     * 4, asked at column 6, finds the blank at column 3, so the indent is 3. Offset 0, a blank
     * offset whose left neighbour is also blank, or no blank at offsets 1 and up before it all
     * give 0.
     */
    private int getIndentNoLocks(int offset) {
        if (offset == 0) {
            return 0;
        }
        if (text[offset] == 0 && text[offset - 1] == 0) {
            return 0;
        }
        int i = getPreviousEmptyOffset(offset);
        if (i == -1) {
            return 0;
        }
        return getColumnAtOffset(i);
    }

    /**
     * Returns null for blanks and characters; only values elementRefManager recognises as element
     * indices resolve to an Element.
     */
    public Element getElementAtPosition(int row, int column) {
        rw.readLock().lock();
        try {
            int offset = getOffset(row, column);
            int textval = text[offset];
            if (!elementRefManager.isElementIndex(textval)) {
                return null;
            }
            return elementRefManager.getElement(textval);
        } finally {
            rw.readLock().unlock();
        }
    }

    /**
     * Counts every cell, including blanks and trailing empty rows, and reads the length without
     * the lock.
     */
    public int length() {
        return text.length;
    }

    public char charAt(int index) {
        return getChar(index);
    }

    public CharSequence subSequence(int start, int end) {
        return getText(start, end, false, false);
    }

    /**
     * Covers the whole grid, from offset 0 to text.length.
     */
    public String getText(boolean collapseNulls, boolean simulateNewLines) {
        return getText(0, text.length, collapseNulls, simulateNewLines);
    }

    /**
     * Converts both points through the current cols; the end point is exclusive.
     */
    public String getText(TextPoint startInc, TextPoint endExc, boolean collapseNulls, boolean simulateNewLines) {
        return getText(startInc.getOffset(), endExc.getOffset(), collapseNulls, simulateNewLines);
    }

    /**
     * endOffset is exclusive. collapseNulls folds each run of blank cells into one space.
     * simulateNewLines turns a blank cell at column 0, other than offset 0, into '\n'. Element
     * cells come out as spaces, as the grid paints them. With 4 columns, cells
     * a,b,0,0,0,c,0,0 and both flags give "ab \nc ".
     */
    public String getText(int startOffset, int endOffset, boolean collapseNulls, boolean simulateNewLines) {
        rw.readLock().lock();
        StringBuffer sb;
        try {
            sb = new StringBuffer(endOffset - startOffset);
            // nulls marks a pending run of blank cells swallowed by collapseNulls; the run comes
            // out as a single space when the next non-blank output, a newline or the end of the
            // range arrives.
            boolean nulls = false;
            log.fine("textlen=" + text.length);
            log.fine("offset=" + (startOffset) + " endOffset=" + endOffset + " collapseNulls=" + collapseNulls + " simulateNewLines=" + simulateNewLines);
            for (int i = startOffset; i < endOffset; i++) {
                char c = getChar(i);
                // The row-start test uses the absolute offset, so a range that starts mid-row
                // still breaks exactly at real row boundaries, and offset 0 never yields a
                // newline. A newline only replaces a blank cell; a character at column 0 is copied
                // as usual.
                if (simulateNewLines && c == 0 && i != 0 && ((i % cols) == 0)) {
                    if (nulls) {
                        sb.append(' ');
                        nulls = false;
                    }
                    sb.append('\n');
                } else if (c == 0 && collapseNulls == true) {
                    nulls = true;
                } else {
                    if (nulls) {
                        sb.append(' ');
                        nulls = false;
                    }
                    sb.append(c == 0 || text[i] < 0 ? ' ' : c);
                }
            }
            if (nulls) {
                sb.append(' ');
            }
        } finally {
            rw.readLock().unlock();
        }
        // The guard keeps the full string from being built for the log unless FINE is enabled.
        if (log.isLoggable(Level.FINE)) {
            log.fine("offset=" + (startOffset) + " endOffset=" + endOffset + " collapseNulls=" + collapseNulls + " simulateNewLines=" + simulateNewLines + " string=" + sb.toString());
        }
        return sb.toString();
    }

    /**
     * Scans backwards for the last non-zero cell, tag cells included; returns null when every cell
     * is blank.
     */
    public TextPoint getLastCharacterPosition() {
        rw.readLock().lock();
        try {
            for (int i = text.length - 1; i >= 0; i--) {
                if (text[i] != 0) {
                    return new TextPoint(i);
                }
            }
        } finally {
            rw.readLock().unlock();
        }
        return null;
    }

    /**
     * Forward counterpart of getLastCharacterPosition; null for an all-blank grid.
     */
    public TextPoint getFirstCharacterPosition() {
        rw.readLock().lock();
        try {
            for (int i = 0; i < text.length; i++) {
                if (text[i] != 0) {
                    return new TextPoint(i);
                }
            }
        } finally {
            rw.readLock().unlock();
        }
        return null;
    }

    /**
     * Builds an undoable reflow of the inclusive cell range from startPosition to endPosition.
     * Each run of blanks shrinks to one blank, a '\n' cell is followed by blanks up to the next
     * row plus one more, and a trailing blank run keeps its full length. The position check runs
     * when this method is called, so an empty or reversed range throws IllegalArgumentException
     * before any Editation exists; the offsets are fixed now, but the cells are read only when
     * edit runs.
     */
    public Editation autoFormat(final TextPoint startPosition, final TextPoint endPosition) {
        if (!startPosition.before(endPosition)) {
            log.warning("startpos=" + startPosition + " before epos=" + endPosition);
            throw new IllegalArgumentException("cannot autoformat startpos !before endpos");
        }
        final int startOff = startPosition.getOffset();
        final int endOff = endPosition.getOffset();
        return new DefaultEditation() {
            int size;
            int[] deleted;

            public void edit() {
                log.fine("autoformat start=" + startOff + " end=" + endOff + " text.length=" + text.length);

                {
                    // endOff is inclusive, hence the +1. The copy is taken before the buffer is
                    // built so that reverseEdit can put the original cells back.
                    deleted = new int[endOff - startOff + 1];
                    System.arraycopy(text, startOff, deleted, 0, deleted.length);
                }
                IntBuffer ib = new IntBuffer();
                int blancs = 0;
                for (int i = startOff; i <= endOff; i++) {
                    int charVal = text[i];
                    boolean newLine = false;
                    // '\n' has no break: it sets newLine and falls into default, so the newline
                    // cell is written like any other non-blank cell and then padded.
                    switch (charVal) {
                        case 0:
                            blancs++;
                            break;
                        case '\n':
                            newLine = true;
                        default:
                            if (blancs > 0) {
                                ib.append(0);
                            }
                            ib.append(charVal);
                            if (newLine) {
                                int columnAtOffset;
                                {
                                    // virtualOffset is where the next output cell will sit once
                                    // the buffer replaces the range, so its column is known before
                                    // splicing. With cols 10, startOff 0 and output a, b, '\n' so
                                    // far, virtualOffset is 3 and columnAtOffset is 7, so 8 blanks
                                    // are appended and the next character lands at column 1 of the
                                    // following row.
                                    int virtualOffset = startOff + ib.length();
                                    columnAtOffset = cols - getColumnAtOffset(virtualOffset);
                                }
                                ib.appendZeros(columnAtOffset + 1);
                            }
                            blancs = 0;
                            break;
                    }
                }
                // A blank run that ends the range keeps its full length instead of being reduced
                // to one cell.
                if (blancs > 0) {
                    ib.appendZeros(blancs);
                }
                int[] replaceWithI = ib.getInts();
                int oldLineCount = getLineCountNoLocks();
                // Stored so reverseEdit knows how many cells the reflow occupies now; this usually
                // differs from deleted.length, and spliceReplace changes the array length by the
                // difference.
                replaceLength = replaceWithI.length;
                // now apply the changes to the self
                spliceReplace(startOff, deleted.length, replaceWithI);
                // Undo size estimate: four per saved cell plus four.
                size = 4 * deleted.length + 4;
                me = new MutationEvent(startOff, text.length);
                rce = new RowcountChangedEvent(oldLineCount, getLineCountNoLocks());
            }

            private int replaceLength;

            // Swaps the reflowed block back out for the saved original cells, which restores the
            // previous array length.
            public void reverseEdit() {
                int oldLineCount = getLineCountNoLocks();
                spliceReplace(startOff, replaceLength, deleted);
                me = new MutationEvent(startOff, text.length);
                rce = new RowcountChangedEvent(oldLineCount, getLineCountNoLocks());
            }

            public String getDescription() {
                return "autoformat";
            }

            public int getSize() {
                return this.size;
            }
        };
    }

    /**
     * Builds an undoable edit that re-lays the rows from startPosition.row through
     * endPosition.row, or just the start row when endPosition is null. Each paragraph starts on
     * its own row at column leftAlignCol, with its non-blank cells packed together. A new
     * paragraph begins at the first non-blank cell after a source blank in column 0.
     */
    public Editation trimLeft(final int leftAlignCol, final TextPoint startPosition, final TextPoint endPosition) {
        return new DefaultEditation() {
            int col;

            public void edit() {
                int endOff;
                // The range always covers whole rows: getOffset(row, cols) is the first cell of
                // the following row, so the end row is included.
                replaceOff = getOffset(startPosition.row, 0);
                if (endPosition == null) {
                    endOff = Texticle.this.getOffset(startPosition.row, cols);
                } else {
                    endOff = Texticle.this.getOffset(endPosition.row, cols);
                }
                IntBuffer ib = new IntBuffer();
                // inAnchor is true while waiting for the first character of a paragraph.
                // addEndOfLine becomes true after the first paragraph, so each later paragraph is
                // first padded to a row boundary.
                boolean inAnchor = true;
                boolean addEndOfLine = false;
                for (int i = replaceOff; i < endOff && i < text.length; i++) {
                    int currVal = text[i];
                    if (currVal != 0)
                    {
                        if (inAnchor) {
                            int zeros = leftAlignCol;
                            if (addEndOfLine) {
                                // Pads to the start of the next output row: at output column 6
                                // with cols 10 this adds 4 blanks before the leftAlignCol indent.
                                // If the output already sits at column 0, a full blank row is
                                // added.
                                int columnAtOffset = getColumnAtOffset(ib.length() + replaceOff);
                                zeros += (cols - columnAtOffset);
                            }
                            ib.appendZeros(zeros);
                            inAnchor = false;
                            addEndOfLine = true;
                        }
                        ib.append(currVal);
                    } else {
                        // Blank cells are never copied; the only blanks in the output come from
                        // the padding above. A source blank in column 0 after text ends the
                        // current paragraph.
                        if (!inAnchor) {
                            if (getColumnAtOffset(i) == 0) {
                                inAnchor = true;
                                log.fine("setting startpara=true col=" + getColumnAtOffset(i) + " row=" + getRowAtOffset(i));
                            }
                        }
                    }
                }
                // The original rows are saved before any splice so that reverseEdit can restore
                // them.
                deleted = new int[endOff - replaceOff];
                size = deleted.length * 4;
                System.arraycopy(text, replaceOff, deleted, 0, deleted.length);
                // Compensates so the total change in length is a whole number of rows, which
                // leaves text after the range at its columns. Growth: with cols 10 and 23 more
                // cells than before, overhang 3 gives 7 extra blanks, 30 in all. Shrinkage: 7
                // fewer cells gives 7 blanks and no net change; 17 fewer gives 7 blanks and a net
                // loss of 10.
                int insertedCount = ib.length() - deleted.length;
                if (insertedCount > 0) {
                    int overhang = insertedCount % cols;
                    insertCount = cols - overhang;
                } else {
                    int underhang = -insertedCount % cols;
                    insertCount = underhang;
                }
                if (insertCount > 0) {
                    // The blanks go into the first blank cell after the range. That cell lies
                    // beyond endOff, so the range offsets used by the spliceReplace below stay
                    // valid. If no blank follows, nothing is compensated and insOff stays -1.
                    int nextBlank = getNextEmptyOffset(endOff);
                    if (nextBlank != -1) {
                        insOff = nextBlank;
                        spliceIn(insertCount, insOff);
                    }
                }
                int[] replaceWith = ib.getInts();
                spliceReplace(replaceOff, deleted.length, replaceWith);
                replaceLen = replaceWith.length;
                me = new MutationEvent(replaceOff, text.length);
            }

            int insertCount = 0;
            int insOff = -1;
            private int size;
            int replaceOff;
            int replaceLen;
            int[] deleted;

            public String getDescription() {
                return "trim left";
            }

            public int getSize() {
                return this.size;
            }

            // Undoes in reverse order. Restoring the replaced rows first brings back the layout in
            // which insOff was recorded, and only then are the compensating blanks removed.
            // spliceOut keeps the array length and blanks the freed tail.
            public void reverseEdit() {
                spliceReplace(replaceOff, replaceLen, deleted);
                if (insOff != -1) {
                    spliceOut(insOff, insOff + insertCount);
                }
                me = new MutationEvent(replaceOff, text.length);
            }
        };
    }

    /**
     * Copy of part of one row plus its row index. The descriptor queries read the live text array
     * at rowIndex with absolute columns, not the copied characters, and take no lock.
     */
    public class Row {
        private Row(int rowIndex, int[] text) {
            this.rowIndex = rowIndex;
            characters = text;
        }

        private int[] characters;

        public int[] getCharacters() {
            return characters;
        }

        private int rowIndex;

        /**
         * Returns a one-element list with the descriptor of the open tag at the column, or the
         * shared empty list when the cell is not an open tag.
         */
        public Collection getOpenElementDescriptors(int column) {
            int off = getOffset(rowIndex, column);
            if (!elementRefManager.isOpenIndex(text[off])) {
                return Collections.EMPTY_LIST;
            }
            Element e = elementRefManager.getElement(text[off]);
            return Arrays.asList(new ElementDescriptor[] { e.getElementDescriptor() });
        }

        /**
         * Close-tag counterpart: one descriptor, or the shared empty list when the cell is not a
         * close tag.
         */
        public Collection getCloseElementDescriptors(int column) {
            int off = getOffset(rowIndex, column);
            if (!elementRefManager.isCloseIndex(text[off])) {
                return Collections.EMPTY_LIST;
            }
            Element e = elementRefManager.getElement(text[off]);
            return Arrays.asList(new ElementDescriptor[] { e.getElementDescriptor() });
        }

        /**
         * Returns null when the cell is not a simple element.
         */
        public ElementDescriptor getSimpleElementDescriptor(int column) {
            int off = getOffset(rowIndex, column);
            if (!elementRefManager.isSimpleIndex(text[off])) {
                return null;
            }
            Element e = elementRefManager.getElement(text[off]);
            return e.getElementDescriptor();
        }

        /**
         * Collects the descriptors of every tag cell in the row into a TreeSet, so they come out
         * sorted and without duplicates; this needs ElementDescriptor to be comparable. A row
         * without tags returns the shared immutable empty list.
         */
        public Collection getElementDescriptors() {
            int offset = getOffset(rowIndex, 0);
            int endOffset = getOffset(rowIndex, cols);
            Collection c = null;
            for (int i = offset; i < endOffset; i++) {
                int textval = text[i];
                if (elementRefManager.isElementIndex(textval)) {
                    Element e = elementRefManager.getElement(textval);
                    if (c == null) {
                        c = new TreeSet();
                    }
                    c.add(e.getElementDescriptor());
                }
            }
            return c == null ? Collections.EMPTY_LIST : c;
        }
    }

    /**
     * Copies columns startCol up to endCol (exclusive) of the row. An out-of-range request is
     * logged with its bounds and rethrown.
     */
    private Row getRow(int row, int startCol, int endCol) {
        try {
            int[] c = new int[endCol - startCol];
            int offset = getOffset(row, startCol);
            System.arraycopy(text, offset, c, 0, c.length);
            return new Row(row, c);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.severe("ArrayIndexOutOfBoundsException: row=" + row + 
                    " startCol=" + startCol + 
                    " endCol=" + endCol + 
                    " text.length=" + text.length);
            throw e;
        }
    }

    public int[] getCloseElementIndices(int blockStart, int blockEnd) {
        return getCloseElementIndices(blockStart, blockEnd, null);
    }

    /**
     * Collects close-tag cell values in [blockStart, blockEnd) in document order. When ed is
     * non-null, only tags whose element's descriptor equals ed are kept. No lock is taken; the
     * editations call this from edit, where the write lock is already held.
     */
    public int[] getCloseElementIndices(int blockStart, int blockEnd, ElementDescriptor ed) {
        IntBuffer ib2 = new IntBuffer();
        for (int i = blockStart; i < blockEnd; i++) {
            int textval = text[i];
            if (elementRefManager.isCloseIndex(textval)) {
                if (ed == null) {
                    ib2.append(textval);
                } else if (elementRefManager.getElement(textval).getElementDescriptor().equals(ed)) {
                    ib2.append(textval);
                }
            }
        }
        return ib2.getInts();
    }

    public int[] getOpenElementIndices(int blockStart, int blockEnd) {
        return getOpenElementIndices(blockStart, blockEnd, null);
    }

    /**
     * Open-tag counterpart of getCloseElementIndices, with the same range and filter rules.
     */
    public int[] getOpenElementIndices(int blockStart, int blockEnd, ElementDescriptor ed) {
        IntBuffer ib2 = new IntBuffer();
        for (int i = blockStart; i < blockEnd; i++) {
            int textval = text[i];
            if (elementRefManager.isOpenIndex(textval)) {
                if (ed == null) {
                    ib2.append(textval);
                } else if (elementRefManager.getElement(textval).getElementDescriptor().equals(ed)) {
                    ib2.append(textval);
                }
            }
        }
        return ib2.getInts();
    }

    /**
     * IntBuffer that turns characters into cells: a tab becomes four blanks, '\r' is dropped, and
     * '\n' becomes cell 10, optionally followed by padding. insertset is the grid offset where the
     * buffer will be spliced, so the padding can be computed from grid columns.
     */
    class CharIntBuffer extends IntBuffer {
        private int insertset;
        boolean indentNewLines;
        public CharIntBuffer(int insertset,boolean indentNewLines) {
            this.insertset = insertset;
            this.indentNewLines=indentNewLines;
        }
        /**
         * Each blank goes through appendChar, where the char 0 falls to the default branch and is
         * stored as a 0 cell.
         */
        public void appendNulls(int nullCount) {
            char[] cs = new char[nullCount];
            Arrays.fill(cs,(char) 0);
            append(cs);
        }
        public void append(String text) {
            append(text.toCharArray());
        }
        public void append(char[] cs) {
            for (int i = 0; i < cs.length; i++) {
                appendChar(cs[i]);
            }
        }
        public void appendChar(char c) {
            switch(c) {
                case '\t':
                    for (int j = 0; j < 4; j++) {
                        append(0);
                    }
                    break;
                case '\n':
                    append(10);
                    if (indentNewLines) {
                        // The padding count is cols minus the column of offset - 1 + insertset:
                        // for column 3 with cols 10 the loop appends 7 blanks. Only insertString
                        // turns this on; tscape content keeps each newline as a single cell.
                        int col = getColumnAtOffset(offset-1+insertset);
                        int j = col;
                        while(j++ < cols) {
                            // pad the rest of the row with blanks
                            append(0);
                        }
                    }
                    break;
                case '\r':
                    break;
                default:
                    append(c);
            }
        }
    }

    /**
     * Namespace of the tscape elements this class reads and writes (document, open, close,
     * nullspace) and of the docVersion and elementId attributes. The columns, count and indexId
     * attributes are used without it.
     */
    Namespace ns = Namespace.getNamespace("ralveria","http://ralveria/gui/TextBlanket");

    /**
     * Reads the file into a byte array sized from File.length and parses it through
     * insertTscapeBytes. For a missing file, the exception text becomes the CannotReadException
     * message; other IO failures give the generic message. The returned Editation has not been
     * applied yet.
     */
    public Editation insertTscapeFileContent(File tscapeFile, TextGrid tg, int insRow, int insCol) throws CannotReadException {
        String mess = "cannot read file " + tscapeFile;
        try {
            log.fine("readFile file=" + tscapeFile);
            byte[] bytes = new byte[(int) tscapeFile.length()];
            InputStream is = new BufferedInputStream(new FileInputStream(tscapeFile));
            is.read(bytes);
            is.close();
            return insertTscapeBytes(bytes, tg, insRow, insCol);
        } catch (FileNotFoundException e) {
            log.log(Level.WARNING,"FileNotFoundException",e);
            mess = e.toString();
        } catch (IOException e) {
            log.log(Level.WARNING,"IOException",e);
        }
        throw new CannotReadException(mess);
    }

    /**
     * Parses the bytes with SAXBuilder and returns the insertion editation for the root element.
     * Malformed XML fails here with CannotReadException. Content problems, such as an unsupported
     * docVersion, only surface as CannotEditException when the editation is run.
     */
    public Editation insertTscapeBytes(byte[] tscapeBytes, TextGrid tg, int insRow, int insCol) throws CannotReadException {
        log.fine("inserting " + tscapeBytes.length + " bytes of tscape @ row=" + insRow + " col=" + insCol);
        String mess = "cannot read";
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document d = builder.build(new ByteArrayInputStream(tscapeBytes));
            org.jdom.Element tscapeDocJdomRoot = d.getRootElement();
            return insertTscapeDocument(tscapeDocJdomRoot, tg, insRow, insCol);
        } catch (JDOMException e) {
            log.log(Level.WARNING,"JDOMException",e);
        } catch (IOException e) {
            log.log(Level.WARNING,"IOException",e);
        }
        throw new CannotReadException(mess);
    }

    /**
     * Converts an arbitrary XML tree to tscape form with TscapeJdomConverter, then inserts it at
     * the point's row and column.
     */
    public Editation insertXml(TextGrid tg, TextPoint insertionPoint, org.jdom.Element jdomRoot) throws CannotReadException {
        org.jdom.Element tsRoot= new TscapeJdomConverter().convertXmlToTscape(jdomRoot);
        return insertTscapeDocument(tsRoot,tg,insertionPoint.row,insertionPoint.col);
    }
    
    
    /**
     * Copies cells [offset, endOffset) to toOffset, which System.arraycopy allows to overlap, then
     * blanks the part of the old range the copy did not cover. Example: moving [5, 9) to 4 fills
     * cells 4..7 and blanks cell 8.
     */
    private void moveBlock(int offset, int endOffset, int toOffset) {
        log.fine("offset=" + offset + " endOff=" + endOffset + " toOff=" + toOffset);
        int len = (endOffset - offset);
        System.arraycopy(text, offset, text, toOffset, len);
        int oldStart = offset;
        int oldEnd = endOffset;
        if (oldStart < toOffset + len) {
            oldStart = toOffset + len;
        }
        if (oldEnd > toOffset + len) {
            if (oldEnd > oldStart) {
                Arrays.fill(text, oldStart, oldEnd, 0);
            }
        }
    }

    /**
     * Builds a new array in which the replaceLen cells at offset are replaced by insertable, so
     * the length changes by the difference. Example: with 100 cells, replacing 10 at offset 20
     * with 4 gives 94 cells, and old cell 30 is now at 24.
     */
    private void spliceReplace(int offset, int replaceLen, int[] insertable) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("offset=" + offset + " replaceLen=" + replaceLen + " inslen=" + insertable.length);
        }
        int[] newText = new int[text.length - replaceLen + insertable.length];
        System.arraycopy(text, 0, newText, 0, offset);
        System.arraycopy(insertable, 0, newText, offset, insertable.length);
        System.arraycopy(text, offset + replaceLen, newText, offset + insertable.length, text.length - offset - replaceLen);
        text = newText;
    }

    /**
     * Inserts blancCount blank cells at offset by splicing in a zeroed array.
     */
    private int spliceIn(int blancCount, int offset) {
        int[] i = new int[blancCount];
        return spliceIn(i, offset);
    }

    /**
     * Grows the array by insertable.length, shifts everything from offset to the right, and
     * returns offset unchanged.
     */
    private int spliceIn(int[] insertable, int offset) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("splicing in " + insertable.length + " @ " + offset);
        }

        int[] newText = new int[text.length + insertable.length];
        System.arraycopy(text, 0, newText, 0, offset);
        System.arraycopy(insertable, 0, newText, offset, insertable.length);
        System.arraycopy(text, offset, newText, offset + insertable.length, text.length - offset);
        text = newText;
        return offset;
    }

    /**
     * Removes [offset, endOffset) by shifting the rest left but keeps the array length, zeroing
     * the freed cells at the end. Example: with 100 cells, spliceOut(20, 25) moves cells 25..99 to
     * 20..94 and blanks 95..99.
     */
    private void spliceOut(int offset, int endOffset) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("splicing out " + (endOffset - offset) + " @ " + offset);
        }

        System.arraycopy(text, endOffset, text, offset, text.length - (endOffset));
        Arrays.fill(text, text.length - (endOffset - offset), text.length, 0);
    }

    /**
     * Base for every edit: subclasses change text in edit and reverseEdit and record at most one
     * RowcountChangedEvent and one MutationEvent in rce and me. doIt and undoIt clear both, run
     * the change under the write lock, and fire whatever was recorded after unlocking. If edit or
     * reverseEdit throws, the finally block still releases the lock and no events are fired.
     */
    public abstract class DefaultEditation implements Editation {
        protected RowcountChangedEvent rce;
        protected MutationEvent me;

        public abstract void edit() throws CannotEditException;

        public abstract void reverseEdit() throws CannotUndoItException;

        private void resetEvents() {
            rce = null;
            me = null;
        }

        public void doIt() throws CannotEditException {
            resetEvents();
            rw.writeLock().lock();
            try {
                edit();
            } finally {
                rw.writeLock().unlock();
            }
            postEditNoLocks();
        }

        /**
         * Runs after the lock is released. Composite edits override it to fire their children's
         * events or publish other state before calling super.
         */
        public void postEditNoLocks() {
            fireEvents();
        }

        /**
         * Row-count listeners are called first, then mutation listeners; a null event is skipped.
         */
        private void fireEvents() {
            if (rce != null) {
                fireRowcountChanged(rce);
            }
            if (me != null) {
                fireMutation(me);
            }
        }

        public void undoIt() throws CannotUndoItException {
            resetEvents();
            rw.writeLock().lock();
            try {
                reverseEdit();
            } finally {
                rw.writeLock().unlock();
            }
            postEditNoLocks();
        }
    }

    /**
     * Grows the array by at least the current length, so repeated calls double it. Example: 60
     * cells, cols 25, minimum 1: extra is 60, plus 60 % 25 = 10, giving 70, so the new array has
     * 130 cells, the old ones first and blanks after.
     */
    private void extendCharBufferAtLeast(int minimumExtendSize) {
        int size = text.length;
        int extra = Math.max(minimumExtendSize, size);
        extra += (extra % cols);
        int[] c2 = new int[extra + text.length];
        System.arraycopy(text, 0, c2, 0, text.length);
        text = c2;
    }

    /**
     * Casts the cell to char, keeping its low 16 bits.
     */
    private char getChar(int offset) {
        return (char) text[offset];
    }

    /**
     * Returns snapshots of the rows from startInc.row up to endExc.row (exclusive), each cut to
     * columns startCol..endCol. A start row past the last whole row gives an empty iterator; the
     * end row is clamped to the row count, and a span wider than cols is cut to cols. The rows are
     * copied under the read lock, so later edits do not change the iterated characters.
     */
    public Iterator getRowIterator(TextPoint startInc, TextPoint endExc) {
        int startRow = startInc.row;
        int startCol = startInc.col;
        int endRow = endExc.row;
        int endCol = endExc.col;
        rw.readLock().lock();
        try {
            int rows = getLineCountNoLocks();
            if (startRow >= rows) {
                return NULLTERATOR;
            }
            if (endRow > rows) {
                log.warning("requested endRow=" + endRow + " startRow=" + startRow + " > rows=" + rows + " (truncating)");
                endRow = rows;
            }
            if (endCol - startCol > cols) {
                log.warning("requested startCol=" + startCol + " endCol=" + endCol + " > cols=" + cols + " (truncating)");
                endCol = startCol + cols;
            }
            List rowsList = new ArrayList(endRow - startRow);
            for (int i = startRow; i < endRow; i++) {
                rowsList.add(getRow(i, startCol, endCol));
            }
            return rowsList.iterator();
        } finally {
            rw.readLock().unlock();
        }
    }

    private Point getPositionAtOffset(int offset) {
        return new Point(getRowAtOffset(offset), getColumnAtOffset(offset));
    }

    /**
     * Column of a cell: offset 47 with cols 20 is column 7.
     */
    private int getColumnAtOffset(int offset) {
        return offset % cols;
    }

    /**
     * Row of a cell: offset 47 with cols 20 is row 2.
     */
    private int getRowAtOffset(int offset) {
        return (int) Math.floor(((double) offset) / cols);
    }

    /**
     * startCol may equal cols, which gives the first cell of the next row; several edits use this
     * as an exclusive row end.
     */
    private int getOffset(int row, int startCol) {
        return row * cols + startCol;
    }

    /**
     * A row and column pair bound to its enclosing grid. The offset is recomputed from the current
     * cols on each call, so a point names a position, not content, and does not follow cells that
     * move.
     */
    public class TextPoint {
        public int row;
        public int col;

        public TextPoint(int offset) {
            // Splits the offset with the current cols and passes the column first, matching the
            // (col, row) order of the other constructor, which is the reverse of getTextPoint(row,
            // col).
            this(getColumnAtOffset(offset), getRowAtOffset(offset));
        }

        public TextPoint(int col, int row) {
            this.col = col;
            this.row = row;
        }

        public int getCol() {
            return col;
        }

        public int getRow() {
            return row;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof TextPoint)) {
                return false;
            }
            TextPoint tp = (TextPoint) obj;
            return tp.row == this.row && tp.col == this.col;
        }

        public int hashCode() {
            // Equal points give equal hashes, as equals requires; distinct points may collide.
            return this.row | this.col;
        }

        /**
         * Strict row-major order: true only when this point comes earlier, so equal points are not
         * before each other.
         */
        public boolean before(TextPoint tp1) {
            if (row < tp1.row) {
                return true;
            }
            if (row > tp1.row) {
                return false;
            }
            if (col < tp1.col) {
                return true;
            }
            return false;
        }

        public String toString() {
            return "" + row + "," + col;
        }

        public int getOffset() {
            return Texticle.this.getOffset(row, col);
        }
        
        /**
         * Raw cell value at the point, which may be a character, a blank or a tag index.
         */
        public int getValue() {
            rw.readLock().lock();
            try {
                return text[getOffset()];
            } finally {
                rw.readLock().unlock();
            }
        }

        /**
         * Same comparison as equals, for a TextPoint argument.
         */
        public boolean equivalent(TextPoint tp1) {
            return tp1.row == row && tp1.col == col;
        }
        /**
         * returns the previous point in the sequence.
         * @return TextPoint null if there is no preceding point
         */
        
        public TextPoint previousPoint() {
            // Reads no cells, so it takes no lock.
            int offset = getOffset();
            if (offset == 0) {
                return null;
            }
            return Texticle.this.getTextPoint(offset - 1);
        }

        /**
         * returns the next point in the sequence.
         * @return TextPoint null if there is no following point
         */
        public TextPoint nextPoint() {
            // The length check runs under the read lock; the last cell of the array has no
            // successor.
            int offset = getOffset();
            rw.readLock().lock();
            try {
                if (offset + 1 == text.length) {
                    return null;
                }
                return Texticle.this.getTextPoint(offset + 1);
            } finally {
                rw.readLock().unlock();
            }
        }
    }

    public TextPoint getFirstTextPoint() {
        return getTextPoint(0);
    }

    /**
     * Last cell of the array, whether blank or not.
     */
    public TextPoint getLastTextPoint() {
        return getTextPoint(text.length - 1);
    }

    public TextPoint getTextPoint(int row, int col) {
        return new TextPoint(col, row);
    }

    public TextPoint getTextPoint(int offset) {
        return new TextPoint(offset);
    }

    /**
     * Shared empty iterator: hasNext is always false, next returns null instead of throwing, and
     * remove does nothing.
     */
    private static final Iterator NULLTERATOR = new Iterator() {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }

        public void remove() {
        }
    };

    /**
     * Calls each mutation listener in registration order on the calling thread.
     */
    public void fireMutation(MutationEvent me) {
        log.fine(me.toString());
        for (Iterator iterator = mls.iterator(); iterator.hasNext();) {
            MutationListener ml = (MutationListener) iterator.next();
            ml.textMutated(me);
        }
    }

    /**
     * Start and end of a changed region as rows and columns. Most edits pass text.length as the
     * end, so the end often lies one past the last cell: 200 cells with cols 20 give endRow 10 and
     * endCol 0.
     */
    public class MutationEvent {
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;

        public MutationEvent(int startRow, int startCol, int endRow, int endCol) {
            this.endCol = endCol;
            this.endRow = endRow;
            this.startCol = startCol;
            this.startRow = startRow;
        }

        /**
         * Splits both offsets with the current cols.
         */
        public MutationEvent(int startOff, int endOff) {
            this(getRowAtOffset(startOff), getColumnAtOffset(startOff), getRowAtOffset(endOff), getColumnAtOffset(endOff));
        }

        public String toString() {
            return "startRow=" + startRow + " startCol=" + startCol + " endRow=" + endRow + " endCol=" + endCol;
        }

        public int getEndCol() {
            return endCol;
        }

        public int getEndRow() {
            return endRow;
        }

        public int getStartCol() {
            return startCol;
        }

        public int getStartRow() {
            return startRow;
        }
    }

    public void addMutationListener(MutationListener ml) {
        mls.add(ml);
    }

    public void removeMutationListener(MutationListener ml) {
        mls.remove(ml);
    }

    /**
     * Listener lists kept in registration order; a listener added twice is called twice.
     */
    private List mls = new ArrayList(2);

    public void addRowcountChangedListener(RowcountChangedListener ml) {
        rcl.add(ml);
    }

    public void removeRowcountChangedListener(RowcountChangedListener ml) {
        rcl.remove(ml);
    }

    private List rcl = new ArrayList(2);

    /**
     * Row counts before and after an edit; fireRowcountChanged drops events whose two counts are
     * equal.
     */
    public class RowcountChangedEvent {
        private int oldRowCount;
        private int newRowCount;

        public RowcountChangedEvent(int oldRowCount, int newRowCount) {
            this.newRowCount = newRowCount;
            this.oldRowCount = oldRowCount;
        }

        public boolean rowCountsDiffer() {
            return newRowCount != oldRowCount;
        }

        public int getNewRowCount() {
            return newRowCount;
        }

        public int getOldRowCount() {
            return oldRowCount;
        }

        public String toString() {
            return "oldRowCount=" + oldRowCount + " newRowCount=" + newRowCount;
        }
    }

    /**
     * Returns early when the counts match, so listeners only hear about real changes.
     */
    public void fireRowcountChanged(RowcountChangedEvent rce) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("firing rowcount changed rce=" + rce);
        }
        if (!rce.rowCountsDiffer()) {
            log.fine("rowcounst same, ignoring rowcount event");
            return;
        }
        for (Iterator iterator = rcl.iterator(); iterator.hasNext();) {
            RowcountChangedListener ml = (RowcountChangedListener) iterator.next();
            ml.rowCountChanged(rce);
        }
    }

    /**
     * Serialises the cells from startInc up to endExc (exclusive) to tscape bytes and writes them
     * to f, logging both timings. An IOException becomes a CannotWriteException carrying the
     * exception text; a bad range raises CannotWriteException from buildTree.
     */
    public void saveContent(File f, TextPoint startInc, TextPoint endExc) throws CannotWriteException {
        try {
            log.fine("saving file=" + f);

            TaskTimer tt = new TaskTimer();
            ByteArrayOutputStream tscapeBytes = getTscapeBytes(startInc, endExc);
            log.info(tt.stopString() + " to get tscapeBytes");

            TaskTimer tt2 = new TaskTimer();
            IoFunctions.getInstance().writeFile(f, tscapeBytes.toByteArray());
            log.info(tt2.stopString() + " to write file");

        } catch (IOException e) {
            log.log(Level.SEVERE,"io exception",e);
            throw new CannotWriteException(e.toString());
        }
    }

    /**
     * The raw format adds no indentation or line breaks. Text nodes carry cell content directly,
     * so any added whitespace would turn into cells when the file is read back.
     */
    private ByteArrayOutputStream getTscapeBytes(org.jdom.Element jdomRoot) throws IOException {
        Document d = new Document(jdomRoot);
        Format format = Format.getRawFormat();
        format.setEncoding("UTF-8");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new JdomOutputter(new XMLOutputter(format)).write(d, baos);
        return baos;
    }

    /**
     * Offsets come from the points through the current cols; the end is exclusive.
     */
    public ByteArrayOutputStream getTscapeBytes(TextPoint startInc, TextPoint endExc) throws IOException, CannotWriteException {
        int startOffset = startInc.getOffset();
        int endOffset = endExc.getOffset();
        org.jdom.Element jdomRoot = new TscapeWriter().buildTree(startOffset, endOffset);
        return getTscapeBytes(jdomRoot);
    }

    /**
     * Single-use writer that turns a cell range into a flat tscape tree. sb holds a pending run of
     * characters and nullCount a pending run of blanks. Each cell flushes the other kind first, so
     * at most one run is pending, and the output alternates text nodes and nullspace elements in
     * cell order.
     */
    private class TscapeWriter {
        private org.jdom.Element jRoot;
        int nullCount;

        public TscapeWriter() {
            nullCount = 0;
        }

        StringBuffer sb = new StringBuffer();

        /**
         * Validates the range, then walks it under the read lock. Example: cells h, i, 0, 0, an
         * open tag and ! become the text "hi", a nullspace with count 2, an open element holding
         * the tag's element, and the text "!". An end before the start, or past the array, throws
         * CannotWriteException.
         */
        private org.jdom.Element buildTree(int startOffset, int endOffset) throws CannotWriteException {
            if (endOffset < startOffset) {
                log.info("endoffset=" + endOffset + " < startoffset=" + startOffset);
                throw new CannotWriteException("invalid write selection (endoffset<startoffset)");
            }
            if (endOffset > text.length) {
                throw new CannotWriteException("invalid write selection (endoffset=" + endOffset + "> text.length=" + text.length + ")");
            }
            jRoot = new org.jdom.Element("document", ns);
            // docVersion is written as 2 and carries the namespace; columns records the width at
            // save time.
            jRoot.setAttribute("docVersion", "2", ns);
            jRoot.setAttribute("columns", String.valueOf(cols));
            rw.readLock().lock();
            try {
                for (int offset = startOffset; offset < endOffset; offset++) {
                    int textval = text[offset];

                    if (textval == 0) {
                        insertTextElement();
                        nullCount++;
                    } else if (elementRefManager.isElementIndex(textval)) {
                        insertTextElement();
                        insertNullspaceElement();
                        Element el = elementRefManager.getElement(textval);
                        // Simple elements go straight under the root; insertTag wraps open and
                        // close tags together with their element id. An unrecognised index type is
                        // logged and skipped.
                        if (elementRefManager.isSimpleIndex(textval)) {

                            try {
                                jRoot.addContent(el.createJdomElement());
                            } catch (IllegalNameException e) {
                                log.log(Level.SEVERE, "illegal name el=" + el, e);
                            }
                        } else if (elementRefManager.isOpenIndex(textval)) {
                            insertTag(elementRefManager.getElementId(textval), el, "open", jRoot);
                        } else if (elementRefManager.isCloseIndex(textval)) {
                            insertTag(elementRefManager.getElementId(textval), el, "close", jRoot);
                        } else {
                            log.warning("unrecognised elementindex type: elementindex=" + textval + ", ignoring");
                        }
                    } else {
                        insertNullspaceElement();
                        // this value is not an element reference so it is a char, collected for a jdom text node
                        sb.append(getChar(offset));
                    }
                }
                // Flushes whichever run is still pending after the last cell.
                insertTextElement();
                insertNullspaceElement();
            } finally {
                rw.readLock().unlock();
            }
            log.fine("returning from buildTree");
            return jRoot;
        }

        /**
         * Adds the pending characters as one text node and empties the buffer; an empty run adds
         * nothing.
         */
        private void insertTextElement() {
            if (sb.length() == 0) {
                return;
            }
            jRoot.addContent(new Text(sb.toString()));
            sb.setLength(0);
        }

        /**
         * Writes the pending blank run as a nullspace element with its count, then resets the
         * count.
         */
        private void insertNullspaceElement() {
            if (nullCount == 0) {
                return;
            }
            org.jdom.Element nullSpace = new org.jdom.Element("nullspace", ns);
            nullSpace.setAttribute("count", String.valueOf(nullCount));
            jRoot.addContent(nullSpace);
            nullCount = 0;
        }

        /**
         * The wrapper is attached before its child is built, so an IllegalNameException leaves an
         * empty open or close element in the tree.
         */
        private void insertTag(int elementId, Element el, String name, org.jdom.Element parent) {
            org.jdom.Element opener = new org.jdom.Element(name, ns);
            opener.setAttribute("elementId", Integer.toString(elementId), ns);
            parent.addContent(opener);
            try {
                opener.addContent(el.createJdomElement());
            } catch (IllegalNameException e) {
                log.log(Level.SEVERE,"illegal name el=" + el, e);
            }
        }
    }

    /**
     * Builds the tscape tree for the range, then hands it, together with rootElement, to
     * TscapeJdomConverter to produce ordinary XML; both steps are timed at INFO.
     */
    public org.jdom.Element getXmlRoot(Element rootElement, TextPoint startInc, TextPoint endExc) throws CannotWriteException {
        int sOff = startInc.getOffset();
        int eOff = endExc.getOffset();
        TaskTimer tt = new TaskTimer();
        org.jdom.Element jRoot = new TscapeWriter().buildTree(sOff, eOff);
        log.info(tt.stopString() + " to get tscape tree");

        tt = new TaskTimer();
        org.jdom.Element root = new TscapeJdomConverter().convertTscapeToXml(rootElement, jRoot);
        log.info(tt.stopString() + " to convert tscape to xml tree");
        return root;
    }

    /**
     * Looks strictly after offset, so the cell at offset itself is never examined. Returns the
     * first blank cell found, or -1 when none remains. With cells x, y, 0 starting at offset 5, a
     * call with 5 returns 7.
     */
    private int getNextEmptyOffset(int offset) {
        do {
            offset++;
            if (offset >= text.length) {
                return -1;
            }
        } while (text[offset] != 0);
        return offset;
    }

    /**
     * Looks strictly before offset and stops above 0, so offset 0 is never returned; -1 means no
     * blank between offset 1 and offset - 1.
     */
    private int getPreviousEmptyOffset(int offset) {
        while (--offset > 0) {
            if (text[offset] == 0) {
                return offset;
            }
        }
        return -1;
    }

    /** returns the offset value of where, given the starting point, paragraph text is found next */
    private int getNextTextBlockAnchor(int soffset) {
        // Skips forward to the first non-blank cell after soffset, then walks back through the
        // blanks before it. If the walk reaches soffset first, that non-blank cell is the anchor;
        // if it meets column 0 first, that row start is the anchor. With cols 10 and soffset 12,
        // text at 25 gives 20 and text at 15 gives 15; -1 means only blanks follow.
        int offset = soffset;
        do {
            offset++;
            if (offset >= text.length) {
                return -1;
            }
        } while (text[offset] == 0);
        int firstNonBlank = offset;
        while (--offset >= 0) {
            if (offset <= soffset) {
                return firstNonBlank;
            }
            if (text[offset] != 0) {
                return offset + 1;
            }
            if (getColumnAtOffset(offset) == 0) {
                return offset;
            }
        }
        return 0;
    }

    private int getNextNonemptyOffset(int offset) {
        return getNextNonemptyOffset(offset, text.length);
    }

    /**
     * Scans strictly after offset, up to endOffset (exclusive), for a cell whose char value is
     * non-zero; -1 when there is none.
     */
    private int getNextNonemptyOffset(int offset, int endOffset) {
        while (++offset < endOffset) {
            if (getChar(offset) != 0) return offset;
        }
        return -1;
    }

    /**
     * Builds an undoable insertion of one cell value c, a character or a tag index, at row, col.
     * The run of non-blank cells from there to the next blank shifts right by one and uses up that
     * blank. Cells beyond it stay put unless a row has to be added.
     */
    public Editation insertChar(final int c, final int row, final int col) {
        return new DefaultEditation() {

            public String getDescription() {
                return "insert " + c;
            }

            private int insertedLineOffset = -1;
            private int offset;
            private int len;

            public void edit() {
                int oldLineCount = getLineCountNoLocks();
                {
                    offset = getOffset(row, col);
                    log.fine("insertchar " + c + " row=" + row + " col=" + col + " offset=" + offset);
                }
                // Makes sure the cell after offset exists before shifting into it.
                if ((offset + 1) >= text.length) {
                    extendCharBufferAtLeast(1);
                }
                int firstEmptyOffset;
                {
                    // The next blank is the cell the shifted run will overwrite. When none exists,
                    // the array is grown and its old length, now a blank cell, is used.
                    firstEmptyOffset = getNextEmptyOffset(offset);
                    if (firstEmptyOffset == -1) {
                        firstEmptyOffset = text.length;
                        extendCharBufferAtLeast(1);
                    }
                    // len is the number of cells shifting right: for cells a, b, c and then a
                    // blank, inserting at a gives 3.
                    len = firstEmptyOffset - offset;
                }
                {
                    // If the blank to be used up sits in column 0, a full blank row is inserted
                    // there first. The overflowing cell then lands at column 0 of a fresh row, and
                    // everything below moves down a whole row, keeping its columns.
                    // insertedLineOffset records this for undo.
                    if (getColumnAtOffset(firstEmptyOffset) == 0) {
                        spliceIn(cols, firstEmptyOffset);
                        insertedLineOffset = firstEmptyOffset;
                    }
                    System.arraycopy(text, offset, text, offset + 1, len);
                    // The mutation range starts one cell before the insertion, clamped at 0.
                    me = new MutationEvent(offset == 0 ? offset : offset - 1, text.length);
                }
                text[offset] = c;
                rce = new RowcountChangedEvent(oldLineCount, getLineCountNoLocks());
            }

            int blancsOffset = -1;
            int blancsCount = 0;

            // Fixed undo size estimate for one cell.
            public int getSize() {
                return 12;
            }

            // Shifts the run back, blanks the cell the run had spilled into, then removes the
            // added row. The shift comes first because the spilled cell sits at the start of that
            // row.
            public void reverseEdit() {
                System.arraycopy(text, offset + 1, text, offset, len);
                text[offset + len] = 0;
                me = new MutationEvent(offset, text.length);
                if (insertedLineOffset != -1) {
                    spliceOut(insertedLineOffset, insertedLineOffset + cols);
                }
            }
        };
    }

    /**
     * Builds an undoable insertion of a string at row, col. The ChunkEdit is created before the
     * splice because its constructor immediately rebalances the blank gap after the insertion
     * point. On undo, the inserted cells are removed before that rebalancing is reversed.
     */
    public Editation insertString(final String s, final int row, final int col) {
        return new DefaultEditation() {
            private ChunkEdit ce;

            public String getDescription() {
                // Describes the edit by at most the first ten characters.
                return "insert " + s.substring(0, s.length() < 10 ? s.length() : 10);
            }

            public void edit() {
                int oldLineCount = getLineCountNoLocks();
                int offset = getOffset(row, col);
                // The buffer knows its grid offset, so each newline is padded to the true end of
                // its row.
                CharIntBuffer ib = new CharIntBuffer(offset,true);
                ib.append(s);
                int[] ints = ib.getInts();
                ce = new ChunkEdit(this, ints.length, offset, true, true);
                spliceIn(ints, offset);
                me = new MutationEvent(offset, text.length);
                rce = new RowcountChangedEvent(oldLineCount, getLineCountNoLocks());
            }

            public void reverseEdit() throws CannotUndoItException {
                ce.reverseEdit();
            }

            public int getSize() {
                // 2 as this is a simple char
                return (s.length() * 2) + 8 + 8;
            }
        };
    }

    /**
     * Pairs an insertCr editation with the position the caret should move to. colRow is shared
     * with the editation and filled only when its edit runs, so getEndCol and getEndRow read 0
     * until then; index 0 holds the column and index 1 the row.
     */
    public class InsertCrIcle {
        private Editation editation;
        private int[] colRow;

        public Editation getEditation() {
            return editation;
        }

        public int getEndCol() {
            return colRow[0];
        }

        public int getEndRow() {
            return colRow[1];
        }

        public InsertCrIcle(Editation editation, int[] colRow) {
            this.editation = editation;
            this.colRow = colRow;
        }

        public String toString() {
            return "col=" + colRow[0] + " row=" + colRow[1];
        }
    }

    /**
     * Builds an undoable line break at startRow, startCol; the inserted length depends on where
     * the position sits. At a paragraph start (offset 0 or a blank to the left), a whole row is
     * inserted and the caret moves one row down. At the end of text, a whole row is also inserted,
     * and the caret goes to column indent + 1 of the next row. In the middle of text, only enough
     * cells are inserted to carry the rest of the paragraph to column indent + 1, and the gap
     * after the paragraph is rebalanced.
     */
    public InsertCrIcle insertCr(final int startRow, final int startCol) {
        final int[] colRow = new int[2];
        Editation ed = new DefaultEditation() {

            private ChunkEdit ce;
            int[] inserted;

            public String getDescription() {
                return "insert carriage return";
            }

            // The first inserted cell is a '\n' and the rest are blanks; the array is kept for
            // getSize.
            private int[] createInsertable(int len) {
                inserted = new int[len];
                inserted[0] = '\n';
                return inserted;
            }

            public void edit() {
                int lc = getLineCountNoLocks();
                int offset = getOffset(startRow, startCol);
                log.fine("off=" + offset);
                {
                    if ((offset + 1) >= text.length) {
                        extendCharBufferAtLeast(1);
                    }
                }
                int insCount;
                int endOff;
                if (offset == 0 || text[offset - 1] == 0) {
                    // start of line
                    log.fine("@parastart");
                    if (offset + 1 == text.length || text[offset + 1] == 0) {
                        // end of document freespace
                        log.fine("in freespace");
                    }
                    // Exactly cols cells leave every later column unchanged, so no balancing chunk
                    // is requested.
                    insCount = cols;
                    ce = new ChunkEdit(this, cols, offset, false, true);
                    endOff = offset + cols;
                } else if (text[offset - 1] != 0 && text[offset] == 0) {
                    // end of text/start of empty space
                    log.fine("@paraend");
                    int indent = getIndentNoLocks(offset);
                    log.fine("indent=" + indent);
                    insCount = cols;
                    ce = new ChunkEdit(this, cols, offset, false, true);
                    // The caret goes to column indent + 1 of the next row: with cols 10, startCol
                    // 6 and indent 3 it moves 4 + 3 + 1 = 8 cells on.
                    endOff = offset + (cols - startCol) + (indent) + 1;
                } else {
                    // in middle of para
                    log.fine("in middle of para");
                    int indent = getIndentNoLocks(offset);
                    // Example with cols 10, startCol 6 and indent 3: 4 cells finish the row and 4
                    // more reach column 4 of the next, so 8 cells are inserted. 8 is not a whole
                    // row, so the ChunkEdit trims 8 blanks from the gap after the paragraph, or
                    // adds 2 to it.
                    insCount = (cols - startCol) + (indent) + 1;
                    ce = new ChunkEdit(this, insCount, offset, true, true);
                    endOff = offset + insCount;
                }
                log.fine("endOff=" + endOff);

                // The caret position comes from plain offset arithmetic before the splice, and it
                // is valid in the new layout.
                colRow[0] = getColumnAtOffset(endOff);
                colRow[1] = getRowAtOffset(endOff);
                spliceIn(createInsertable(insCount), offset);
                rce = new RowcountChangedEvent(lc, getLineCountNoLocks());
                me = new MutationEvent(offset, text.length);
            }

            public int getSize() {
                return inserted.length * 4;
            }

            public void reverseEdit() throws CannotUndoItException {
                ce.reverseEdit();
            }
        };
        InsertCrIcle insertCrIcle = new InsertCrIcle(ed, colRow);
        log.fine("is=" + insertCrIcle.toString());
        return insertCrIcle;
    }

    /**
     * Builds an undoable insertion of raw cell values, balanced so text after the next blank gap
     * keeps its columns.
     */
    public Editation insertInts(final int[] ints, final int startRow, final int startCol) {
        return new DefaultEditation() {

            private ChunkEdit ce;

            public String getDescription() {
                return "insert " + (ints.length) + " bytes of data";
            }

            public void edit() {
                int lc = getLineCountNoLocks();
                int offset = getOffset(startRow, startCol);
                log.fine("inserting " + ints.length + " ints @ " + offset);
                ce = new ChunkEdit(this, ints.length, offset, true, true);
                spliceIn(ints, offset);
                rce = new RowcountChangedEvent(lc, getLineCountNoLocks());
                me = new MutationEvent(offset, text.length);
            }

            public int getSize() {
                return ints.length * 4;
            }

            public void reverseEdit() throws CannotUndoItException {
                ce.reverseEdit();
            }
        };
    }

    /**
     * Maps tag cell values to Elements. insertTscapeDocument swaps in a modified clone when its
     * edit succeeds, so the object held here can change across edits.
     */
    private ElementRefManager elementRefManager = new ElementRefManager();

    /**
     * Type codes for ChunkEdit: its public constructor picks TYPE_INSERT or TYPE_DELETE from
     * insNotDelete, and reverseEdit acts only on those two.
     */
    static final int TYPE_INSERT = 0;
    static final int TYPE_DELETE = 1;
    static final int TYPE_REPLACE = 2;

    /**
     * Wraps a range in a tag pair, or places a simple element. Non-simple elements get an open and
     * a close index from elementRefManager; for an empty range the pair is inserted side by side
     * with insertInts. addElement runs when this method is called, not when the edit runs.
     */
    public Editation insertTag(final Element element, final int startRow, final int startCol, final int endRow, final int endCol) {
        if (!element.getElementDescriptor().isSimpleElement()) {
            int index = elementRefManager.addElement(element);
            int closeIndex = elementRefManager.getCloseIndex(index);
            int ints[] = {
                    index, closeIndex
            };
            if (endRow == startRow && endCol == startCol) {
                return insertInts(ints, startRow, startCol);
            } else {
                return new DefaultEditation() {
                    DefaultEditation e1;
                    DefaultEditation e2;
                    // With the end after the start, inserting the close tag first leaves the start
                    // offset valid, while the opposite order would move the close position by one.
                    // The child edits are run directly because doIt already holds the write lock.
                    public void edit() throws CannotEditException {
                        int oldLineCount = getLineCountNoLocks();
                        int index = elementRefManager.addElement(element);
                        int closeIndex = elementRefManager.getCloseIndex(index);
                        e2 = (DefaultEditation)insertChar(closeIndex, endRow, endCol);
                        e2.edit();
                        e1 = (DefaultEditation)insertChar(index, startRow, startCol);
                        e1.edit();
                        rce = new RowcountChangedEvent(oldLineCount, getLineCountNoLocks());
                    }

                    // Fires each child's events, then this edit's own row-count event.
                    public void postEditNoLocks() {
                        e1.postEditNoLocks();
                        e2.postEditNoLocks();
                        super.postEditNoLocks();
                    }

                    // Undoes in the opposite order to edit. undoIt takes the write lock again,
                    // which the reentrant lock allows on the thread that already holds it, and
                    // each child fires its own events.
                    public void reverseEdit() throws CannotUndoItException {
                        e1.undoIt();
                        e2.undoIt();
                    }

                    public String getDescription() {
                        return "insert tag=" + element;
                    }

                    public int getSize() {
                        return e1.getSize() + e2.getSize();
                    }
                };
            }
        } else {
            int index = elementRefManager.addSimpleElement(element);
            return insertChar(index, startRow, startCol);
        }
    }

    /**
     * Builds an undoable insertion of blancs blank cells at position. balancedInsert decides
     * whether the gap after the insertion is rebalanced so that later text keeps its columns.
     */
    public Editation insertBlanks(final TextPoint position, final int blancs, final boolean balancedInsert) {
        return new DefaultEditation() {
            private ChunkEdit ce;

            public String getDescription() {
                return "insert " + blancs + " blanks";
            }

            public void edit() {
                int lc = getLineCountNoLocks();
                int offset = position.getOffset();
                log.fine("insert " + blancs + " @ " + offset + " balanced=" + balancedInsert);
                int[] insertable = new int[blancs];
                ce = new ChunkEdit(this, insertable.length, offset, balancedInsert, true);
                spliceIn(insertable, offset);
                rce = new RowcountChangedEvent(lc, getLineCountNoLocks());
                me = new MutationEvent(offset, text.length);
            }

            public int getSize() {
                return 8;
            }

            public void reverseEdit() throws CannotUndoItException {
                ce.reverseEdit();
            }
        };
    }

    /**
     * Builds an undoable delete at row, col whose effect depends on the cell. A blank pulls the
     * next non-blank content back to this offset, removing every blank in between. A character or
     * simple element shifts the rest of its run left by one. An open or close tag is blanked
     * together with its partner, and nothing moves.
     */
    public Editation deleteChar(final int row, final int col) {
        log.fine("deleteChar row=" + row + " col=" + col);
        return new DefaultEditation() {
            private ChunkEdit ce;

            int size;

            public String getDescription() {
                return "delete char at " + row + "," + col;
            }

            public void edit() {
                offset = getOffset(row, col);
                textval = text[offset];
                if (textval == 0) {
                    // empty space: pull the next non-empty content back to this offset
                    int endOff = getNextNonemptyOffset(offset);
                    if (endOff == -1) {
                        // Only blanks follow, so nothing changes, and reverseEdit also does
                        // nothing.
                        nothingDoing = true;
                        log.fine("no nextnonempty offset: nothing doing");
                        return;
                    }
                    log.fine("hungry delete, off=" + offset + " end=" + endOff);
                    // Recorded as a deleted chunk with balancing; the constructor adjusts the
                    // blank gap after the pulled-back run before spliceOut runs. With cols 10 and
                    // 3 blanks removed, that gap loses 7 more blanks when it is longer than 7 and
                    // otherwise gains 3, so text after it keeps its columns.
                    ce = new ChunkEdit(this, endOff - offset, offset, true, false);
                    spliceOut(offset, endOff);
                    me = new MutationEvent(offset == 0 ? offset : offset - 1, text.length);
                    size = 16;
                } else if (!elementRefManager.isOpenIndex(textval) && !elementRefManager.isCloseIndex(textval)) {
                    // normal character
                    int endOff = getNextEmptyOffset(offset);
                    log.fine("off=" + offset + " endoff=" + endOff);
                    // The whole run up to the next blank is saved, so undo can copy it back in one
                    // step.
                    int len = endOff - offset;
                    deleted = new int[len];
                    System.arraycopy(text, offset, deleted, 0, len);
                    // Copying from offset + 1 through endOff moves the run left by one: the blank
                    // that was at endOff lands in the run's last cell, and endOff ends up blank.
                    // Example: a, b, c, 0 with offset at a becomes b, c, 0, 0.
                    moveBlock(offset + 1, endOff + 1, offset);
                    text[endOff] = 0;
                    me = new MutationEvent(offset == 0 ? offset : offset - 1, endOff + 1);
                    size = 4 * deleted.length + 4;
                } else {
                    // elementref, either open or close
                    text[offset] = 0;
                    // drop other element
                    if (elementRefManager.isOpenIndex(textval)) {
                        // The partner is found by scanning for the exact partner index value,
                        // forward from an open tag or backward from a close tag. When no partner
                        // is found, otherOffset becomes -1 and only this cell is blanked.
                        otherOffset = offset + 1;
                        int elementIndex = elementRefManager.getOtherIndex(textval);
                        // cruise up to end of document to find close element
                        for (; otherOffset < text.length; otherOffset++) {
                            if (text[otherOffset] == elementIndex) {
                                break;
                            }
                        }
                        if (otherOffset < text.length) {
                            text[otherOffset] = 0;
                        } else // shouldn't happen, but if so, do the absolute minimum
                        {
                            otherOffset = -1;
                        }
                    } else //close
                    {
                        otherOffset = offset - 1;
                        for (; otherOffset >= 0; otherOffset--) {
                            int elementIndex = elementRefManager.getOtherIndex(textval);
                            if (text[otherOffset] == elementIndex) {
                                break;
                            }
                        }
                        if (otherOffset >= 0) {
                            text[otherOffset] = 0;
                        } else // shouldn't happen, but if so, do the absolute minimum
                        {
                            otherOffset = -1;
                        }
                    }
                    wasOpenCloseTag = true;
                    // first and last bound the two changed cells for the MutationEvent.
                    int first = Math.min(offset, otherOffset);
                    int last = Math.max(offset, otherOffset);
                    me = new MutationEvent(first == 0 ? first : first - 1, last);
                    size = 12;
                }
            }

            private boolean wasOpenCloseTag = false;
            private boolean nothingDoing = false;
            int otherOffset;
            int textval;
            private int[] deleted;
            private int offset;

            // Picks the undo path from what edit recorded: nothing to do, a spliced-out blank run
            // (ce set), a tag pair, or a shifted run.
            public void reverseEdit() throws CannotUndoItException {
                if (nothingDoing) {
                    // do nothing on an empty
                    return;
                } else if (ce != null) {
                    // empty space was spliced out => splice it back in
                    ce.reverseEdit();
                    me = new MutationEvent(offset == 0 ? offset : offset - 1, text.length);
                } else if (wasOpenCloseTag) {
                    // Restores the tag and, when one was found, its partner's index.
                    text[offset] = textval;
                    if (otherOffset != -1) {
                        text[otherOffset] = elementRefManager.getOtherIndex(textval);
                    }
                    int first = Math.min(offset, otherOffset);
                    int last = Math.max(offset, otherOffset);
                    me = new MutationEvent(first == 0 ? first : first - 1, last);
                } else {
                    // Copying the saved run back over the shifted one restores every changed cell;
                    // the cell at endOff was blank both before and after.
                    System.arraycopy(deleted, 0, text, offset, deleted.length);
                    me = new MutationEvent(offset, offset + deleted.length);
                }
            }

            public int getSize() {
                return size;
            }
        };
    }

    /**
     * Builds an undoable removal of whole rows, startRow through endRow inclusive. Tags in those
     * rows that findDanglers reports are kept in a replacement block padded to whole rows, so
     * later rows keep their columns. With fewer than two rows in the grid, the rows are replaced
     * by one blank row.
     */
    public Editation deleteRows(final int startRow, final int endRow) {
        return new DefaultEditation() {

            int offset;
            int endOffset;
            private int[] deleted;
            private int newBlockLen;

            public String getDescription() {
                return "delete rows from " + startRow + " to " + endRow;
            }

            public void edit() throws CannotEditException {
                offset = getOffset(startRow, 0);
                // getOffset(endRow, cols) is the start of the row after endRow, so endRow is
                // included.
                endOffset = getOffset(endRow, cols);
                if (endOffset <= offset) {
                    throw new CannotEditException("ignoring delete because end is <= start");
                }
                int deleteLen = endOffset - offset;
                int lineCount = getLineCountNoLocks();
                int[] replaceBlock;
                if (lineCount < 2) {
                    // 1/0 line case, replace with a single blank row
                    replaceBlock = new int[cols];
                } else {
                    int[] closeErs = getCloseElementIndices(offset, endOffset);
                    int[] openErs = getOpenElementIndices(offset, endOffset);
                    // keep unmatched tags: dangling close els go to the front, dangling open els to the end

                    {
                        ElementRefManager.DualInt di = elementRefManager.findDanglers(openErs, closeErs);
                        closeErs = di.minus;
                        openErs = di.plus;
                    }
                    int danglersLen = (closeErs.length + openErs.length);
                    // Pads the kept tags to a whole number of rows: with cols 10, 3 tags get 7
                    // blanks; with no tags the block is empty and the rows simply disappear.
                    int extraBlancCount = (cols - danglersLen % cols) % cols;
                    log.fine("danlgersLen=" + danglersLen + "  extraBlancCount" + extraBlancCount);

                    newBlockLen = danglersLen + extraBlancCount;
                    replaceBlock = new int[newBlockLen];
                    System.arraycopy(closeErs, 0, replaceBlock, 0, closeErs.length);
                    System.arraycopy(openErs, 0, replaceBlock, replaceBlock.length - openErs.length, openErs.length);
                }
                deleted = new int[deleteLen];
                System.arraycopy(text, offset, deleted, 0, deleted.length);
                spliceReplace(offset, deleted.length, replaceBlock);
                me = new MutationEvent(offset, text.length);
                rce = new RowcountChangedEvent(lineCount, getLineCountNoLocks());
            }

            public void reverseEdit() {
                int lineCount = getLineCountNoLocks();
                spliceReplace(offset, newBlockLen, deleted);
                me = new MutationEvent(offset, text.length);
                rce = new RowcountChangedEvent(lineCount, getLineCountNoLocks());
            }

            public int getSize() {
                return deleted.length * 4;
            }
        };
    }

    /**
     * Builds an undoable delete of the cells from startInc up to endExc (exclusive). The
     * replacement reaches from the start to the next blank after the selection: kept tags, then
     * the rest of that text run, then blanks so that the array shrinks by whole rows. Example:
     * with cols 10, 13 cells deleted and no kept tags, 3 blanks are added, so content after the
     * run moves up exactly one row.
     */
    public Editation deleteChars(final TextPoint startInc, final TextPoint endExc) {
        return new DefaultEditation() {

            int offset;
            int endOffset;
            private int[] deleted;
            private int newBlockLen;

            public String getDescription() {
                return "delete chars from " + offset + " to " + endOffset;
            }

            public void edit() throws CannotEditException {
                offset = startInc.getOffset();
                endOffset = endExc.getOffset();
                if (endOffset <= offset) {
                    throw new CannotEditException("ignoring delete because end is <= start");
                }
                int deleteLen = endOffset - offset;
                // blockEnd is the first blank after the selection, so the rest of the text run is
                // pulled back to join the start; without a following blank, the document end is
                // used.
                int blockEnd = getNextEmptyOffset(endOffset);
                if (blockEnd == -1) {
                    // go to the end of the document
                    blockEnd = text.length;
                }
                int[] closeErs = getCloseElementIndices(offset, endOffset);
                int[] openErs = getOpenElementIndices(offset, endOffset);
                ElementRefManager.DualInt di = elementRefManager.findDanglers(openErs, closeErs);
                closeErs = di.minus;
                openErs = di.plus;
                int danglersLen = (closeErs.length + openErs.length);
                int preserveTailLen = blockEnd - endOffset;
                int extraBlancCount = (deleteLen - danglersLen) % cols;
                log.fine("danlgersLen=" + danglersLen + " preserveTailLen=" + preserveTailLen + " extraBlancCount" + extraBlancCount);

                newBlockLen = danglersLen + preserveTailLen + extraBlancCount;
                int[] replaceBlock = new int[newBlockLen];
                System.arraycopy(closeErs, 0, replaceBlock, 0, closeErs.length);
                System.arraycopy(openErs, 0, replaceBlock, closeErs.length, openErs.length);
                System.arraycopy(text, endOffset, replaceBlock, danglersLen, preserveTailLen);
                deleted = new int[blockEnd - offset];
                System.arraycopy(text, offset, deleted, 0, deleted.length);
                spliceReplace(offset, deleted.length, replaceBlock);
                me = new MutationEvent(offset, text.length);
            }

            // Puts the saved cells, from offset to the old blockEnd, back in place of the
            // replacement block.
            public void reverseEdit() {
                spliceReplace(offset, newBlockLen, deleted);
                me = new MutationEvent(offset, text.length);
            }

            public int getSize() {
                return deleted.length * 4;
            }
        };
    }

    /**
     * Builds an undoable removal of the tags of one element descriptor inside the selection,
     * keeping every other cell. ed tags that findDanglers reports are moved rather than dropped:
     * closes go to the front of the selection, opens after its remaining content. The selection is
     * rebuilt together with the rest of its text run, plus blanks so the array shrinks by whole
     * rows. Example: with cols 10, 4 ed tags and no danglers give 4 blanks, so nothing after the
     * run moves.
     */
    public Editation removeElement(final ElementDescriptor ed, final TextPoint startInc, final TextPoint endExc) {
        return new DefaultEditation() {

            int offset;
            int endOffset;
            private int[] deleted;
            private int newBlockLen;

            public String getDescription() {
                return "remove element " + ed.getName();
            }

            public void edit() throws CannotEditException {
                offset = startInc.getOffset();
                endOffset = endExc.getOffset();
                if (endOffset <= offset) {
                    throw new CannotEditException("ignoring delete because end is <= start");
                }
                int selectedLen = endOffset - offset;
                int blockEnd = getNextEmptyOffset(endOffset);
                if (blockEnd == -1) {
                    // go to the end of the document
                    blockEnd = text.length;
                }
                int[] closeErs;
                int[] openErs;
                int deleteLen;
                {
                    closeErs = getCloseElementIndices(offset, endOffset, ed);
                    openErs = getOpenElementIndices(offset, endOffset, ed);
                    deleteLen = closeErs.length + openErs.length;
                    ElementRefManager.DualInt di = elementRefManager.findDanglers(openErs, closeErs);
                    closeErs = di.minus;
                    openErs = di.plus;
                }
                int danglersLen = (closeErs.length + openErs.length);
                int preserveTailLen = blockEnd - endOffset;
                int extraBlancCount = (deleteLen - danglersLen) % cols;
                log.fine("danlgersLen=" + danglersLen + " preserveTailLen=" + preserveTailLen + " extraBlancCount" + extraBlancCount);

                // Length after the edit: kept danglers, the non-ed cells of the selection, the
                // tail of the run and the padding blanks.
                newBlockLen = danglersLen + preserveTailLen + extraBlancCount + (selectedLen - deleteLen);
                deleted = new int[blockEnd - offset];
                System.arraycopy(text, offset, deleted, 0, deleted.length);
                int[] replaceBlock = new int[newBlockLen];
                System.arraycopy(closeErs, 0, replaceBlock, 0, closeErs.length);
                int replaceBlockIndex = closeErs.length;
                for (int i = offset; i < endOffset; i++) {
                    int textval = text[i];
                    if (elementRefManager.isElementIndex(textval) && ed.equals(elementRefManager.getElement(textval).getElementDescriptor())) {
                        // delete
                    } else {
                        replaceBlock[replaceBlockIndex++] = textval;
                    }
                }
                System.arraycopy(openErs, 0, replaceBlock, replaceBlockIndex, openErs.length);
                replaceBlockIndex += openErs.length;
                System.arraycopy(text, endOffset, replaceBlock, replaceBlockIndex, preserveTailLen);

                spliceReplace(offset, deleted.length, replaceBlock);
                me = new MutationEvent(offset, text.length);
            }

            public void reverseEdit() {
                spliceReplace(offset, newBlockLen, deleted);
                me = new MutationEvent(offset, text.length);
            }

            public int getSize() {
                return deleted.length * 4;
            }
        };
    }

    /**
     * A run of cells [offset, offset + length) recorded for undo; spliceThisChunkOut tells whether
     * the run was removed or inserted. insorcise applies it and exorcise reverses it, and a run
     * with a negative offset or zero length does nothing. Re-inserted cells are blanks, not the
     * values that were removed.
     */
    private class ChunkRef {

        private int length;
        private int offset;

        public ChunkRef() {
        }
        public ChunkRef(int length, int offset) {
            this(length, offset, false);
        }

        public ChunkRef(int length, int offset, boolean spliceThisChunkOut) {
            this.length = length;
            this.offset = offset;
            this.spliceThisChunkOut = spliceThisChunkOut;
        }

        /** the start offset of the chunk */
        public int offset() {
            return offset;
        }

        public int length() {
            return length;
        }

        /** the offset after the last, ie start offset of the next*/
        public int endset() {
            return offset + length;
        }

        /**
         * Undo size estimate: two per cell for a valid run, 0 otherwise.
         */
        public int getSpaceBytes() {
            return valid() ? length * 2 : 0;
        }

        public boolean valid() {
            return offset >= 0 && length > 0;
        }

        /** use this to reverse the chunk*/
        public void exorcise() {
            if (valid()) {
                if (spliceThisChunkOut) {
                    spliceIn(length, offset);
                } else {
                    spliceOut(offset(), endset());
                }
            }
        }

        public boolean spliceThisChunkOut = false;

        public String toString() {
            return "off=" + offset + " len=" + length + " spliceThisChunkOut=" + spliceThisChunkOut;
        }

        public void insorcise() {
            if (valid()) {
                if (spliceThisChunkOut) {
                    spliceOut(offset(), endset());
                } else {
                    spliceIn(length, offset);
                }
            } else {
                log.fine("ignoring insorcise, because not a valid chunk=" + toString());
            }
        }
    }

    /**
     * Undo record for an insertion or deletion. insertedChunk describes the main run, and
     * addendumChunk an optional blank adjustment in the gap after it. The constructor applies the
     * addendum at once; the main splice is left to the caller.
     */
    private class ChunkEdit {
        protected ChunkRef addendumChunk;
        protected ChunkRef insertedChunk;
        private DefaultEditation de;
        private int type;

        private ChunkEdit(DefaultEditation de, int type) {
            this.de = de;
            this.type = type;
        }

        /**
         * insNotDelete selects TYPE_INSERT (0) or TYPE_DELETE (1), and a delete chunk is marked to
         * be spliced back in on undo. balanceEdit requests the addendum.
         */
        public ChunkEdit(DefaultEditation de, int lengthInserted, int insertOffset, boolean balanceEdit, boolean insNotDelete) {
            this(de, insNotDelete ? 0 : 1);
            if (b) {
                log.fine("lengthInserted=" + lengthInserted + " insertOffset=" + insertOffset + " balanceEdit=" + balanceEdit + " insNotDelete=" + insNotDelete);
            }
            insertedChunk = new ChunkRef(lengthInserted, insertOffset, type == TYPE_DELETE);
            if (balanceEdit) {
                createAddendumChunk(insertOffset, lengthInserted);
            }
        }

        /**
         * Reverses the main run first, which returns offsets to the layout in which the addendum
         * was recorded, then the addendum. Sets the owning editation's MutationEvent to run from
         * the main run's offset to the array end.
         */
        public void reverseEdit() throws CannotUndoItException {
            if (type == TYPE_INSERT || type == TYPE_DELETE) {
                log.fine("reversing edit: insertedChunk=" + insertedChunk + " addendumChunk=" + addendumChunk);

                if (insertedChunk != null) {
                    insertedChunk.exorcise();
                    de.me = new MutationEvent(insertedChunk.offset(), text.length);
                }
                if (addendumChunk != null) {
                    addendumChunk.exorcise();
                }
            }
        }

        /**
         * Makes the combined edit a whole number of rows, so text beyond the next gap keeps its
         * columns. Example for an insertion of 23 cells with cols 10: balance is 3, and the gap
         * runs from the first blank at or after the insertion point to the next text block anchor.
         * If the gap is longer than 3 cells, 3 blanks are removed there for a net growth of 20;
         * otherwise 7 are added for 30. A delete measures from the end of the removed run and
         * swaps the two counts.
         */
        private void createAddendumChunk(int editOffset, int editLen) {
            int endSet = editOffset + editLen;
            int balanceCharCount = editLen % cols;
            if (b) {
                log.fine("balanceCharCount=" + balanceCharCount + " endSet=" + endSet + " editOffset=" + editOffset + " editLen=" + editLen);
            }
            // A length that is already a multiple of cols needs no adjustment, and nothing is done
            // when no gap or no following text is found.
            if (balanceCharCount > 0) {
                int startLookingForFlaboffset;
                if (!insertedChunk.spliceThisChunkOut) {
                    startLookingForFlaboffset = editOffset - 1;
                } else {
                    startLookingForFlaboffset = endSet;
                }
                int firstBlankspace = getNextEmptyOffset(startLookingForFlaboffset);
                if (b) {
                    log.fine("firstBlankspace=" + firstBlankspace);
                }
                if (firstBlankspace == -1) {
                    if (b) {
                        log.fine("no firstBlankspace, returning");
                    }
                    return;
                }

                int nextTextBlockAnchor = getNextTextBlockAnchor(firstBlankspace);
                if (nextTextBlockAnchor == -1) {
                    if (b) {
                        log.fine("no nexttextblock anchor, returning");
                    }
                    return;
                }
                int flabcount = nextTextBlockAnchor - firstBlankspace;
                if (b) {
                    log.fine("balanceCharCount=" + balanceCharCount + " firstBlankspace=" + firstBlankspace + " nextTextBlockAnchor=" + nextTextBlockAnchor + " flabcount=" + flabcount);
                }

                if (insertedChunk.spliceThisChunkOut) {
                    modifyFlab(firstBlankspace, flabcount, balanceCharCount, cols - balanceCharCount);
                } else {
                    modifyFlab(firstBlankspace, flabcount, cols - balanceCharCount, balanceCharCount);
                }
            }
        }

        /**
         * Caches whether FINE logging is on at the time the ChunkEdit is created.
         */
        boolean b = log.isLoggable(Level.FINE);

        /**
         * Strict >: trimming is chosen only when the gap keeps at least one blank; otherwise
         * blanks are added. The addendum is applied at once through insorcise.
         */
        private void modifyFlab(int flabStart, int flabLen, int countIfAdding, int countIfRemoving) {
            if (flabLen > countIfRemoving) {
                if (b) {
                    log.fine("trimming flab");
                }
                addendumChunk = new ChunkRef(countIfRemoving, flabStart, true);
            } else {
                if (b) {
                    log.fine("increasing flab");
                }
                addendumChunk = new ChunkRef(countIfAdding, flabStart, false);
            }
            if (b) {
                log.fine("addendumChunk=" + addendumChunk);
            }
            addendumChunk.insorcise();
        }
    }

    /**
     * returns an editation which inserts a tscape document at the given row and column
     */
    public Editation insertTscapeDocument(final org.jdom.Element tscapeDocJdomRoot, final TextGrid tg, final int insRow, final int insCol) throws CannotReadException {
        return new DefaultEditation() {
            private ChunkEdit ce;
            private ElementRefManager tempErM;
            CharIntBuffer ib;
            ElementSetManager esm;
            private int size;

            // Tracks the open tags read so far. openElements, indices (grid index values) and,
            // while ref matching is on, refIndices (document ids) hold one entry per unclosed open
            // tag in the same order, so removing position i from each keeps them aligned.
            class ElementInserter {
                private LinkedList openElements = new LinkedList();
                private IntBuffer indices = new IntBuffer();
                private IntBuffer refIndices = new IntBuffer();
                private boolean useRefIndices = true;

                public void insertOpenElement(Element e, int indexId) {
                    checkRefId(indexId);
                    int index = tempErM.addElement(e);
                    putOpenElOnStack(e, index, indexId);
                    ib.append(index);
                }

                private void putOpenElOnStack(Element e, int index, int indexId) {
                    openElements.add(e);
                    indices.append(index);
                    if (useRefIndices) {
                        refIndices.append(indexId);
                    }
                }

                /**
                 * An id of 0 switches ref matching off for the rest of the document; after that,
                 * closes are matched by element equivalence.
                 */
                private void checkRefId(int indexId) {
                    if (indexId == 0) {
                        if (useRefIndices) {
                            log.info("disabling useRefIndices as indexId was 0, could be pre v2.1 document");
                        }
                        useRefIndices = false;
                    }
                }

                /** finds the last open element matching the indexId (or, without ref indices, an equivalent element) and closes it
                 * 
                 * @param se
                 * @param indexId
                 */
                public void insertCloseElement(Element se, int indexId) {
                    // Searches from the innermost open tag outwards, by id or by equivalence. A
                    // close with no match registers its element anew and appends only that
                    // element's close index.
                    checkRefId(indexId);
                    int index = openElements.size() - 1;
                    if (useRefIndices) {
                        for (int i = index; i >= 0; i--) {
                            int openIndex = refIndices.get(i);
                            if (openIndex == indexId) {
                                refIndices.remove(i);
                                openElements.remove(i);
                                foundCloseElement(i);
                                return;
                            }
                        }
                    } else {
                        // index follows the iterator's position, so foundCloseElement removes the
                        // matching entry from indices.
                        for (ListIterator iterator = openElements.listIterator(openElements.size()); iterator.hasPrevious();) {
                            Element el = (Element) iterator.previous();
                            if (se.isEquivalent(el)) {
                                iterator.remove();
                                foundCloseElement(index);
                                return;
                            }
                            index--;
                        }
                    }
                    log.warning("close element found: " + se + " but no corresponding element was opened! (generating synthetic open element)");
                    index = tempErM.addElement(se);
                    ib.append(tempErM.getCloseIndex(index));
                }

                private void foundCloseElement(int index) {
                    // Takes the grid index of the matched open tag and appends its partner close
                    // index.
                    int elIndex = indices.remove(index);
                    ib.append(tempErM.getCloseIndex(elIndex));
                }

                public void insertSimpleElement(Element element) {
                    // A simple element takes one cell holding its registered index.
                    ib.append(tempErM.addSimpleElement(element));
                }
            }

            public String getDescription() {
                return "insert tscape content";
            }

            public void edit() throws CannotEditException {
                int oldRowCount = getLineCountNoLocks();
                try {
                    esm = (ElementSetManager) tg.getEsm().getClone();
                    log.fine("esm="+esm);
                    ElementInserter oer = new ElementInserter();
                    int offset = getOffset(insRow, insCol);

                    log.fine("inserting tscape content @ offset=" + offset);
                    ib = new CharIntBuffer(offset,false);
                    log.fine("here");
                    // Working on a clone means that registrations made while parsing are discarded
                    // if the edit fails.
                    tempErM = (ElementRefManager) elementRefManager.getClone();
                    {
                        String version = tscapeDocJdomRoot.getAttributeValue("docVersion", ns);
                        // Versions 1, 2 and 2.1 are accepted; anything else, or a missing
                        // docVersion, stops the edit before any cell changes.
                        if (!"1".equals(version) && !"2".equals(version) && !"2.1".equals(version)) {
                            throw new CannotEditException(version == null ? "no docVersion attribute on root element" : "version " + version + " not supported");
                        }
                    }
                    for (Iterator iterator = tscapeDocJdomRoot.getContent().iterator(); iterator.hasNext();) {
                        // char parsing
                        Content jdomContent = (Content) iterator.next();
                        if (jdomContent instanceof Text) {
                            Text t = (Text) jdomContent;
                            // This local text shadows the cell array field inside this branch.
                            // Text nodes pass through CharIntBuffer without newline padding, so a
                            // '\n' stays a single cell and a tab becomes four blanks.
                            String text = t.getText();
                            if (log.isLoggable(Level.FINE)) {
                                log.fine("inserting text=" + text);
                            }
                            ib.append(text);
                        } else if (jdomContent instanceof org.jdom.Element) {
                            org.jdom.Element jdomElement = (org.jdom.Element) jdomContent;
                            if (ns.equals(jdomElement.getNamespace()) && ("open".equals(jdomElement.getName()) || "close".equals(jdomElement.getName()))) {
                                boolean openNotClose = "open".equals(jdomElement.getName());
                                String indexIdStr = jdomElement.getAttributeValue("indexId");
                                // A missing indexId attribute counts as 0, which turns ref
                                // matching off.
                                int indexId = indexIdStr == null ? 0 : Integer.parseInt(indexIdStr);
                                // tag parsing
                                List simpleEls = new ArrayList();
                                // Each child of an open or close wrapper is resolved through the
                                // cloned element set. Simple children of an open wrapper are
                                // placed after its non-simple ones.
                                for (Iterator childIterator = jdomElement.getChildren().iterator(); childIterator.hasNext();) {
                                    org.jdom.Element jTsEl = (org.jdom.Element) childIterator.next();
                                    Element se = esm.getOrCreateElement(jTsEl);
                                    if (se != null) {
                                        if (se.getElementDescriptor().isSimpleElement()) {
                                            if (openNotClose == true) {
                                                if (log.isLoggable(Level.FINE)) {
                                                    log.fine("found simpleElement=" + se);
                                                }
                                                simpleEls.add(se);
                                            }
                                            // re 'close simple' elements, ignore them
                                        } else {
                                            // non-simple
                                            if (openNotClose) {
                                                oer.insertOpenElement(se, indexId);

                                            } else {
                                                oer.insertCloseElement(se, indexId);
                                            }
                                        }
                                    } else {
                                        log.warning("couldn't get tsElement for jdElement=" + jdomElement + ", ignoring");
                                    }
                                }
                                // insert the collected simple elements
                                for (Iterator iterator1 = simpleEls.iterator(); iterator1.hasNext();) {
                                    Element element = (Element) iterator1.next();
                                    oer.insertSimpleElement(element);
                                }
                            } else if (ns.equals(jdomElement.getNamespace()) && "nullspace".equals(jdomElement.getName())) {
                                // A missing or non-numeric count raises an exception that ends up
                                // as CannotEditException.
                                int count = Integer.parseInt(jdomElement.getAttributeValue("count"));
                                ib.appendNulls(count);
                            } else {
                                // simple
                                Element se = esm.getOrCreateElement(jdomElement);
                                ElementDescriptor sed = se.getElementDescriptor();
                                if (sed.isSimpleElement()) {
                                    oer.insertSimpleElement(se);
                                } else {
                                    log.info("found non-simple element in body, ignoring el=" + jdomElement);
                                }
                            }
                        } else {
                            log.fine("don't know much about " + jdomContent + " jdom elements, ignoring");
                        }
                    }
                    int[] intsNow = ib.getInts();
                    // unmatched tags in the inserted content get their partners added before/after it
                    int[] closeErs = getElementIndices(intsNow, false);
                    int[] openErs = getElementIndices(intsNow, true);
                    if (log.isLoggable(Level.FINE)) {
                    	log.fine("openErsLen=" + openErs.length + " closeErsLen=" + closeErs.length);
                    }
                    ElementRefManager.DualInt di = tempErM.findDanglers(openErs, closeErs);
                    if (log.isLoggable(Level.FINE)) {
                    	log.fine("danglers in document=" + di);
                    }
                    // Partners of the tags in di.minus go in front, and partners of those in
                    // di.plus go at the end. For example, text a followed by an unmatched close
                    // tag becomes the open tag, a, then the close tag.
                    ib.prepend(convertOpenToCloseAndViceVersaInPlace(di.minus));
                    ib.append(convertOpenToCloseAndViceVersaInPlace(di.plus));
                    int[] ints = ib.getInts();
                    // Created before spliceIn because its constructor immediately rebalances the
                    // gap after the insertion point; size counts four per inserted cell.
                    ce = new ChunkEdit(this, ints.length, offset, true, true);
                    size = ints.length * 4;
                    spliceIn(ints, offset);
                    // The clone, now holding every registration made while parsing, becomes the
                    // live manager.
                    elementRefManager = tempErM;
                    rce = new RowcountChangedEvent(oldRowCount, getLineCountNoLocks());
                    me = new MutationEvent(offset, text.length);
                } catch (CannotEditException e) {
                    // A CannotEditException passes through unchanged; anything else, such as a bad
                    // number, is logged and reported as "cannot read".
                    throw e;
                } catch (Exception e) {
                    log.log(Level.WARNING,"Exception",e);
                    throw new CannotEditException("cannot read");
                }
            }

            /** converts all the given indices to the equivalent open or close index, in place */
            private int[] convertOpenToCloseAndViceVersaInPlace(int[] indices) {
                // Replaces each index with its partner from tempErM, open to close or close to
                // open, overwriting the given array.
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = tempErM.getOtherIndex(indices[i]);
                }
                return indices;
            }

            // Filters a cell array down to its open or close tag indices using the clone, which
            // knows the tags registered during parsing.
            private int[] getElementIndices(int[] in, boolean openNotClose) {
                IntBuffer ib = new IntBuffer(in.length);
                for (int i = 0; i < in.length; i++) {
                    int i1 = in[i];
                    if (openNotClose && tempErM.isOpenIndex(i1)) {
                        ib.append(i1);
                    } else if (!openNotClose && tempErM.isCloseIndex(i1)) {
                        ib.append(i1);
                    }
                }
                return ib.getInts();
            }

            // Publishes the cloned element set to tg before the events fire; undoIt calls this
            // too.
            public void postEditNoLocks() {
                if (esm != null) {
                    log.fine("setting esm="+esm);
                    tg.setEsm(esm);
                }
                super.postEditNoLocks();
            }

            // Undo removes only the inserted cells and the gap adjustment; the registrations in
            // the new elementRefManager and the element set given to tg remain.
            public void reverseEdit() throws CannotUndoItException {
                ce.reverseEdit();
            }

            public int getSize() {
                return this.size;
            }
        };
    }

    /**
     * Called only when an edit changes the number of whole rows.
     */
    public interface RowcountChangedListener {
        public void rowCountChanged(RowcountChangedEvent e);
    }

    /**
     * Called after each edit or undo that records a MutationEvent.
     */
    public interface MutationListener {
        public void textMutated(MutationEvent e);
    }
}
