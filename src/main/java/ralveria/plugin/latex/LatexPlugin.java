/*
 * Adds LaTeX typesetting to a document window: install wires a toolbar button, a menu, a key
 * binding and a status hint into a DocWindow, and uninstall removes them again. Each output action
 * runs on its own thread. It exports the window's text grid as UTF-8 XML, turns that into LaTeX
 * source with the /latex.xsl stylesheet, and writes a numbered .tex file into a per-user temporary
 * folder. It then offers to save the document and hands a list of commands, built from
 * user-editable templates, to an ExternalProsecutor. The import actions work the other way: an
 * SGMLE file is converted by XSLT, or a plain text file by scanning its lines, into XML that goes
 * into an empty or new window. The command templates and the keep-output flag are static state
 * kept in shared preferences and read afresh on each run.
 */
package ralveria.plugin.latex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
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
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ralveria.DocumentViewDecorator;
import ralveria.InstallException;
import ralveria.gui.CannotGenerateXmlException;
import ralveria.gui.DocWindow;
import ralveria.gui.FileChooser;
import ralveria.gui.TextDialog;
import ralveria.gui.TextGrid;
import ralveria.gui.UserCancelledException;
import ralveria.gui.UserInterface;
import ralveria.gui.Variable;
import ralveria.io.AutoSaver;
import ralveria.io.CannotWriteException;
import ralveria.io.ExternalProsecutor;
import ralveria.io.IoFunctions;
import ralveria.io.JdomOutputter;
import ralveria.schema.ElementDescriptor;

/**
 * One instance decorates one DocWindow; documentView is set by install and read by every action,
 * so install must run before any action can fire.
 */
public class LatexPlugin implements DocumentViewDecorator {
	/**
	 * Preferences node shared by every instance; it holds the command templates and the
	 * keep-output flag, so a change made in one window is seen by all of them.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(LatexPlugin.class);
    private static Logger log = Logger.getLogger(LatexPlugin.class.getName());
    
    /**
     * Per-user folder under the system temp directory, named with the user name as a suffix; every
     * run passes it to getCleansedWorkingDir and writes its numbered .tex file into the folder
     * that call returns.
     */
    private static File workingDirectory = new File(System.getProperty("java.io.tmpdir"),
    		"ralveria.plugin.LatexPlugin.working."+System.getProperty("user.name"));
    
    /**
     * Command template for the LaTeX engine, carrying ${WORKINGDIR} and ${FILENAME} placeholders;
     * each caller passes generateCommand the working folder, the base name and the extension that
     * go with them.
     */
    static Variable latexV = new Variable(prefs,"latex","latexengine_cmd","/usr/local/teTeX/bin/powerpc-apple-darwin-current/pdflatex -interaction=nonstopmode ${WORKINGDIR}/${FILENAME}") {
    	// Chooses the default by platform: a Windows path with the engine and the file path in
    	// quotes, a /usr/bin path on other non-Mac systems, and the superclass default otherwise.
    	public String getDefaultValue() {
            if (isWindows()) return "\"C:\\texmf\\miktex\\bin\\pdflatex\" -interaction=nonstopmode \"${WORKINGDIR}\\${FILENAME}\"";    		
    		else if (!isMac()) return "/usr/bin/pdflatex -interaction=nonstopmode ${WORKINGDIR}/${FILENAME}";
            return super.getDefaultValue();
        }
    };
    
    
    /**
     * Template for opening the produced PDF; typeset builds it with the .pdf extension after three
     * engine runs.
     */
    static Variable pdfV = new Variable(prefs,"pdf","pdf_view_cmd","/usr/bin/open -a /Applications/Preview.app ${WORKINGDIR}/${FILENAME}") {
        public String getDefaultValue() {
            // On Windows, cmd.exe /C with just a quoted file path opens the file with the program
            // the system associates with .pdf.
            if (isWindows()) return "cmd.exe /C \"${WORKINGDIR}\\${FILENAME}\" &";
        	else if (!isMac()) return "/usr/X11R6/bin/acroread ${WORKINGDIR}/${FILENAME}";
            return super.getDefaultValue();
        }
    };
    
    /**
     * Template for the mail step; mail builds it with .pdf and mail RTF with .rtf, so the
     * attachment type depends on the action.
     */
    static Variable mailV = new Variable(prefs,"mail","mail_view_cmd","/usr/bin/open -a /Applications/Mail.app ${WORKINGDIR}/${FILENAME}") {
        public String getDefaultValue() {
        	// Windows gets an empty default here, so any mail command there has to be set by the
        	// user through the menu.
        	if (isWindows()) return "";
        	else if (!isMac()) return "/opt/kde3/bin/kmail ${WORKINGDIR}/${FILENAME}";
            return super.getDefaultValue();
        }
    };
    
    
    /**
     * Converter template from LaTeX source to RTF; the RTF actions build it with .tex, the file
     * the converter reads, and it has no per-platform override.
     */
    static Variable rtfV = new Variable(prefs,"rtf","latex2rtf_cmd","/usr/local/bin/latex2rtf ${WORKINGDIR}/${FILENAME}");
    
    /**
     * Template for opening the converted file; it is built with the .rtf extension so it names the
     * converter's output instead of the .tex input.
     */
    static Variable rtfViewV = new Variable(prefs,"rtf viewer","rtf_view_cmd","/usr/bin/open -a /Applications/TextEdit.app  ${WORKINGDIR}/${FILENAME}");
    
    
    /**
     * Window this instance decorates; it is set as the first step of install and used by every
     * action and dialog.
     */
    private DocWindow documentView;
    
    
    /**
     * Extension passed to the PDF viewer template by typeset.
     */
    public static final String pdfExtension = ".pdf";
    
    
    /**
     * Each window gets its own plugin, since the menu, toolbar items and documentView belong to
     * one instance; the import actions use this when they open a new window.
     */
    public Object newInstance() {
        return new LatexPlugin();
    }
    
    
    
    /**
     * Menu added to the window's menu bar by install and removed from it by uninstall.
     */
    JMenu menu;
    
    
   /**
    * Produces the window's content as XML bytes. The root element from the text grid is put in a
    * JDOM Document, passed to JdomLatexEscaper, and written as UTF-8 with raw formatting. A
    * CannotWriteException from the outputter becomes a CannotGenerateXmlException with the same
    * message. generateLatexSource calls this on its worker thread to get the input for the XSLT
    * step.
    */
   public InputStream getXmlInputStream() throws CannotGenerateXmlException,IOException {
       try {

			Element letterEl = documentView.getTextGrid().getXmlRoot();
			Document jd = new Document(letterEl);

			// The escaper is constructed on jd and not kept; whatever it does to the tree happens
			// before jd is written below.
			new JdomLatexEscaper(jd);

			// Raw format adds no indentation or line breaks, so the stylesheet sees the text
			// grid's spacing as it is.
			Format format = Format.getRawFormat();
			format.setEncoding("UTF-8");
			XMLOutputter xmlo = new XMLOutputter(format);

			JdomOutputter jo = new JdomOutputter(xmlo);
			return jo.getXmlInputStream(jd);

		} catch (CannotWriteException e) {
		    throw new CannotGenerateXmlException(e.getMessage());
		}

	}
    
	/**
	 * Reverses install in the same window: it clears the decorator, removes each toolbar button
	 * recorded in toolbarItems, removes the menu, restores the status text saved in prevStatusText
	 * and detaches the preference listener. Called before install, it would find documentView
	 * null.
	 */
	public void uninstall() throws InstallException {
		documentView.setDecorator(null,null);
        for (Iterator iterator = toolbarItems.iterator();
			iterator.hasNext();) {
            JButton jb= (JButton) iterator.next();
            documentView.getToolbar().remove(jb);
        }
        documentView.getJMenuBar().remove(menu);
        
        documentView.setStatusText(prevStatusText);
        prefs.removePreferenceChangeListener(keepOutputListener);
    }
   // Removed on uninstall and when the window closes, so the shared preferences hold no menu.
   private PreferenceChangeListener keepOutputListener;
   List menuItems=new ArrayList();
   /**
    * Buttons returned by the toolbar's add; uninstall needs these exact objects to take them off
    * the toolbar again.
    */
   List toolbarItems=new ArrayList();
    
   /**
    * Namespace of the LaTeX element vocabulary; install uses it for the grid's root descriptor and
    * importText for its l: elements.
    */
   public static final String NAMESPACE = "http://sgmle/schema/latex";
    /**
     * Wires this plugin into dv. Order matters where later steps read earlier ones: documentView
     * is set before any action exists, and the status text is captured in prevStatusText before it
     * is extended, so uninstall can put it back.
     */
    public void install(DocWindow dv) throws InstallException {
      
        documentView=dv;
        dv.setDecorator("latex",this);
        
        TextGrid textGrid = dv.getTextGrid();
       
        
        // The grid's root element is an element named root in NAMESPACE.
        ElementDescriptor rootEd = new ElementDescriptor("root",NAMESPACE);
        textGrid.setRootElementDescriptor(rootEd);
        
        // Loads element descriptors from the classpath resource /baseschema.xml, reading each
        // child of its root element as one descriptor. A missing resource throws InstallException
        // out of install. An I/O or parse error only logs a warning, and install goes on without
        // setting descriptors.
        try {
            String baseSchemaName = "/baseschema.xml";
            URL url = getClass().getResource(baseSchemaName);
            if (log.isLoggable(Level.FINE)) log.fine("url="+url);
            if (url==null) throw new InstallException("resource not found url="+baseSchemaName);
            InputStream is=url.openStream();
            SAXBuilder sb = new SAXBuilder();
            
            Document doc = sb.build(is);
            List children = doc.getRootElement().getChildren();
            Collection eds = new ArrayList();
            for (Iterator iterator = children.iterator();
	            iterator.hasNext();) {
                Element el = (Element) iterator.next();
                ElementDescriptor ed = ElementDescriptor.readDescriptorJdomElement(el);
                eds.add(ed);
            }
            Collection elementDescriptors=eds;
            textGrid.setElementDescriptors(elementDescriptors);
            if (log.isLoggable(Level.FINEST)) log.finest("loaded elementDescriptors= "+elementDescriptors);
        } catch (IOException e) {
            log.log(Level.WARNING,"couldn't load eds",e);
        } catch (JDOMException e) {
            log.log(Level.WARNING,"couldn't load eds",e);
        }
        
      
        // ta, the typeset action, goes on the toolbar as well as in the menu; the button the
        // toolbar returns is kept for uninstall.
        ta.putValue(Action.SHORT_DESCRIPTION, "typeset the document with latex and open in viewer");
        toolbarItems.add(dv.getToolbar().add(ta));
       
        menu = new JMenu("latex");
        menu.add(ta);
        menu.add(mail);
        menu.add(mailRtf);
        menu.add(generateLatexSource);
        menu.add(rtfAction);
        
        menu.add(new JSeparator());
        menu.add(importSgmle);
        menu.add(importText);
        menu.add(new JSeparator());
        final LatexPlugin latexPlugin=this;
        // Counts words as runs of non-whitespace, adding one at each non-whitespace character that
        // follows whitespace or the start. For "  a bc\nd " that is a, bc and d, so 3 words; empty
        // text gives 0.
        menu.add(new AbstractAction("wordcount...") {
            public void actionPerformed(ActionEvent e) {
                
                String text = latexPlugin.documentView.getTextGrid().getText();
                int count=0;
                boolean lastCharWasSpace=true;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isWhitespace(c)) {
                        lastCharWasSpace=true;
                    } else {
                        if (lastCharWasSpace) count++;
                        lastCharWasSpace=false;
                    }
                }
                latexPlugin.documentView.interruptWithMessage(""+count+" words", UserInterface.MESSAGETYPE_INFORMATION);
            }
        });
        menu.add(new JSeparator());
        // One menu item for each command template, each letting the user edit that template from
        // this window.
        Variable[] vars = new Variable[]{latexV,pdfV,mailV,rtfV,rtfViewV};
        for (int i = 0; i < vars.length; i++) {
            Variable var = vars[i];
            menu.add(var.getSetAction(documentView));
        }
        // Checkbox bound to the keep-output preference; when it is set, the command output dialog
        // stays open after a successful run (see finished in executeExternalProcesses).
        final JCheckBoxMenuItem jcbi = new JCheckBoxMenuItem("keep latex output");
        menu.add(new JSeparator());
        menu.add(jcbi);
        // Initial state comes from the shared preference and is false when it was never set.
        jcbi.setSelected(prefs.getBoolean("ralveria.plugin.latex.keepoutputwindow",false));
        // A click writes the preference; the listener below carries changes made in any window
        // back to this checkbox.
        jcbi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                prefs.putBoolean("ralveria.plugin.latex.keepoutputwindow",jcbi.isSelected());
            }
        });
        // Reloads the checkbox whenever the keep-output key changes, so every open window shows
        // the same state.
        prefs.addPreferenceChangeListener(keepOutputListener = new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                if ("ralveria.plugin.latex.keepoutputwindow".equals(evt.getKey())) {
                    jcbi.setSelected(prefs.getBoolean("ralveria.plugin.latex.keepoutputwindow",false));
                }
            }
        });
        dv.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                prefs.removePreferenceChangeListener(keepOutputListener);
            }
        });
        	
        
         
        
        dv.getJMenuBar().add(menu);
        
        
        // The action's display name is reused for the key binding and the status hint.
        String typesetName=(String)ta.getValue(Action.NAME);
        
        // The menu shortcut modifier plus Y runs typeset, for example Ctrl+Y where the shortcut
        // key is Ctrl.
        dv.installAction(ta,KeyEvent.VK_Y,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),typesetName);
        
        String metaName = DocWindow.getMetaName();
        prevStatusText = dv.getStatusText();
        // Appends a tab and a hint such as "<meta>+Y=typeset" to the saved text; uninstall
        // restores the saved text.
        dv.setStatusText(prevStatusText+"\t"+metaName+"+Y="+typesetName);
        // Makes the window lay out and repaint again with the new menu and toolbar button.
        dv.invalidate();
        dv.repaint();
    }
    
    String wDir = "ralveria.plugin.LatexPlugin.working";
    
    /**
     * Runs on a new thread so the window stays responsive. It generates and writes the LaTeX
     * source and asks to save, then runs the RTF converter on the .tex file and the mail template
     * on the resulting .rtf. Errors are logged and shown to the user through a message posted to
     * the event thread.
     */
    Action mailRtf = new AbstractAction("mail RTF") {
        public void actionPerformed(ActionEvent e) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        File workingDir = IoFunctions.getInstance().getCleansedWorkingDir(workingDirectory);
                        final String fname = "document"+(typesettedDocNumber++);
                        final String cmd1 = mailV.generateCommand(workingDir, fname, ".rtf");
                        // Source generation and the file write happen before the save prompt, so a
                        // cancelled prompt leaves the .tex file in place but runs nothing.
                        byte[] latexBytes = generateLatexSource(null);
                        final File outputfile = writeFile(workingDir, fname, latexBytes);
                        if (!autoSaveIfNecessary("save before mailing?")) return;
                        
                        log.fine("canpath="+outputfile.getCanonicalPath());
                        final String rtfCmd = rtfV.generateCommand(workingDir, fname, ".tex");
                        // The engine command is not in the list run below; it is passed only as
                        // the value handleException compares failing commands with.
                        final String cmd = latexV.generateCommand(workingDir, fname, ".tex");
                        
                        executeExternalProcesses("mailrtf",cmd,latexBytes,new String[]{rtfCmd,cmd1},workingDir);

                    } catch (final Exception ex) {
                        log.log(Level.WARNING,"couldn't mail",ex);
						SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                documentView.interruptWithMessage("couldn't mail: "+ex,UserInterface.MESSAGETYPE_ERROR);
                            }
                        });
						
                    }
                }
            }).start();

        }
    };
    String prevStatusText;
    /**
     * Same flow as mail RTF but through PDF: the engine runs three times on the .tex file, then
     * the mail command is built for the .pdf. Errors reach the user through a message posted to
     * the event thread.
     */
    Action mail = new AbstractAction("mail") {
        public void actionPerformed(ActionEvent e) {
     				// Captured so the inner Runnable can reach documentView when it reports an
     				// error.
     				final LatexPlugin latexPlugin = LatexPlugin.this;
     			         
            new Thread(new Runnable() {
                public void run() {
                    try {
                        File workingDir = IoFunctions.getInstance().getCleansedWorkingDir(workingDirectory);
                        // The counter is shared by all instances and moves on by one per run,
                        // giving base names such as document0, document1 and so on.
                        final String fname = "document"+(typesettedDocNumber++);

                        final String cmd1 = mailV.generateCommand(workingDir, fname, ".pdf");
                        
                        byte[] latexBytes = generateLatexSource(null);
                        final File outputfile = writeFile(workingDir, fname, latexBytes);

            			if (!autoSaveIfNecessary("save before mailing?")) return;

                        log.fine("canpath="+outputfile.getCanonicalPath());
                        final String cmd = latexV.generateCommand(workingDir, fname, ".tex");
                       
                        // Running the engine three times lets LaTeX pick up cross-references and
                        // contents that earlier passes wrote to its auxiliary files; only then is
                        // the PDF mailed.
                        executeExternalProcesses("mail",cmd,latexBytes,new String[]{cmd,cmd,cmd,cmd1},workingDir);

                    } catch (final Exception ex) {
                        log.log(Level.WARNING,"couldn't mail",ex);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                latexPlugin.documentView.interruptWithMessage("couldn't mail: "+ex,UserInterface.MESSAGETYPE_ERROR);
                            }
                        });
                    }

                }
            }).start();

        }
    };
    /**
     * Runs cmds in order in workingDir through an ExternalProsecutor that reports to this window
     * under title. When a command fails, handleException compares it with latexCmd: an engine
     * failure opens the typeset error dialog with its output and latexBytes, and any other failure
     * is only logged. In both cases the exception flag stops finished from hiding the output
     * dialog, so the user can read what went wrong.
     */
    private void executeExternalProcesses(final String title, final String latexCmd, final byte[] latexBytes, String[] cmds, File workingDir) {
        ExternalProsecutor epc = new ExternalProsecutor(documentView,title) {
            // Set by handleException when any command fails and read by finished.
            boolean exception=false;
            public boolean handleException(String errantCommand, int returnCode) {
                if (errantCommand.equals(latexCmd)) {
                    handleTypesetError("",errantCommand,getStdOut(),getStdErr(),latexBytes);
                } else {
                    log.log(Level.WARNING,"couldn't execute external processes title="+title+" cmd="+latexCmd);
                }
                exception=true;
                return false;
            }

            protected void finished() {
                // Hides the output dialog only after a run with no failure and with the
                // keep-output preference off.
                if (!prefs.getBoolean("ralveria.plugin.latex.keepoutputwindow",false) && !exception) hideDialog();
            }
        };
        epc.execute(cmds,workingDir);
    }

    /**
     * Lets the user pick an SGMLE file, starting in the Documents folder of the home directory,
     * and converts it on a worker thread while a progress dialog counts four units. The result
     * goes into this window if its text grid is empty, otherwise into a new window with its own
     * plugin. Installing that plugin can throw InstallException, which is reported by the catch at
     * the end of this handler.
     */
    Action importSgmle = new AbstractAction("import SGMLE document...") {
        public void actionPerformed(ActionEvent e) {
            
            try {
                final FileChooser chooser = new FileChooser();
                File docDir = new File(System.getProperty("user.home"),"Documents");
                chooser.setCurrentDirectory(docDir);
               
                int result = chooser.showOpenDialog(documentView);
                if (result==JFileChooser.APPROVE_OPTION) {

                    final File selectedFile = chooser.getSelectedFile();
                	
                    final DocWindow dw;
					// A zero-length document has nothing to lose, so this window takes the import.
					if (documentView.getTextGrid().getDocumentLength()==0) {
                        dw=documentView;
                    } else {
                        dw=DocWindow.createDocumentView();
                        ((LatexPlugin) newInstance()).install(dw);
                    }
                    
                    // Progress runs against four units: progress starts at 1, the first status is
                    // shown at 2 through the pre-increment, and the post-processing status is
                    // shown at 2 as well because progress++ passes the old value.
                    final int TOTAL_PROGRESS_ENTITIES=4;
                    final ProgressDialog pd = new ProgressDialog(documentView,"importing SGMLE",false,TOTAL_PROGRESS_ENTITIES,new Dimension(400,150));
                    
                    Thread t = new Thread() {
                        
                        
                        public void run() {
                            try {

                                int progress=1;
                                pd.setStatus("converting SGMLE document...",++progress);
                                InputStream is = new FileInputStream(selectedFile);
                                
                                URL stylesheetUrl=getClass().getResource("/convert_sgmle.xsl");
                                log.fine("loading stylesheet from url="+stylesheetUrl);
                                
                                Source xslSource = new StreamSource(stylesheetUrl.openStream());

                                // The XSLT input is read through this SAX reader instead of the
                                // transformer's own parser, so the namespace and entity settings
                                // made here apply to the imported file.
                                SAXParserFactory spf = SAXParserFactory.newInstance();
                                spf.setNamespaceAware(true);
                                spf.setValidating(false);
                                //the imported file is untrusted, so external entities are not resolved
                                spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
                                spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                                SAXParser sp = spf.newSAXParser();
                                XMLReader xmlr = sp.getXMLReader();

                                Source xmlSource = new SAXSource(xmlr, new InputSource(is));
                                
                                TransformerFactory tf = TransformerFactory.newInstance();
                                Transformer t = tf.newTransformer(xslSource);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                StreamResult sr = new StreamResult(baos);

                                // The converted XML is held whole in memory before it is inserted.
                                t.transform(xmlSource,sr);
                                baos.close();
                                
                                byte[] xmlBytes = baos.toByteArray();

                                pd.setStatus("post-processing "+xmlBytes.length+" bytes of data...",progress++);
                                
                                dw.getTextGrid().insertXml(new ByteArrayInputStream(xmlBytes));
                                dw.setDocumentDirty(false);
                                dw.show();
                                
                                
                            } catch (final Exception ex) {
                                log.log(Level.WARNING,"couldn't import document",ex);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        documentView.interruptWithMessage("cannot convert document: "+ex.getMessage(),UserInterface.MESSAGETYPE_ERROR);
                                    }
                                });
                            } finally {
                                // The progress dialog is disposed whether or not the conversion
                                // worked.
                                pd.dispose();
                                
                            }
                            
                            
                        }
                    };
                    t.start();
                    // Shown after the worker has started; the worker's finally block disposes it.
                    pd.show();

                }
            } catch (InstallException ex) {
                log.log(Level.WARNING,"couldn't import document",ex);
                documentView.interruptWithMessage("cannot convert document: "+ex.getMessage(),UserInterface.MESSAGETYPE_ERROR);
            }
            
            
        }
    };
    
    /**
     * Picks a text file from the home folder and builds a JDOM tree from its lines on a worker
     * thread. The progress dialog is sized for eleven units: the opening step plus up to ten while
     * reading. The target window is chosen as in the SGMLE import.
     */
    Action importText = new AbstractAction("import text document...") {
        public void actionPerformed(ActionEvent e) {
            
            try {
                final FileChooser chooser = new FileChooser();
                File docDir = new File(System.getProperty("user.home"));
                chooser.setCurrentDirectory(docDir);
               
                int result = chooser.showOpenDialog(documentView);
                if (result==JFileChooser.APPROVE_OPTION) {

                    final File selectedFile = chooser.getSelectedFile();
                	
                    final DocWindow dw;
					if (documentView.getTextGrid().getDocumentLength()==0) {
                        dw=documentView;
                    } else {
                        dw=DocWindow.createDocumentView();
                        ((LatexPlugin) newInstance()).install(dw);
                    }
                    
                    final int TOTAL_PROGRESS_ENTITIES=11;
                    final ProgressDialog pd = new ProgressDialog(documentView,"importing text",false,TOTAL_PROGRESS_ENTITIES,new Dimension(400,150));
                    
                    Thread t = new Thread() {
                        
                        
                        public void run() {
                            try {
                                int progress=1;
                                pd.setStatus("importing text document...",++progress);
                                
                                
                                // The tree has a ralveria:document root with docVersion 1, an
                                // l:documentclass for a 12pt a4paper article, and an l:document
                                // that receives the text.
                                Namespace documentNs = Namespace.getNamespace("ralveria","http://ralveria/gui/TextBlanket");
                                Element rootElement = new Element("document",documentNs);
                                rootElement.setAttribute("docVersion","1",documentNs);

                                Namespace latexNs = Namespace.getNamespace("l",LatexPlugin.NAMESPACE);
                                Element documentclassElement = new Element("documentclass",latexNs);
                                documentclassElement.setAttribute("class","article");
                                documentclassElement.setAttribute("options","12pt,a4paper");
                                rootElement.addContent(documentclassElement);

                                Element documentElement = new Element("document",latexNs);
                                rootElement.addContent(documentElement);
                                
                                
                                LineNumberReader lnr = new LineNumberReader(new FileReader(selectedFile));
                                try {
                                    long len = selectedFile.length();
                                    int NUM_UNITS_OF_PROGRESS=10;
                                    // The file size is split into ten units of progress. For a
                                    // 1000-byte file each unit is 100, so a status is shown after
                                    // every 100 counted bytes; a file under ten bytes gives 0, and
                                    // then every line shows one.
                                    int bytesPerUnitOfProgress = (int) (len/NUM_UNITS_OF_PROGRESS);
                                    String line;
                                    int bytesRead=0;
                                    int chunkBytes=0;
                                    // -1 means no text line has been seen yet, so blank lines
                                    // before the first text line are dropped. Example: the lines
                                    // "a", "", "b", "", "", "c" give a, endline, newline, b,
                                    // paragraph, newline, c.
                                    int interveningLinefeeds=-1;
                                    while ((line=lnr.readLine())!=null) {
                                        if (line.trim().length()>0) {
                                            // One blank line between two text lines becomes an
                                            // endline element, and two or more become a paragraph
                                            // element. Consecutive non-blank lines get a line
                                            // break, which LaTeX reads as a space. Blank lines at
                                            // the end emit nothing, because separators are only
                                            // added before text.
                                            if (interveningLinefeeds==1) {
                                                documentElement.addContent(new Element("endline",latexNs));
                                                documentElement.addContent(new org.jdom.Text("\n"));
                                            } else if (interveningLinefeeds>1) {
                                                documentElement.addContent(new Element("paragraph",latexNs));
                                                documentElement.addContent(new org.jdom.Text("\n"));
                                            } else if (interveningLinefeeds==0) {
                                                documentElement.addContent(new org.jdom.Text("\n"));
                                            }
                                            documentElement.addContent(new org.jdom.Text(line));
                                            interveningLinefeeds=0;
                                        } else {
                                            if (interveningLinefeeds>-1) interveningLinefeeds++;
                                        }
                                        // Bytes are estimated as two per character, the size of a
                                        // Java char, and the line terminator removed by readLine
                                        // is not counted, so the total differs from the file
                                        // length used above.
                                        bytesRead+=(line.length()*2);
                                        
                                        chunkBytes+=(line.length()*2);
                                        if (chunkBytes>=bytesPerUnitOfProgress) {
                                            pd.setStatus("reading "+bytesRead+" bytes of text",progress++);
                                            chunkBytes=0;
                                        }
                                    }
                                    
                                    
                                } finally {
                                    try {
                                        lnr.close();
                                    } catch (IOException ex) {
                                        log.warning("error closing inputstream: "+ex);
                                    }
                                }
                                
                                if (log.isLoggable(Level.FINEST)) log.finest(new org.jdom.output.XMLOutputter(Format.getPrettyFormat()).outputString(new Document(rootElement)));
                                
                                // Inserts the built tree directly, without serializing it to bytes
                                // first.
                                dw.getTextGrid().insertXml(rootElement);
                                dw.setDocumentDirty(false);
                                // The title shows the source file's name and marks it as imported.
                                dw.setTitle(selectedFile.getName()+" (imported from text file)");
                                dw.show();
                                
                                
                            } catch (final Exception ex) {
                                log.log(Level.WARNING,"couldn't import document",ex);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        documentView.interruptWithMessage("cannot read document: "+ex.getMessage(),UserInterface.MESSAGETYPE_ERROR);
                                    }
                                });
                            } finally {
                                pd.dispose();
                                
                            }
                            
                            
                        }
                    };
                    t.start();
                    pd.show();

                }
            } catch (InstallException ex) {
                log.log(Level.WARNING,"couldn't import document",ex);
                documentView.interruptWithMessage("cannot convert document: "+ex.getMessage(),UserInterface.MESSAGETYPE_ERROR);
            }
            
            
        }
    };
    /**
     * The typeset action; it passes no preprocessing stylesheet, so only /latex.xsl is applied.
     */
    Action ta = new AbstractAction("typeset") {
        public void actionPerformed(ActionEvent e) {
        	
            LatexPlugin.this.typeset(null);
        }
    };
    
    
    /**
     * Like mail RTF but ends by opening the .rtf in the RTF viewer instead of mailing it. A
     * UserCancelledException, which autoSaveIfNecessary may throw, is ignored; other failures are
     * logged and shown as a message.
     */
    Action rtfAction = new AbstractAction("RTF") {
        public void actionPerformed(ActionEvent e) {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        
                        File workingDir = IoFunctions.getInstance().getCleansedWorkingDir(workingDirectory);
                        final String fname = "document"+(typesettedDocNumber++);
                        byte[] latexBytes = generateLatexSource(null);
                        final File outputfile = writeFile(workingDir, fname, latexBytes);
                        
                        if (!autoSaveIfNecessary("save before RTF?")) return;
                        
                        log.fine("canpath="+outputfile.getCanonicalPath());
                        final String rtfCmd = rtfV.generateCommand(workingDir, fname, ".tex");
                        final String rtfViewCmd = rtfViewV.generateCommand(workingDir, fname, ".rtf");
                        final String cmd = latexV.generateCommand(workingDir, fname, ".tex");
                        
                        executeExternalProcesses("rtf",cmd,latexBytes,new String[]{rtfCmd,rtfViewCmd},workingDir);

                    } catch (UserCancelledException ex) {
                        //do nothing
                    } catch (final Exception ex) {
                        log.log(Level.SEVERE,"couldn't typeset",ex);
                        documentView.interruptWithMessage("couldn't typeset: "+ex,UserInterface.MESSAGETYPE_ERROR);
                    } 
                }
            };
            
            new Thread(runnable).start();
        }
    };
    /**
     * Shows the generated LaTeX source in a text dialog without writing a file or running any
     * command.
     */
    Action generateLatexSource = new AbstractAction("show latex source...") {
        public void actionPerformed(ActionEvent e) {
            
            try {
                showLatex();
            } catch (CannotGenerateXmlException ex) {
                documentView.interruptWithMessage("couldn't generate latex source: "+ex.getMessage(),UserInterface.MESSAGETYPE_ERROR);
            } 
        }
    };
    /**
     * Replaces every space with an underscore, so "my letter" becomes "my_letter".
     */
    private String getLatexFriendlyFilename(String name) {
        return name.replaceAll(" ", "_");
    }

    /**
     * Checked exception that carries only a message.
     */
    class CannotWriteLatexFileException extends Exception {

        public CannotWriteLatexFileException(String message) {
            super(message);
        }
        
    }
    
    /**
     * Turns the document into LaTeX bytes on a worker thread shown through a progress dialog. XML
     * from getXmlInputStream can first go through preprocessorStylesheet and then always goes
     * through /latex.xsl, all into the shared baos. The caller reads exceptionHolder and baos
     * right after showWhileRunning, so it depends on that call returning only once the worker has
     * finished. Any failure, including one from the worker, becomes a CannotGenerateXmlException
     * with the cause's message.
     */
    private byte[] generateLatexSource(final URL preprocessorStylesheet) throws CannotGenerateXmlException {
        try {
            final ProgressDialog pd = new ProgressDialog(documentView,"generate latex source",true,2,new Dimension(400,150));
            
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // run cannot throw checked exceptions, so the worker stores its failure here and the
            // calling thread rethrows the first one.
            final List exceptionHolder=new ArrayList();
            Thread t = new Thread() {
                public void run() {
                    try {
                        

                        int progress=0;
                        pd.setStatus("generating XML",progress++);
                        InputStream is = getXmlInputStream();
                        
                        // With a preprocessor, its output is read back from baos and becomes the
                        // input of the main stylesheet; transform resets baos first, so the final
                        // bytes hold only the LaTeX.
                        if (preprocessorStylesheet!=null) {
                            transform(preprocessorStylesheet, progress, is,pd);
                            byte[] b = baos.toByteArray();
                            is = new ByteArrayInputStream(b);
                            log.info(new String(b));
                        }

						// progress is passed by value, so each transform reports steps 1 and 2
						// against the dialog's total of 2, after the XML step shown at 0.
						transform(getClass().getResource("/latex.xsl"),progress, is,pd);

						baos.close();

					} catch (Exception e) {
					    exceptionHolder.add(e);
                        return;
                    } finally {
                        pd.dispose();
                    }
                }
                // Runs one XSLT pass from is into baos, emptying baos first, with the input parsed
                // by a namespace-aware, non-validating SAX reader.
                private void transform(URL stylesheetUrl, int progress, InputStream is, ProgressDialog pd) throws IOException, ParserConfigurationException, SAXException, TransformerException {
                    baos.reset();
                    pd.setStatus("loading XSLT stylesheet",progress++);
                    log.fine("loading stylesheet from url="+stylesheetUrl);
                    
                    Source xslSource = new StreamSource(stylesheetUrl.openStream());

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    spf.setValidating(false);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xmlr = sp.getXMLReader();

                    Source xmlSource = new SAXSource(xmlr, new InputSource(is));
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer t = tf.newTransformer(xslSource);
                    
                    StreamResult sr = new StreamResult(baos);
                    
                    pd.setStatus("transforming",progress++);
                    t.transform(xmlSource,sr);
                    
                }
            };
            pd.showWhileRunning(t);
            
            if (exceptionHolder.size()>0) throw (Exception) exceptionHolder.get(0);
            
            return baos.toByteArray();
        } catch (Exception e) {
            log.log(Level.WARNING,"couldn't generateLatexSource",e);
            throw new CannotGenerateXmlException("couldn't generate latex source: "+e.getMessage());
        }
    }

    /**
     * Builds the dialog on the calling thread, then sets its text and shows it on the event
     * thread.
     */
    private void showDialog(final String s) {
        final TextDialog monitor = new TextDialog(documentView,"latex");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                monitor.setText(s);
                monitor.setVisible(true);
            }
        });
    }
    /**
     * Decodes the generated bytes as UTF-8, the same charset setLatexSource uses, and shows them.
     * Generation failures propagate; an encoding failure is only logged, since every Java platform
     * supports UTF-8.
     */
    private void showLatex() throws CannotGenerateXmlException {
        String enc = "UTF-8";
        try {
            final String s = new String(generateLatexSource(null),enc);
            showDialog(s);
        } catch (UnsupportedEncodingException e) {
            log.severe("unsupported encoding="+e+" wtf? coding is "+enc);
        } 
    }

    /**
     * Shared by all instances; each run reads it and adds one to build its base file name.
     */
    private static volatile int typesettedDocNumber=0;
    
    final String latexExt = ".tex";
    /**
     * Writes latexBytes to workingDir/fname.tex, replacing any file of that name, and returns that
     * file; an IOException goes to the caller.
     */
    private File writeFile(File workingDir, final String fname, byte[] latexBytes) throws IOException {
        String name = fname+latexExt;
        File outputfile = new File(workingDir,name);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputfile));
        out.write(latexBytes);
        out.flush();
        out.close();
        log.info("wrote "+latexBytes.length+" bytes of latex to file="+outputfile);
        return outputfile;
    }
    /**
     * Saves the document, prompting the user first if it has not been saved yet.
     * @param message prompt shown to the user
     * @return false if the user cancelled or the save failed
     */
    private boolean autoSaveIfNecessary(String message) throws UserCancelledException {
        AutoSaver as = documentView.getAutoSaver();
        if (as!=null) {
            as.save();
        } else {
            log.warning("cannot autosave prior to mail as user has not saved file... prompting");
            // The prompt appears only when there is no auto-saver. It returns the index of the
            // chosen key or -1 for Escape: 'y' (index 0, also the default) saves, 'n' (index 1)
            // goes on without saving, and Escape stops the action.
            int i = documentView.promptUser(message+"\n\ty=yes [default]\n\tn=no\n\tESC=cancel", new char[]{'y','n'}, 0);
            documentView.requestFocus();
            if (i==-1) {
                return false;
            } else if (i==0) {
                //yes was chosen
                boolean saved = documentView.saveOffEdt();
                if (!saved) {
                    log.info("save failed, presumably user cancelled save dialog after choosing 'YES', not typesetting");
                    return false;
                }
                
            }
        }
        // Reached after an auto-save, a successful save, or a 'no' answer.
        return true;
    }
    /**
     * Opens a non-modal dialog with two tabs. The first shows the command, stdout and stderr with
     * TeX error lines highlighted. The second shows the LaTeX source with the lines named in
     * stdout highlighted. errMessage heads the first tab and is empty when called from
     * handleException.
     */
    private void handleTypesetError(String errMessage, String cmd, String stdOut, String stdErr,byte[] latexBytes) {
        StringBuffer sb = new StringBuffer();
        sb.append(errMessage);
        sb.append("\n\ncommand:\n"+cmd);
        sb.append("\n\nstd Out:\n"+stdOut);
        sb.append("\n\nstd Err:\n"+stdErr);
        String plaintextMessage=sb.toString();
        
        JDialog jd = new JDialog(documentView,"typeset error",false);
        jd.setSize(500,500);
        JPanel jp = new JPanel(new BorderLayout());
        jd.getContentPane().add(jp);
        

        JTabbedPane jtp = new JTabbedPane();
        jp.add(jtp);
        
        JTextArea commandOutputTextArea = new JTextArea();
        jtp.addTab("latex output",new JScrollPane(commandOutputTextArea));
        commandOutputTextArea.setText(plaintextMessage);
        
        
        // Matches a TeX error line: a newline, '!', whitespace and the rest of the line up to its
        // newline, for example "\n! Undefined control sequence.\n".
        String regex = "\\n!\\s+[^\\n]*\\n";
        highlightSections1(regex,plaintextMessage,commandOutputTextArea);

        
        
        
        JTextArea latexSource = new JTextArea();
        jtp.addTab("latex source",new JScrollPane(latexSource));
        setLatexSource(latexSource, stdOut,latexBytes);
        
        jd.setLocationRelativeTo(documentView);
        jd.show();
    }
    
    /**
     * Runs the full typeset on a new thread: it generates the source (preprocessed by
     * preprocXslUrl when that is not null), writes the numbered .tex file and offers to save, then
     * runs the engine three times and the PDF viewer. A cancel during the save step ends it
     * silently; other failures are logged and shown as messages.
     */
    private void typeset(final URL preprocXslUrl) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    log.fine("preprocessfile="+preprocXslUrl);
                    File workingDir = IoFunctions.getInstance().getCleansedWorkingDir(workingDirectory);
                    final String fname = "document"+(typesettedDocNumber++);
                    byte[] latexBytes = generateLatexSource(preprocXslUrl);
                    final File outputfile = writeFile(workingDir, fname, latexBytes);
                    
                    if (!autoSaveIfNecessary("save before typeset?")) return;
                    
                    log.fine("canpath="+outputfile.getCanonicalPath());
                    final String cmd = latexV.generateCommand(workingDir, fname, ".tex");
                    String pdfCmd = pdfV.generateCommand(workingDir, fname, pdfExtension);
                    
                    executeExternalProcesses("typeset",cmd,latexBytes,new String[]{cmd,cmd,cmd,pdfCmd},workingDir);

                } catch (UserCancelledException e) {
                    //do nothing
                } catch (Exception e) {
                    log.log(Level.SEVERE,"couldn't typeset",e);
                    documentView.interruptWithMessage("couldn't typeset: "+e,UserInterface.MESSAGETYPE_ERROR);
                } 
            }
        };
        
        new Thread(runnable).start();
    }

    /**
     * Shows latexBytes as read-only UTF-8 text without wrapping, and highlights the lines that the
     * engine's stdout names with l.<n> markers; for example l.42 marks the 42nd line.
     */
    private void setLatexSource(final JTextArea jta,String stdOut, byte[] latexBytes){
        try {
            jta.setText(new String(latexBytes,"UTF-8"));
            jta.setLineWrap(false);
            jta.setEditable(false);
            String regex = "\\nl\\.\\d*";
            highlightSections(regex,stdOut,jta);

        } catch (UnsupportedEncodingException ex) {
            log.warning("couldn't show latex bytes, (UnsupportedEncodingException) bytes:"+new String(latexBytes));
        }
    }
    
    /**
     * 
     * @param regex regular expression to match error ('!' followed by whitespace followed by line)
     * @param source source to match against
     * @param jta JTextArea to highlight where errors occurred
     */
    private void highlightSections1(String regex, String source, JTextArea jta) {
        // Paints each match of regex in red and scrolls to the first one. Offsets come from
        // source, so source must be the exact text of jta. modelToView returns null while the area
        // has no size yet, which is logged instead of scrolling. Any other failure is logged and
        // leaves earlier highlights in place.
        try {
            java.util.regex.Pattern pat = java.util.regex.Pattern.compile(regex);
            log.fine("matching regex="+regex);
        	log.fine("source="+source);
            Matcher m = pat.matcher(source);
            Highlighter.HighlightPainter hp = new DefaultHighlighter.DefaultHighlightPainter(new Color(0xFF1010));
            int firstErrorOffset=-1;
            while (m.find()) {
                log.fine("found start="+m.start()+" end="+m.end()+" group="+m.group());
                if (firstErrorOffset==-1) firstErrorOffset =m.start();
                jta.getHighlighter().addHighlight(m.start(), m.end(), hp);
            }
            //scroll so first error is visible
            
            if (firstErrorOffset!=-1) {
                java.awt.Rectangle cursorpos = jta.modelToView(firstErrorOffset);
                if (cursorpos!=null) {
                    jta.scrollRectToVisible(cursorpos);
                } else {
                    log.warning("modelToView "+firstErrorOffset+" returned null!");
                }
            }
            
            
        } catch (Exception ex) {
            log.log(Level.WARNING,"couldn't highlightSections in latex output",ex);
        }
        
    }

    /**
     * Unlike highlightSections1, matches are found in source but the highlights go on whole lines
     * of jta: each l.<n> marker selects one line of the text area.
     */
    private void highlightSections(String regex, String source, JTextArea jta) {
        try {
            java.util.regex.Pattern pat = java.util.regex.Pattern.compile(regex);
            log.fine("matching regex="+regex);
        	
            Matcher m = pat.matcher(source);
            Highlighter.HighlightPainter hp = new DefaultHighlighter.DefaultHighlightPainter(new Color(0xFF1010));
            int firstErrorOffset=-1;
            while (m.find()) {
                String group = m.group();
                log.fine("found group="+group);
                // Drops the three characters "\nl.", so "\nl.42" yields "42"; TeX counts lines from
                // 1 and the text area from 0, so that is line 41 here. A marker with no digits
                // makes parseInt throw, which ends the loop through the catch below and keeps
                // whatever was already highlighted.
                String line = group.substring(3);
                int l = Integer.parseInt(line) - 1;
                log.fine("line="+l);
                // A line number past the end of jta makes getLineStartOffset throw
                // BadLocationException, which ends the loop in the same way as an unparsable
                // number.
                int lineStartOffset = jta.getLineStartOffset(l);
                if (firstErrorOffset==-1) firstErrorOffset = lineStartOffset;
                int lineEndOffset = jta.getLineEndOffset(l);
                log.fine("highlighting: lineStartOffset="+lineStartOffset+" lineEndOffset="+lineEndOffset);
                jta.getHighlighter().addHighlight(lineStartOffset, lineEndOffset, hp);
            }
            //scroll so first error is visible
            
            if (firstErrorOffset!=-1) {
                java.awt.Rectangle cursorpos = jta.modelToView(firstErrorOffset);
                if (cursorpos!=null) {
                    jta.scrollRectToVisible(cursorpos);
                } else {
                    log.warning("modelToView "+firstErrorOffset+" returned null!");
                }
            }
            
            
        } catch (Exception ex) {
            log.log(Level.WARNING,"couldn't locate error index in source",ex);
        }
        
    }

    
    /**
     * Runs cmd as one process and waits up to 20 seconds, collecting stdout and stderr into epe.
     * Without a working directory the child inherits this process's environment; with one it gets
     * an empty environment array. A non-zero exit, an I/O error, or a process still running after
     * the wait each throw epe with a message saying which.
     */
    private void executeExternalProcess(String cmd, File workingdir) throws ExternalProcessException {
        
        final ExternalProcessException epe = new ExternalProcessException(cmd);

        log.info("executing external processScriptElement cmd="+cmd+" wdir="+workingdir);

        final long timeout=20*1000;
        try {
            Process p;
            if (workingdir==null) {
                p=Runtime.getRuntime().exec(cmd);
            } else {
                p=Runtime.getRuntime().exec(cmd,new String[0],workingdir);
            }
            
            final StringBuffer outsb=new StringBuffer();
            final StringBuffer errsb=new StringBuffer();
            final Process process=p;

            // Reads all of stdout, then all of stderr, echoing each character to System.out, and
            // then waits for the process; the join below limits how long the caller waits for all
            // of this.
            final Thread readerThread = new Thread() {
                public void run() {
                    try {
                        
                        int ch;
                        InputStreamReader errReader = new InputStreamReader(process.getErrorStream());
                        InputStreamReader outReader = new InputStreamReader(process.getInputStream());
                           
                            while((ch=outReader.read())!=-1) {
                                outsb.append((char)ch);
                                System.out.print((char)ch);
                            }
                            while((ch=errReader.read())!=-1) {
                                errsb.append((char)ch);
                                System.out.print((char)ch);
                            }
                        
                        log.fine("stdout, stderr read");
                        process.waitFor();
                        log.fine("p.waitFor() returned");
                        
                        
                        
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            readerThread.start();
            //wait for readerThread at most until timeout
            try {
                // join returns when the reader ends or when the timeout runs out, whichever comes
                // first.
                readerThread.join(timeout);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            log.fine("t2 joined or timed out");
            epe.setStdOut(outsb.toString());
            epe.setStdErr(errsb.toString());

            final int successCode = 0;
            if (process.exitValue()!=successCode) { //throws IllegalThreadStateException if still running after timeout
                epe.setMessage("processScriptElement returned exitvalue =  "+process.exitValue()+" (value of anything other than "+successCode+" usually indicates an error)");
                throw epe;
            }
        } catch (IOException ex) {
            log.log(Level.WARNING,ex.getMessage(),ex);
            epe.setMessage("IO exception: "+ex.getMessage());
            throw epe;
        } catch (IllegalThreadStateException ex) {
            // Reached when the process is still running after the 20-second join; the message then
            // reads "timed out after waiting 20seconds".
            epe.setMessage("timed out after waiting "+(timeout/1000)+"seconds");
            throw epe;
            
        }
    }
    
    
    /**
     * Carries what went wrong with an external command: the command, a message, and the captured
     * stdout and stderr, filled in step by step through the setters. getMessage returns the
     * message set here and is null until setMessage is called.
     */
    public class ExternalProcessException extends Exception {
        private String command;
        private String message;
        private String stdOut;
        private String stdErr;
        
        public String getCommand() {
            return command;
        }
        public void setCommand(String command) {
            this.command = command;
        }
        
        
        public ExternalProcessException() {
        }
        public ExternalProcessException(String command) {
            this.command=command;
            
        }
        public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        public void setStdErr(String stdErr) {
            this.stdErr = stdErr;
        }
        
        public void setStdOut(String stdOut) {
            this.stdOut = stdOut;
        }
        public String getStdErr() {
            return stdErr;
        }
        public String getStdOut() {
            return stdOut;
        }
        /**
         * The first argument is stored as stdErr and the second as stdOut.
         */
        public ExternalProcessException(String stdIn, String stdOut) {
            this.stdErr = stdIn;
            this.stdOut = stdOut;
        }

        
        
        
        /**
         * Same layout as the text in handleTypesetError: the message first, then the command,
         * stdout and stderr, each under its own heading.
         */
        public String getPlaintextMessage() {
            StringBuffer sb = new StringBuffer();
            sb.append(getMessage());
            sb.append("\n\ncommand:\n"+getCommand());
            sb.append("\n\nstd Out:\n"+getStdOut());
            sb.append("\n\nstd Err:\n"+getStdErr());
            return sb.toString();
            
        }

        /**
         * Builds an HTML fragment: the message as an h3, then green, blue and red headed sections
         * for the command, stdout and stderr, printed with indentation and without an XML
         * declaration. Text set through setText is escaped on output, so markup characters in
         * captured output show as text.
         */
        public String getHtmlMessage() {
            Element root = new Element("html");
            Element body = new Element("body");
            root.addContent(body);
            Element head = new Element("h3");
            body.addContent(head);
            head.setText(getMessage());
            addStanza(body, "green","command:", getCommand());
            addStanza(body, "blue","std Out:", getStdOut());
            addStanza(body, "red","std Err:", getStdErr());
            Format format = Format.getPrettyFormat();
            format.setOmitDeclaration(true);
            format.setOmitEncoding(true);
            return new XMLOutputter(format).outputString(new org.jdom.Document(root));
        }

        /**
         * Appends an h4 holding a font element in the given color with headText, followed by a p
         * holding text.
         */
        private void addStanza(Element body, String headColor, String headText,String text) {
            Element out = new Element("h4");
            Element ofont = new Element("font");
            ofont.setAttribute("color",headColor);
            ofont.setText(headText);
            out.addContent(ofont);

            body.addContent(out);
            Element otext = new Element("p");
            otext.setText(text);
            body.addContent(otext);
        }
    }
    
    /**
     * Single-method callback for running one external step that may fail with
     * ExternalProcessException.
     */
    public interface ExternalProcessExecutor {
        public void execute() throws ExternalProcessException;
    }
}
