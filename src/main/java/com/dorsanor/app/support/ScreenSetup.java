/*
 * Runs the main screen's start-up steps in a fixed order. The launch is counted and recorded in
 * RatingPrefs before isRatingDue is asked, so the current launch already counts toward the
 * threshold. The two bind methods take a fragment and its view and change nothing.
 */
package com.dorsanor.app.support;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.dorsanor.common.RateDialog;
import com.dorsanor.common.UpdatesDialog;

/**
 * Start-up work of the main screen, and the ad place of AdDisplayFragment. The ad service that
 * filled that place is not part of this project: bindLayout and bindView are plain stand-ins that
 * leave the place empty.
 */
public class ScreenSetup {

	public ScreenSetup() {
		super();
	}

	/**
	 * Records the launch for the rating prompt, shows the recent updates once per new version, and
	 * asks for a rating when one is due.
	 */
	public void setupScreen(Activity activity) {
		RatingPrefs store = new RatingPrefs(activity);
		store.incrementLaunchCount();
		store.recordFirstLaunch();
		// The version is read from the manifest on every launch and overwrites the one stored
		// before.
		store.recordAppVersion(AppPreferences.versionName(activity));
		store.recordInstaller(getInstaller(activity));

		// The updates dialog is requested before the rating check, so both can be requested on the
		// same launch.
		new UpdatesDialog(activity).showIfNewVersion();

		if (store.isRatingDue()) {
			// no referrer: the store link is opened as it is
			new RateDialog(activity, activity.getPackageName(), null).showPrompt();
		}
	}

	/**
	 * Stand-in for the ad service: the place holder is left empty.
	 */
	public void bindLayout(Fragment fragment, LinearLayout placeHolder) {
	}

	/**
	 * Stand-in for the ad service: the view is left empty.
	 */
	public void bindView(Fragment fragment, View contentView) {
	}

	/**
	 * The package that installed the app, or null when unknown (installed by adb, for example).
	 */
	@SuppressWarnings("deprecation")
	private String getInstaller(Activity activity) {
		try {
			return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		}
		catch (IllegalArgumentException ex) {
			// The package manager throws this when the package is not installed under the given
			// name; the installer is then recorded as unknown.
			return null;
		}
	}
}
