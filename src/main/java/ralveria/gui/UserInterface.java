package ralveria.gui;

public interface UserInterface {

	/**
	 * Values for messageType. They are not consecutive (2 is unused), so match them by name, not
	 * by range.
	 */
	public static final int MESSAGETYPE_ERROR = 0;

	public static final int MESSAGETYPE_WARNING = 1;

	public static final int MESSAGETYPE_INFORMATION = 3;

	public static final int MESSAGETYPE_QUESTION = 4;

  int promptUser(String prompt, char [] options, int defaultOption);

	/** similar to promptUser, but doesn't block */
	void interruptWithMessage(String msg, int messageType);

	/** similar to interruptWithMessage , but with icons or auto fading for standalonething */
	void flashMessage(String msg, long delay);
	/** similar to interruptWithMessage , but with icons or auto fading for standalonething */
	void flashMessage(String msg, long delay, int messageType);

	void deFlashMessage();

}
