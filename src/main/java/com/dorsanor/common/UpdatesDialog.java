/*
 * Shows a recent-updates dialog with a custom title, an inflated layout, an OK button that
 * dismisses it and a contact button that calls FeedbackHelper.contactUs. showIfNewVersion shows it
 * only while the stored app version is below 3.2 and then stores the current version. show
 * displays it unconditionally.
 */
package com.dorsanor.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.AppPreferences;

public class UpdatesDialog
{
	private Context context = null;

	public UpdatesDialog(Context context)
	{
		this.context = context;
	}

	public void showIfNewVersion()
	{
		AppPreferences app = AppPreferences.getInstance(context);
		if (app.getAppVersion() < 3.2F)
		{
			final AlertDialog dialog = buildDialog();
			dialog.show();
			// The version is stored right after show(), so the dialog counts as seen even if the
			// user never taps a button.
			app.storeCurrentVersion();
		}
	}
	public void show()
	{
		final AlertDialog dialog = buildDialog();
		dialog.show();		
	}

	AlertDialog buildDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// This cast needs the constructor's context to be an Activity; any other Context throws
		// ClassCastException in both show paths.
		LayoutInflater li = ((Activity) context).getLayoutInflater();

        builder.setCustomTitle(new TitleViewFactory(context).createTitle
		(
			R.string.str_recent_updates, R.drawable.icon										
	   ));
        // The layout is inflated with a null parent because the dialog supplies its own container.
        builder.setView(li.inflate(R.layout.lib_layout_updates, null));

        UpdatesClickListener clickListener = new UpdatesClickListener(context);
        builder.setPositiveButton(R.string.str_ok, clickListener);
        builder.setNegativeButton(R.string.str_contact_us, clickListener);
        return builder.create();
	}

	/**
	 * A single listener serves both buttons and tells them apart by the which constant.
	 */
	final class UpdatesClickListener implements DialogInterface.OnClickListener
	{
		private Context context = null;

		UpdatesClickListener(Context context)
		{
			this.context = context;
		}

		public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
				case DialogInterface.BUTTON_NEGATIVE:
					new FeedbackHelper(context).contactUs();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					break;
				default:
					break;
			}
		}
	}
}
