/*
 * Installs a scheme-editing mode into a document window and lets the user turn the document into a
 * scheme file and run it. install sets the root and element descriptors from baseschema.xml, adds
 * a menu with run, show-source, generate and edit-command actions, binds two shortcuts and extends
 * the status bar. Every action goes through generateSource, which serializes the grid's XML root
 * and transforms it with schemify.xsl on a worker thread behind a progress dialog. install must
 * run first because it sets documentView, which every other method uses; uninstall undoes the menu
 * and status-bar changes.
 */
package ralveria.plugin.jscheme;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ns.gui.ProgressDialog;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ralveria.DocumentViewDecorator;
import ralveria.InstallException;
import ralveria.gui.CannotGenerateXmlException;
import ralveria.gui.DocWindow;
import ralveria.gui.TextDialog;
import ralveria.gui.TextGrid;
import ralveria.io.CannotWriteException;
import ralveria.io.ExternalProsecutor;
import ralveria.io.IoFunctions;
import ralveria.io.JdomOutputter;
import ralveria.schema.ElementDescriptor;

/**
 * This plugin allows you to create scheme files using the RalveRia editor
 * and run them.
 * 
 *  The command used to run the generated file is kept in the "scheme"
 *  variable, which is stored with the user preferences.
 */
public class JschemePlugin implements DocumentViewDecorator {
	/**
	 * Shared by all instances, so a command edited in one window persists across sessions and
	 * applies to every document.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(JschemePlugin.class);
	private static Logger log = Logger.getLogger(JschemePlugin.class.getName());

	/**
	 * Placeholder in the run command that runAction replaces with the generated file's absolute
	 * path; the edit prompt also shows it to the user.
	 */
	private static final String FILENAME_GLOB = "${FILENAME}";
	/**
	 * NAMESPACE is a compile-time constant, so it already has its value here even though it is
	 * declared further down.
	 */
	Namespace jdomNs = Namespace.getNamespace(NAMESPACE);
	private DocWindow documentView;
	/**
	 * Status-bar text captured in install, before the shortcut hints were appended, so that
	 * uninstall can put it back.
	 */
	private String prevStatusText;
	/**
	 * The same instance that install adds to the menu bar; uninstall removes exactly this object.
	 */
	JMenu menu;
	public static final String NAMESPACE = "http://ralveria/plugin/jscheme";

	public JschemePlugin() {
	}

	/**
	 * Returns a fresh plugin that holds no window state until install is called on it.
	 */
	public Object newInstance() {
		return new JschemePlugin();
	}

	/**
	 * Needs a prior install; otherwise documentView is null and the first call throws
	 * NullPointerException.
	 */
	public void uninstall() throws InstallException {
		documentView.setDecorator(null, null);
		// remove our menu
		documentView.getJMenuBar().remove(menu);
		documentView.setStatusText(prevStatusText);
	}

	public void install(DocWindow dv) throws InstallException {
		// Stored before anything else because the actions and dialogs created below refer to this
		// window.
		documentView = dv;
		dv.setDecorator("jscheme", this);
		TextGrid textGrid = dv.getTextGrid();

		// setup schema manager
		ElementDescriptor rootEd = new ElementDescriptor("root", NAMESPACE);
		// The root descriptor is set before the element descriptors are loaded, so the grid has a
		// root even if loading fails below.
		textGrid.setRootElementDescriptor(rootEd);

		// add all scheme supported elements
		try {

			// grab the elementdescriptors xml file.
			URL url = getClass().getResource("/" + "baseschema.xml");

			log.fine("url=" + url);
			// This InstallException is not caught by the handlers below, so a missing resource
			// aborts install, whereas a read or parse error is only logged and install goes on.
			if (url == null)
				throw new InstallException("resource not found url=/" + "baseschema.xml");

			// Each child of the resource's root element becomes one ElementDescriptor; the root
			// element itself only groups them.
			Document d = new SAXBuilder().build(url.openStream());
			List els = d.getRootElement().getChildren();
			Collection eds = new ArrayList();
			for (Iterator it = els.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				ElementDescriptor ed = ElementDescriptor.readDescriptorJdomElement(el);
				eds.add(ed);
			}

			// finally, we grabbed a collection of element descriptors that we
			// can set as
			// the document's list of supported elements.
			Collection elementDescriptors = eds;
			textGrid.setElementDescriptors(elementDescriptors);

			if (log.isLoggable(Level.FINEST))
				log.finest("loaded elementDescriptors= " + elementDescriptors);
		} catch (IOException e1) {
			log.log(Level.WARNING, "couldn't load eds", e1);
		} catch (JDOMException e1) {
			log.log(Level.WARNING, "couldn't load eds", e1);
		}

		menu = new JMenu("jscheme");

		menu.add(runAction);

		// show all source options
		menu.add(new JSeparator());
		menu.add(showSrc);
		menu.add(genSrc);

		// show variable options
		menu.add(new JSeparator());
		// Each variable listed here adds one "edit <name>" item to the menu.
		Variable vars[] = new Variable[] { scheme, };

		for (int i = 0; i < vars.length; i++) {
			Variable var = vars[i];
			menu.add(var.getSetAction());
		}

		dv.getJMenuBar().add(menu);

		// add accellerator to global keyboard manager
		String runName = (String) runAction.getValue(Action.NAME);
		// Meta+Y runs and Meta+U generates the file, using the platform's menu shortcut modifier.
		dv.installAction(runAction, KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), runName);
		String genSrcName = (String) genSrc.getValue(Action.NAME);
		dv.installAction(genSrc, KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), genSrcName);

		// add info in status bar
		String metaName = DocWindow.getMetaName();
		prevStatusText = dv.getStatusText();

		// Appends tab-separated hints to the existing text, for example
		// "<old>\t<meta>+Y=run!\t<meta>+U=generate scheme file".
		dv.setStatusText(prevStatusText + "\t" + metaName + "+Y=" + runName + "\t" + metaName + "+U=" + genSrcName);

		dv.invalidate();
		dv.repaint();
	}

	Action showSrc = new AbstractAction("show scheme source...") {

		public void actionPerformed(ActionEvent e) {

			try {
				// Any generation failure is shown to the user in an error dialog instead of being
				// passed up.
				showSrc();
			} catch (CannotGenerateXmlException e2) {
				JOptionPane.showMessageDialog(documentView, "couldn't generate scheme source: " + e2.getMessage(), "java",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	};

	class CannotWriteJavaFileException extends Exception {

		public CannotWriteJavaFileException(String message) {
			super(message);
		}
	}

	/**
	 * The transform runs on a worker thread while the progress dialog is shown. The worker records
	 * its exception, and this method rethrows it after showWhileRunning returns. Every failure,
	 * including an empty holder's happy path skipped, ends up wrapped in
	 * CannotGenerateXmlException carrying only the message.
	 */
	private byte[] generateSource(final Element xmlRoot) throws CannotGenerateXmlException {

		try {
			final ProgressDialog pd = new ProgressDialog(documentView, "generate source", true, 2, new Dimension(400, 150));
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// A final list is used because the anonymous thread can only capture final locals; the
			// worker adds at most one exception before it exits.
			final List exceptionHolder = new ArrayList();
			Thread t = new Thread() {
				public void run() {
					try {
						int progress = 0;
						pd.setStatus("generating XML", progress++);
						Document jd = new Document(xmlRoot);
						// Raw format with UTF-8 encoding; both callers decode the returned bytes
						// as UTF-8, so the two encodings must stay the same.
						Format f = Format.getRawFormat();
						f.setEncoding("UTF-8");
						XMLOutputter xmlo = new XMLOutputter(f);
						JdomOutputter jo = new JdomOutputter(xmlo);
						InputStream result = jo.getXmlInputStream(jd);
						InputStream is = result;

						pd.setStatus("loading XSLT stylesheet", progress++);
						// If the stylesheet is not on the classpath, openStream on a null URL
						// throws NullPointerException, which the catch below records like any
						// other failure.
						URL stylesheetUrl = getClass().getResource("/schemify.xsl");
						log.fine("loading stylesheet from url=" + stylesheetUrl);
						Source xslSource = new StreamSource(stylesheetUrl.openStream());

						// parse the generated xml with a namespace aware,
						// non-validating parser
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						spf.setValidating(false);
						SAXParser sp = spf.newSAXParser();
						XMLReader xmlr = sp.getXMLReader();

						// The generated XML is read with a namespace-aware parser so the
						// stylesheet sees each element's namespace.
						final Source xmlSource = new SAXSource(xmlr, new InputSource(is));

						// Create transformer factory
						TransformerFactory tf = TransformerFactory.newInstance();

						Transformer t = tf.newTransformer(xslSource);

						StreamResult sr = new StreamResult(baos);
						pd.setStatus("transforming", progress++);
						t.transform(xmlSource, sr);
						baos.close();
					} catch (Exception e) {
						exceptionHolder.add(e);
					} finally {
						// Disposing in finally closes the progress dialog on success and on
						// failure alike.
						pd.dispose();
					}
				}
			};
			pd.showWhileRunning(t);

			if (exceptionHolder.size() > 0)
				throw (Exception) exceptionHolder.get(0);

			// Callers read baos right after showWhileRunning, so that call must not return before
			// the worker has finished.
			return baos.toByteArray();
		} catch (Exception e) {
			log.log(Level.WARNING, "couldn't generate source", e);
			throw new CannotGenerateXmlException(e.getMessage());
		}
	}

	private void showDialog(final String s) {
		final TextDialog monitor = new TextDialog(documentView, "jscheme");
		monitor.setLocationRelativeTo(documentView);
		// The text is set and the dialog made visible on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				monitor.setText(s);
				monitor.setVisible(true);
			}
		});
	}

	private void showSrc() throws CannotGenerateXmlException {
		String enc = "UTF-8";
		try {
			// getXmlRoot is the source of the CannotWriteException handled below, since
			// generateSource declares only CannotGenerateXmlException.
			String javaString = new String(generateSource(documentView.getTextGrid().getXmlRoot()), "UTF-8");

			// prefix each line of the generated source with its line number
			Pattern p = Pattern.compile("^.*$", Pattern.MULTILINE);
			// With MULTILINE, each find yields one line without its terminator; for example
			// "a\nb\n" gives "a" and "b", which are rendered as "1    a\n2    b\n".
			Matcher m = p.matcher(javaString);
			StringBuffer sb = new StringBuffer();
			int i = 1;
			while (m.find()) {
				sb.append(getMarginText(i++) + m.group() + "\n");
			}
			showDialog(sb.toString());
		} catch (UnsupportedEncodingException e2) {
			// The failure is only logged, so the user sees no dialog in this case.
			log.severe("unsupported encoding=" + e2 + " wtf? coding is " + enc);
		} catch (CannotWriteException e31) {
			log.log(Level.WARNING, "CannotWriteException", e31);
			throw new CannotGenerateXmlException("couldn't create xml root");
		}
	}

	/**
	 * Line numbers with five or more digits get no padding, so 12345 runs straight into the line
	 * text.
	 */
	int marginWidth = 5;

	/**
	 * Left-aligns the number and pads it with trailing spaces up to marginWidth; 7 becomes "7    "
	 * and 123 becomes "123  ".
	 */
	private String getMarginText(int lineNumber) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf(lineNumber));
		while (sb.length() < marginWidth)
			sb.append(' ');
		return sb.toString();
	}

	private File generateSchemeFile() throws CannotWriteException, CannotGenerateXmlException, IOException {
		File f;
		try {
			String javaString = new String(generateSource(documentView.getTextGrid().getXmlRoot()), "UTF-8");
			// An empty extension is passed, so the file takes the bare derived name; see
			// getOutputFile.
			f = getOutputFile("");
			IoFunctions.getInstance().writeFile(f, javaString.getBytes());
			log.fine("wrote to file=" + f);

			return f;
		} catch (UnsupportedEncodingException e2) {
			throw new CannotWriteException("UTF-8 is unsupported(!)");
		}

	}

	private Action genSrc = new AbstractAction("generate scheme file") {
		public void actionPerformed(ActionEvent ae) {

			try {
				// Catches every exception, logs it and reports it in a dialog, so nothing
				// propagates to the event thread.
				generateSchemeFile();
			} catch (Exception e1) {
				log.log(Level.WARNING, "generate jsp file", e1);
				JOptionPane.showMessageDialog(documentView, "couldn'tgenerate .java file: " + e1, "generate .java file",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	};
	/**
	 * generates the scheme file and runs it with the configured command
	 */
	Action runAction = new AbstractAction("run!") {

		/**
		 * the last user-set args that the user provided, just a convenience so i
		 * don't have to retype on repeated calls.
		 */
		String args;

		public void actionPerformed(ActionEvent e) {
			try {
				// Each run writes the scheme file again from the current document before anything
				// is executed.
				File f = generateSchemeFile();
				// On a failed command, handleException shows the numbered generated source so the
				// user can inspect it.
				ExternalProsecutor externalProsecutor = new ExternalProsecutor(documentView, "scheme", true) {

					/**
					 * shows the generated scheme file so it can be perused in
					 * case of error
					 */
					public boolean handleException(String cmd, int returnCode) {
						try {
							showSrc();
						} catch (CannotGenerateXmlException e) {
							log.log(Level.WARNING, "couldn't showSrc", e);
						}
						return false;
					}
				};
				String cmd = scheme.getValue();
				// For example, the default command ending in "jscheme_6_1.jar ${FILENAME}" becomes
				// "... jscheme_6_1.jar /path/prog" for a document prog.tscape.
				cmd = ralveria.gui.Variable.replace(cmd, FILENAME_GLOB, f.getAbsolutePath());
				// The previous entry is offered as the default; a null result means the dialog was
				// cancelled.
				args = JOptionPane.showInputDialog(documentView, "enter any commandline args", args);
				// cancelled: nothing runs
				if (args == null) return;

				// The space is always added, so empty args leave a trailing space on the command.
				cmd = cmd + " " + args;
				log.fine("executing: " + cmd);
				// The whole command line is passed as a single array element.
				externalProsecutor.execute(new String[] { cmd }, null);

			} catch (Exception e2) {
				log.log(Level.WARNING, "run", e2);
				JOptionPane.showMessageDialog(documentView, "couldn'trun: " + e2, "run", JOptionPane.ERROR_MESSAGE);
			}

		}
	};

	/**
	 * get the output file for the current document with the given extension.
	 * 
	 * @param extension
	 * @return a writeable output file next to the document, or in the temp
	 *         directory if the document has no file
	 */
	protected File getOutputFile(String extension) {
		File outputfile;
		File dFile = documentView.getDocumentFile();
		if (dFile == null) { // there is no original file.
			// With no document file, the base name "output" is used in the system temp directory.
			File workingDir = new File(System.getProperty("java.io.tmpdir"));
			outputfile = IoFunctions.getInstance().getWriteableFileOrCounterpart(workingDir, "output", extension);
		} else {
			// get proposed output file name
			String name = dFile.getName().replaceAll("\\.tscape", "");
			log.fine("name=" + name);
			// Every ".tscape" occurrence is removed (the dot is escaped in the regex), so
			// "prog.tscape" yields "prog" in the document's own directory.
			outputfile = IoFunctions.getInstance().getWriteableFileOrCounterpart(dFile.getParentFile(), name, extension);
		}
		return outputfile;
	}

	/**
	 * Used only while no value is stored under the key: runs the jar in the settings directory's
	 * plugins/jscheme folder on the generated file.
	 */
	Variable scheme = new Variable("scheme", "ralveria.plugins.jscheme.scheme", "java -jar "
			+ IoFunctions.getInstance().getSettingsDir().getAbsolutePath() + "" + File.separator
			+ "plugins" + File.separator + "jscheme" + File.separator
			+ "jscheme_6_1.jar" + " " + FILENAME_GLOB);

	/**
	 * A named command setting kept in the shared preferences under propKey, falling back to
	 * defaultVal when nothing is stored.
	 */
	private class Variable {
		private String name;
		private String propKey;
		private String defaultVal;

		public Variable(String name, String propKey, String defaultVal) {
			this.defaultVal = defaultVal;
			this.name = name;
			this.propKey = propKey;
		}

		public String getValue() {
			// A stored value takes precedence over the default, including an empty string the user
			// has entered.
			String s = prefs.get(propKey, defaultVal);
			log.fine("name=" + name + " propKey=" + propKey + " defaultVal=" + defaultVal + " val=" + s);
			return s;
		}

		public boolean isEmpty() {
			String s = getValue();
			// True for null or whitespace-only values.
			return s == null || "".equals(s.trim());
		}

		public Action getSetAction() {
			Action action = new AbstractAction("edit " + name) {

				public void actionPerformed(ActionEvent e) {
					// The prompt is prefilled with the current effective value, which may be the
					// default.
					String value = Variable.this.getValue();
					log.fine("valuef=" + value);
					String cp = JOptionPane.showInputDialog(documentView, "enter value for " + name + "\n"
							+ "the value is stored with your user preferences\n" + "and will be used globally\n"
							+ "use " + FILENAME_GLOB + " to represent the generated scheme file", value);
					// Cancelling leaves the stored preference unchanged.
					if (cp == null)
						return;
					prefs.put(propKey, cp);
				}
			};
			return action;
		}
	}
}
