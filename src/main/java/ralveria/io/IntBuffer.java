package ralveria.io;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Extremely lightweight "StringBuffer" class for <code>int</code>s emulating functions of a StringBuffer.
 */
public class IntBuffer {
	 private static Logger log = Logger.getLogger(IntBuffer.class.getName());
	/**
	 * Only the first offset entries are content; the rest is spare capacity.
	 */
	protected int[] ints;

	/**
	 * Constructor
	 */
	public IntBuffer() {
		// Default capacity of 10 ints.
		this(10);
	}

	/**
	 * Constructor
	 * 
	 * @param initialSize
	 */
	public IntBuffer(int initialSize) {
		ints = new int[initialSize];
	}

	protected int offset = 0;

	public void append(int i) {
		// Grows when only one free slot is left. With capacity 10, appending at offset 9 first
		// doubles to 20.
		if (offset + 1 >= ints.length) {
			increase();
		}
		ints[offset++] = i;
	}

	

	private void increase() {
		// Capacity doubles each time: 10, 20, 40; an empty buffer grows to 1.
		final int[] newInts = new int[ints.length == 0 ? 1 : ints.length * 2];
		System.arraycopy(ints, 0, newInts, 0, ints.length);
		ints = newInts;

	}
	
	private void increaseToFitIfNec(final int count) {
		// Doubles until offset + count fits.
		while (ints.length < offset + count) {
			increase();
		}
	}

	public int[] getInts() {
		// A copy of exactly length() ints, so later changes to the buffer do not affect it.
		final int[] result = new int[offset];
		System.arraycopy(ints, 0, result, 0, offset);
		return result;
	}

	public int get(int index) {
		return ints[index];
	}

	public int removeLast() {
		return ints[--offset];
	}

	public int remove(int index) {
		int val = ints[index];
		// Shifts the whole array tail, including spare capacity, one place left.
		System.arraycopy(ints, index + 1, ints, index, ints.length - index - 1);
		--offset;
		return val;
	}

	public void append(final int[] cs) {
		increaseToFitIfNec(cs.length);
		for (int i = 0; i < cs.length; i++) {
			append(cs[i]);
		}

	}

	/**
	 * appends the ints in cs before ints of this buffer
	 * @param cs
	 */
	public void prepend(final int[] cs) {
		increaseToFitIfNec(cs.length);
		// Existing contents are shifted right first, then cs is copied in front; System.arraycopy
		// handles the overlap. For example, [1,2] prepended with [7,8,9] gives [7,8,9,1,2].
		System.arraycopy(ints, 0,ints,cs.length, offset);
		System.arraycopy(cs, 0,ints,0, cs.length);
		offset+=cs.length;
		
	}

	/**
	 * appends count zeroes
	 * @param count
	 */
	public void appendZeros(int count) {
		// A count of zero is accepted and changes nothing.
		if (count<0) throw new IllegalArgumentException("count must be positive "+count);
		increaseToFitIfNec(count);
		// Explicit fill, because slots past offset can still hold old values left by removeLast or
		// remove.
		Arrays.fill(ints, offset, offset + count, 0);
		offset+=count;
	}
	public int length() {
		return offset;
	}

}
