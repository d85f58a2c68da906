package ralveria.io;

/**
 * Checked exception; every constructor only delegates to Exception.
 */
public class CannotWriteException extends Exception {

	public CannotWriteException() {
		super();
	}

	/**
	 * @param arg0
	 */
	public CannotWriteException(String arg0) {
		super(arg0);

	}

	/**
	 * @param arg0
	 * @param arg1
	 */
	public CannotWriteException(String arg0, Throwable arg1) {
		super(arg0, arg1);

	}

	/**
	 * @param arg0
	 */
	public CannotWriteException(Throwable arg0) {
		super(arg0);

	}

}
