/*
 * Inflates the quick menu resource into an ActionMenuView in the activity's layout and routes its
 * item clicks to QuickMenuListener.
 */
package com.dorsanor.common;

import android.app.Activity;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuInflater;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.QuickMenuListener;

/**
 * Sets up the quick menu in the activity's action menu view.
 */
public class QuickMenu {
	private Activity activity = null;
	private MenuInflater menuInflater = null;
	
	public QuickMenu(Activity activity) {
		this.activity = activity;
		this.menuInflater = activity.getMenuInflater();
	}
	
	public void setUp() {
		// findViewById searches the activity's current content, so setUp must run after a layout
		// holding this view is set, else amv is null.
		ActionMenuView amv = (ActionMenuView) this.activity.findViewById(R.id.action_menu_view_fruit);
		this.menuInflater.inflate(R.menu.lib_quick_menu, amv.getMenu());
		amv.setOnMenuItemClickListener(new QuickMenuListener(this.activity));		
	}
}
