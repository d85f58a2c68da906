/*
 * Loads plugin classes and resources from a list of jar, zip and plain files, preferring them over
 * the parent loader. The first getResource call builds a name-to-URL index of every listed file,
 * and addClasspathFiles clears it so it is rebuilt on the next lookup. loadClass returns cached
 * classes first, then sends the listed system prefixes and ralveria classes outside
 * ralveria.plugin. to the parent. Otherwise it reads the class bytes through getResource and
 * defines the class itself, falling back to the parent when no URL is found or defining fails with
 * a security or linkage error.
 */
package ralveria.pluginservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** a classloader capable of loading plugin libraries
 * 
 * 
 */
public class PluginClassLoader extends SecureClassLoader {

    /**
     * Logs under the PluginManager class's logger name, so output from both classes goes to one
     * logger.
     */
    private static Logger log = Logger.getLogger(PluginManager.class.getName());

    /**
     * Holds File objects, since indexJarsAndFiles casts each element to File. The constructor
     * stores the caller's list itself, so addClasspathFiles also adds to that list.
     */
    List classpathFiles;
    private PermissionCollection pc;
    private String name;
    private ProtectionDomain pd;

    /**
     * Drops the index so the next getResource rebuilds it from the whole list; classes already in
     * loadedClasses stay cached and are not reloaded.
     */
    public void addClasspathFiles(List files) {
	classpathFiles.addAll(files);
	jarsIndexed = false;
	jarIndex.clear();
    }

    public String toString() {
	return new StringBuffer().append("PluginClassLoader: name=").append(
	    name).toString();
    }

    /**
     * Returns the same collection, built in the constructor and holding only AllPermission, for
     * every code source.
     */
    protected PermissionCollection getPermissions(CodeSource codesource) {
	log.fine(new StringBuffer().append("requesting perms for code=").append(
	    codesource).toString());
	return pc;
    }

    public PluginClassLoader(String name, ClassLoader parent, List classpathFiles) {
	super(parent);
	this.name = name;
	this.classpathFiles = classpathFiles;
	pc = new AllPermission().newPermissionCollection();
	pc.add(new AllPermission());
	// Every class this loader defines is given this protection domain in defineClass.
	pd = String.class.getProtectionDomain();
    }

    /**
     * class name prefixes that are always delegated to the parent loader
     */
    String[] ignorePackages = new String[] {
	"java.",
	"javax.accessibility",
	"javax.xml",
	"javax.swing",
	"javax.print",
	"org.jdom",
	"org.xml",
	"org.w3c.dom.",
	"org.omg",
	"org.ietf",
	"sun."
    };

    /**
     * Maps jar entry names such as "a/b/C.class" to jar: URLs and plain file names to file URLs; a
     * name that occurs in several classpath files keeps the URL of the last one indexed.
     */
    Map jarIndex = new HashMap();
    
    /**
     * Only classes defined by this loader are cached here; classes returned by the parent are not
     * stored.
     */
    private Map loadedClasses = new HashMap();

    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {

	try {

	    Class cached = (Class)loadedClasses.get(name);
	    if (cached != null) {
		return cached;
	    }

		// Plain prefix match: "java." needs the dot, but "javax.xml" also matches any name that
		// merely begins with those characters.
		for (int i=0;i<ignorePackages.length;i++) {
		    String ignorePackage = ignorePackages[i];
		    if (name.startsWith(ignorePackage)) {
			if (log.isLoggable(Level.FINEST)) {
			    log.finest(new StringBuffer().append(this.name).append(
				" passing to parent, as starts with 'ignore' packagename name=").append(
				name).toString());
			}
			return getParent().loadClass(name);
		    }
		}

		// For example, "ralveria.gui.UserCancelledException" comes from the parent, so host and
		// plugin share one Class object, while "ralveria.plugin.x.Y" is defined here.
		if (name.startsWith("ralveria") && !name.startsWith("ralveria.plugin.")) {
		    if (log.isLoggable(Level.FINEST)) {
			log.finest(new StringBuffer().append(this.name).append(
			    " passing to parent, as in ralveria package name=").append(
			    name).toString());
		    }
		    return getParent().loadClass(name);
		}

		log.fine(new StringBuffer().append(this.name).append(" loading class name=").append(
		    name).toString());

		// Turns "a.b.C" into "a/b/C.class", the form used as a key in jarIndex.
		String resourceName = new StringBuffer().append(name.replace('.',
		    '/')).append(".class").toString();

		URL url;

		// plugin jars must have priority over system jars
		url = getResource(resourceName);

		if (url == null) {
		    // if its not in the plugin jars, look in the system jars
		    log.fine(new StringBuffer().append(this.name).append(" looking up resouce=").append(
			resourceName).append(" from parent").toString());
		    url = super.getResource(resourceName);
		}

		// A URL found through the parent is still defined in this loader, so such a class gets a
		// second copy here unless its name was delegated above.
		if (url != null) {
		    try {
			if (log.isLoggable(Level.FINE)) {
			    log.fine(new StringBuffer().append(this.name).append(
				" loading class=").append(name).append(
				" from url=").append(url).toString());
			}
			InputStream input = url.openStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time until read returns -1 at end of stream.
			while ((b = input.read()) != -1)
			{
			    buffer.write(b);
			}
			input.close();
			byte[] bytes = buffer.toByteArray();
			buffer.close();
			// Defining the same name twice in one loader throws LinkageError; the cache check at
			// the top prevents that for classes defined here.
			Class defined = defineClass(name, bytes, 0, bytes.length, pd);
			if (resolve) {
			    resolveClass(defined);
			}
			// Cached before returning so later requests get this same Class rather than defining
			// it again.
			loadedClasses.put(name, defined);
			return defined;
		    } catch (IOException e) {
			log.log(Level.WARNING, 
				new StringBuffer().append(this.name).append(" IOException loading class=").append(name).append(" from url=").append(url).toString(), 
			e);
			throw new ClassNotFoundException(new StringBuffer().append("IOException loading class=").append(name).append(" from url=").append(url).toString());
		    } catch (SecurityException e) {
			log.warning(
				new StringBuffer().append(this.name).append(" caught security exception, passing to system classloader: ").append(e).toString());
			// Retries through the parent instead of failing, so the caller gets the parent's class
			// if it has one.
			return getParent().loadClass(name);
		    } catch (LinkageError e) {
			log.warning(new StringBuffer().append(this.name).append(" caught LinkageError exception, passing to system classloader: ").append(e).toString());
			return getParent().loadClass(name);
		    }
		} else {
		    // The parent throws ClassNotFoundException if it cannot find the class either; that is
		    // logged and rethrown below.
		    return getParent().loadClass(name);
		}

	} catch (ClassNotFoundException e) {
	    log.finest(new StringBuffer().append(this.name).append(" throwing ClassNotFoundException: ").append(e).toString());
	    throw e;
	} catch (RuntimeException e) {
	    log.log(Level.FINEST, 
			new StringBuffer().append(name).append(" throwing RuntimeException").toString(), e);
	    throw e;
	}
    }

    /**
     * Builds the index on first use; an indexed name returns its own URL, and any other name goes
     * to the standard ClassLoader lookup. Names must match entry names exactly, with no leading
     * slash.
     */
    public URL getResource(String name) {
	if (!jarsIndexed) {
	    indexJarsAndFiles();
	}
	URL url = (URL)jarIndex.get(name);
	log.fine(new StringBuffer().append(this.name).append(
	    " resource from indexedJar name=").append(name).append(", ").append(
	    url).append("url").toString());
	if (url == null) {
	    return super.getResource(name);
	} else {
	    return url;
	}
    }

    /**
     * The extension test is case-sensitive, so "LIB.JAR" is indexed as a plain file.
     */
    private boolean isJarOrZip(File f) {
	String name = f.getName();
	return name.endsWith(".jar") || name.endsWith(".zip");
    }

    /**
     * Files that do not exist are skipped. A jar or zip that fails to open is logged and skipped
     * while the remaining files are still indexed. An entry "x/Y.class" in /p/a.jar maps to
     * "jar:file:/p/a.jar!/x/Y.class".
     */
    private void indexJarsAndFiles() {
	for (Iterator iter = classpathFiles.iterator(); iter.hasNext();) {
	    File f = (File)iter.next();
	    if (f.exists()) {
		String name = f.getName();
		if (isJarOrZip(f)) {
		    log.finer(new StringBuffer().append(this.name).append(
			" indexing zip/jar=").append(f).toString());
		    try {
			ZipFile zipFile = new ZipFile(f);
			for (Enumeration e = zipFile.entries();e.hasMoreElements();) {
			    ZipEntry entry = (ZipEntry)e.nextElement();
			    String zeName = entry.getName();
			    String jarUrl = new StringBuffer().append("jar:").append(
				f.toURL()).append("!/").append(zeName).toString();
			    if (log.isLoggable(Level.FINEST)) {
				log.finest(new StringBuffer().append(this.name).append(
				    " indexing jar entry name=").append(zeName).append(" jarUrl=").append(
				    jarUrl).toString());
			    }
			    try {
				jarIndex.put(zeName, new URL(jarUrl));
			    } catch (MalformedURLException ee) {
				log.log(Level.WARNING, 
					new StringBuffer().append(this.name).append(" MalformedURLException couldn't index file=").append(f).append(" url=").append(jarUrl).toString(), ee);
			    }
			}
		    } catch (IOException e) {
			log.log(Level.WARNING, 
					new StringBuffer().append(this.name).append(" couldn't index jar=").append(f).toString(), e);
		    }
		} else {
		    try {
			// Plain files are keyed by bare file name, so a directory is indexed under its own
			// name, not its contents.
			jarIndex.put(f.getName(), f.toURL());
			if (log.isLoggable(Level.FINEST)) {
			    log.finest(new StringBuffer().append(this.name).append(
				" indexed file name=").append(f.getName()).append(" url=").append(
				f.toURL()).toString());
			}
		    } catch (MalformedURLException e) {
			log.log(Level.WARNING, 
					new StringBuffer().append(name).append(" couldn't index file=").append(f).toString(), e);
		    }
		}
	    }
	}
	// Set even when some files failed, so those failures are not retried until addClasspathFiles
	// clears the flag.
	jarsIndexed = true;
    }

    private boolean jarsIndexed = false;
}
