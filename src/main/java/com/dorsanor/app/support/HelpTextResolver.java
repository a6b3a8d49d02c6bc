/*
 * Maps a screen name to its help header and body string ids through three parallel arrays. The
 * position of the name in SCREENS selects the id at the same position in SUBTITLES or CONTENTS.
 */
package com.dorsanor.app.support;

import com.dorsanor.app.btexplorer.R;

import java.util.Arrays;

/**
 * Finds a screen's contextual help by the activity's local class name (Activity.getLocalClassName:
 * relative to the app package, the full name for activities outside it).
 */
public class HelpTextResolver {

	/**
	 * The three arrays must keep the same length and order, so adding a screen means adding its
	 * entry at the same index in all three.
	 */
	private static final String[] SCREENS = { "BtFileExplorerMain", "TabHolderActivity",
			"LocalBrowserBaseActivity", "AppsReceivedViaFTPActivity", "com.dorsanor.logging.ViewLogActivity" };
	private static final int[] SUBTITLES = { R.string.help_subtitle_main, R.string.help_subtitle_tab_holder,
			R.string.help_subtitle_local_browser, R.string.help_subtitle_received_apps, R.string.help_subtitle_view_log };
	private static final int[] CONTENTS = { R.string.help_content_main, R.string.help_content_tab_holder,
			R.string.help_content_local_browser, R.string.help_content_received_apps, R.string.help_content_view_log };

	/**
	 * The string id of the screen's name shown as the help header, or 0 when the screen has no
	 * contextual help.
	 */
	public int getHelpSubtitle(String key) {
		return find(key, SUBTITLES);
	}

	/**
	 * The string id of what the user can do on the screen, or 0 when the screen has no contextual
	 * help.
	 */
	public int getHelpContent(String key) {
		return find(key, CONTENTS);
	}

	private static int find(String key, int[] ids) {
		// Matching is exact and case-sensitive. A null or unknown key gives index -1 and so
		// returns 0, which is never a valid resource id.
		int index = Arrays.asList(SCREENS).indexOf(key);
		return index == -1 ? 0 : ids[index];
	}
}
