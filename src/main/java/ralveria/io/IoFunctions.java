/*
 * Provides one shared helper for file and classpath access. A lazily created instance hands out
 * the temp directory and a per-user settings directory that is created on first request. It also
 * reads classpath resources fully into memory and returns them as bytes, streams or icons.
 * getCleansedWorkingDir and getWriteableFileOrCounterpart choose paths by trying numbered
 * candidates until a directory can be emptied or a file slot freed.
 */
package ralveria.io;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * abstraction of the i/o operations.
 */
public class IoFunctions {
   private static Logger log = Logger.getLogger(IoFunctions.class.getName());
   private static IoFunctions ioFunctions;

   private IoFunctions() {
   }

   /**
    * Lazy singleton; the method-level lock makes concurrent first calls create only one instance.
    */
   public synchronized static IoFunctions getInstance() {
      if (ioFunctions == null)
         ioFunctions = new IoFunctions();

      return ioFunctions;
   }

   public File getTempDir() {
      return new File(System.getProperty("java.io.tmpdir"));
   }

   private File settingsdir;
   private Object sdLock = new Object();

   /**
    * tscape's own ".ralveria" directory, created if missing
    */
   public File getSettingsDir() {
      // Once assigned, the path is cached even if mkdirs failed, so later calls return it without
      // retrying creation.
      synchronized (sdLock) {
         if (settingsdir == null) {
            try {
               String userhome = System.getProperty("user.home");
               // With a missing or empty user.home, the fallback ".ralveria" is relative and so
               // resolves against the process working directory.
               if (userhome == null || "".equals(userhome)) {
                  settingsdir = new File(".ralveria");
                  log.warning("System.getProperty(\"user.home\") return null/emtpy using " + settingsdir);
               } else
                  settingsdir = new File(new File(userhome), ".ralveria");
               if (!settingsdir.exists()) {
                  if (!settingsdir.mkdirs())
                     log.warning("couldn't create settingsdir: " + settingsdir);
               }
            } catch (Exception e) {
               log.log(Level.WARNING, "couln't create temp file", e);
            }
         }
         return settingsdir;
      }
   }

   /**
    * Non-static inner class, so each instance belongs to an IoFunctions; getBytes throws it with
    * the slash-prefixed name it looked up.
    */
   public class NoSuchResourceException extends Exception {

      private String resourceName;

      public String getResourceName() {
         return resourceName;
      }

      public NoSuchResourceException(String resourceName) {
         this.resourceName = resourceName;
      }
   }

   private Map stylesheets = Collections.synchronizedMap(new HashMap());

   public byte[] getBytes(String name) throws IOException, NoSuchResourceException {
      byte[] bytes = null;

      String resName = "/" + name; // absolute path for Class.getResourceAsStream
      // With the leading slash, getResourceAsStream resolves the name from the classpath root
      // rather than relative to the class's package, e.g. "icons/x.png" is looked up as
      // "/icons/x.png".
      InputStream input =
      ClassLiteral.getClass("ralveria/io/IoFunctions").getResourceAsStream(resName);
      if (input == null) {
         log.warning("resource " + resName + " not found");
         throw new NoSuchResourceException(resName);
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int i = -1;
      // Copies one byte at a time until read returns -1, so the whole resource is in memory before
      // anything is returned.
      while ((i = input.read()) != -1) {
         buffer.write(i);
      }
      bytes = buffer.toByteArray();
      input.close();
      buffer.close();
      stylesheets.put(name, bytes);

      return bytes;
   }

   public InputStream getInputStream(String name) throws IOException, NoSuchResourceException {
      return new ByteArrayInputStream(getBytes(name));
   }

   public static String getHumanReadableSize(long sizeBytes) {
      // Integer division by 1000 truncates: 2500 gives "2kb", and anything under 1000 gives "0kb".
      return String.valueOf(sizeBytes / 1000) + "kb";
   }

   public Icon getIcon(String name) {
      // Any failure, including a missing resource under "icons/", is logged and yields null, so
      // callers must handle a null icon.
      try {
         return new ImageIcon(getBytes("icons/" + name));
      } catch (Exception e) {
         log.log(Level.WARNING, "colnd't get icon=" + name, e);
         return null;
      }
   }

   public void writeFile(File file, byte[] data) throws IOException {
      OutputStream out = null;
      // FileOutputStream creates the file or truncates an existing one; the finally block closes
      // the stream whether or not write threw.
      try {
         out = new BufferedOutputStream(new FileOutputStream(file));
         out.write(data);
      } finally {
         if (out != null) {
            out.flush();
            out.close();
         }
      }
   }

   /**
    * returns ".../parentdir/n", the first numbered subdir that could be emptied
    */
   public File getCleansedWorkingDir(File parentDir) {
      parentDir.mkdirs();
      // Tries "0", "1", ... in turn and keeps the first directory whose entries could all be
      // deleted; if "0" holds a non-empty subdirectory, File.delete fails there and "1" is tried
      // next.
      int i = 0;
      File slave;
      do {
         slave = new File(parentDir, String.valueOf(i++));
         slave.mkdirs();
      } while (!cleanseDir(slave));
      log.fine("found clean workingdir=" + slave);

      return slave;
   }

   private boolean cleanseDir(File dirToCleanse) {
      // Expects a directory; listFiles gives null for a path that is not one. A plain file of that
      // name is passed over; a directory that could not be created is returned, and writing into
      // it then fails.
      File[] files = dirToCleanse.listFiles();
      if (files == null)
         return !dirToCleanse.exists();
      // Stops at the first entry that cannot be deleted, and entries removed before it stay
      // removed; subdirectories are not recursed into, so only files and empty subdirectories can
      // go.
      for (int i = 0; i < files.length; i++) {
         File file = files[i];
         if (!file.delete())
            return false;
      }
      return true;

   }

   public File getWriteableFileOrCounterpart(File directory, String name, String extension) {
      int midfix = 0;
      String baseName = name;

      File f = new File(directory, baseName + extension);
      // An existing file of the exact name is deleted if possible; otherwise a counter goes before
      // the extension, e.g. "out.xml", then "out0.xml", "out1.xml", until a path is free. The
      // extension is appended as given, so it carries its own dot, as in ".xml".
      while (f.exists() && !f.delete())
         f = new File(directory, baseName + midfix++ + extension);
      return f;
   }

}
