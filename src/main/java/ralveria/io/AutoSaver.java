package ralveria.io;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Simple framework for saving a document to a backup file periodically.
 * 
 */
public abstract class AutoSaver {
	/**
	 * Both classes write to this one logger name; nothing else uses it here.
	 */
	private static Logger log = Logger.getLogger("ralveria.io.AutoSaver");
	private static Preferences prefs = Preferences.userNodeForPackage(AutoSaver.class);

	/** backup file the document is saved to */
	private File savefile;

	/**
	 * Created by the first startSaving call only; it stays null until then.
	 */
	Timer t;

	/**
	 * Constructor
	 * 
	 * @param f
	 *            original file for which we want to provide auto-backup facilities
	 */
	public AutoSaver(File f) {
		// The original file is kept only long enough to derive the backup name; save(File) is
		// always handed the backup, never the original.
		savefile = f;
		savefile = getCounterpartFile(f);
	}

	/**
	 * Supplied by derived classes. <br>
	 * implementation must write/copy the corresponding file to <code>savefile</code>
	 * 
	 * @param savefile
	 */
	abstract public void save(File savefile);

	/**
	 * start the periodical save process
	 */
	public void startSaving() {
		// Only the first call schedules the task, so later calls add no second timer. The first
		// save runs after 5 minutes (300000 ms), then every 5 minutes.
		if (t == null) {
			t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					// After stop() the next tick cancels the task, so no further saves run.
					if (stopped) {
						cancel();
					} else {
						save();
					}
				}
			}, 5 * 60 * 1000, 5 * 60 * 1000);
		}
	}

	/**
	 * actual write of backup file, if not stopped
	 */
	public synchronized void save() {
		if (!stopped) {
			save(savefile);
		}
	}

	private static String getCounterpartFilename(File f) {
		// use some hash function
		final Checksum c = new CRC32();
		final byte[] b = f.getAbsolutePath().getBytes();
		c.update(b, 0, b.length);
		// CRC32.getValue() is the unsigned 32-bit value held in a long. The name is therefore
		// decimal digits from 0 to 4294967295, with no minus sign, and the same absolute path
		// always maps to the same name.
		return String.valueOf(c.getValue());
	}

	/**
	 * delete file created for backup
	 * @throws IOException 
	 */
	public void deleteCounterpartFile() throws IOException {
	    // savefile already is the backup file
	    File f1 = savefile;
	    if (f1.exists()) {
	        f1.delete();
	        log.fine("deleted counterpart to f("+savefile+") = "+f1);
	    }
	}
	
	private static File getBackupDir() {
	    File f = new File(IoFunctions.getInstance().getSettingsDir(), "backup");
	    // A failure to create the directory is only logged. The returned directory may not exist,
	    // and save(File) implementations must cope with that.
	    if (!f.exists() && (!f.mkdirs())) {
	        log.warning("couldn't create backup dir="+f);
	    }
	    return f;
	}
	
	/**
	 * @param f
	 * @return the backup file
	 */
	public static File getCounterpartFile(File f) {
		return new File(getBackupDir(), getCounterpartFilename(f));
	}

	/**
	 * @param f
	 *            original file
	 * @return true iff there is a backup file, and that file is newer than the original <code>f</code>
	 */
	public static boolean hasMoreRecentFile(File f) {
		final File cp = getCounterpartFile(f);
		// File.lastModified() returns 0 for a missing original, so any existing backup counts as
		// newer.
		return (cp.exists() && (cp.lastModified() > f.lastModified()));
	}

	/**
	 * Set once by stop() and never reset; both the timer task and save() check it.
	 */
	private volatile boolean stopped = false;

	/**
	 * stop saving altogether
	 */
	public void stop() {
		stopped=true;
		if (t != null) t.cancel();
		
	}

}
