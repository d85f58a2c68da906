/*
 * Parses the plugin descriptor XML into PluginBlobule objects and creates instances of plugin
 * classes. It downloads a plugin on demand after the user confirms and the checksum matches, and
 * gives each plugin one PluginClassLoader that is reused. getInstance() keeps a single manager
 * built from META-INF/plugins.xml. main and writePluginDescriptor do the reverse: they build that
 * descriptor from a directory holding one subdirectory per plugin. showPluginDialog lets the user
 * install and uninstall plugins in a Swing dialog.
 */
package ralveria.pluginservice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ns.gui.ListSelector;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import ralveria.gui.UserCancelledException;
import ralveria.io.IoFunctions;

/**
 *  loads the plugin descriptor file, and vends instances of plugin jars
 * 
 * 
 */
public class PluginManager {

    private static Logger log = Logger.getLogger(PluginManager.class.getName());

    private static Preferences prefs = Preferences.userNodeForPackage(PluginManager.class);

    /**
     * Assigned only after a successful parse, so after a failure it stays null and the next call
     * tries again.
     */
    private static PluginManager instance;

    /**
     * 
     * @return
     * @throws PluginException if the plugin descriptor could not be parsed
     */
    public static PluginManager getInstance() throws PluginException {
	if (instance == null) {
	    try {
		// The stream is closed in the finally block whether or not the descriptor parses.
		InputStream plxml = ralveria.io.IoFunctions.getInstance().getInputStream(
		    "META-INF/plugins.xml");
		try {
		    instance = new PluginManager(plxml);
		} finally {
		    plxml.close();
		}
		return instance;
	    } catch (IOException e) {
		log.log(Level.WARNING, "couln't create pluginbuilder - IOException", e);
	    } catch (IoFunctions.NoSuchResourceException e) {
		log.log(Level.WARNING, "couln't create pluginbuilder - IoFunctions.NoSuchResourceException", e);
	    } catch (JDOMException e) {
		log.log(Level.WARNING, "couln't create pluginbuilder - JDOMException", e);
	    }

	    // Reached only after one of the three caught exceptions; the cause is logged but not
	    // attached to this exception.
	    throw new PluginException("couldn't load plugin config");
	} else {
	    return instance;
	}
    }

    /**
     * A missing argument raises ArrayIndexOutOfBoundsException and prints only the usage text.
     * Uses the private constructor, so no descriptor is read.
     */
    public static void main(String[] args) {
	String usageString = "usage: PluginManager ${pluginsDir} ${descriptorFile}\n\twhere ${pluginsDir} = dir containing one dir per plugin\n\tand ${descriptorFile} = file to which to write plugins.xml e.g. ${jardir}/META-INF/plugins.xml";
	try {
	    File pluginsDir = new File(args[0]);
	    File descriptorFile = new File(args[1]);
	    new PluginManager().writePluginDescriptor(pluginsDir, descriptorFile);
	    System.out.println(
		new StringBuffer().append("wrote plugins.xml=").append(
		    descriptorFile).append(" pluginsDir=").append(
		    pluginsDir).toString());
	} catch (ArrayIndexOutOfBoundsException e) {
	    System.err.println(usageString);
	} catch (Exception e) {
	    System.err.println(usageString);
	    e.printStackTrace();
	}
    }

    /**
     * pluginsDir must be an existing directory: otherwise listFiles returns null and the loop
     * throws NullPointerException. Only subdirectories become plugin elements, in the order
     * listFiles returns them; plain files there are ignored.
     */
    public void writePluginDescriptor(File pluginsDir, File descriptorFile)
    throws IOException {
	System.out.println(
	    new StringBuffer().append("writing plugindescriptor from dir=").append(
		pluginsDir).append(" file=").append(descriptorFile).toString());
	Element root = new Element("plugins");
	Document document = new Document(root);
	File[] pluginDirs = pluginsDir.listFiles();
	for (int i = 0; i < pluginDirs.length; i++) {
	    File pluginDir = pluginDirs[i];
	    if (pluginDir.isDirectory()) {
		Element el = generatePluginDescriptorElement(pluginDir);
		root.getChildren().add(el);
	    }
	}
	Format format = Format.getPrettyFormat();
	// The encoding is both declared in the XML header and used to write the bytes.
	format.setEncoding("UTF-8");
	FileOutputStream os = new FileOutputStream(descriptorFile);
	new XMLOutputter(format).output(document, os);
	os.close();
    }

    /**
     * Builds a "plugin" element named after the directory, with one "file" child per regular file.
     * about.html and README.txt become an "about" child holding their text as CDATA, and nested
     * directories are skipped. sizeBytes totals only the "file" entries: files of 1000 and 2500
     * bytes plus an about.html give "3500".
     */
    public Element generatePluginDescriptorElement(File pluginDir)
    throws IOException {
	Element el = new Element("plugin");
	el.setAttribute("name", pluginDir.getName());
	File[] pluginDirs = pluginDir.listFiles();
	System.out.println(
	    new StringBuffer().append("generating plugin descriptor for dir=").append(
		pluginDir).append(", filecount=").append(
		pluginDirs.length).toString());
	long bytes = 0;
	for (int i = 0; i < pluginDirs.length; i++) {
	    File f = pluginDirs[i];
	    if (f.isDirectory()) {
		System.out.println(
		    new StringBuffer().append("WARNING: ignoring directory (not supported)=").append(
			f).toString());
	    } else if ("about.html".equals(f.getName()) || "README.txt".equals(
		    f.getName())) {
		System.out.println(
		    new StringBuffer().append("adding aboutfile=").append(f).toString());
		// FileReader decodes with the platform default charset.
		FileReader reader = new FileReader(f);
		StringBuffer sb = new StringBuffer();
		int ch;
		while ((ch = reader.read()) != -1) {
		    sb.append((char) ch);
		}
		reader.close();
		Element about = new Element("about");
		el.getChildren().add(about);
		about.addContent(new CDATA(sb.toString()));
	    } else {
		System.out.println(
		    new StringBuffer().append("generating descriptor element for file=").append(
			f).toString());
		Element resEl = new Element("file");
		el.getChildren().add(resEl);
		resEl.setAttribute("name", f.getName());
		long checksum = PluginBlobule.generateChecksum(f);
		resEl.setAttribute("size", Long.toString(f.length()));
		// Milliseconds since the epoch, as returned by File.lastModified.
		long timestamp = f.lastModified();
		resEl.setAttribute("timestamp", Long.toString(timestamp));
		bytes += f.length();
		resEl.setAttribute("checksum", Long.toString(checksum));
		System.out.println(
		    new StringBuffer().append("totalbytes=").append(bytes).append(
			" checksum=").append(checksum).append(
			" timestamp=").append(timestamp).toString());
	    }
	    // Rewritten on every iteration so the last value is the total; a directory with no entries
	    // gets no sizeBytes attribute.
	    el.setAttribute("sizeBytes", Long.toString(bytes));
	}
	return el;
    }

    private PluginManager() {
    }

    /**
     * Filled by the constructor in descriptor order; getPluginBlobules returns this list itself.
     */
    private List pluginBlobules = new ArrayList();

    public PluginManager(InputStream pluginDescriptor)
    throws IOException, JDOMException {
	Document document = new SAXBuilder().build(pluginDescriptor);
	Element root = document.getRootElement();
	// Only direct "plugin" children of the root are read; each is passed whole to PluginBlobule.
	List plugins = root.getChildren("plugin");
	log.fine(
	    new StringBuffer().append("parsing plugins.xml ").append(
		plugins.size()).append(
		" plugin elements to consider").toString());
	for (Iterator iter = plugins.iterator(); iter.hasNext();) {
	    Element plEl = (Element)iter.next();
	    PluginBlobule blobule = new PluginBlobule(plEl);
	    pluginBlobules.add(blobule);
	    log.fine(new StringBuffer().append("found pluginBlobule=").append(
		blobule).toString());
	}
    }

    public List getPluginBlobules() {
	return pluginBlobules;
    }

    /**
     * Uses the first blobule whose name matches. The download check is skipped only when the
     * system property is exactly "true". Any answer other than option 0 "download!", including
     * closing the dialog, throws UserCancelledException. The class loader is created once per
     * blobule with this class's loader as parent and reused, so repeated calls share loaded
     * classes. newInstance needs an accessible no-argument constructor; its listed failures become
     * PluginException.
     */
    public Object getInstance(Frame hostFrame, String className, String pluginName)
    throws PluginException, UserCancelledException {
	for (Iterator iter = pluginBlobules.iterator(); iter.hasNext();) {
	    PluginBlobule blobule = (PluginBlobule)iter.next();
	    if (pluginName.equals(blobule.getName())) {
		if (Boolean.toString(true).equals(
			System.getProperty("ralveria.pluginservice.omitdownloadedcheck"))) {
		    log.info("ralveria.pluginservice.omitdownloadedcheck=true, so not bothering with download check");
		} else if (!blobule.isDownloaded()) {
		    Object[] possibleValues = { "download!",
				"choose a different mode" };
		    int answer = JOptionPane.showOptionDialog(hostFrame,
			new StringBuffer().append("this mode is not installed\nwould you like to download it?\nthe size is about ").append(
			    IoFunctions.getHumanReadableSize(
				blobule.getSizebytes())).append("\n").append(
			    "(you must be connected to the internet to download)").toString(),
			    pluginName,
			    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
			    null, possibleValues, possibleValues[0]);

		    if (0 == answer) {
			log.fine(new StringBuffer().append("attempting to download plugin=").append(
			    pluginName).toString());
			blobule.download(hostFrame);
			// On a mismatch verifyChecksum has already called unInstall before throwing.
			verifyChecksum(hostFrame, blobule);
			log.fine(new StringBuffer().append("downloaded plugin=").append(
			    pluginName).toString());
		    } else {
			throw new UserCancelledException();
		    }
		}
		if (blobule.getClassLoader() == null) {
		    blobule.setClassLoader(new PluginClassLoader(
			new StringBuffer().append(blobule.getName()).append(
			    "-plugin-loader").toString(),
			getClass().getClassLoader(), blobule.getClassPathElements()));
		}
		try {
		    return blobule.getClassLoader().loadClass(
			className).newInstance();
		} catch (InstantiationException e) {
		    log.log(Level.WARNING, new StringBuffer().append("InstantiationException, className=").append(className).toString(), e);
		} catch (IllegalAccessException e) {
		    log.log(Level.WARNING, new StringBuffer().append("IllegalAccessException, className=").append(className).toString(), e);
		} catch (ClassNotFoundException e) {
		    log.log(Level.WARNING, new StringBuffer().append("ClassNotFoundException, className=").append(className).toString(), e);
		}

		throw new PluginException(
		    new StringBuffer().append("couldn't load requested plugin class: ").append(
			className).toString());
	    }
	}
	// No blobule in the descriptor has this name.
	throw new PluginException(
	    new StringBuffer().append("plugin '").append(pluginName).append(
		"' not recognized").toString());
    }

    /**
     * verified stays false if matchesChecksum throws, so the finally block calls unInstall on both
     * a false result and an exception. That exception then propagates; a false result becomes a
     * PluginException.
     */
    private static void verifyChecksum(Frame hostFrame, PluginBlobule blobule)
    throws PluginException, UserCancelledException {
	boolean verified = false;
	try {
	    verified = blobule.matchesChecksum(hostFrame);
	} finally {
	    if (!verified) {
		blobule.unInstall();
	    }
	}
	if (!verified) {
	    throw new PluginException(
		new StringBuffer().append(blobule.getName()).append(
		    " failed checksum").toString());
	}
    }

    /**
     * The two-argument JDialog constructor makes a non-modal dialog, so show returns at once. The
     * OK handler treats the selector's selected elements as plugins to install and its unselected
     * elements as plugins to remove. Not-installed plugins go in the first list and installed ones
     * in the second.
     */
    public void showPluginDialog(final Frame hostFrame) {
	final JDialog dialog = new JDialog(hostFrame, "plugins");
	JPanel mainPan = new JPanel(new BorderLayout());
	dialog.getContentPane().add(mainPan);
	mainPan.setLayout(new BorderLayout());
	// Two rows of equal height: the selector on top, the details and size label below.
	JPanel topP = new JPanel(new GridLayout(2, 1));
	mainPan.add(topP);
	List installed = new ArrayList();
	List notInstalled = new ArrayList();
	for (Iterator iter = pluginBlobules.iterator(); iter.hasNext();) {
	    PluginBlobule blobule = (PluginBlobule)iter.next();
	    if (blobule.isDownloaded()) {
		installed.add(blobule);
	    } else {
		notInstalled.add(blobule);
	    }
	}

	final JTextPane jtp = new JTextPane();
	jtp.setContentType("text/html");
	jtp.setEditable(false);

	final ListSelector ls = new ListSelector(notInstalled, installed, true);
	ls.getMoveWestAction().putValue("Name", "uninstall");
	ls.getMoveEastAction().putValue("Name", "install");

	ls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	topP.add(ls);
	JPanel infoPan = new JPanel(new BorderLayout());
	infoPan.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	final JLabel sizeLabel = new JLabel("<no selection>");
	infoPan.add(sizeLabel, "South");
	JScrollPane tpPane = new JScrollPane(jtp);
	tpPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	infoPan.add(tpPane);
	topP.add(infoPan);
	ls.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // Ignores intermediate events while the selection is still changing, so details update
		    // once per change.
		    if (e.getValueIsAdjusting()) {
			return;
		    }
		    int i = e.getFirstIndex();
		    if (i >= 0) {
			// The cast requires the event source to be a JList.
			JList jl = (JList)e.getSource();
			Object[] selectedValues = jl.getSelectedValues();
			if (selectedValues.length > 0) {
			    PluginBlobule blobule = (PluginBlobule)selectedValues[0];
			    String s = blobule.getDetailsHtml();
			    jtp.setText(s == null ? "" : s);
			    jtp.setCaretPosition(0);
			    // Sums only selected plugins not yet downloaded: with A downloaded and B not,
			    // selecting both totals only B's size, while the first part shows the size of the
			    // first selected value.
			    long totBytes = 0;
			    for (Iterator iter = ls.getSelectedElements().iterator();
				    iter.hasNext();) {
				PluginBlobule selected = (PluginBlobule)iter.next();
				if (!selected.isDownloaded()) {
				    totBytes += selected.getSizebytes();
				}
			    }
			    sizeLabel.setText(
				new StringBuffer().append("size: ").append(
				    IoFunctions.getHumanReadableSize(
					blobule.getSizebytes())).append(" (total: ").append(
				    IoFunctions.getHumanReadableSize(
					totBytes)).append(" to download)").toString());
			    return;
			}
		    }
		    // Reached when the event has no valid index or nothing is selected.
		    jtp.setText("");
		    sizeLabel.setText("<no selection>");
		}
	    });

	JPanel buttonP = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	final JButton ok = new JButton("Install/Uninstall");
	final JButton cancel = new JButton("cancel");
	buttonP.add(cancel);
	buttonP.add(ok);
	mainPan.add(buttonP, BorderLayout.SOUTH);

	// Shared by both buttons. OK uninstalls first, then downloads and verifies, and leaves the
	// dialog open. Each failure is collected instead of stopping the loop, so the other plugins
	// are still handled.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Object source = e.getSource();
		    if (cancel == source) {
			dialog.dispose();
		    } else {
			List exceptions = new ArrayList();
			for (Iterator iter = ls.getUnSelectedElements().iterator();
				iter.hasNext();) {
			    PluginBlobule selected = (PluginBlobule)iter.next();
			    if (selected.isDownloaded()) {
				log.fine(
				    new StringBuffer().append("uninstalling plugin=").append(
					selected).toString());
				try {
				    selected.unInstall();
				} catch (PluginException e1) {
				    exceptions.add(e1);
				}
			    }
			}
			for (Iterator iter = ls.getSelectedElements().iterator();
				iter.hasNext();) {
			    PluginBlobule selected = (PluginBlobule)iter.next();
			    if (!selected.isDownloaded()) {
				log.fine(
				    new StringBuffer().append("downloading plugin=").append(
					selected).toString());
				try {
				    selected.download(hostFrame);
				    verifyChecksum(hostFrame, selected);
				} catch (PluginException e1) {
				    exceptions.add(e1);
				} catch (UserCancelledException e1) {
				    // A cancel during download or verification is turned into a PluginException so
				    // it can be listed with the other errors.
				    exceptions.add(new PluginException(
					new StringBuffer().append(selected.getName()).append(
					    " checksum verification was cancelled").toString()));
				}
			    }
			}
			// Shows all collected messages in one warning dialog, one per line.
			if (exceptions.size() > 0) {
			    StringBuffer sb = new StringBuffer("the following errors occurred:\n");
			    for (Iterator iter = exceptions.iterator();
				    iter.hasNext();) {
				PluginException pluginException = (PluginException)iter.next();
				sb.append(new StringBuffer().append(pluginException.getMessage()).append(
				    '\n').toString());
			    }
			    JOptionPane.showMessageDialog(hostFrame, sb.toString(),
				dialog.getTitle(), JOptionPane.WARNING_MESSAGE);
			}
		    }
		}
	    };
	ok.addActionListener(listener);
	cancel.addActionListener(listener);

	dialog.pack();
	// Called after pack, so the dialog is always 400 by 500 whatever its content wants.
	dialog.setSize(400, 500);
	dialog.setLocationRelativeTo(hostFrame);
	dialog.show();
    }
}
