package com.quavotro.launcher.grandlauncher.license;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilFile;
import com.quavotro.lib.utils.core.UtilString;

import java.io.File;

import unnamed.PrefKeys;

/**
 * Offline trial: time left equals timeMillisMax minus the time elapsed since the earliest known
 * start. It drops to zero if the clock moves back.
 */
public class TrialOffline {
	// Directories relative to the external storage root, stored as bytes
	private static final byte[] DIR1 = {65, 110, 100, 114, 111, 105, 100, 47, 100, 97, 116, 97, 47};
	private static final byte[] DIR2 = {65, 110, 100, 114, 111, 105, 100, 47, 100, 97, 116, 97, 47, 99, 111, 109, 46,
			97, 110, 100, 114, 111, 105, 100, 46, 118, 101, 110, 100, 105, 110, 103, 47};
	private static final byte[] DIR3 = {65, 110, 100, 114, 111, 105, 100, 47, 111, 98, 98, 47};

	// Marker file names, stored as bytes
	private static final byte[] FILE1 = {46, 110, 111, 110, 101, 100, 105, 97};
	private static final byte[] FILE2 = {46, 110, 111, 109, 101, 100, 108, 97};
	private static final byte[] FILE3 = {46, 109, 111, 110, 101, 100, 105, 97};

	/**
	 * Time in millis, when the app first started
	 */
	private static final String PREF_TIME_MILLIS_START = "totms";
	/**
	 * Maximum timeMillisNow (System.currentTimeMillis) which was recorded
	 * If the device's current time in millis becomes less than this value, the trial is expired
	 */
	private static final String PREF_TIME_MILLIS_LAST_MAX = "totms_max";

	/**
	 * Time in milliseconds since January 1, 1970 UTC
	 */
	private long      timeMillisNow;
	/**
	 * Milliseconds left to end of offline mode
	 */
	private long      timeMillisLeft;
	/**
	 * The earliest of install time, the stored preference and the marker file modification times.
	 */
	private long      timeMillisStart;
	private long      timeMillisMax;
	/**
	 * Whether the time from external storage was loaded
	 */
	private boolean   externalTimeLoaded;
	private Preferences pref;

	public TrialOffline(final Preferences pref, final long timeMillisMax) {
		this.pref = pref;
		// Trial length in milliseconds.
		this.timeMillisMax = timeMillisMax;
		loadTimeMillisStart();

		calcTimeLeft();
	}

	private void calcTimeLeft() {
		loadExternalTimeIfAvailable();

		timeMillisNow = System.currentTimeMillis();
		final long millis_max = pref.getLong(PREF_TIME_MILLIS_LAST_MAX, 0);

		// A clock earlier than the start or the highest recorded time counts as tampering, so no
		// time is left.
		if (timeMillisNow < timeMillisStart || timeMillisNow < millis_max) {
			// Clock was set back
			timeMillisLeft = 0;
		} else {
			// With a 30-day max (2,592,000,000 ms) and 10 days elapsed (864,000,000 ms),
			// 1,728,000,000 ms are left; this never goes negative.
			timeMillisLeft = Math.max(0, timeMillisMax - (timeMillisNow - timeMillisStart));
			// The recorded maximum only ever moves forward.
			if (timeMillisNow > millis_max) {
				pref.setLong(PREF_TIME_MILLIS_LAST_MAX, timeMillisNow);
			}
		}
	}

	/**
	 * Returns null when the external storage root is empty; the root always ends with a separator
	 * before the subpath is appended.
	 */
	private String getPath(final byte[] path) {
		final String subPath = new String(path);
		String dir = UtilFileAndroid.getDirRootExternalStorage();
		if (!UtilString.isEmpty(dir)) {
			final String PATH_DIR_SEPARATOR = File.separator;
			if (!dir.endsWith(PATH_DIR_SEPARATOR)) {
				dir = PrefKeys.join(dir, PATH_DIR_SEPARATOR);
			}
			return dir.concat(subPath);
		}
		return null;
	}

	private void loadExternalTimeIfAvailable() {
		// Marker files are used only below Android Q.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Runs once per instance after the read permission is granted; without it, the check
			// is retried on every calcTimeLeft.
			if (!externalTimeLoaded) {
				if (ContextCompat.checkSelfPermission(pref.getContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					loadTimeFromFile(getPath(DIR1), new String(FILE1));
					loadTimeFromFile(getPath(DIR2), new String(FILE2));
					loadTimeFromFile(getPath(DIR3), new String(FILE3));
					// Persists the minimum so an earlier time found in a file survives later runs.
					pref.setLong(PREF_TIME_MILLIS_START, timeMillisStart);

					externalTimeLoaded = true;
				}
			}
		}
	}

	private void loadTimeFromFile(final String dir, final String file) {
		// The name is appended with no separator, so dir must end with one. A missing directory is
		// skipped.
		if (!UtilString.isEmpty(dir) && UtilFile.isFileExists(dir)) {
			final String path = dir + file;
			if (UtilFile.isFileExists(path)) {
				final long time = new File(path).lastModified();
				// A lastModified of 0 is ignored.
				if (time > 0) {
					timeMillisStart = Math.min(timeMillisStart, time);
				}
			} else {
				// Create file
				if (UtilFile.canWrite(path)) {
					// A missing marker is created empty; its modification time counts from the
					// next load.
					UtilFile.writeToFile(path, "");
				}
			}
		}
	}

	private void loadTimeMillisStart() {
		// Start from the app's first install time
		timeMillisStart = UtilSystemAndroid.getAppFirstInstallTimeMillis(pref.getContext());

		// The first run stores the current time as the start.
		long time = pref.getLong(PREF_TIME_MILLIS_START, 0);
		if (time == 0) {
			time = System.currentTimeMillis();
			pref.setLong(PREF_TIME_MILLIS_START, time);
		}
		// Use the earliest known start time
		timeMillisStart = Math.min(timeMillisStart, time);

		loadExternalTimeIfAvailable();
	}

	public long getTimeMillisLeft() {
		calcTimeLeft();
		return timeMillisLeft;
	}

	public boolean isExpired() {
		// Also true when the clock was set back.
		return getTimeMillisLeft() == 0;
	}
}
