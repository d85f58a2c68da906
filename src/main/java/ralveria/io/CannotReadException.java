package ralveria.io;

/**
 * userInformed tells callers whether the user has already been shown this error, so they can avoid
 * reporting it twice.
 */
public class CannotReadException extends Exception {
	boolean userInformed;
	
	/**
	 * The no-argument and message-only constructors leave userInformed false.
	 */
	public CannotReadException() {
	}
	
	/**
	 * @return true iff the user already has been informed about the error
	 */
	public boolean isUserInformed() {
		return userInformed;
	}
	/**
	 * @param message
	 */
	public CannotReadException(String message, boolean userHasBeenInformed) {
		super(message);
		this.userInformed=userHasBeenInformed;
	}

	public CannotReadException(boolean userHasBeenInformed) {
		this.userInformed=userHasBeenInformed;
	}
	
	/**
	 * sets informeduser to false;
	 * @param message
	 */
	public CannotReadException(String message) {
		super(message);
	}
}
