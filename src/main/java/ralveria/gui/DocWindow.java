/*
 * Runs one document editing window: a frame that shows a text grid in a scroll pane beneath an
 * overlay message pane, with menus, an optional toolbar and a two-row status bar. Most file
 * actions (open, save, templates, XML and schema export, scripts) run on background threads. Their
 * prompts block the calling thread in a glass dialog until a break key is typed. A static list of
 * every created window drives the shared Window menus, the cascading placement of new windows, and
 * application exit when the last one closes. Each window saves in the background through its own
 * AutoSaver, and opening a file first checks for a newer autosaved copy. Window size, position and
 * toolbar visibility persist in user Preferences, and sessions store windows as XML elements.
 */
package ralveria.gui;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;

import ns.gui.GlassDialog;
import ns.gui.RootPaneDeactivator;
import ns.gui.TableLayout;
import ns.gui.TextDisplay;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import spin.Spin;

import ralveria.DocumentViewDecorator;
import ralveria.InstallException;
import ralveria.TsMode;
import ralveria.io.AutoSaver;
import ralveria.io.CannotReadException;
import ralveria.io.CannotWriteException;
import ralveria.io.IoFunctions;
import ralveria.io.JdomOutputter;
import ralveria.pluginservice.PluginException;
import ralveria.pluginservice.PluginManager;
import ralveria.schema.ElementDescriptor;

public class DocWindow extends JFrame implements UserInterface {
	/**
	 * One logger shared by every window and by the static session and window-list code.
	 */
	private static Logger log = Logger.getLogger("ralveria.gui.DocWindow");
	  
	/**
	 * A single preferences node shared by all windows. It holds the toolbar flag and the x, y,
	 * width and height that createDocumentView reads, so a change made in one window affects the
	 * next window created.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(DocWindow.class);
	private TextGrid textGrid;
	/**
	 * setDocumentDirty switches the text between "unsaved" and "saved". setAutosaveStatus sets
	 * only its colour and tooltip, so autosave problems appear as a red label, not as changed
	 * text.
	 */
	private JLabel saveStatus = new JLabel("clean");
	/**
	 * Read-only wrapped text area that fills the left column of the status bar. It shows the
	 * shortcut hints from setDefaultStatusText.
	 */
	private JTextArea status = new JTextArea();
	private JCheckBox autoSaveEnabledBox;
	/**
	 * Assigned only at the end of the constructor. setToolbarVisible adds the toolbar to this
	 * panel, so it cannot be called until then.
	 */
	private JPanel grandUnifiedPanel;
	/**
	 * Recorded by setDecorator and written into saved sessions, so a restored window can reinstall
	 * the same mode by name.
	 */
	private String modeName;

	
	/**
	 * Shows a message in a glass dialog over this frame and blocks the calling thread until an
	 * accepted key arrives. Key events store the typed character and call notifyAll on this
	 * object, which wakes the thread parked in waitForTyping. The prompting thread must therefore
	 * not be the event dispatch thread, which has to stay free to deliver those keys.
	 */
	private class UserPrompter extends KeyAdapter {
		private final JTextArea messageArea;
		private JPanel dialogPanel = new JPanel();
		private GlassDialog glassDialog = new GlassDialog(DocWindow.this, null, dialogPanel);
		/**
		 * Holds -1 when no key has been recorded since the last prompt started.
		 */
		private int lastCharTyped = -1;
		private final Font messageFont = new Font("dialog", Font.BOLD, 20);

		public UserPrompter() {
			// create dialog contents
			TableLayout tl = new TableLayout(new double[][] {{-1.0}, {-1.0, -2.0, -1.0}});
			dialogPanel.setLayout(tl);
			// add dialog key listener
			glassDialog.addKeyListener(this);
			// create message
			messageArea = new JTextArea();
			messageArea.setFont(messageFont);
			messageArea.setForeground(Color.black);
			// Default translucent background; each prompt replaces it with the colour from
			// getColor.
			messageArea.setBackground(new Color(0,0,0,127));
			messageArea.setWrapStyleWord(true);
			messageArea.setLineWrap(true);
			// add message to dialog contants
			dialogPanel.setOpaque(false);
			dialogPanel.add(new TextDisplay(messageArea), "0,1");		
		}

		/**
		 * The character is stored before notifyAll, so the waiting thread sees it when it
		 * rechecks. notifyAll must run while holding this object's monitor, or it throws
		 * IllegalMonitorStateException.
		 */
		public void keyTyped(KeyEvent e) {
			lastCharTyped = e.getKeyChar();
			synchronized (this) {
				notifyAll();
			}
		}

		/**
		 * On Mac OS, an Escape key release is also recorded and wakes the waiter. Other key
		 * releases are ignored.
		 */
		private boolean mac = System.getProperty("os.name").startsWith("Mac");
		public void keyReleased(KeyEvent e) {
			if (mac && KeyEvent.VK_ESCAPE == e.getKeyCode()) {
				lastCharTyped = e.getKeyChar();
				synchronized (this) {
					notifyAll();
				}
			}
		}

		/**
		 * Linear search of breakChars for the last recorded character. The public prompt always
		 * adds Return and Escape to the list, so a prompt made through it can always be ended with
		 * one of those keys.
		 */
		private boolean isBreakChar(int[] breakChars) {
			for (int i = 0; i < breakChars.length; i++) {
				int breakChar = breakChars[i];
				if (lastCharTyped == breakChar) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The reset to -1 makes keys typed before this prompt not count. wait() releases the
		 * monitor so keyTyped can enter its synchronized block. After each wake the loop rechecks,
		 * so non-matching keys and interrupts just send it back to waiting. The return value is
		 * the matching character code, not an index.
		 */
		private synchronized int waitForTyping(int[] breakChars) {
			lastCharTyped = -1;
			while (true) {
				try {
					wait();
				} catch (InterruptedException e) {
					; // ignore
				}
				if (isBreakChar(breakChars)) {
					break;
				}
			}
			return lastCharTyped;
		}
		
		/**
		 * Used only in the log line. For example, {121, 27, 10} becomes "121,27,10".
		 */
		private String toString(int[] i) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < i.length; j++) {
				sb.append(i[j]+(j+1<i.length?",":""));
			}
			return sb.toString();
		}

		/**
		 * Sets the colour and text, shows the dialog, blocks in waitForTyping, then hides the
		 * dialog and returns the raw character code. The leading newline puts a blank line above
		 * the message.
		 */
		private synchronized int prompt(String message, int[] breakChars, int messageType) {
			Color color = getColor(messageType);
			log.fine("prompting message="+message+" color="+color+" alpha="+color.getAlpha()+" breakchars="+toString(breakChars));
			messageArea.setBackground(color);
			messageArea.setText("\n"+message);
			// show dialog and wait for typing
			glassDialog.setVisible(true);
			int i = waitForTyping(breakChars);
			// hide dialog
			glassDialog.setVisible(false);
			return i;
		}

		/**
		 * The error, warning, information and question types have their own colour; any other
		 * value is logged and drawn in translucent black. Alpha 127 is about half opacity.
		 */
		private Color getColor(int messageType) {
			int alpha = 127;
			switch (messageType) {
				// red:
				case MESSAGETYPE_ERROR:
				return new Color(255,0,0,alpha);
				// yellow:
				case MESSAGETYPE_WARNING:
				return new Color(255,255,0,alpha);
				// green:
				case MESSAGETYPE_INFORMATION:
				return new Color(0,255,0,alpha);
				// dull grey:
				case MESSAGETYPE_QUESTION:
				return new Color(150,150,150,alpha);
				default:
				log.warning("unrecognized messagetype="+messageType+" returning grey");
				return new Color(0,0,0,alpha);
			}
		}

		/**
		 * prompt the user asking a question with a suggested default option
		 * @param message the question
		 * @param breakChars break chars
		 * @param defaultIndex the option selected when user hits ENTER
		 * nb the defaultIndex is the index into the passed breakChars arr
		 * @return the index of the option the user selected, or -1 if cancelled
		 */
		public synchronized int prompt(String message, int[] breakChars, int defaultIndex, int messageType) {
			// With a default index, Return and Escape are added at the end of the list. For
			// options {'e','l','b'} with default 1, the list becomes {'e','l','b',27,'\n'}: Return
			// gives 1, Escape gives -1 and 'b' gives 2. The 27 is the ASCII escape code.
			if (defaultIndex >= 0) {
				// put the ret, esc options in the break chars list
				int[] bc2 = new int[breakChars.length+2];
				System.arraycopy(breakChars, 0, bc2, 0, breakChars.length);
				bc2[bc2.length-1] = '\n';
				bc2[bc2.length-2] = 27;

				int i = prompt(message, bc2, messageType);
				if (i == '\n') {
					return defaultIndex;
				} else if (i == 27) {
					return -1;
				} else {
					// Maps the typed character back to its position in the caller's option array.
					// Here lastCharTyped is the same value as i.
					for (int j = 0; j < breakChars.length; j++) {
						if (breakChars[j] == lastCharTyped) {
							return j;
						}
					}
					log.warning("lastcharTyped not among options! what's going on?");
					return -1;
				}
			} else {
				// With a negative default index, neither Return nor Escape is added, and the typed
				// character code is returned instead of an index.
				return prompt(message, breakChars, messageType);
			}
		}
	}

	/**
	 * One prompter per window, so its glass dialog always covers this frame.
	 */
	UserPrompter myUserPrompter = new UserPrompter();
	public TextGrid getTextGrid() {
		return textGrid;
	}

	public void setTextGrid(TextGrid textpanel) {
		this.textGrid = textpanel;
	}

  
	private boolean isDirty = false;
	private String title;
	private DocumentViewDecorator decorator;
	
	/**
	 * Scans actions for a FILEACTION property. FILEACTION_SAVE replaces saveFileAsAction,
	 * FILEACTION_SILENTSAVE replaces saveFileAction and FILEACTION_OPEN replaces openFileAction.
	 * The menu items and key bindings built in the constructor keep their earlier action objects;
	 * only later reads of these fields see the new ones.
	 */
	public void addActions(List actions) {
  		for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			if (action.getValue(TsAction.FILEACTION) != null) {
				Object actiontype = action.getValue(TsAction.FILEACTION);
				if (TsAction.FILEACTION_SAVE.equals(actiontype)) {
					saveFileAsAction = action;
				}
				if (TsAction.FILEACTION_SILENTSAVE.equals(actiontype)) {
					saveFileAction = action;
				} else if (TsAction.FILEACTION_OPEN.equals(actiontype)) {
					openFileAction = action;
				}
			}
  		}
    }	
	
	/**
	 * Does nothing; actions passed here stay installed.
	 */
	public void removeActions(List actions) {
	}
	
	public DocumentViewDecorator getDecorator() {
		return decorator;
	}

	/**
	 * The decorator serves as a prototype: newDocWindow installs a fresh instance of it into each
	 * new window. The mode name is kept for getSession.
	 */
	public void setDecorator(String modeName, DocumentViewDecorator decorator) {
		this.decorator = decorator;
		this.modeName = modeName;
		
	}

	/**
	 * Floating is turned off in the constructor. setToolbarVisible attaches it to the north of the
	 * main panel or removes it.
	 */
	JToolBar toolbar = new JToolBar();
	/**
	 * Overlay used by flashMessage and deFlashMessage for short-lived messages.
	 */
	private MessageGlasspane glasspane = new MessageGlasspane();

	/**
	 * Private, so windows are only made through createDocumentView, which registers them in
	 * documentViews. All field initialisers, including fd and every action, have already run
	 * before this body, so the file dialog and actions used below exist.
	 */
	private DocWindow(String title) {
		super(title);
		// The open dialog lists only directories and names ending in FILESUFFIX.
		fd.setFileFilter(new FileFilter() {
		  public boolean accept(File pathname) {
			return pathname.isDirectory() || pathname.getName().endsWith(FILESUFFIX);
		  }
		});
		log.fine("create DocWindow");
		this.title = title;
		textGrid = new TextGrid(this, this);
		status.setEditable(false);
		status.setWrapStyleWord(true);
		status.setLineWrap(true);

		// Emptying the focus traversal key sets keeps Tab and Shift+Tab from moving focus, so
		// those keys reach the text grid.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, Collections.EMPTY_SET);

		// create the content pane which will contain our rootpane
		JPanel configurablePanel = new JPanel();
		getContentPane().add(configurablePanel);

		// OverlayLayout stacks the children in one area. The glasspane is added first, so in
		// Swing's z-order it lies above the panel added after it.
		OverlayLayout ol = new OverlayLayout(configurablePanel);

		configurablePanel.setLayout(ol);

		configurablePanel.add(glasspane);

		
		
		// A local that shadows the field until it is copied into the field below.
		JPanel grandUnifiedPanel = new JPanel();

		configurablePanel.add(grandUnifiedPanel);
		
		grandUnifiedPanel.setLayout(new BorderLayout());
		grandUnifiedPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel margins = new JPanel(new BorderLayout());
		margins.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		margins.add(new JScrollPane(textGrid));
		grandUnifiedPanel.add(margins);

		

		// Every change reported by the grid marks the document dirty; only a successful save
		// clears it again.
		textGrid.addDocumentChangeListener(new TextGrid.DocumentChangeListener() {
			public void documentChanged() {
				setDocumentDirty(true);
			}
		});

		toolbar.setFloatable(false);
		// Needs textGrid and the action fields, both set by this point.
		buildMenuAndToolBars();

		autoSaveEnabledBox = new JCheckBox("autosave");
		autoSaveEnabledBox.setToolTipText("enable autosave (backup of document changes in the background)");
		// Autosave is on by default. The AutoSaver reads this box on every save call, so unticking
		// it takes effect at the next run.
		autoSaveEnabledBox.setSelected(true);
    
		// The label stays red until startAutosaver runs, which happens on the first save or open.
		setAutosaveStatus(Color.red, "document not saved yet");
		saveStatus.setHorizontalAlignment(SwingConstants.CENTER);

		// The two components are placed on the right, one per row, next to the status text.
		JPanel status = buildStatusbar(new JComponent[] { saveStatus, autoSaveEnabledBox, });
		this.grandUnifiedPanel = grandUnifiedPanel;
		this.grandUnifiedPanel.add(status, BorderLayout.SOUTH);
		// Must follow the field assignment above, because setToolbarVisible adds the toolbar to
		// that field. It also writes the same value back to the preferences.
		setToolbarVisible(isToolbarVisible());
		setDefaultStatusText();
	}

	/**
	 * Tab-separated shortcut hints, using the platform's modifier name from getMetaName.
	 */
	public void setDefaultStatusText() {
		String metaName = getMetaName();
		setStatusText(
			"F1=insert\t"
				+ metaName + "+T=open template"
				+ "\t"+metaName+"+F=find"
				+ "\t"+metaName+"+G=bounce"
				+ "\t"+metaName+"+Z=undo"
				+ "\t"+metaName+"+shift+Z=redo"
		);
	}

	/**
	 * Returns "Ctrl" unless os.name contains "mac" in any letter case.
	 */
	public static String getMetaName() {
		return System.getProperty("os.name").toLowerCase().indexOf("mac") == -1 ? "Ctrl" : "\u2318";
	}
	
	/**
	 * False when nothing has been stored yet, so the toolbar is hidden on first run.
	 */
	private boolean isToolbarVisible() {
    return prefs.getBoolean("ralveria.gui.DocWindow.toolbarvisible", false);
  }

	/**
	 * Removing a toolbar that is not attached changes nothing. Layout is redone only when the
	 * window is showing; a hidden window lays out when it is shown. The flag is stored for every
	 * later window.
	 */
	public void setToolbarVisible(boolean visi) {
		if (visi) {
			this.grandUnifiedPanel.add(toolbar, BorderLayout.NORTH);
		} else {
			this.grandUnifiedPanel.remove(toolbar);
		}
		if (isVisible()) {
			invalidate();
			validate();
		}
		prefs.putBoolean("ralveria.gui.DocWindow.toolbarvisible", visi);
	}

	/**
	 * Only attribute names that are ElementDescriptors are kept; each name is followed by a space.
	 * Two descriptors named "a" and "b" give "a b ".
	 */
	public static String getAttributePrintout(AttributeSet as) {
		Enumeration en = as.getAttributeNames();
		StringBuffer sb = new StringBuffer();
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			if (o instanceof ElementDescriptor) {
				ElementDescriptor ed = (ElementDescriptor) o;
				sb.append(ed.getName());
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a two-column status bar: a fill column and a 90-pixel column, each with two 25-pixel
	 * rows. The status area spans both rows of column 0, and each component in the array takes the
	 * next row of column 1, so two components fill it.
	 */
	private JPanel buildStatusbar(JComponent[] rightHandComponents) {
		Border innerInsideBorder = BorderFactory.createLineBorder(Color.gray);
		Border innerOutsideBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
		Border outsideBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    
		Border insideBorder = BorderFactory.createCompoundBorder(innerInsideBorder, innerOutsideBorder);

		status.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
		TableLayout tl = new TableLayout(new double[][] { { -1.0, 90}, {25, 25}});
    
		JPanel grandUnifiedStatus = new JPanel(tl);
		int row = 0;
		int col = 0;
		// The constraint "0,0,0,1" spans column 0 from row 0 to row 1.
		grandUnifiedStatus.add(status, "0,0,0,1");

		col++;
		for (int i = 0; i < rightHandComponents.length; i++) {
			JComponent component = rightHandComponents[i];
			grandUnifiedStatus.add(component, tl.getConstraintText(row++, col));

			// Buttons keep their own border inside a 2-pixel pad. Other components get a grey line
			// with padding inside another 2-pixel pad.
			if (component instanceof AbstractButton) {
				outsideBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
				insideBorder = component.getBorder();
			} else {
				innerInsideBorder = BorderFactory.createLineBorder(Color.gray);
				innerOutsideBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
				outsideBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
				insideBorder = BorderFactory.createCompoundBorder(innerInsideBorder, innerOutsideBorder);
			}
			component.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
		}
		grandUnifiedStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return grandUnifiedStatus;
	}

	/**
	   * this class allows a single action to be represented by a menu item and
	   * a toolbar button
	   */
	class ToggleComponent {
		Action toggleAction;
		JCheckBoxMenuItem jcb;
		JToggleButton jtb;

		public JCheckBoxMenuItem getJcb() {
			jcb = new JCheckBoxMenuItem(toggleAction);
			jcb.addActionListener(new ActionListener() {
				// Copies this item's selection to the toolbar button, if one has been created.
				public void actionPerformed(ActionEvent e) {
					if (jtb != null) {
						jtb.setSelected(jcb.isSelected());
					}
				}
			});
			return jcb;
		}
		public JToggleButton getJtb() {
			jtb = new JToggleButton(toggleAction);
			jtb.addActionListener(new ActionListener() {
				// Copies this button's selection to the menu item, if one has been created.
				public void actionPerformed(ActionEvent e) {
					if (jcb != null) {
						jcb.setSelected(jtb.isSelected());
					}
				}
			});
			return jtb;
		}
		public ToggleComponent(
			Action toggleAction) {
			this.toggleAction = toggleAction;
		}
	}

	/**
	 * Runs on its own thread, because getSaveTscapeFile may block in an overwrite prompt. It
	 * writes one "elements" root holding each descriptor's element, as pretty-printed UTF-8, into
	 * the schemas folder under the settings directory.
	 */
	private Action exportElementDescriptorsAction = new AbstractAction("export schema...") {
		public void actionPerformed(ActionEvent e) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Collection eds = textGrid.getElementDescriptors();
						// The folder is created on demand; failing to create it ends the export
						// with an error message.
						File schemaDir = new File(IoFunctions.getInstance().getSettingsDir(), "schemas");
						if (!schemaDir.exists()) {
							if (!schemaDir.mkdirs()) {
								throw new IOException("couln't create settings schema dir: "+schemaDir);
							}
						}
			
						// Null means the dialog was cancelled or the overwrite was declined.
						File f = getSaveTscapeFile("export schema", schemaDir);
					if (f == null) {
						return;
					}

						Element root = new Element("elements");
						for (Iterator iterator = eds.iterator(); iterator.hasNext();) {
							ElementDescriptor ed = (ElementDescriptor) iterator.next();
							root.getChildren().add(ed.createDescriptorJdomElement());
						}

						Format format = Format.getPrettyFormat();
						format.setEncoding("UTF-8");
						JdomOutputter jdo = new JdomOutputter(new XMLOutputter(format));
						Document d = new Document(root);
						jdo.write(d, new FileOutputStream(f));
					} catch (IOException e1) {
						log.log(Level.SEVERE, "IOException", e1);
						interruptWithMessage("cannot save file: " + e1.getMessage(), MESSAGETYPE_ERROR);
					}
				}
			}).start();
		}
	};
	JMenu schema_menu;

	/**
	 * Sets the accelerator and command name on the action, so menu items built from it show the
	 * shortcut. It then binds keystroke to command in the grid's WHEN_FOCUSED input map, and
	 * command to action in its action map, so the key works while the grid has focus.
	 */
	public void installAction(Action elementAction, int keyCode, int modifiers, String command) {

		// necessary to set up keyboard shortcut
		elementAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, modifiers));
		elementAction.putValue(Action.ACTION_COMMAND_KEY, command);

		// install action into textgrid imap/amap
		ActionMap am = textGrid.getActionMap();
		InputMap imFoc = textGrid.getInputMap(JComponent.WHEN_FOCUSED);
		
		KeyStroke keyStroke = (KeyStroke) elementAction.getValue(Action.ACCELERATOR_KEY);
		if (keyStroke != null) {
			imFoc.put(keyStroke, elementAction.getValue(Action.ACTION_COMMAND_KEY));
			am.put(elementAction.getValue(Action.ACTION_COMMAND_KEY), elementAction);
			log.fine("keystroke="+elementAction.getValue(Action.ACCELERATOR_KEY)+" -> "+elementAction.getValue(Action.ACTION_COMMAND_KEY));
		}
		
	}

	JMenuBar menu = new JMenuBar();
	   
	/**
	 * Builds the File, Edit, View, Scripts, Window and Help menus and the toolbar from the action
	 * fields and from the grid's edit actions. Keyboard shortcuts are bound through installAction.
	 */
	private void buildMenuAndToolBars() {
		JMenu file_menu = new JMenu("File");
		menu.add(file_menu);
		file_menu.add(new JMenuItem(NewFileAction));
		// The platform menu shortcut modifier from the toolkit, used for every installAction call
		// below.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		NewFileAction.putValue("ShortDescription", "new window");
		toolbar.add(NewFileAction);
		installAction(NewFileAction, KeyEvent.VK_N, mask, "new file");

		file_menu.add(new JMenuItem(openFileAction));
		installAction(openFileAction, KeyEvent.VK_O, mask, "open file");
		toolbar.add(openFileAction);
		openFileAction.putValue("ShortDescription", "open a ralveria file");

		file_menu.add(new JSeparator());
		file_menu.add(new JMenuItem(saveFileAction));
		installAction(saveFileAction, KeyEvent.VK_S, mask, "save file");
		toolbar.add(saveFileAction);
		saveFileAction.putValue("ShortDescription", "save this ralveria file");

		// Save-as gets a menu item but no shortcut or toolbar button.
		file_menu.add(new JMenuItem(saveFileAsAction));
		file_menu.add(new JSeparator());
		file_menu.add(new JMenuItem(openTemplateAction));
		installAction(openTemplateAction, KeyEvent.VK_T, mask, "open template");
		toolbar.add(openTemplateAction);
		openTemplateAction.putValue("ShortDescription", "open a new file from a saved template");

		toolbar.addSeparator();
		file_menu.add(new JMenuItem(InsertTemplateAction));
		file_menu.add(new JMenuItem(saveTemplateAction));
		file_menu.add(new JSeparator());
		file_menu.add(new JMenuItem(SaveXmlAction));
		file_menu.add(exportElementDescriptorsAction);

		JMenu edit_menu = new JMenu("Edit");
		menu.add(edit_menu);

		// Undo and redo actions belong to the text grid; here they only get tooltips and places in
		// the menu and toolbar.
		AbstractAction undoAction = textGrid.getUndoAction();
		undoAction.putValue("ShortDescription", "undo 1 action");
		edit_menu.add(new JMenuItem(undoAction));
		
		AbstractAction redoAction = textGrid.getRedoAction();
		redoAction.putValue("ShortDescription", "redo 1 action");
		edit_menu.add(new JMenuItem(redoAction));
		edit_menu.add(new JSeparator());
    
    toolbar.add(undoAction);
    toolbar.add(redoAction);
    toolbar.addSeparator();
    
    AbstractAction cutAction = textGrid.getCutAction();
    cutAction.putValue("ShortDescription", "cut: copy selection to clipboard, then delete it from document");
    
    
		edit_menu.add(new JMenuItem(cutAction));

		AbstractAction copyAction = textGrid.getCopyAction();
    copyAction.putValue("ShortDescription", "copy selection to clipboard");

		edit_menu.add(new JMenuItem(copyAction));
		
		
		AbstractAction pasteAction = textGrid.getPasteAction();
    pasteAction.putValue("ShortDescription", "paste from clipboard to caret location");
    
		edit_menu.add(new JMenuItem(pasteAction));
		toolbar.add(cutAction);
		toolbar.add(copyAction);
		toolbar.add(pasteAction);
    toolbar.addSeparator();
		edit_menu.add(new JSeparator());
    
    AbstractAction findAction = textGrid.getRegexAction();
		edit_menu.add(findAction);
		installAction(findAction, KeyEvent.VK_F, mask, "find");
		
    AbstractAction bounceAction = textGrid.getMoveCursorNextHighlightAction();
		edit_menu.add(bounceAction);
		installAction(bounceAction, KeyEvent.VK_G, mask, "bounce");

		edit_menu.add(new JSeparator());
		edit_menu.add(new JMenuItem(textGrid.getTrimLeftAction()));
		edit_menu.add(new JMenuItem(textGrid.getAutoIndentAction()));
		edit_menu.add(new JSeparator());
		// This submenu is filled from TsMode.getModeActions further down and added at the end of
		// the Edit menu.
		JMenu switchMode = new JMenu("new mode window");
		edit_menu.add(new JMenuItem(modeDialogAction));
		installAction(modeDialogAction, KeyEvent.VK_M, mask, "modedialogl");
		edit_menu.add(new JMenuItem(new AbstractAction("plugins...") {
			public void actionPerformed(ActionEvent e) {
				try {
					PluginManager.getInstance().showPluginDialog(DocWindow.this);
				} catch (PluginException e1) {
					interruptWithMessage(e1.getMessage(), MESSAGETYPE_ERROR);
				}
			}
		}));
		// TsMode supplies one action per available mode; they are handed this window.
		List modeActions = TsMode.getModeActions(this);
    
		for (Iterator iterator = modeActions.iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			switchMode.add(new JMenuItem(action));
		}
		edit_menu.add(switchMode);

    JMenu view_menu = new JMenu("View");
    menu.add(view_menu);
    // Flips the stored preference instead of reading the check box. The box's starting state comes
    // from the same preference, so the two agree unless the preference is changed elsewhere.
    JCheckBoxMenuItem showToolbarMenuItem = new JCheckBoxMenuItem(new AbstractAction("show shortcut buttons") {
			public void actionPerformed(ActionEvent e) {
        setToolbarVisible(!isToolbarVisible());
			}
    });
    showToolbarMenuItem.setSelected(isToolbarVisible());
    view_menu.add(showToolbarMenuItem);
    
    // Each toggle flips the grid's current state; the check mark is set once from that state when
    // the menu is built.
    JCheckBoxMenuItem blanksMenuItem = new JCheckBoxMenuItem(new AbstractAction("show horizontal lines") {
      public void actionPerformed(ActionEvent e) {
        textGrid.setShowBlanks(!textGrid.isShowBlanks());
      }
    });
    blanksMenuItem.setSelected(textGrid.isShowBlanks());
    view_menu.add(blanksMenuItem);
    
    JCheckBoxMenuItem lfMenuItem = new JCheckBoxMenuItem(new AbstractAction("show line breaks") {
      public void actionPerformed(ActionEvent e) {
        textGrid.setShowLinefeeds(!textGrid.isShowLinefeeds());
      }
    });
    lfMenuItem.setSelected(textGrid.isShowLinefeeds());
    view_menu.add(lfMenuItem);
		
    JMenu scriptMenu = new JMenu("Scripts");
    scriptMenu.add(javaScriptAction);
    menu.add(scriptMenu);
    

		// Left empty here; rebuildWindowMenus fills it with the static items and one entry per
		// open window.
		menu.add(windowMenu);

		
		JMenu help_menu = new JMenu("Help");
		help_menu.add(new JSeparator());

		// Loads about.html through IoFunctions into a TextDialog. If anything fails, a fixed short
		// text is shown as an error prompt.
		help_menu.add(new JMenuItem(new AbstractAction("about ralveria...") {
			public void actionPerformed(ActionEvent e) {
				try {
					TextDialog td = new TextDialog(DocWindow.this, "about ralveria");
					String html = new String(IoFunctions.getInstance().getBytes("about.html"));
					td.setHtml(html);
					td.setLocationRelativeTo(DocWindow.this);
					td.show();
				} catch (Exception e1) {
					log.log(Level.WARNING, "couldn't load about file", e1);
					interruptWithMessage("ralveria, by Sam Placeholder", MESSAGETYPE_ERROR);
				}
			}
		}));
		menu.add(help_menu);
		setJMenuBar(menu);
	}
	private JMenu windowMenu = new JMenu("Window");
	private Action showWindowAction;
	/**
	 * Filled lazily by getDefaultDocumentDirectory.
	 */
	private File defaultDocumentdir;
	private AutoSaver autoSaver;
	/**
	 * Set by setDocumentFile, including to null. getDocumentFile returns saveFile, not this field.
	 */
	private File documentFile;
	
	public boolean documentIsDirty() {
		return isDirty;
	}
	
	/**
	 * Only the flag and label text change. The autosaver reads documentIsDirty on each run.
	 */
	public void setDocumentDirty(boolean b) {
		this.isDirty = b;
		saveStatus.setText(b ? "unsaved" : "saved");
	}
	
	
	/**
	 * On first use, picks "My Documents" under user.home when os.name contains "win", otherwise
	 * "Documents", and falls back to the home folder if that does not exist. The result is cached.
	 * If an exception occurs it stays null, and the next call tries again.
	 */
	public File getDefaultDocumentDirectory() {
		if (defaultDocumentdir == null) {
			try {
				String home = System.getProperty("user.home");
				if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
					defaultDocumentdir = new File(home, "My Documents");
				} else {
					// unix/mac
					defaultDocumentdir = new File(home, "Documents");
				}
				if (!defaultDocumentdir.exists()) {
					log.info(defaultDocumentdir+" didn't exist defaulting to: "+home);
					defaultDocumentdir = new File(home);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "cannot set defaultDocumentdir", e);
			}
		}
		return defaultDocumentdir;
	}
	

	public AutoSaver getAutoSaver() {
		return autoSaver;
	}

	/**
	 * Only the colour and tooltip change; the label's text belongs to setDocumentDirty.
	 */
	private void setAutosaveStatus(Color c, String message) {
		saveStatus.setForeground(c);
		saveStatus.setToolTipText(message);
	}
	

	/**
	 * Creates an AutoSaver whose save override writes through saveFile only when the document is
	 * dirty and the autosave box is ticked. A successful autosave does not clear the dirty flag,
	 * so the label keeps showing "unsaved" until a real save.
	 */
	public void startAutosaver(final File f) {
		log.info("setting up autosaver");
		autoSaver = new AutoSaver(f) {
			public void save(File f) {
				if (documentIsDirty() && autoSaveEnabledBox.isSelected()) {
					log.fine("autosaving to "+f);
					try {
						DocWindow.this.saveFile(f, false);
						setAutosaveStatus(Color.black, "");
					} catch (CannotWriteException e) {
						log.warning("couldn't autosave: "+e.getMessage());
						setAutosaveStatus(Color.red, "error autosaving: "+e.getMessage());
					}
				} else {
					// A clean document resets the label to black with no tooltip.
					if (!documentIsDirty()) {
						log.fine("skipping autosave autoSaver document is clean");
						
						setAutosaveStatus(Color.black, "");

					}
					// When unchecked, the red "autosave disabled" status is set, and it is set
					// after the clean check, so it wins.
					if (!autoSaveEnabledBox.isSelected()) {
						setAutosaveStatus(Color.red, "autosave disabled");
					}
				}
			}
		};
		autoSaver.startSaving();
		setAutosaveStatus(Color.black,"");
	}

	/**
	 * With a file, the title becomes the file name followed by the base title, the matching Window
	 * menu entry is renamed, and any running autosaver is stopped and replaced by one for that
	 * file. With null, only documentFile is cleared; the title, saveFile and the autosaver stay as
	 * they were.
	 */
	public void setDocumentFile(File f) {
		log.fine("setDocumentFile to " + f);
    documentFile = f;
		if (f != null) {
			final String titleString = f.getName() + " " + title;
			setTitle(titleString);
				// update this document name in the windows menu:
			if (showWindowAction != null) {
				showWindowAction.putValue(Action.NAME, titleString);
				log.fine("changed window action name to "+titleString);
			}
			if (autoSaver != null) {
			autoSaver.stop();
			}
			saveFile = f;
			startAutosaver(f);
		}
	}
	
	/**
	 * Returns saveFile, the file the save action writes to. It stays null until a save or open
	 * succeeds.
	 */
	public File getDocumentFile() {
		return saveFile;
	}

	/**
	 * The interactive flag is only logged; the text grid does the writing and throws
	 * CannotWriteException on failure.
	 */
	private void saveFile(File f, boolean interactive) throws CannotWriteException {
		log.fine("saving file documentFile=" + f+" interactive="+interactive);
		textGrid.saveContent(f);
	}

	/**
	 * A templates folder under the settings directory.
	 */
	private File templatesDir = new File(IoFunctions.getInstance().getSettingsDir(), "templates");
  /**
   * Creates the folder on demand. Failures are only logged, so the returned folder may not exist.
   */
  private File getTemplatesDir() {
    if (!templatesDir.exists()) {
      if (!templatesDir.mkdirs()) {
        log.warning("couldn't create "+templatesDir);
      }
      if (!templatesDir.isDirectory()) {
        log.warning(templatesDir + " is not a directory!");
      }
    }
    return templatesDir;
  }
  
	/**
	 * Runs on its own thread because the file dialog and prompts block. An empty document receives
	 * the template in this window; otherwise a new window is made. If reading fails, that new
	 * window is discarded, so no hidden window stays listed. The template is not set as the
	 * document file, so the first save asks for a name.
	 */
	Action openTemplateAction = new AbstractAction("open template...", IoFunctions.getInstance().getIcon("Template16.gif")) {
		public void actionPerformed(ActionEvent e) {
			new Thread(new Runnable() {
				public void run() {
					File f = fd.showGetFile("open template", getTemplatesDir());
					if (f != null) {
						log.fine("open file from template file=" + f);
						try {
              DocWindow dw = textGrid.getDocumentLength() == 0 ? DocWindow.this : newDocWindow();
              try {
                dw.getTextGrid().insertTscapeFileContent(f, 0, 0);
              } catch (CannotReadException e1) {
                if (dw != DocWindow.this) dw.discard();
                throw e1;
              }
              if (dw != DocWindow.this) {
                dw.show();
              }
						} catch (InstallException e1) {
							log.log(Level.WARNING, "InstallException", e1);
							interruptWithMessage("couldn't install plugin: " + e1.getMessage(), MESSAGETYPE_ERROR);
						} catch (CannotReadException e1) {
							interruptWithMessage("couldn't open template: " + e1.getMessage(), MESSAGETYPE_ERROR);
						} catch (UserCancelledException e1) {
							// do nothing		      	 
						}
					}		      
				}
			}).start();

		}
	};

	/**
	 * createDocumentView registers the new window. If this window has a decorator, a fresh
	 * instance of it is installed. If installation throws, including on user cancel, the finally
	 * block discards the window before the exception propagates.
	 */
	public DocWindow newDocWindow() throws InstallException, UserCancelledException {
		DocWindow dw = createDocumentView();
		if (decorator != null) {
			final DocumentViewDecorator decoratorInstance =(DocumentViewDecorator)(decorator.newInstance());
			boolean installed = false;
			try {
				decoratorInstance.install(dw);
				installed = true;
			} finally {
				if (!installed) dw.discard();
			}
		}
		return dw;
	}

	/**
	 * Drops a window that was never shown, e.g. when its mode could not be installed.
	 */
	public void discard() {
		documentViews.remove(this);
		dispose();
		rebuildWindowMenus();
	}

    
	/**
	 * Inserts the chosen template at the caret of this window, on a background thread.
	 */
	Action InsertTemplateAction = new AbstractAction("insert template...") {
		public void actionPerformed(ActionEvent e) {

			new Thread(new Runnable() {
				public void run() {
					File f = fd.showGetFile("open template", getTemplatesDir());
					if (f != null) {
						log.fine("open file from template file=" + f);
						try {
							getTextGrid().insertTscapeFileContentAtCaret(f);
						} catch (CannotReadException e1) {
							interruptWithMessage("couldn't insert template: " + e1.getMessage(), MESSAGETYPE_ERROR);
						}
					}
				}
			}).start();

		}
	};

	/**
	 * Separate from fd, which is used for open dialogs and as the save lock.
	 */
	private FileDialog saveFd = new FileDialog(this);
	static final String FILESUFFIX = ".tscape";
	/**
	 * Adds FILESUFFIX unless the name already ends with it; "notes" becomes "notes.tscape". A
	 * ".xml" name is kept only when the title is "export XML", so "data.xml" under "save template"
	 * becomes "data.xml.tscape". Returns null on cancel or a declined overwrite.
	 */
	private File getSaveTscapeFile(String title, File dir) {
		File f = saveFd.showCreateFile(title, dir);
		if (f == null) {
			return null;
		}
		// an XML export the user names .xml keeps that name
		if (!f.getName().endsWith(FILESUFFIX) && !(title.equals("export XML") && f.getName().endsWith(".xml"))) {
			f = new File(f.getParentFile(), f.getName() + FILESUFFIX);
		}
		if (f.exists()) {
			// The only option is 'y' and the default is 0, so both 'y' and Return return 0 and
			// confirm the overwrite, while Escape returns -1.
			int i = promptUser("overwrite \n\t" + f + "\n?\ny=yes, ESC=cancel", new char[] { 'y' }, 0);
			log.fine("i=" + i);
			if (i != 0) {
				// overwrite not confirmed
				return null;
			}
		}
		return f;
	}
             
	/**
	 * Writes the current content as a template. The document file and dirty flag are left
	 * unchanged.
	 */
	Action saveTemplateAction = new AbstractAction("save template...") {
		public void actionPerformed(ActionEvent e) {
			new Thread(new Runnable() {
				public void run() {
					File f = getSaveTscapeFile("save template", getTemplatesDir());
					if (f == null) {
						return;
					}
					try {
						saveFile(f, true);
					} catch (CannotWriteException e1) {
						interruptWithMessage("couldn't save template: " + e1.getMessage(), MESSAGETYPE_ERROR);
					}
				}
			}).start();
		}
	};
	/**
	 * Serialises the grid's XML root in raw UTF-8 format into memory first, then writes all bytes
	 * in one IoFunctions call. Any exception is reported as an error prompt.
	 */
	Action SaveXmlAction = new AbstractAction("export XML...") {
		public void actionPerformed(ActionEvent e) {
			new Thread(new Runnable() {
				public void run() {
					File f = getSaveTscapeFile("export XML", getDefaultDocumentDirectory());
					if (f == null) {
						return;
					}
					try {
						Element jdomRoot = getTextGrid().getXmlRoot();
						log.fine("exporting xml file=" + f);
						Document d = new Document(jdomRoot);
						Format format = Format.getRawFormat();
						format.setEncoding("UTF-8");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						new JdomOutputter(new XMLOutputter(format)).write(d, baos);
						IoFunctions.getInstance().writeFile(f, baos.toByteArray());
					} catch (Exception e1) {
						log.log(Level.WARNING, "export xml", e1);
						interruptWithMessage("couldn't save xml: " + e1.getMessage(), MESSAGETYPE_ERROR);
					}
				}
			}).start();
		}
	};

	/**
	 * Runs saveWithPrompt on a new thread so its dialogs and prompts can block.
	 */
	Action saveFileAsAction = new AbstractAction("save as...") {
		public void actionPerformed(ActionEvent e) {
			new Thread(new Runnable() {
				public void run() {
					saveWithPrompt("save as...");
				}
			}).start();
		}
	};

	/**
	 * save file again, prompting user for name
	 * @param title title of prompt
	 * @return if user cancelled, returns false
	 */
	private boolean saveWithPrompt(String title) {
		File f = getSaveTscapeFile(title, getDefaultDocumentDirectory());
		if (f == null) {
			return false;
		}
		log.fine("saving after prompt");
		return save(f);
	}

	/**
	 * The dirty flag is cleared only after the write succeeds. setDocumentFile makes this file the
	 * save target and restarts autosaving on it.
	 */
	private boolean save(File f) {
		try {
			saveFile(f, true);

			setDocumentFile(f);

			setDocumentDirty(false);
			return true;
		} catch (CannotWriteException e1) {
			interruptWithMessage("couldn't save: " + e1.getMessage(), MESSAGETYPE_ERROR);
			return false;
		}
	}

	/**
	 * Target of the save action; it is changed only by setDocumentFile with a non-null file.
	 */
	private File saveFile = null;
	/**
	 * The save runs on a new thread; the event thread only starts it.
	 */
	Action saveFileAction = new AbstractAction("save", IoFunctions.getInstance().getIcon("Save16.gif")) {
		public void actionPerformed(ActionEvent e) {
			new Thread() {
				public void run() {
					saveOffEdt();
				}
			}.start();
		}
	};

	/**
	 * saves the file outside of the Event Dispatch Thread, prompting for a
	 * name if the document has not been saved yet
	 */
	public boolean saveOffEdt() {
		synchronized (fd) {
			if (saveFile == null) {
				return saveWithPrompt("save file");
			} 
				return save(saveFile);
		}
	}

	private RootPaneDeactivator rootPaneDeactivator = new RootPaneDeactivator(getRootPane());
	/**
	 * The mode dialog is created with a null owner and centred on this window.
	 */
	Action modeDialogAction = new AbstractAction("modes...") {
		public void actionPerformed(ActionEvent ae) {
			ModeDialog dtd = new ModeDialog(null);
			dtd.setLocationRelativeTo(DocWindow.this);
			dtd.show();
		}
	};

	/**
	 * Also serves as the lock in saveOffEdt.
	 */
	private FileDialog fd = new FileDialog(this);
	private FileDialog scriptFd = new FileDialog(this);
	/**
	 * The start folder is the current file's parent, or the default document folder. The file is
	 * chosen on a background thread, and then openFile is queued on the event thread with
	 * invokeLater.
	 */
	Action openFileAction = new AbstractAction("open...", IoFunctions.getInstance().getIcon("Open16.gif")) {
		public void actionPerformed(ActionEvent ae) {
			File initFile = null;
			if (getDocumentFile() != null) {
				initFile = getDocumentFile().getParentFile();
			} else {
				File docdir = getDefaultDocumentDirectory();
				if (docdir != null) {
					initFile = docdir;
				}
			}
			final File initFile1 = initFile;
			new Thread(new Runnable() {
				public void run() {
					final File f = fd.showGetFile("open file", initFile1);
					if (f != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								try {
									openFile(f);
								} catch (InstallException e) {
									log.log(Level.WARNING, "BadLocationException", e);
									interruptWithMessage("cannot read document: couldn't install: " + e.getMessage(), MESSAGETYPE_ERROR);
								} catch (CannotReadException e) {
									log.log(Level.WARNING, "CannotReadException", e);
									interruptWithMessage("cannot read document: " + e.getMessage(), MESSAGETYPE_ERROR);
								}
							}
						});
					}
				}
			}).start();
		}
	};

	/**
	 * Makes this window visible, then hands the work to a FileOpener proxy made by Spin.off. Calls
	 * through that proxy run on another thread while the event thread keeps dispatching events, so
	 * prompts shown inside can receive keys. UserCancelledException is also used to skip the final
	 * setup when the backup choice has already configured the windows.
	 */
	protected void openFile(File f) throws InstallException, CannotReadException {
		if (!DocWindow.this.isVisible()) {
			setVisible(true);
		}

		try {
			FileOpener fileOpener = (FileOpener)Spin.off(new FileOpener() {
			  /**
			   * check if there is a backup version of f and if so give user a choice
			   * @param f
			   * @return
			   * @throws InstallException
			   * @throws UserCancelledException
			   * @throws CannotReadException
			   */
			  public DocWindow openFile(File f) throws InstallException, CannotReadException, UserCancelledException {
			    // True when AutoSaver holds a counterpart of f that is more recent than f itself.
			    if (AutoSaver.hasMoreRecentFile(f)) {
			      File counterpart = AutoSaver.getCounterpartFile(f);
			      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm");
			      String earlyDate = sdf.format(new Date(f.lastModified()));
			      String lateDate = sdf.format(new Date(counterpart.lastModified()));
			      String latestVersion = "latest  version: size=" + IoFunctions.getHumanReadableSize(counterpart.length()) + ", last modified " + lateDate;
			      String earlierVersion = "earlier version: size=" + IoFunctions.getHumanReadableSize(f.length()) + ", last modified " + earlyDate;

			      String message = "a later version of " + f.getName() + " has been found" +
			      "\n(ralveria probably crashed or was quit without saving)"+
			        "\n\te: " + earlierVersion + "" +
			        "\n\tl: " + latestVersion + "" +
			        "\n\tb: open both versions" +
			        "\n\tESC: cancel" +
			        "\ntype the letter for the option you want or\n" +
			        "ESC to cancel";
			      
			      // Default 1: Return opens the latest version, 'e' returns 0 and opens the
			      // original below, and Escape returns -1 and cancels.
			      int optionVal = promptUser(message, new char[] {'e', 'l', 'b'}, 1);

			      if (optionVal == 1 || optionVal == 2) {
			        // open the latest version
			        DocWindow dw = openFile1(AutoSaver.getCounterpartFile(f));
			        dw.setDocumentFile(null);
			        dw.setDocumentDirty(true);
			        dw.setTitle(f.getName() + " - " + latestVersion);
			        dw.show();
			        if (optionVal == 1) {
			          message = "check if this (latest) version of " + f.getName() + " is the one you want" +
			          "\n - to keep it: choose 'save' and replace the previous version"+
			          "\n - to see the older one: open again and choose 'e'";
			          dw.interruptWithMessage(message, MESSAGETYPE_INFORMATION);
			          throw new UserCancelledException();
			        } else {
			          // For 'b', the original also opens, in a new window when the window holding
			          // the latest copy is this one. It is marked clean and gets f as its save
			          // target.
			          dw = openFile1(f);
			          dw.setDocumentFile(f);
			          dw.setDocumentDirty(false);
			          if (DocWindow.this != dw) {
			            dw.show();
			          }
			          message = "There are now 2 windows open, choose which version of " + f.getName() + " you want"+
			          " and save over the original file";
			          interruptWithMessage(message, MESSAGETYPE_INFORMATION);
			          throw new UserCancelledException();
			        } 
			      } else if (optionVal == -1) {
			        throw new UserCancelledException();
			      }
			    }
			    // Reached when there is no newer backup or 'e' was chosen.
			    return openFile1(f);
			  }
			  
			  // Reuses this window when its document is empty; otherwise it creates a decorated
			  // new window, which is discarded if reading fails. Clearing the undo history
			  // afterwards means the load itself cannot be undone.
			  private DocWindow openFile1(File f) throws InstallException, UserCancelledException, CannotReadException {
			    DocWindow dw;
			    if (textGrid.getDocumentLength() == 0) {
			      dw = DocWindow.this;
			      dw.getTextGrid().insertTscapeFileContent(f, 0, 0);
			    } else {
			      log.fine("tblen="+textGrid.getDocumentLength()+" creating new dw");
			      dw = newDocWindow();
			      try {
			        dw.getTextGrid().insertTscapeFileContent(f, 0, 0);
			      } catch (CannotReadException e) {
			        dw.discard();
			        throw e;
			      }
			    }
			    dw.getTextGrid().clearUndoHistory();
			    
			    

			    log.fine("finsihed fileopener");
			    return dw;
			  }
			});
			DocWindow dw = fileOpener.openFile(f);
			log.fine("got docwindow");
			// Makes f the save target, which also starts autosaving, and marks the freshly loaded
			// document clean.
			dw.setDocumentFile(f);
			dw.setDocumentDirty(false);
			if (this != dw) {
				dw.show();	
			}
			log.fine("requesting focus");
		} catch (UserCancelledException e) {
			log.fine("ucan");
		}
	}

	/**
	 * Runs on the event thread. A cancelled decorator install is ignored, and the half-built
	 * window has already been discarded.
	 */
	Action NewFileAction = new AbstractAction("new window...", IoFunctions.getInstance().getIcon("New16.gif")) {
		public void actionPerformed(ActionEvent e) {
			try {
				DocWindow dw = newDocWindow();
				dw.show();
			} catch (InstallException e1) {
				log.log(Level.WARNING, "BadLocationException", e1);
				interruptWithMessage("couldn't install plugin: " + e1.getMessage(), MESSAGETYPE_ERROR);
			} catch (UserCancelledException e1) {
					// do nothing		      	 
				}
		}
	};
	Action findAction;
  
	/**
	 * Every window made by createDocumentView, in creation order. Windows leave it on close or
	 * discard. The Window menus, window counts and the session saver all read it.
	 */
	private static List documentViews = new ArrayList();

	public static DocWindow createDocumentView() {
		return createDocumentView(null);
	}
	
	/**
	 * DO_NOTHING_ON_CLOSE leaves closing to the listener, which unregisters and disposes the
	 * window and exits the JVM once none remain. Without a session, size and position come from
	 * preferences (defaults 400×600 at 0,0). A session's customize runs last, so its geometry
	 * overrides the cascade.
	 */
	public static DocWindow createDocumentView(Session s) {
		final DocWindow documentView = new DocWindow("ralveria");
		documentViews.add(documentView);
		documentView.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		documentView.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				documentViews.remove(documentView);
				documentView.dispose();
				log.fine("document view removed documentview count=" + documentViews.size());
				if (documentViews.size() == 0) {
					System.exit(0);
				} else {
					rebuildWindowMenus();
				}
			}
		});
		if (s == null) {
			documentView.setSize(prefs.getInt("width", 400), prefs.getInt("height", 600));
			documentView.setLocation(prefs.getInt("x", 0), prefs.getInt("y", 0));
		}
    // attempt to cascade the window below & to the right if another is visible
    rebuildWindowMenus();
    try {
      DocWindow curr = null;
      log.finer("documentViews.size()="+documentViews.size());
      for (Iterator iterator = documentViews.iterator(); iterator.hasNext();) {
				DocWindow docWindow = (DocWindow) iterator.next();
        if (docWindow == null) {
          continue;
        }
        log.finer("docWindow title="+docWindow.getTitle()+" isFocusCycleRoot="+docWindow.isFocusCycleRoot());
      	// Takes the first listed window that is visible and reports being a focus cycle root; the
      	// new one is offset from it by 20 pixels right and down.
      	if (docWindow.isVisible() && docWindow.isFocusCycleRoot()) {
  				curr = docWindow;
  				break;
  			}
			}
      if (curr != null) {
        // getLocationOnScreen throws when that window is not showing; the catch below turns that
        // into an info log.
        Point p = curr.getLocationOnScreen();
        p.translate(20,20);
        documentView.setLocation(p);
      } else {
        log.fine("no  visible focus docwindow not found");
      }
      
    } catch (Exception e) {
      log.log(Level.INFO, "couldn't cascade new window over current visible", e);
    }    
    
		if (s != null) {
			s.customize(documentView);
		}

		return documentView;
	}


	private static void rememberPosition(Component source) {
		prefs.putInt("x", source.getX());
		prefs.putInt("y", source.getY());
	}
  
	private static void rememberSize(Component source) {
		prefs.putInt("height", source.getHeight());
		prefs.putInt("width", source.getWidth());
	}


	static Action saveSizeAndPositionAction = new AbstractAction("save size and position") {
		public void actionPerformed(ActionEvent e) {
			// The event source is a menu item; its popup is gone by now, so the window is found
			// through the menu that invoked the popup. Its size and position are stored under the
			// keys createDocumentView reads.
			Component o = (Component) e.getSource();
			if (o != null && o.getParent() instanceof JPopupMenu) {
				o = ((JPopupMenu) o.getParent()).getInvoker();
			}
			Window w = o == null ? null : SwingUtilities.getWindowAncestor(o);
			if (w == null) {
				log.warning("couldn't save position as the menu's window was not found");
				return;
			}
			rememberSize(w);
			rememberPosition(w);
		}
	};


	/**
	 * Gives the session saver this menu's root pane and the shared list of all windows.
	 */
	static Action saveSessionAction = new AbstractAction("save session...") {
		public void actionPerformed(ActionEvent e) {
			JComponent o = (JComponent) e.getSource();
			JRootPane jrp = o.getRootPane();
			new SessionSaver(jrp, documentViews).setVisible(true);
		}
	};


	
	/**
	 * get the current session represented by this docwindow
	 * @return
	 */
	public Session getSession() {
		return new Session(getX(), getY(), getWidth(), getHeight(), getDocumentFile(), modeName);
	}

	/**
	 * The XML form of one window: a "document" element with attributes x, y, w and h, plus
	 * optional "file" and "mode".
	 */
	protected static class Session {
	
		private int x;
		private int y;
		private int w;
		private int h;
		private File f;
		private String modeName;

		/**
		 * A missing x, y, w or h attribute makes parseInt throw NumberFormatException. A blank or
		 * missing file attribute leaves the file null.
		 */
		public Session(Element el) {
			x = Integer.parseInt(el.getAttributeValue("x"));
			y = Integer.parseInt(el.getAttributeValue("y"));
			w = Integer.parseInt(el.getAttributeValue("w"));
			h = Integer.parseInt(el.getAttributeValue("h"));
			String f = el.getAttributeValue("file");
			if (f != null && !"".equals(f.trim())) {
				this.f = new File(f);
			}
			modeName = el.getAttributeValue("mode");
		}

		private Session(int x, int y, int w, int h, File f, String modeName) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.f = f;
			this.modeName = modeName;
		}
		
		/**
		 * The file is written as a canonical path. If that lookup fails, the file attribute is
		 * left out and a warning is logged.
		 */
		public Element getElement() {
			Element el = new Element("document");
			el.setAttribute("x", Integer.toString(x));
			el.setAttribute("y", Integer.toString(y));
			el.setAttribute("w", Integer.toString(w));
			el.setAttribute("h", Integer.toString(h));	
			File df = this.f;
			try {
				if (df != null) {
					el.setAttribute("file", df.getCanonicalPath());
				}
			} catch (IOException e) {
				log.warning("couldn't get canonical filepath="+df);
			}
			if (modeName != null) {
				el.setAttribute("mode", modeName);
			}
			
			return el;
		}
		

		/**
		 * configure the given docwindow based on this session params
		 * @param dw
		 */
		public void customize(final DocWindow dw) {
			dw.setSize(w, h);
			dw.setLocation(x, y);
			boolean loadFile = true;
			if (modeName != null) {
				List l = TsMode.getModes();
				for (Iterator g = l.iterator(); g.hasNext();) {
					TsMode tsMode = (TsMode) g.next();
					if (modeName.equals(tsMode.getName())) {
						log.fine("installing mode="+tsMode);
						try {
							tsMode.install(dw);
						} catch (InstallException e) {
							log.log(Level.WARNING, "installexception", e);
							loadFile = false;
						} catch (UserCancelledException e) {
							log.info("user cancelled install");
							loadFile = false;							
						}
						break;
					}
				}
			}

			if (loadFile && f != null) {
				// Opening is queued on the event thread, so it starts only after the current work
				// there finishes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						log.fine("loading file="+f);
						try {
							dw.openFile(f);
						} catch (InstallException e) {
							log.log(Level.WARNING, "BadLocationException", e);
							dw.interruptWithMessage("cannot read document: couldn't install: " + e.getMessage(), MESSAGETYPE_ERROR);
						} catch (CannotReadException e) {
							log.log(Level.WARNING, "CannotReadException", e);
							dw.interruptWithMessage("cannot read document: " + e.getMessage(), MESSAGETYPE_ERROR);
						}
					}
				});
			}
		}
	}

	/**
	 * adds extra menu items to the window menu
	 * @param wMenu
	 */
	private static void addStaticActions(JMenu wMenu) {
		wMenu.add(saveSizeAndPositionAction);
		wMenu.add(new JSeparator());
		wMenu.add(saveSessionAction);
		
		JMenu jm = new JMenu("open session");
		wMenu.add(jm);
		List sessionActions = SessionSaver.getOpenSessionActions();
		for (Iterator iterator = sessionActions.iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			jm.add(action);
		}
	}

	/**
	 * rebuild the window menu in each docwindow - needs to be called each time a window 
	 * is created or destroyed
	 */
	protected static void rebuildWindowMenus() {
		List actions = new ArrayList(documentViews.size());
		for (Iterator iterator = documentViews.iterator(); iterator.hasNext();) {
			final DocWindow documentView = (DocWindow) iterator.next();
			Action showWindow = new AbstractAction(documentView.getTitle()) {
				public void actionPerformed(ActionEvent e) {
					documentView.show();
				}
			};
			documentView.showWindowAction = showWindow;
			actions.add(showWindow);
		}
		for (Iterator iterator = documentViews.iterator(); iterator.hasNext();) {
			DocWindow documentView = (DocWindow) iterator.next();
			// update the 'open windows' contents in all doc windows
			documentView.windowMenu.removeAll();
			addStaticActions(documentView.windowMenu);
			documentView.windowMenu.add(new JSeparator());
			for (Iterator it = actions.iterator(); it.hasNext();) {
				Action action = (Action) it.next();
				documentView.windowMenu.add(action);
			}
		}
	}




	/**
	 * counts only the visible windows
	 */
	public static int getVisibleWindowCount() {
		int i = 0;
		for (Iterator iterator = documentViews.iterator(); iterator.hasNext();) {
			DocWindow documentView = (DocWindow) iterator.next();
			if (documentView.isVisible()) {
				i++;
			}
		}
		return i;
	}
	
	public static int getWindowCount() {
		return documentViews.size();
	}
	
	/**
	 * Only calls the frame's show.
	 */
	public void show() {
		super.show();
	}

	public void setStatusText(String s) {
		status.setText(s);
	}

	public String getStatusText() {
		return status.getText();
	}

	public JToolBar getToolbar() {
		return toolbar;
	}



  
	/**
	 * Reads a compiled class file from the scripts folder and defines it in a new class loader. It
	 * then calls the class's public transform(org.w3c.dom.Element) method on a new instance,
	 * passing a DOM copy of this document. The returned element is shown in a new window.
	 */
	private Action javaScriptAction = new AbstractAction("new doc from script...") {

    private void newDocumentFromScript(String name, byte[] javaBytes) {
      log.fine("loading script-class name="+name);
      try {
        // findClass defines whatever name is requested from these bytes. loadClass asks the parent
        // loader first, so a class of the same name already visible there is used instead.
        ClassLoader cl = new ClassLoader() {
          protected Class findClass(String name) {
            return defineClass(name, javaBytes, 0, javaBytes.length);
          }
        };
        Class c = cl.loadClass(name);
        // Looks the method up by its parameter type, obtained from a slash-separated name through
        // ClassLiteral.
        Method m = c.getMethod("transform", new Class[] {ClassLiteral.getClass("org/w3c/dom/Element")});
        if (m == null) {
          throw new IllegalArgumentException("invalid method signature/missing method: must have org.w3c.dom.Element transform(org.w3c.dom.Element) method");
        }
        if (!ClassLiteral.getClass("org/w3c/dom/Element").isAssignableFrom(m.getReturnType())) {
          throw new IllegalArgumentException("invalid return type: must be org.w3c.dom.Element");
        }
        // newInstance needs an accessible no-argument constructor. The argument is a DOM
        // conversion of the grid's XML root.
        org.w3c.dom.Element newRoot = (org.w3c.dom.Element)m.invoke(c.newInstance(), getDocumentRoot());
        
        DocWindow dw = newDocWindow();
        dw.getTextGrid().insertXml(getJdomElement(newRoot));
        dw.show();
      } catch (Exception e) {
        interruptWithMessage("couldn't execute the script:\n"+e.getClass().getName()+":\n"+e.getMessage(), MESSAGETYPE_ERROR);
        log.log(Level.WARNING, "Exception", e);
      }
    }

    // Converts the script's DOM result back to JDOM for insertXml.
    private Element getJdomElement(org.w3c.dom.Element el) {
      DOMBuilder domBuilder = new DOMBuilder();
      return domBuilder.build(el);
    }

    // Wraps the grid's JDOM root in a document and converts it to DOM, so scripts only deal with
    // the standard DOM API.
    private org.w3c.dom.Element getDocumentRoot() throws JDOMException, CannotWriteException {
      Element root = textGrid.getXmlRoot();
      DOMOutputter domOutputter = new DOMOutputter();
      org.w3c.dom.Document d = domOutputter.output(new Document(root));
      return d.getDocumentElement();
    }

    public void actionPerformed(ActionEvent e) {
  		new Thread(new Runnable() {
				public void run() {
		  		// The scripts folder under the settings directory, created if absent.
		  		File latexSettingsDir = new File(IoFunctions.getInstance().getSettingsDir(), "scripts");
		  		if (!latexSettingsDir.exists()) {
		  			latexSettingsDir.mkdirs();
		  		}
          File f = scriptFd.showGetFile("select java .class file having a transform method", latexSettingsDir);
          
          if (f == null || !f.exists() || !f.isFile()) {
            log.warning("file="+f+" was null, or nonexistent or not a file, aborting");
          } else {
            log.fine("user chose file="+f);
            try {
              InputStream is = new BufferedInputStream(new FileInputStream(f));
              // The buffer is sized from the file length and filled with one read call before the
              // stream is closed.
              byte[] b = new byte[(int)f.length()];
              is.read(b);
              is.close();
              newDocumentFromScript(getClassFileName(f), b);
            } catch (MalformedURLException e1) {
              log.log(Level.WARNING, "MalformedURLException", e1);
              interruptWithMessage("couldn't comprehend the file:\n"+f, MESSAGETYPE_ERROR);
            } catch (FileNotFoundException e1) {
              log.log(Level.WARNING, "FileNotFoundException", e1);
              interruptWithMessage("couldn't find the file:\n"+f, MESSAGETYPE_ERROR);
            } catch (IOException e1) {
              log.log(Level.WARNING, "IOException", e1);
              interruptWithMessage("couldn't read file:\n"+f, MESSAGETYPE_ERROR);
            }
          }
        }
      }).start();

    }

    // The class name is the file name up to ".class"; "Upper.class" gives "Upper". It must match
    // the name compiled into the class.
    private String getClassFileName(File f) {
      String name = f.getName();
      String clsName = name.substring(0, name.lastIndexOf(".class"));
      log.fine("file="+f+" clsName="+clsName);
      return clsName;
    }
  }; 

  
	/**
	 * Widens the char options to ints for the prompter and blocks until the user answers. Returns
	 * the chosen option's index, defaultIndex on Return and -1 on Escape. On the event thread it
	 * only logs a warning, and key delivery there depends on the event thread staying free.
	 */
	public int promptUser(String message, char[] options, int defaultIndex) {
    if (SwingUtilities.isEventDispatchThread()) {
      log.warning("promptUser called from EDT! may cause gui to block unintentionally, I will allow it, but with bad grace");
    }
    int[] op = new int[options.length];
    for (int i = 0; i < options.length; i++) {
			op[i] = options[i];
		}
		// A question shows the prompt in grey.
		return myUserPrompter.prompt(message, op, defaultIndex, MESSAGETYPE_QUESTION);
	}

	/**
	 * message will be shown in a popup window until user hits RETURN
	 * @param message
	 */
	
	private void interruptMessage(String message, int messageType) {
	  myUserPrompter.prompt(message+"\n\tRET=ok", new int[] {'\n'}, 0, messageType);
  }
	
	/**
	 * On the event thread, the message is shown from a new thread so the event thread stays free
	 * to deliver the dismissing key. On any other thread, the caller blocks until the message is
	 * dismissed.
	 */
	public void interruptWithMessage(String message, int messageType) {
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread() {
				public void run() {
					interruptMessage(message, messageType);
				}
			}.start(); 
		} else {
			interruptMessage(message, messageType);
		}
	}
	
	
	/**
	 * An interface, because Spin.off builds its proxy from the interfaces the object implements.
	 */
	public interface FileOpener {
	  public DocWindow openFile(File f) throws InstallException, CannotReadException, UserCancelledException;
	}
	
	public interface FileSaver {
		/**
	   * save the provided file
	   * @param f
	   * @param interactive whether user interaction is allowed
	   * @throws CannotWriteException
	   */
		public void saveFile(File f, boolean interactive) throws CannotWriteException;
	}

	public void flashMessage(String message, long timeout) {
		flashMessage(message, timeout, MESSAGETYPE_INFORMATION);
	}

	
	/**
	 * Incremented by each flash. A timer hides the pane only if no newer flash has started since.
	 */
	private int messageId = 0;
	/**
	 * The Swing Timer fires once on the event thread after the timeout, cast to int milliseconds.
	 * Example: flash A (id 1, 3000 ms), then flash B one second later (id 2, 3000 ms). A's timer
	 * at 3 s sees id 2, not 1, so B stays; B's timer at 4 s hides it.
	 */
	public void flashMessage(String message, long timeout, int messageType) {
		glasspane.showPane(message, null);
		final int messageId = ++this.messageId;
		int to =  (int)timeout;
		log.fine("starting deflash timer timeout="+to);
		Timer t = new Timer(to, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log.fine("timer finished messageId="+messageId+" thisMid="+DocWindow.this.messageId);
				if (messageId == DocWindow.this.messageId) {
					deFlashMessage();
				}
			}
		});
		t.setRepeats(false);
		t.start();
	}
  
	public void deFlashMessage() {
		glasspane .hidePane();
	}
}
