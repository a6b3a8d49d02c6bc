/*
 * Reads APK archives that have arrived or been sent and posts a notification about each one.
 * scheduleScan wraps the arguments in a ScanTask and posts it to TaskExecutor, so the work runs
 * wherever that executor runs it, not on the caller. scanFile then chooses between the APK path
 * and the plain-file path by extension. For an APK, readApkInfo parses the archive through
 * PackageManager. Valid results go into the shared static apkInfos list and get an APK
 * notification with label and size. Invalid ones only get a toast.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.dorsanor.app.support.ActivityNotifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Builds an ApkInfo for each named file and posts an incoming or outgoing notification. remote true
 * means outgoing.
 */
public class ApkScanner {
	/**
	 * The two patterns are joined by formatDate into day name, month, day and year, then a 12-hour
	 * time with AM/PM and a trailing space.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a ", Locale.US);
	/**
	 * Static, so every ApkScanner instance adds to the same list. This class only appends to it,
	 * one entry per valid APK scanned.
	 */
	static ArrayList<ApkInfo> apkInfos = new ArrayList<ApkInfo>();
	private Context context = null;

	ApkScanner(Context context) {
		this.context = context;
	}

	/**
	 * Returns at once; the scan happens later when TaskExecutor runs the posted ScanTask.
	 */
	public void scheduleScan(String sourceFolder, String fileName, boolean remote) {
		ScanTask task = new ScanTask(sourceFolder, fileName, remote);
		TaskExecutor.getInstance().postTransfer(task);
	}

	/**
	 * Scan a single file and notify about it
	 */
	private void scanFile(String sourceDir, String fileName, boolean remote) {
		File sourceFile = new File(sourceDir, fileName);
		ActivityNotifier notifier = new ActivityNotifier(context);

		// Decide which notification
		if (fileName.endsWith(".apk")) {
			// A missing .apk file produces no notification at all. The non-APK branches still
			// notify, using File.length(), which is 0 for a missing file.
			if (sourceFile.exists()) {
				// Populate an ApkInfo and add to list
				ApkInfo apkInfo = readApkInfo(sourceFile, remote);
				// A null result means the archive did not parse; readApkInfo has already shown a
				// toast, so neither the list nor the notifier is touched.
				if (apkInfo != null) {
					apkInfos.add(apkInfo);
				}

				if (remote) {
					if (apkInfo != null)
						notifier.notifyApkOutgoing(apkInfo.label, apkInfo.size);
				} else {
					if (apkInfo != null)
						notifier.notifyApkIncoming(apkInfo.label, apkInfo.size);
				}
			}
		} else if (remote) {
			notifier.notifyFileOutgoing(fileName, sourceFile.length());
		} else {
			notifier.notifyFileIncoming(fileName, sourceFile.length());
		}

	}

	/**
	 * Get info from Apk, or null if the package is invalid
	 */
	private ApkInfo readApkInfo(File file, boolean remote) {
		// Taken before parsing, so installDate records when the scan ran, not the file's own
		// timestamp.
		long fileDate = System.currentTimeMillis();
		ApkInfo apkInfo = new ApkInfo();
		PackageManager pm = context.getPackageManager();

		// Returns null when the file is not a parsable package, which drives the invalid branch
		// below.
		PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		// Package invalid
		if (pi == null) {
			// Inform user
			BtFileExplorerMain app = BtFileExplorerMain.getInstance();
			app.showToast(context.getString(R.string.str_received_apk_not_valid) + ": " + file.getName());

			apkInfo = null;
		} else {
			ApplicationInfo appInfo = pi.applicationInfo;
			// Pointing both source paths at the archive lets getApplicationLabel and loadIcon read
			// resources from the uninstalled file.
			appInfo.sourceDir = file.getAbsolutePath();
			appInfo.publicSourceDir = file.getAbsolutePath();

			String appName = pm.getApplicationLabel(appInfo).toString();
			Drawable icon = appInfo.loadIcon(pm);

			apkInfo.label = appName;
			apkInfo.icon = icon;
			apkInfo.file = file;
			apkInfo.versionName = pi.versionName;
			apkInfo.packageName = pi.packageName;

			// FLAG_SYSTEM is the lowest bit, so comparing the masked value with 1 is a true test
			// of that flag.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				apkInfo.system = true;

			apkInfo.size = file.length();
			if (file.canRead()) {
				apkInfo.readable = true;
			} else {
				apkInfo.readable = false;
			}

			apkInfo.installDate = formatDate(fileDate);
		}

		return apkInfo;
	}

	/**
	 * Converts epoch milliseconds with the two static formats, date part first, then a comma, then
	 * the time part.
	 */
	private String formatDate(long date) {
		String formattedTime = "";

		Date myDate = new Date();
		myDate.setTime(date);

		formattedTime = dateFormat.format(myDate) + ", " + timeFormat.format(myDate);

		return formattedTime;
	}

	/**
	 * Carries one scan request's arguments onto the executor so that scanFile runs off the calling
	 * thread.
	 */
	class ScanTask implements Runnable {
		private String sourceFolder = null;
		private String fileName = null;
		private boolean remote = false;

		ScanTask(String sourceFolder, String fileName, boolean remote) {
			this.sourceFolder = sourceFolder;
			this.fileName = fileName;
			this.remote = remote;
		}

		@Override
		public void run() {
			scanFile(sourceFolder, fileName, remote);
		}
	}
}
