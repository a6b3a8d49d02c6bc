/*
 * Hosts the local file browser fragment declared in its layout, themed like the main screen. The
 * back button is first offered to the fragment's navigateUp, and the activity closes the normal
 * way only when that call returns true.
 */
package com.dorsanor.app.btexplorer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.dorsanor.common.QuickMenu;
import com.dorsanor.common.ThemeManager;

public class LocalBrowserBaseActivity extends AppCompatActivity {

	private LocalBrowserBaseFragment browserFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeManager themeManager = new ThemeManager(this);
		// Runs before super.onCreate and setContentView, the point before which an activity's
		// theme has to be set for inflated views to use it.
		themeManager.applyTheme();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_file_browse_base_activity);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment comes from the layout by id; onBackPressed calls it without a null check.
		browserFragment = (LocalBrowserBaseFragment)fm.findFragmentById(R.id.local_file_browser_fragment);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon);
		QuickMenu quickMenu = new QuickMenu(this);
		quickMenu.setUp();
	}

	/**
	 * Leaves the activity only when the browser fragment allows it.
	 */
	@Override
	public void onBackPressed() {
		// A false result consumes the press: super.onBackPressed is skipped and the activity stays
		// open.
		boolean atRoot = browserFragment.navigateUp();
		if (atRoot) {
			/* standard back behavior */
			super.onBackPressed();
		}
	}
}
