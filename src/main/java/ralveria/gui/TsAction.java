/*
 * Base Swing action whose constructors can mark it as a toolbar or toggle action by storing
 * Boolean.TRUE under a string key in the action's value table. FILEACTION_OPEN, for example, is
 * "fileaction_open".
 */
package ralveria.gui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** just a generic action which contains some style constants for style changing
 * -- e.g. TOOLBAR_ACTION or FILEACTION */
public abstract class TsAction extends AbstractAction {
	protected TsAction() {
		super();
	}

	protected TsAction(String name) {
		super(name);
	}

	protected TsAction(String name, boolean toolbarAction) {
		super(name);
		if (toolbarAction) {
			setToolbarAction(true);
		}
	}

	protected TsAction(String name, boolean toolbarAction, boolean toggleAction) {
		super(name);
		if (toolbarAction) {
			setToolbarAction(true);
		}
		if (toggleAction) {
			setToggleAction(true);
		}
	}

	protected TsAction(String name, Icon icon) {
		super(name, icon);
	}

	public static String TOGGLE_ACTION ="toggle_action";
	public static String FILEACTION = "fileaction";
	public static String FILEACTION_OPEN = FILEACTION+"_open";
	public static String FILEACTION_SAVE = FILEACTION+"_save";
	public static String FILEACTION_SILENTSAVE = FILEACTION+"_silentsave";
	public static String TOOLBAR_ACTION = "toolbar_action";

	public void setToolbarAction(boolean b) {
		// A false flag stores null, so it reads back as null rather than Boolean.FALSE.
		putValue(TOOLBAR_ACTION, b ? Boolean.TRUE : null);
	}

	public void setToggleAction(boolean b) {
		putValue(TOGGLE_ACTION, b ? Boolean.TRUE : null);
	}
}
