/*
 * A named string setting kept in a Preferences node under propKey, falling back to a replaceable
 * default when the key is absent. getSetAction returns a Swing action that edits the stored value
 * in an input dialog. generateCommand reads the value as a command template and fills in the
 * directory, canonical directory and file name tokens using the literal replace below.
 */
package ralveria.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/** a Variable has a value that may be persisted */
public class Variable {
	private static Logger log = Logger.getLogger(Variable.class.getName());

	public static final String DIR_PATH = "${WORKINGDIR}";

	public static final String CDIR_PATH = "${CAN_WORKINGDIR}";

	public static final String FILENAME_GLOB = "${FILENAME}";

	private String name;

	private String propKey;

	final private Preferences prefs;

	private String defaultVal1;

	public Variable(Preferences prefs, String name, String propKey,
			String defaultVal) {
		this.prefs = prefs;
		this.defaultVal1 = defaultVal;
		this.name = name;
		this.propKey = propKey;
	}

	protected boolean isWindows() {
		// A prefix test on the os.name system property.
		return System.getProperty("os.name").startsWith("Windows");
	}

	protected boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public void setDefaultVal(String defaultVal) {
		this.defaultVal1 = defaultVal;
	}

	public String getDefaultValue() {
		return defaultVal1;
	}

	public String getValue() {
		String dVal = getDefaultValue();
		// The default is used only when propKey has no stored entry; a stored empty string is
		// returned as is.
		String s = prefs.get(propKey, dVal);
		log.fine("name=" + name + " propKey=" + propKey + " defaultVal="
						+ dVal + " val=" + s);
		return s;
	}

	public boolean isEmpty() {
		String s = getValue();
		// Whitespace-only values count as empty, as does null.
		return (s == null || "".equals(s.trim()));
	}

	// as the prefs has its own storage, we don't need any variables here
	public Action getSetAction(final Frame documentView) {
		// action to set VARIABLE
		Action action = new AbstractAction("edit " + name + " command") {
			public void actionPerformed(ActionEvent e) {
				String value = Variable.this.getValue();
				log.fine("valuef=" + value);
				String cp = JOptionPane
						.showInputDialog(
								documentView,
								"use "
										+ DIR_PATH
										+ " to represent directory path to file\nuse "
										+ CDIR_PATH
										+ " to represent canonical path to file\n use "
										+ FILENAME_GLOB
										+ " to represent file", value);
				// A null result means the dialog was cancelled, so the stored value stays; an
				// empty answer is stored.
				if (cp == null) {
					return;
				}
				prefs.put(propKey, cp);
			}
		};
		return action;
	}

	/**
	 * A literal search with no regex meaning: "aab" with find "ab" and replacement "Q" gives "aQ".
	 * Find must be non-empty whenever s is non-empty, since its first character is read at once.
	 */
	public static String replace(String s, String find, String replacement) {
		// work thru the string char-by-char,
		// If (and only if) the entire pattern matches, replace it.
		StringBuffer result = new StringBuffer();
		StringBuffer findbuffer = new StringBuffer();
		char[] chs = s.toCharArray();
		char[] chfind = find.toCharArray();
		int slen = s.length();
		int flen = find.length();
		int repcharno = 0;
		for (int findcharno = 0; findcharno < slen; findcharno++) {
			char findchar = chs[findcharno];
			char repchar = chfind[repcharno];
			findbuffer.append(findchar);
			if (findchar == repchar) {
				if (repcharno + 1 == flen) {
					// we have a match
					result.append(replacement);
					findbuffer = new StringBuffer();
					repcharno = 0;
				} else {
					repcharno++;
				}
			} else {
				// a partial match is given up: its first char is kept and the scan restarts
				// after it
				result.append(findbuffer.charAt(0));
				// Stepping back by the matched count and letting the loop add one resumes the scan
				// one character after where the partial match began.
				findcharno -= repcharno;
				repcharno = 0;
				findbuffer = new StringBuffer();
			}
		}
		// keep a trailing partial match
		result.append(findbuffer.toString());
		return result.toString();
	}

	public String generateCommand(File directory, String fname,
			String filenameExtension) {

		String commandString;
		commandString = getValue();
		// Both directory tokens can be replaced independently because neither is contained in the
		// other.
		commandString = replace(commandString, DIR_PATH, directory
				.getAbsolutePath());
		try {
			commandString = replace(commandString, CDIR_PATH, directory
					.getCanonicalPath());
		} catch (IOException e) {
			// If the canonical path fails, the CDIR_PATH token stays in the command unchanged.
			log.warning("unable to getCanonicalPath for file=" + directory
					+ ": " + e);
		}
		// The extension is appended directly, so it must carry its own dot if one is wanted.
		commandString = replace(commandString, FILENAME_GLOB, fname + filenameExtension);
		return commandString;
	}

}
