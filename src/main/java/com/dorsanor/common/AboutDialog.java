/*
 * Shows the About dialog: show first records, through RatingPrefs, that About was opened on the
 * current screen, then builds an AlertDialog with a custom title view, the about layout and an OK
 * button, and displays it.
 */
package com.dorsanor.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.RatingPrefs;

public class AboutDialog {

	private Context context = null;
	
	public AboutDialog(Context context) {
		super();
		this.context = context;
	}

	public void show() {
		// Keeps its initial value unless the context is an Activity, whose local class name then
		// names the screen in the record.
		String key = "";
		if ( this.context instanceof Activity) {
			key = ((Activity)this.context).getLocalClassName();
		}
		// record that the about dialog is shown for the current screen
		RatingPrefs store = new RatingPrefs(this.context);
		store.recordAboutShown(key);
		// show the about dialog
		buildDialog().show();
	}
	
	private AlertDialog buildDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// Casts the context to Activity, so the dialog can only be built from an Activity context.
		LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();

		// Add the Screen title 
		TitleViewFactory factory = new TitleViewFactory(this.context);
		View v = factory.createTitle(R.string.str_about,R.drawable.ic_action_about);
		builder.setCustomTitle(v);

		// layout the dialog
		View view = inflater.inflate(R.layout.lib_layout_about,null);
	
		builder.setView(view);
		
		builder.setPositiveButton(R.string.str_ok, new OkListener());
		
		return builder.create();
	}

	final class OkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
			}
		}
	}

}
