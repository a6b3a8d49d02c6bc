package com.dorsanor.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.HelpTextResolver;
import com.dorsanor.app.support.RatingPrefs;

/**
 * Shows contextual help for the current screen, falling back to full help.
 */
public class HelpDialog {
	
	private Context context = null;

	public HelpDialog(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Only an Activity has a class name to look up contextual help by.
	 */
	public void show() {
		// show contextual help for an activity, else the full help
		if ( this.context instanceof Activity ) {
			showContextualHelp((Activity)this.context);
		}
		else {
			showFullHelp();
		}
	}
	
	/**
	 * Uses the activity's local class name as the key, or an empty key for other contexts.
	 */
	private void showFullHelp() {
		String key = "";
		if ( this.context instanceof Activity) {
			key = ((Activity)this.context).getLocalClassName();
		}
		// record that the full help is shown for the current screen
		RatingPrefs store = new RatingPrefs(this.context);
		store.recordFullHelpShown(key);
		// show the full help dialog
		createFullHelpDialog().show();
	}

	/**
	 * The contextual showing is recorded before resolving, so on fallback both contextual and full
	 * help are recorded for the same key.
	 */
	private void showContextualHelp(Activity activity) {
		String key = activity.getLocalClassName();
		RatingPrefs store = new RatingPrefs(this.context);
		store.recordContextualHelpShown(key);
		
		// load 'context help' for the activity considered the current visible screen
		HelpTextResolver resolver = new HelpTextResolver();
		int subtitleStringId = resolver.getHelpSubtitle(key);
		int contentStringId = resolver.getHelpContent(key);	
		// if we failed to find help for screen, then show the full help dialog
		boolean failedToResolveHelp = (subtitleStringId == 0 || contentStringId == 0);
		if ( failedToResolveHelp ) {
			showFullHelp();	
		}
		else {
			createContextualHelpDialog(subtitleStringId, contentStringId).show();
		}
	}	
	
	private AlertDialog createContextualHelpDialog(final int subtitleId, final int contentId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
		
		// add the Screen title
		TitleViewFactory factory = new TitleViewFactory(this.context);
		View title = factory.createTitle(R.string.str_help, R.drawable.ic_action_help);
		builder.setCustomTitle(title);
		
        // Add the contextual screen help content
		final View layout = inflater.inflate(R.layout.lib_layout_help_contextual, null);
		builder.setView(layout);

		// load the subtitle
		TextView subtitle = (TextView) layout.findViewById(R.id.layout_contextual_help_screen_header);
		TextView content = (TextView) layout.findViewById(R.id.layout_contextual_help_content);

		// Builds "<you're on screen> : <subtitle>", a newline, then "<here's what you can do>".
		String header = this.context.getString(R.string.str_help_screen_header_youre_on_screen);
		header += " : ";
		header += this.context.getString(subtitleId);
		header += "\n";
		header += this.context.getString(R.string.str_help_screen_header_heres_what_you_can_do);
		subtitle.setText(header);
		
		content.setText(contentId);
		
		HelpClickListener listener = new HelpClickListener();
		builder.setPositiveButton(R.string.str_ok, listener);
		// The neutral button switches to the full help dialog, which records another full-help
		// showing.
		builder.setNeutralButton(R.string.str_view_full_help, listener);
		
		return builder.create();
	}
	
	private AlertDialog createFullHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		LayoutInflater inflater = LayoutInflater.from(this.context);
		
		// add the Screen title 
		TitleViewFactory factory = new TitleViewFactory(this.context);
		View title = factory.createTitle(R.string.str_help, R.drawable.ic_action_help);
		builder.setCustomTitle(title);			
        // Add the full help content
		View layout = inflater.inflate(R.layout.lib_layout_help_full, null);	
		builder.setView(layout);
		HelpClickListener listener = new HelpClickListener();
		builder.setPositiveButton(R.string.str_ok, listener);
		return builder.create();
	}
	
	/**
	 * Shared by both help dialogs; the full help dialog never sends BUTTON_NEUTRAL.
	 */
	final class HelpClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				// show the full help instead
				showFullHelp();
				break;
			}
		}
	}

}
