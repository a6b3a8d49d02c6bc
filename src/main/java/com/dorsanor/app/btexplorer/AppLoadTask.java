/*
 * Loads installed apps on a background thread while a blocking progress dialog is shown, then
 * tells the fragment to redraw. The raw AsyncTask callbacks forward to typed helpers.
 * doInBackground runs loadApps, and onPostExecute runs onLoadFinished, which dismisses the dialog
 * and calls refreshAppList. Results are appended to the list passed in the constructor, which the
 * fragment shares, so the fragment only sees them after refreshAppList.
 */
package com.dorsanor.app.btexplorer;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLoadTask extends AsyncTask {
	private AppsTabFragment fragment = null;
	private ArrayList<FileEntry> apps = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected Object doInBackground(Object[] params) {
		return loadApps();
	}

	@Override
	protected void onPostExecute(Object result) {
		// loadApps always returns null, so this cast only passes null along.
		onLoadFinished((Void) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// Shows only the first string of a progress update.
		setProgressMessage((String[]) values);
	}


	public AppLoadTask(AppsTabFragment fragment, ArrayList<FileEntry> apps) {
		this.fragment = fragment;
		this.apps = apps;

	}

	@Override
	protected void onPreExecute() {
		// The dialog cannot be cancelled, so the user waits until onLoadFinished dismisses it.
		progressDialog = new ProgressDialog(fragment.getActivity(), R.style.ProgressDialogDorsaNor);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(fragment.getString(R.string.progress_dialog_msg_loading_apps));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected void setProgressMessage(String... progress) {
		progressDialog.setMessage(progress[0]);
	}

	protected void onLoadFinished(Void result) {
		dismissProgress();
		fragment.refreshAppList();
	}

	/**
	 * Runs on the worker thread, so it only builds FileEntry objects and leaves the UI alone.
	 * PackageManager is queried with no extra flags.
	 */
	protected Void loadApps(Void... params) {
		PackageManager pm = fragment.getActivity().getPackageManager();
		List<PackageInfo> appList = pm.getInstalledPackages(0);
		FileEntry entry = null;

		for (PackageInfo pi : appList) {
			//Get application information from PackageInfo
			ApplicationInfo appInfo = pi.applicationInfo;

			//  Create entry for this app
			entry = new FileEntry();

			String name = pm.getApplicationLabel(appInfo).toString();
			Drawable icon = appInfo.loadIcon(pm);

			entry.name = name;
			entry.icon = icon;

			// The entry's directory field is reused here to mark system apps, which the check
			// below then leaves out.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				entry.directory = true;

			entry.file = new File(appInfo.sourceDir);
			// The selected field is reused to mark apps whose APK file cannot be read: true means
			// unreadable.
			if (entry.file.canRead()) {
				entry.selected = false;
			} else {
				entry.selected = true;
			}

			// The path field holds the package name, not a file path.
			entry.path = appInfo.packageName;

			// Skip system apps
			if (!entry.directory)
				apps.add(entry);

			// Runs after every package, so the shared list is in FileEntry's natural order
			// whenever the loop ends.
			Collections.sort(apps);
		}
		return null;
	}


	private void dismissProgress() {
		progressDialog.dismiss();
	}
}
