/*
 * Adds an "html" menu, shortcuts and status-bar hints to a document window, and turns the window's
 * XML content into an XHTML string. That string is saved as an HTML file, opened in a browser,
 * shown in a dialog, or handed to a converter plugin for PDF or RTF output, which an external
 * viewer command then opens. install must run first: it stores the window in documentView,
 * registers this decorator and the root element descriptor, and builds the menu. uninstall
 * reverses those steps using the saved menu and status text. The PDF, RTF and browse actions run
 * on new threads, call autoSave first, and report errors on the event thread. The import actions
 * turn an HTML or plain-text file into a JDOM tree and insert it into an empty window or a new
 * one.
 */
package ralveria.plugin.xhtml;

import com.Ostermiller.util.Browser;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import ns.gui.ProgressDialog;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.tidy.Tidy;

import ralveria.DocumentViewDecorator;
import ralveria.Html2pdfConverter;
import ralveria.InstallException;
import ralveria.gui.DocWindow;
import ralveria.gui.FileChooser;
import ralveria.gui.FileDialog;
import ralveria.gui.TextDialog;
import ralveria.gui.TextGrid;
import ralveria.gui.UserCancelledException;
import ralveria.gui.UserInterface;
import ralveria.gui.Variable;
import ralveria.io.AutoSaver;
import ralveria.io.CannotWriteException;
import ralveria.io.ExternalInProsecutor;
import ralveria.io.IoFunctions;
import ralveria.plugin.itext.CannotProcessDocumentException;
import ralveria.plugin.itext.InvalidStyleSheetException;
import ralveria.pluginservice.PluginException;
import ralveria.pluginservice.PluginManager;
import ralveria.schema.ElementDescriptor;

/**
 * plugin for dtp, exporting to HTML, PDF or RTF file formats.
 *
 */
public class XhtmlPlugin implements DocumentViewDecorator {

	/**
	 * Per-user preferences node for this package; both viewer-command Variables below keep their
	 * values in it.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(XhtmlPlugin.class);
	private static Logger log = Logger.getLogger(XhtmlPlugin.class.getName());
	protected DocWindow documentView;
	protected String prevStatusText;
	/**
	 * Converter cached by getPdfConverter and shared by PDF and RTF generation; it is set back to
	 * null whenever no stylesheet is chosen, so a fresh, unconfigured converter is fetched.
	 */
	private Html2pdfConverter xpdf;
	private static File workingDirectory;
	static {
		// Per-user directory under the JVM temp dir, named from the class name, ".working." and
		// the user name; for user "ann" that is "ralveria.plugin.xhtml.XhtmlPlugin.working.ann".
		workingDirectory = new File(
			System.getProperty("java.io.tmpdir"), 
 			XhtmlPlugin.class.getName()+".working" + "."+
				System.getProperty("user.name") );
	}

	/**
	 * Viewer command for PDF output; generateCommand fills ${WORKINGDIR} and ${FILENAME} with the
	 * output file's directory and name. getDefaultValue chooses per platform: Windows opens the
	 * file through cmd.exe, Mac keeps the constructor's default, and other systems run acroread.
	 */
	static Variable pdfV = new Variable(prefs, "pdf", 
		"pdf_view_cmd", "/usr/bin/open -a /Applications/Preview.app ${WORKINGDIR}/${FILENAME}") {
		public String getDefaultValue() {
			if(isWindows()) {
				return "cmd.exe /C \"${WORKINGDIR}\\${FILENAME}\" &";
			} else if(isMac()) {
				return super.getDefaultValue();    
			} else {
				return "/usr/X11R6/bin/acroread ${WORKINGDIR}/${FILENAME}";
			}
		}
	};
	/**
	 * Viewer command for RTF output, with the same placeholders and per-platform defaults as pdfV;
	 * on Mac the default is the plain open command given to the constructor.
	 */
	static Variable rtfV = new Variable(prefs, "rtf", 
		"rtf_view_cmd", "/usr/bin/open ${WORKINGDIR}/${FILENAME}") {
		public String getDefaultValue() {
			if(isWindows()) {
				return "cmd.exe /C \"${WORKINGDIR}\\${FILENAME}\" &";
			} else if(isMac()) {
				return super.getDefaultValue();    
			} else {
				return "/usr/X11R6/bin/acroread ${WORKINGDIR}/${FILENAME}";
			}
		}
	};
	/**
	 * The import actions use this to give a newly created window its own plugin instance.
	 */
	public Object newInstance() {
		return new XhtmlPlugin();
	}

	/**
	 * When true, getHtmlString builds the document without the XHTML 1.0 Strict DOCTYPE.
	 */
	protected boolean omitDoctypeDeclaration = false;

	/**
	 * Created by install and removed from the menu bar by uninstall.
	 */
	JMenu menu;

	/**
	 *
	 * @throws CannotWriteException if there are any problems generating the HTML
	 */

	protected String getHtmlString() throws CannotWriteException {
		// The raw format writes text and whitespace as they are in the tree; the UTF-8 encoding
		// matches the charset forced into the Content-Type meta below.
		Format format = Format.getRawFormat();
		return getHtmlString(format, "UTF-8");
	}
	/**
	 * Serializes the text grid's XML root after it passes through XhtmlPreprocessor, with the
	 * given format and encoding. The format object is changed in place by setEncoding.
	 */
	protected String getHtmlString(Format format, String encoding) throws CannotWriteException {
		format.setEncoding(encoding);
		XMLOutputter xmlo = new XMLOutputter(format);
		Element rootEl = documentView.getTextGrid().getXmlRoot();
		rootEl = new XhtmlPreprocessor(rootEl).process();

		List children = rootEl.getChildren();
		log.fine("children="+children);
		// With exactly one child, that child, such as a user-written html element, becomes the
		// document root; detach is needed because JDOM refuses to put an element that still has a
		// parent into a new Document.
		if(children.size() == 1) {
			if(children.size() == 1) {
				log.info("using user-defined html element as root of generated document instead of default html root");
				rootEl = (Element) children.get(0);
				rootEl.detach();
			}
		}
		// Only a head element in the XHTML namespace is examined, and only meta children in that
		// same namespace.
		Namespace xhtmlns = Namespace.getNamespace(XhtmlPlugin.XHTML_NAMESPACE);
		Element el = rootEl.getChild("head", xhtmlns);
		if(el != null) {
			List metas = el.getChildren("meta", xhtmlns);
			for (Iterator iterator = metas.iterator(); iterator.hasNext();) {
				Element meta = (Element)iterator.next();
				// A Content-Type meta whose content differs is rewritten to UTF-8 so it agrees
				// with the XML declaration; other meta elements are left alone.
				if("Content-Type".equals(meta.getAttributeValue("http-equiv"))) {
					if(!"text/html; charset=UTF-8".equals(meta.getAttributeValue("content"))) {
						log.info("found /html/head/meta/@http-equiv='Content-Type' "+
							"@content='"+meta.getAttributeValue("content")+"' " +
							"setting to 'text/html; charset=UTF-8' since xml decl uses that charset");
						meta.setAttribute("content", "text/html; charset=UTF-8");
					}
				}
			}
		}
		Document doc = omitDoctypeDeclaration ?
				new Document(rootEl) :
			new Document(rootEl, 
				new DocType("html",
					"-//W3C//DTD XHTML 1.0 Strict//EN",
					"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
		return xmlo.outputString(doc);
	}

	/**
	 * Undoes install: clears the decorator, removes the buttons listed in toolbarItems and the
	 * html menu, and restores the status text saved by install.
	 */
	public void uninstall() throws InstallException {
		documentView.setDecorator(null, null);
		for (Iterator iterator = toolbarItems.iterator(); iterator.hasNext();) {
			JButton b = (JButton) iterator.next();
			documentView.getToolbar().remove(b);
		}
		documentView.getJMenuBar().remove(menu);
		documentView.setStatusText(prevStatusText);
	}
	List menuItems = new ArrayList();
	List toolbarItems = new ArrayList();
	public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
	public static final String NAMESPACE = "http://ralveria/plugin/xhtml";

	public void install(DocWindow docWindow) throws
			InstallException {
		documentView = docWindow;

		// Registers this plugin as the window's decorator under the key "xhtml"; uninstall clears
		// it with nulls.
		docWindow.setDecorator("xhtml", this);

		TextGrid textGrid = docWindow.getTextGrid();

		String schemaPath = "/baseschema.xml";

		// Loads the bundled schema from the classpath; loadElementDescriptors also adds its
		// descriptors to the text grid, and returns an empty list if reading or parsing fails.
		Collection eds = loadElementDescriptors(schemaPath, textGrid);

		/**
		 * in this, we don't want to use default html element descriptor, so
		 * use the one from the schema
		 *
		 */
		ElementDescriptor rootEd = null;

		// If several descriptors are named "html", the last one found wins.
		for (Iterator iterator = eds.iterator();
			 iterator.hasNext();) {
			ElementDescriptor ed = (ElementDescriptor) iterator.next();
			if("html".equals(ed.getName())) {
				rootEd = ed; 
			}
		}
		// Falls back to a bare descriptor in the XHTML namespace when the schema has no html entry
		// or could not be loaded.
		if(rootEd == null) {
			log.warning("html elementdescriptor not found, using default html; may not have right prefixes etc.");
			rootEd = new ElementDescriptor("html", XHTML_NAMESPACE);
		}


		textGrid.setRootElementDescriptor(rootEd);


		menu = new JMenu("html");

		menu.add(genHtml);
		menu.add(showInBrowser);
		menu.add(genPdf);
		menu.add(genRtf);
		menu.add(showSource);
		menu.add(new JSeparator()); 

		menu.add(importHtml);
		menu.add(importText);
		
		menu.add(new JSeparator()); 

		// Adds one menu item per viewer-command Variable so the user can edit the PDF and RTF
		// commands.
		Variable[] vars = { pdfV, rtfV };
		for(int i = 0; i < vars.length; i++) {
			Variable var = vars[i];
			menu.add(var.getSetAction(documentView));
		}

		docWindow.getJMenuBar().add(menu);

		// Binds the platform menu-shortcut modifier plus U to PDF generation and plus Y to
		// browsing.
		docWindow.installAction(genPdf, KeyEvent.VK_U,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
			(String) genPdf.getValue(Action.NAME));

		docWindow.installAction(showInBrowser, KeyEvent.VK_Y,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
			(String) showInBrowser.getValue(Action.NAME));


		String metaName = DocWindow.getMetaName();
		// The old status text is kept so uninstall can restore it; the new hints are appended
		// after tab separators.
		prevStatusText = docWindow.getStatusText();
		docWindow.setStatusText(prevStatusText +"\t" +
			metaName + "+Y=" + showInBrowser.getValue(Action.NAME) + "\t" +
			metaName + "+U=" + genPdf.getValue(Action.NAME));

		docWindow.invalidate();
		docWindow.repaint();
	}

	/**
	 * Reads every child of the resource's root element as an ElementDescriptor and adds them all
	 * to the text grid only after all have been read. A missing resource raises InstallException.
	 * IO or parse errors are logged and give an empty list, leaving the grid unchanged.
	 */
	protected Collection loadElementDescriptors(String resource, TextGrid textGrid) throws
			InstallException {
		try {
			URL url = getClass().getResource(resource);
			log.fine("url="+url);
			if(url == null) {
				throw new InstallException("resource not found url=" + resource);
			}
			Document doc = 	new SAXBuilder().build(url.openStream());
			List els = doc.getRootElement().getChildren();
			Collection eds = new ArrayList();
			for (Iterator iterator = els.iterator(); iterator.hasNext();) {
				Element el =
					(Element) iterator.next();
				ElementDescriptor ed = ElementDescriptor.readDescriptorJdomElement(el);
				eds.add(ed);
			}
			Collection elementDescriptors = eds;
			textGrid.addElementDescriptors(elementDescriptors);
			if(log.isLoggable(Level.FINEST)) {
				log.finest("loaded elementDescriptors= " + elementDescriptors);
			}
			return elementDescriptors;
		} catch (IOException e) {
			log.log(Level.WARNING, "couldn't load eds", e);
		} catch (JDOMException e) {
			log.log(Level.WARNING, "couldn't load eds", e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Generates an RTF file on a background thread: saves or prompts via autoSave, lets the user
	 * pick an optional stylesheet, converts, then launches the RTF viewer command.
	 */
	private Action genRtf = new AbstractAction("generate RTF file") {
		// starting location for the stylesheet chooser
		File configFile = null;

		public void actionPerformed(ActionEvent ae) {
			new Thread(new Runnable() {
				public void run() {
					// autoSave returns true when the user cancelled, so nothing is generated.
					if(autoSave()) { return; }

					String mess = null;
					try {
						FileDialog fd = new FileDialog(documentView);
						File startFile;
						if(configFile != null) {
							startFile = configFile;
						} else {
							// With no remembered location, the chooser starts in itext_stylesheets
							// under the settings directory, creating it if needed. If creation
							// fails, the start location is null.
							File file = new File(IoFunctions.getInstance().getSettingsDir(), "itext_stylesheets");
							if (!file.exists()) {
								boolean mkdirs = file.mkdirs();
								if(!mkdirs) {
									log.warning("couldn't create direcotry="+file);								
									startFile = null;
								} else {
									startFile = file;
								}
							} else {
								startFile = file;
							}
						}
						File chosenConfigFile = fd.showGetFile("choose an XHTML to iText stylesheet (or cancel to use defaults)", startFile);
						InputStream configStream =  null;
						// When no file is chosen, configStream stays null and generateRtfFile
						// falls back to a default converter.
						if(chosenConfigFile != null) {
							configStream = new FileInputStream(chosenConfigFile);
						}
						File outputfile = generateRtfFile(configStream);
						if(configStream != null ) {
							try {
								configStream.close();
							} catch (IOException e) {
								log.warning("couldn't close configStream: " + e);
							}
						}
						File workingDir = outputfile.getParentFile();

						// The viewer command is built from the output file's directory and name,
						// with an empty third argument.
						String pdfCmd = rtfV.generateCommand(workingDir, outputfile.getName(), "");

						documentView.flashMessage("spawning RTF viewer...", 2000);
						ExternalInProsecutor en = new ExternalInProsecutor(pdfCmd,
								60000);
						en.execute();

						// A successful run returns here; every caught failure falls through to the
						// error dialog below.
						return;
					} catch (ExternalInProsecutor.ExternalProcessException e) {
						log.log(Level.WARNING, "error executing external processScriptElement", e);
						mess =
								"couldn't show RTF: " + e.getMessage() + "\n" +
								"stdOut=" + e.getStdOut() + "\n" +
								"stdErr=" + e.getStdErr();
					} catch (InvalidStyleSheetException e) {
						mess = "couldn't parse stylesheet: "+e.getMessage();
					} catch (Exception e) {
						log.log(Level.WARNING, "couldn't genrtf", e);
						mess = "couldn't generate RTF: " + e;
					}
					// Copied into a final local so the runnable can read it; the dialog is shown
					// on the event thread because this code runs on a worker thread.
					final String message = mess;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							documentView.interruptWithMessage(message, UserInterface.MESSAGETYPE_ERROR);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Same flow as genRtf, but generates a PDF and uses the pdfV viewer command.
	 */
	private Action genPdf = new AbstractAction("generate PDF file") {
		// starting location for the stylesheet chooser
		File configFile = null;

		public void actionPerformed(ActionEvent ae) {
			new Thread(new Runnable() {
				public void run() {
					if(autoSave()) { return; }

					String mess = null;
					try {
						FileDialog fd = new FileDialog(documentView);
						File startFile;
						if(configFile != null) {
							startFile = configFile;
						} else {
							// Default stylesheet start directory, created on first use; null is
							// passed to the chooser when mkdirs fails.
							File file = new File(IoFunctions.getInstance().getSettingsDir(), "itext_stylesheets");
							if (!file.exists()) {
								boolean mkdirs = file.mkdirs();
								if(!mkdirs) {
									log.warning("couldn't create direcotry="+file);								
									startFile = null;
								} else {
									startFile = file;
								}
							} else {
								startFile = file;
							}
						}
						File chosenConfigFile = fd.showGetFile("choose an XHTML to iText stylesheet (or cancel to use defaults)", startFile);
						InputStream configStream =  null;
						if(chosenConfigFile != null) {
							configStream = new FileInputStream(chosenConfigFile);
						}
						// A null configStream makes generatePdfFile discard the cached converter
						// and use defaults.
						File outputfile = generatePdfFile(configStream);
						if(configStream != null ) {
							try {
								configStream.close();
							} catch (IOException e) {
								log.warning("couldn't close configStream: " + e);
							}
						}
						File workingDir = outputfile.getParentFile();

						String pdfCmd = pdfV.generateCommand(workingDir, outputfile.getName(), "");

						documentView.flashMessage("spawning PDF viewer...", 2000);
						ExternalInProsecutor en = new ExternalInProsecutor(pdfCmd,
								60000);
						en.execute();

						return;
					} catch (ExternalInProsecutor.ExternalProcessException e) {
						log.log(Level.WARNING, "error executing external processScriptElement", e);
						mess =
								"couldn't show PDF: " + e.getMessage() + "\n" +
								"stdOut=" + e.getStdOut() + "\n" +
								"stdErr=" + e.getStdErr();
					} catch (InvalidStyleSheetException e) {
						mess = "couldn't parse stylesheet: "+e.getMessage();
					} catch (Exception e) {
						log.log(Level.WARNING, "couldn't genpdf", e);
						mess = "couldn't generate PDF: " + e;
					}
					final String message = mess;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							documentView.interruptWithMessage(message, UserInterface.MESSAGETYPE_ERROR);
						}
					});
				}
			}).start();
		}
	};

	/**
	 *
	 * @return true if caller should abort
	 */

	private boolean autoSave() {
		AutoSaver saver = documentView.getAutoSaver();
		if(saver != null) {
			saver.save();
		} else {
			log.warning("cannot autosave prior to generate file as user has not saved file... prompting");
			int choice = documentView.promptUser("save before generating file?\n\ty=yes [default]\n\tn=no\n\tESC=cancel",
				new char[] { 'y', 'n'}, 0);
			if (choice == -1) {
				return true;
			}

			if (choice == 0) {
				if (!documentView.saveOffEdt()) {
					log.info("docFile is null, presumably user cancelled save dialog after choosing 'YES', exiting action");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs on the event thread; genHtmlOutFile remembers the last file written so the save dialog
	 * offers it again next time.
	 */
	private Action genHtml = new AbstractAction("generate HTML file") {
			File genHtmlOutFile = null;
			public void actionPerformed(ActionEvent ae) {
				try {
					// The first time, the dialog suggests the default output file from
					// getOutputFile.
					File outputfile = genHtmlOutFile == null ?
							getOutputFile(".html") : genHtmlOutFile;

					FileChooser chooser = new FileChooser();
					chooser.setSelectedFile(outputfile);
					int saveDialog = chooser.showSaveDialog(documentView);
					// Any result other than APPROVE_OPTION from the save dialog aborts without writing.
					if(saveDialog != JFileChooser.APPROVE_OPTION) {
						return;
					}
					if(outputfile == null) {
						return;
					}
					outputfile = chooser.getSelectedFile();
					if(outputfile == null) {
						return;
					}

					// The string is written as UTF-8 bytes, matching the encoding declared by
					// getHtmlString.
					String html = getHtmlString();
					log.fine("outputfile=" + outputfile);					
					
					IoFunctions.getInstance().writeFile(outputfile, html.getBytes("UTF-8"));
					genHtmlOutFile = outputfile;
					log.info("generated outputfile=" + outputfile);
				} catch (Exception e) {
					log.log(Level.WARNING, "generate HTML file", e);
					documentView.interruptWithMessage("couldn't"+
						"generate HTML file: "+e, UserInterface.MESSAGETYPE_ERROR);
				}
			}
	};
	

	/**
	 * Writes the HTML beside the document, or in the temp dir if it is unsaved, and opens it in a
	 * browser on a background thread; Browser.init runs only on the first use, tracked by
	 * browserInited.
	 */
	Action showInBrowser = new AbstractAction("browse") {
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
							public void run() {
								if(autoSave()) { return; }
								documentView.flashMessage("spawning browser...", 2000);
								try {
									File outputfile = generateHtmlFile();

									URL url = outputfile.toURL();
									if(!browserInited) {
										Browser.init();
										browserInited = true;
									}

									Browser.displayURL(url.toString());
								} catch (final Exception e) {
									log.log(Level.WARNING, "couldn't showInBrowser", e);
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											documentView.interruptWithMessage("couldn't "+
												"showInBrowser: "+e, UserInterface.MESSAGETYPE_ERROR);
										}
									});
								}
							}
						}).start();
			}
		};
	/**
	 * Builds the XHTML on the event thread and shows it in a text dialog; generation errors are
	 * reported instead.
	 */
	Action showSource = new AbstractAction("show source...") {
		public void actionPerformed(ActionEvent e) {
			try {
				showDialog(getHtmlString());
			} catch (CannotWriteException e1) {
				documentView.interruptWithMessage("couldn't generate source: " 
					+ e1.getMessage(),
					UserInterface.MESSAGETYPE_ERROR);
			}
		}
	};

	/**
	 * The dialog is constructed on the calling thread, but its text is set and it is shown later
	 * on the event thread.
	 */
	private void showDialog(String text) {
		final TextDialog monitor = new TextDialog(documentView, "latex");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				monitor.setText(text);
				monitor.setVisible(true);
			}
		});
	}

	/**
	 * Unlike genHtml, no dialog is shown; the file goes wherever getOutputFile chooses.
	 */
	private File generateHtmlFile() throws CannotWriteException, IOException {
		File outputfile = getOutputFile(".html");
		String html = getHtmlString();
		log.fine("outputfile=" + outputfile);
		IoFunctions.getInstance().writeFile(outputfile, html.getBytes("UTF-8"));
		log.info("generated outputfile=" + outputfile);
		return outputfile;
	}

	/**
	 * Converts the XHTML into a PDF held in memory, passing the converter the output file's
	 * directory, then writes the bytes to the output file. A given stylesheet configures the
	 * cached converter, which keeps that setup until a run without a stylesheet resets it.
	 */
	private File generatePdfFile(InputStream configStream)
			throws
			CannotWriteException, IOException, JDOMException,
			CannotProcessDocumentException, UserCancelledException,
			PluginException, InvalidStyleSheetException {
		File outputfile = getOutputFile(".pdf");
		String html = getHtmlString();
		log.fine("outputfile=" + outputfile);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Without a stylesheet a fresh converter with the defaults is used.
		if(configStream == null) {
			this.xpdf = null;
		}
		// Local copy of the cached converter; after the reset above this is a newly fetched
		// instance.
		Html2pdfConverter xpdf = getPdfConverter();

		if(configStream != null) {
			xpdf.configure(configStream);
		}

		xpdf.writePdf(html.getBytes("UTF-8"), baos, outputfile
							 .getParentFile());

		IoFunctions.getInstance().writeFile(outputfile, baos.toByteArray());
		log.info("generated outputfile=" + outputfile);

		return outputfile;
	}
	/**
	 * Same steps as generatePdfFile, but the shared converter writes RTF and the file gets an .rtf
	 * extension.
	 */
	private File generateRtfFile(InputStream configStream)
			throws
			CannotWriteException, IOException, JDOMException,
			CannotProcessDocumentException, UserCancelledException,
			PluginException, InvalidStyleSheetException {
		File outputfile = getOutputFile(".rtf");
		String html = getHtmlString();
		log.fine("outputfile=" + outputfile);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(configStream == null) {
			this.xpdf = null;
		}
		Html2pdfConverter xpdf = getPdfConverter();
		if(configStream != null) {
			xpdf.configure(configStream);
		}

		xpdf.writeRtf(html.getBytes("UTF-8"), baos, outputfile
							 .getParentFile());

		IoFunctions.getInstance().writeFile(outputfile, baos.toByteArray());
		log.info("generated outputfile=" + outputfile);

		return outputfile;
	}

	/**
	 * Fetches the converter once from PluginManager by the given class name and "itext", then
	 * reuses it. A plugin that is not an Html2pdfConverter fails at the cast.
	 */
	private Html2pdfConverter getPdfConverter() throws PluginException, UserCancelledException {
		if(xpdf == null) {
			PluginManager manager = PluginManager.getInstance();
			
			Object instance = manager.getInstance(documentView, 
				"ralveria.plugin.itext.Html2pdf", "itext");
			log.info("instance="+instance+" class="+instance.getClass());
			xpdf = (Html2pdfConverter) instance;
		}
		return xpdf;
	}


	/**
	 * Uses the document's directory, or the JVM temp dir when the document has never been saved.
	 * Directory, base name and extension go to getWriteableFileOrCounterpart, and its choice is
	 * returned.
	 */
	protected File getOutputFile(String extension) {
		File dFile = documentView.getDocumentFile();
		String name = getOutputFileName("", "output");
		File outputfile;
		if (dFile == null) {
			File workingDir = new File(System.getProperty("java.io.tmpdir"));
			outputfile = IoFunctions.getInstance().getWriteableFileOrCounterpart(workingDir, name, extension);
		} else {
			log.fine("name=" + name);
			outputfile = IoFunctions.getInstance().getWriteableFileOrCounterpart(dFile.getParentFile(), name, extension);
		}
		return outputfile;
	}

	/**
	 * An unsaved document gets defaultName. Otherwise every ".tscape" in the file name is replaced
	 * by suffix: "notes.tscape" with "" gives "notes", and "a.tscape.bak" gives "a.bak".
	 */
	private String getOutputFileName(String suffix, String defaultName) {
		File dFile = documentView.getDocumentFile();
		if (dFile == null) {
			return defaultName;
		} else {
			return dFile.getName().replaceAll(
					"\\.tscape",
					suffix);
		}
	}

	private void preprocessXml(Element xmlRoot) {
	}
	
	/**
	 * Imports an HTML file chosen from the home directory. Tidy parses it in XHTML mode to a W3C
	 * DOM, which goes through JDOM and is reparsed, then inserted into the target window on a
	 * worker thread, while a modeless progress dialog shows the steps.
	 */
	Action importHtml = new AbstractAction("import html file...") {
		public void actionPerformed(ActionEvent e) {
			try {
				FileChooser chooser = new FileChooser();
				File docDir = new File(System.getProperty("user.home"));
				chooser.setCurrentDirectory(docDir);
				int rval = chooser.showOpenDialog(documentView);
				if(rval == JFileChooser.APPROVE_OPTION) {
					final File f = chooser.getSelectedFile();
					DocWindow dw;
					// An empty document is filled in place; otherwise a new window is created with
					// its own installed plugin instance.
					if(documentView.getTextGrid().getDocumentLength() == 0) {
						dw = documentView;
					} else {
						// create a view, with a plugin instance of its own
						dw = DocWindow.createDocumentView();
						((XhtmlPlugin) newInstance()).install(dw);
					}

					// The maximum of 3 matches the three setStatus calls in the worker.
					final ProgressDialog pd = new ProgressDialog(XhtmlPlugin.this.documentView, "importing html", 
						false, 3, new Dimension(400, 150));
					Thread worker = new Thread() {
						public void run() {
							try {
								
							int progress = 1;
							pd.setStatus("untangling html...", progress++);
							BufferedInputStream bufferedInputStream = null;
							try {
								bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
								org.w3c.dom.Document domDoc;
									Tidy tidy = new Tidy();
									tidy.setXHTML(true); 
									domDoc = tidy.parseDOM(bufferedInputStream, null);
	
									pd.setStatus("converting w3c dom to jdom dom...", progress++);

									DOMBuilder domBuilder = new DOMBuilder();

									Element jdomRoot = domBuilder.build(domDoc.getDocumentElement());
									// serialize and parse it back using jdom again
									ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
									// The raw format keeps the text, and the spaces between words
									// and inline elements, as they are.
									new XMLOutputter(Format.getRawFormat()).output(jdomRoot, bytesOut);
									
									// SAXBuilder(false) is non-validating, so the reparse does not
									// check the document against its DTD.
									SAXBuilder builder = new SAXBuilder(false);
									byte[] bytes = bytesOut.toByteArray();
									Document reparsed = builder.build(new ByteArrayInputStream(bytes));
									jdomRoot = reparsed.getRootElement();
	
									if(log.isLoggable(Level.FINEST)) {
										log.finest("jdomDoc="+new XMLOutputter(Format.getRawFormat()).outputString(jdomRoot));
									}
									// Inserted with false as the second argument, unlike the text
									// import, which uses the single-argument insertXml.
									pd.setStatus("loading xtml into doc...", progress++);

									dw.getTextGrid().insertXml(jdomRoot, false);
									dw.setTitle(f.getName() + " (imported html)");
									dw.setDocumentDirty(false);
									dw.show();
								} finally { 
									try {
										if(bufferedInputStream != null) {
											bufferedInputStream.close();
										}
									} catch (IOException e1) {
										log.warning("error closing inputstream: "+e1);
									}
								}
							} catch (final Exception e) {
								log.log(Level.WARNING, "couldn't import document", e);
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
											documentView.interruptWithMessage("cannot read document: "+e.getMessage(), UserInterface.MESSAGETYPE_ERROR);
										}
									});
							} finally {
								// The progress dialog is disposed whether the import succeeds or
								// fails.
								pd.dispose();
							}
						}
					};
					worker.start();
					pd.show();
				} 
			} catch (final InstallException e1) {
				log.log(Level.WARNING, "couldn't import document", e1);

				documentView.interruptWithMessage("cannot convert document: "+e1.getMessage(), UserInterface.MESSAGETYPE_ERROR);
			}
		}
	};
	

	/**
	 * Imports a plain-text file. Each non-blank line becomes text in an XHTML body inside a
	 * ralveria document root. One blank line between content lines becomes a br, and two or more
	 * start a p element.
	 */
	Action importText = new AbstractAction("import text document...") {
		public void actionPerformed(ActionEvent e) {
			try {
				FileChooser chooser = new FileChooser();
				File docDir = new File(System.getProperty("user.home"));
				chooser.setCurrentDirectory(docDir);
				if(chooser.showOpenDialog(documentView) == JFileChooser.APPROVE_OPTION) {
					final File f = chooser.getSelectedFile();
					DocWindow dw;
					if(documentView.getTextGrid().getDocumentLength() == 0) {
						dw = documentView;
					} else {
						// create a view, with a plugin instance of its own
						dw = DocWindow.createDocumentView();
						((XhtmlPlugin) newInstance()).install(dw);
					}

					final ProgressDialog pd = new ProgressDialog(XhtmlPlugin.this.documentView, "importing text", 
						false, 11, new Dimension(400, 150));
					Thread worker = new Thread() {
						public void run() {
							try {
							int progress = 1;
							pd.setStatus("importing text document...", ++progress);
							// Root element and docVersion attribute share the ralveria TextBlanket
							// namespace.
							Namespace textNs = Namespace.getNamespace("ralveria", "http://ralveria/gui/TextBlanket");
							Element rootElement = new Element("document", textNs);
							// The text import builds a ralveria document root with docVersion 1
							// that holds a single body element.
							rootElement.setAttribute("docVersion", "1", textNs);
							// body, p and br are XHTML's own elements.
							Namespace lns = Namespace.getNamespace("l", XHTML_NAMESPACE);
							Element documentElement = new Element("body", lns);
							rootElement.addContent(documentElement);
							
							LineNumberReader lnr = new LineNumberReader(new FileReader(f));
							try {
								long len = f.length();
								// One progress unit is a tenth of the file length; a 5000-byte
								// file gives 500. A file under 10 bytes gives 0, so every line
								// updates the dialog.
								int bytesPerUnitOfProgress = (int)(len / 10L);
								int totalRead = 0;
								int read = 0;

								String s;
    							// -1 indicates no content line processed yet
    							// 		(any blank lines before the first content line are ignored)
    							// 0 indicates last line was content
							    // >0 counts the blank lines since the last content line: 1 gives a break, more give a paragraph
							    int interveningLinefeeds = -1;
								// Trace for lines "a", "", "b", "", "", "c": text "a"; then br,
								// "\n", "b"; then p containing "c" followed by "\n". Blank lines
								// before the first content line, and after the last one, add
								// nothing.
								while((s = lnr.readLine()) != null) {
    								if(s.trim().length() > 0) {
										if(interveningLinefeeds == 1) {
    										documentElement.addContent(new Element("br", lns));
    										documentElement.addContent(new Text("\n"));
    										documentElement.addContent(new Text(s));
    									} else if(interveningLinefeeds > 1) {
    										Element pEl = new Element("p", lns);
    										documentElement.addContent(pEl);
    										pEl.addContent(new Text(s));
    	                                    // this newline is not signifcant since </p> tag already forces new line
    	                                    // but it makes the xml source legible
    										documentElement.addContent(new Text("\n"));
        								} else {
    										// Adjacent content lines are joined by a newline text
    										// node with no br.
    										if(interveningLinefeeds == 0)
    											documentElement.addContent(new Text("\n"));
    										documentElement.addContent(new Text(s));
    									}
    									interveningLinefeeds = 0;
								    } else {
								    	if(interveningLinefeeds > -1) {
								    		interveningLinefeeds++;
								    	}
								    }
									// Progress counts two per character and skips line
									// terminators, so a 40-character line adds 80.
									totalRead += s.length() * 2;
									read += s.length() * 2;
    								
									if(read >= bytesPerUnitOfProgress) {
										pd.setStatus("reading "+totalRead+" bytes of text", 
											progress++);
										read = 0;
									}
								}
							} finally {
								try { lnr.close(); } catch (IOException e1) {
									log.warning("error closing inputstream: "+e1);
								}
							}
							if(log.isLoggable(Level.FINEST)) {
								log.finest(new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(rootElement)));
							}
							// Inserted only after the file is fully read and closed; a read
							// failure leaves the window untouched.
							dw.getTextGrid().insertXml(rootElement);
							dw.setDocumentDirty(false);
							dw.setTitle(f.getName() + " (imported from text file)");
							dw.show();
							} catch (final Exception e) {
								log.log(Level.WARNING, "couldn't import document", e);
								SwingUtilities.invokeLater(new Runnable() {
	                                public void run() {
										documentView.interruptWithMessage("cannot read document: "+e.getMessage(), UserInterface.MESSAGETYPE_ERROR);
									}
								});
							} finally {
								pd.dispose();
							}
							
						}
					};
					worker.start();
					pd.show();
				} 
					
			} catch (InstallException e1) {
				log.log(Level.WARNING, "couldn't import document", e1);

				documentView.interruptWithMessage("cannot convert document: "+e1.getMessage(), UserInterface.MESSAGETYPE_ERROR);
			}
		}
	};

	private boolean browserInited;
}
