package codx.unity.commons;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

/**
 * Reports to the handler either ENDED with the found paths as obj, or CANCELED.
 */
public class MediaScannerThread extends Thread {
	
	public static final int ENDED = 0x80085;
	public static final int CANCELED = 0xA55;
	
	private final String basePath;
	private final String[] filter;
	private ArrayList<String> filesFound;
	private final Handler handler;
	// True from construction rather than set in run(), so a kill() made before the thread runs is
	// kept.
	private volatile boolean isRunning = true;
	private boolean canceledSent = false;
	
	public MediaScannerThread(Handler messageHandler, String path, String extensions) {
		handler = messageHandler;
		basePath = path;
		// Split on a literal '|' into extensions, e.g. "mp3|.ogg" gives "mp3" and ".ogg"; empty
		// entries are skipped below.
		filter = extensions.split("\\|");
		filesFound = new ArrayList<String>();
	}
	
	// Recursively collects files below path whose extension matches one of the filters.
	private void scanR(String path) {
		final String dirStr[] = new File(path).list();
		if (dirStr == null)
			return;
		for (String file : dirStr) {
			// After kill(), the first check sends CANCELED and stops this level; outer levels stop at
			// their next check. When kill() comes after the last check, run() sends it instead.
			if (!isRunning) {
				if (!canceledSent) {
					handler.obtainMessage(MediaScannerThread.CANCELED).sendToTarget();
					canceledSent = true;
				}
				break;
			}
			String fileFullName = path + "/" + file;
			File fileObject = new File(fileFullName);
			if (!fileObject.exists())
				continue;
			if (fileObject.isDirectory()) {
				scanR(fileFullName);
				continue;
			}
			for (String ext : filter) {
				if (ext.length() < 1)
					continue;
				// Case-insensitive; a missing dot is added so "mp3" does not match "xmp3".
				if (file.toLowerCase().endsWith(ext.startsWith(".") ? ext.toLowerCase() : "." + ext.toLowerCase())) {
					filesFound.add(fileFullName);
					break;
				}
			}
		}
	}
	
	public void kill() {
		isRunning = false;
	}
	
	@Override
	public void run() {
		if (filter.length < 1) {
			handler.obtainMessage(ENDED, filesFound).sendToTarget();
			return;
		}
		canceledSent = false;
		scanR(basePath);
		if (isRunning)
			handler.obtainMessage(ENDED, filesFound).sendToTarget();
		else if (!canceledSent)
			handler.obtainMessage(CANCELED).sendToTarget();
	}

}
