/*
 * Models one installable plugin read from an XML element: its name, byte size, about text and a
 * list of expected files, each with a checksum, size and timestamp. The files live in a per-plugin
 * directory under the settings directory's plugins folder. isDownloaded does a quick existence and
 * timestamp test. matchesChecksum compares CRC32 values in a SwingWorker3 behind a progress dialog
 * and caches only a positive outcome. download fetches every file from a base URL and clears that
 * cached outcome. unInstall removes the directory.
 */
package ralveria.pluginservice;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;

import ns.gui.ProgressDialog;
import ns.gui.SwingWorker3;

import org.jdom.Element;

import ralveria.io.IoFunctions;

public class PluginBlobule {
	private static Logger log = Logger.getLogger(PluginBlobule.class.getName());
	/**
	 * The node is keyed on PluginManager's package, so the codebase URL preference is looked up
	 * there.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(PluginManager.class);
	private ClassLoader classLoader;
	public ClassLoader getClassLoader() {return classLoader;}
	public void setClassLoader(ClassLoader classLoader) {this.classLoader = classLoader;}

	/**
	 * Returns one File per listed file, in list order, whether or not it exists on disk. Calling
	 * getPluginDir may create the plugins folder.
	 */
	public  List getClassPathElements() {
		List l=new ArrayList();

		for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
			Pfile pf = (Pfile) iter.next();
			File f = new File(getPluginDir(),pf.name);

			l.add(f);
		}

		return l;
	}
	
	/**
	 * timestamp is compared with File.lastModified in milliseconds. checksum is a CRC32 value.
	 * size is a byte count used to scale the progress dialogs.
	 */
	private class Pfile {
		long timestamp;
		String name;
		long checksum;
		long size;
		
		public Pfile(long checksum,String name, long size, long timestamp) {
			this.checksum = checksum;
			this.name = name;
			this.size = size;
			this.timestamp = timestamp;
		}
	}
	
	List pfiles = new ArrayList();
	
	String name;
	public String getName(){return this.name;}

	long sizebytes;
	public long getSizebytes(){return this.sizebytes;}
	String detailsHtml;
	public String getDetailsHtml() {return detailsHtml;}

	/**
	 * The sizeBytes attribute and each file's checksum, size and timestamp attributes must be
	 * present and numeric, or Long.parseLong throws NumberFormatException. A missing about child
	 * gives an empty string.
	 */
	public PluginBlobule(Element el) {
		name = el.getAttributeValue("name");
		sizebytes = Long.parseLong(el.getAttributeValue("sizeBytes"));
		detailsHtml = el.getChildText("about");
		if (detailsHtml==null) detailsHtml = "";
		
		for (Iterator iter = el.getChildren("file").iterator(); iter.hasNext();) {
			Element fileEl = (Element) iter.next();
			pfiles.add(new Pfile(
					Long.parseLong(fileEl.getAttributeValue("checksum")),
					fileEl.getAttributeValue("name"),
					Long.parseLong(fileEl.getAttributeValue("size")),
					Long.parseLong(fileEl.getAttributeValue("timestamp"))
			));
		}
	}
	
	/**
	 * The checked flag is set only together with a true result, so a failed or unfinished check
	 * runs again on the next call.
	 */
	private boolean matchesChecksumChecked = false;
	private boolean matchesChecksum = false;
	/**
	 * Returns false as soon as any listed file is missing or older than its recorded timestamp.
	 * With an empty file list, only the directory test decides the result.
	 */
	public  boolean isDownloaded() {
		File pDir = getPluginDir();

		boolean dirExists = (pDir != null && pDir.exists() && pDir.isDirectory());

		for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
			// only basic checks (existence and timestamp); file checksums are not verified here
			Pfile pfile = (Pfile) iter.next();
			File realFile = new File(pDir, pfile.name);
			// For example, a file last modified at 1000 ms against a recorded timestamp of 2000 ms
			// counts as not downloaded.
			if (!realFile.exists() || realFile.lastModified() < pfile.timestamp ) {
				log.fine("returning false file="+pfile.name+" doesn't exist, or is older version than was built against" +
						" pfile.timestamp="+pfile.timestamp+" realfile.ts="+(realFile==null?-1:realFile.lastModified()));
				return false;
			}
		}
		
		return dirExists;
	}
	
	/**
	 * Returns whatever matchesChecksum holds when this method returns. Only the worker's
	 * finished() ever sets it to true.
	 */
	public  boolean matchesChecksum(Frame hostFrame) {
		if (!matchesChecksumChecked) {
			int totProg = 0;
			for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
				Pfile pfile = (Pfile) iter.next();
				totProg += pfile.size;
			}

			final ProgressDialog prog = new ProgressDialog(
					hostFrame, 
					"checking if " + name + " is installed",true,totProg, 
					new Dimension(500,250));

			SwingWorker3 sw3 = new SwingWorker3(prog,false) {
				public Object construct() {
					File pDir = getPluginDir();

					if (!(pDir.exists() && pDir.isDirectory())) {
						log.warning("pDir is not a directory!");
						return Boolean.FALSE;
					}

					// progress counts the bytes of earlier files. Each file's size is added just
					// before that file is hashed.
					int progress = 0;
					prog.setStatus("",progress);				

					for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
						Pfile pfile = (Pfile) iter.next();
						File realFile = new File(pDir, pfile.name);
						if (!realFile.exists()) {
							log.fine("returning false file="+pfile.name+" doesn't exist");
							return Boolean.FALSE;
						}
						try {

							prog.setStatus("checksumming " + realFile.getName(),progress);
							progress += pfile.size;
							long checksum = generateChecksum(realFile);
							// A missing file, a read error or any CRC32 mismatch ends the check
							// with FALSE at the first failing file.
							if (checksum != pfile.checksum) {
								log.fine(
										"returning false because checksums for file " +
										pfile.name + " don't match (" +
										"localfile-cs="+checksum+" expected-cs="+pfile.checksum+")");
								return Boolean.FALSE;
							}
						} catch (IOException e) {
							log.log(Level.WARNING,"returning false because cannot generate checksum for file=" + pfile.name,e);
							return Boolean.FALSE;
						}
					}

					return Boolean.TRUE;
				}
				public void finished() {
					super.finished();
					// Only a TRUE result is cached. Any other result leaves the check to be
					// repeated.
					if (Boolean.TRUE.equals(get())) {
						matchesChecksum = true;
						matchesChecksumChecked = true;
					}

					prog.dispose();
				}

			};
			sw3.start();
		}

		return matchesChecksum;
	}

	/**
	 * The base URL comes from the user preference if one is stored. Otherwise it comes from the
	 * system property, and failing that from the built-in default.
	 */
	public  void download(Frame hostFrame) throws PluginException{
		// freshly downloaded files are checked again, whatever an earlier check found
		matchesChecksumChecked = false;
		matchesChecksum = false;
		String codebaseUrl = System.getProperty(PROPKEY_CODEBASE_URL);
		log.fine("defaultval property key="+PROPKEY_CODEBASE_URL+" val="+codebaseUrl);
		if (codebaseUrl == null) {
			codebaseUrl = "http://www.plugins.example/ralveria/plugins/";
			log.warning("property key="+PROPKEY_CODEBASE_URL+" not found! using hardcoded value (try setting via -D or in user prefs");
		} 
		final String baseUrl = prefs.get(PROPKEY_CODEBASE_URL, codebaseUrl);
		log.fine("prefsval property key="+PROPKEY_CODEBASE_URL+" val="+baseUrl);

		final File pDir = getPluginDir();

		int totProg = 0;
		for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
			Pfile pfile = (Pfile) iter.next();
			totProg += pfile.size;
		}

		final ProgressDialog prog = new ProgressDialog(
				hostFrame, 
				"checking if " + name + " is installed",true,totProg, 
				new Dimension(500,250));

		SwingWorker3 sw3 = new SwingWorker3(prog,false) {
			public Object construct() {		
				try {

					InputStream is;
					OutputStream os;
					int progress = 0;

					for (Iterator iter = pfiles.iterator(); iter.hasNext();) {
						//	for each file, set the progres dialog, and do it
						prog.setStatus("", progress);
						Pfile pfile = (Pfile) iter.next();
						File realFile = new File(pDir, pfile.name);

						// A base of B/, a plugin named foo and a file a.jar give B/foo/a.jar, so
						// the base must end with a slash.
						String urlString = baseUrl + name + "/" + pfile.name;
						log.fine("downloading from: " + urlString);
						URL url = new URL (urlString);
						is = null;os=null;

						try {
							prog.setStatus("downloading " + url.getFile(),progress);
							is = new BufferedInputStream(url.openStream());

							// Parent directories are created only for a new file. An existing file
							// is overwritten by FileOutputStream.
							if (!realFile.exists()) {
								File parent = realFile.getParentFile();
								if (! parent.exists()) parent.mkdirs();
							}

							os = new BufferedOutputStream(new FileOutputStream(realFile));

							int value;
							// The copy goes one byte at a time and bumps progress per byte,
							// matching the byte total given to the dialog.
							while ((value = is.read()) != -1) {
								os.write(value);
								++progress;
							}
						} finally {
							if (is != null) {try {is.close();} catch(IOException e){}}
							if (os != null) {
								try {
									os.flush();
									os.close();
								} catch (IOException e) {
								}
							}
						}

					}
					return null;
				} catch (IOException e) {
					log.log(Level.WARNING,"couldn't download " + name,e);
					return new PluginException("couldn't download " + name + ":\n" + e);
				}
			}

			public void finished() {
				super.finished();
				prog.dispose();
			}
		};
		sw3.start();

		// A non-null worker result can only be the PluginException built above, and it is rethrown
		// to the caller.
		if (sw3.get() != null) {
			throw (PluginException) sw3.get();
		}
	}

	public String toString() {return name;}
	
	/**
	 * Deletes only the direct entries of the plugin directory, then the directory itself. Any
	 * failure, including a directory left behind, is logged and wrapped in a PluginException.
	 */
	public  void unInstall() throws PluginException{
	
			try {
				File pDir = this.getPluginDir();
				File[] files = pDir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) files[i].delete();
				if (!pDir.delete() && pDir.exists())
					throw new IOException(pDir + " not deleted");
				
			} catch (Exception e) {
				log.log(Level.WARNING,"uninstall error",e);
				throw new PluginException("couldn't uninstall " + this.name + ": " + e);
			}
	}


	/**
	 * Resolves to the settings directory, then plugins, then the plugin's name. A failed mkdirs is
	 * only logged, and the path is returned anyway. The plugin's own directory is not created
	 * here.
	 */
	public  File getPluginDir() {
		// FIXME: should use constant for plugins
		//FIXME: should not use iofunctions here probably
		File pluginsDir = new File(IoFunctions.getInstance().getSettingsDir(),"plugins");

		if (!pluginsDir.exists()) {
			log.fine("creating pluginsdir");
			if (! pluginsDir.mkdirs()) {
				log.warning("create pluginsdir=" + pluginsDir + " failed!");
			}
		}
		return new File(pluginsDir,name);
	}

	/**
	 * Feeds every byte of the file to CRC32 and returns its unsigned 32-bit value as a long,
	 * comparable with Pfile.checksum.
	 */
	public static long generateChecksum(File f) throws IOException {
		CRC32 crc = new CRC32();
		InputStream is = new FileInputStream(f);
		int value;

		while ((value = is.read()) != -1) {
			crc.update(value);
		}

		is.close();

		return crc.getValue();
	}

	/**
	 * Serves as both the system property name and the preference key for the download base URL.
	 */
	public static final String PROPKEY_CODEBASE_URL = "ralveria.pluginservice.codebaseurl";
}
