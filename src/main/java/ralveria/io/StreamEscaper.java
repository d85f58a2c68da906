package ralveria.io;

public abstract class StreamEscaper implements CharEscaper {
	int bufpointer = 0;
	char[] buf;

	public abstract int nextIn();

	private void addToBuffer(String s) {
		buf = s.toCharArray();
		bufpointer = buf.length;
	}

	/**
	 * bufpointer counts the chars of the last escape string still to emit. An escape "&lt;" sets
	 * it to 4, so the next four calls return '&', 'l', 't', ';' before input is read again.
	 */
	public int nextOut() {
		if (bufpointer != 0) {
			return buf[buf.length - (bufpointer--)];
		} else {
			int c = nextIn();
			return readEscaped(c);
		}
	}

	/**
	 * A null escape passes c through unchanged, and the end-of-input value -1 also goes through
	 * escapeChar. An empty escape string drops c, and the next input char is returned instead.
	 */
	private int readEscaped(int c) {
		String s = escapeChar(c);
		if (s != null) {
			addToBuffer(s);
			return nextOut();
		} else {
			return c;
		}
	}
}
