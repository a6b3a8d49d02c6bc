package com.dorsanor.app.support;

import com.dorsanor.app.btexplorer.R;

/**
 * Finds a screen's contextual help by the activity's local class name (Activity.getLocalClassName:
 * relative to the app package, the full name for activities outside it).
 */
public class HelpTextResolver {

	public HelpTextResolver() {
		super();
	}

	/**
	 * The string id of the screen's name shown as the help header, or 0 when the screen has no
	 * contextual help.
	 */
	public int getHelpSubtitle(String key) {
		int id = 0;
		if ("BtFileExplorerMain".equals(key)) {
			id = R.string.help_subtitle_main;
		}
		else if ("TabHolderActivity".equals(key)) {
			id = R.string.help_subtitle_tab_holder;
		}
		else if ("LocalBrowserBaseActivity".equals(key)) {
			id = R.string.help_subtitle_local_browser;
		}
		else if ("AppsReceivedViaFTPActivity".equals(key)) {
			id = R.string.help_subtitle_received_apps;
		}
		else if ("com.dorsanor.logging.ViewLogActivity".equals(key)) {
			id = R.string.help_subtitle_view_log;
		}
		return id;
	}

	/**
	 * The string id of what the user can do on the screen, or 0 when the screen has no contextual
	 * help.
	 */
	public int getHelpContent(String key) {
		int id = 0;
		if ("BtFileExplorerMain".equals(key)) {
			id = R.string.help_content_main;
		}
		else if ("TabHolderActivity".equals(key)) {
			id = R.string.help_content_tab_holder;
		}
		else if ("LocalBrowserBaseActivity".equals(key)) {
			id = R.string.help_content_local_browser;
		}
		else if ("AppsReceivedViaFTPActivity".equals(key)) {
			id = R.string.help_content_received_apps;
		}
		else if ("com.dorsanor.logging.ViewLogActivity".equals(key)) {
			id = R.string.help_content_view_log;
		}
		return id;
	}
}
