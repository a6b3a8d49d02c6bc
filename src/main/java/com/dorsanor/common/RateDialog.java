/*
 * Runs a two-step rating prompt: a like question, then, on yes, a rate question. Both dialogs come
 * from createPrompt with a RateClickListener tagged by prompt id, which picks the next step and
 * records each answer through RatingStore.
 */
package com.dorsanor.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.app.support.RatingPrefs;

public class RateDialog {
	
	private Context context = null;
	private String packageId = null;
	private String referrer = null;

	public RateDialog(Context context, String packageName, String referrer) {
		this.context = context;
		this.packageId = packageName;
		this.referrer = referrer;
	}

	public void showPrompt() {
		int titleId = R.string.str_do_you_like_this_app;
		int posButtonTitleId = R.string.str_yes;
		int negButtonTitleId = R.string.str_no;
		// The value tells the listener which prompt it belongs to.
		int promptId = RateClickListener.FIRST_DIALOG;
		createPrompt(titleId, posButtonTitleId, negButtonTitleId, promptId).show();
	}
	
	private void showRatePrompt() {
		int titleId = R.string.str_would_you_like_to_rate;
		int posButtonTitleId = R.string.str_yes;
		int negButtonTitleId = R.string.str_no;
		int promptId = RateClickListener.RATE_DIALOG;
		createPrompt(titleId, posButtonTitleId, negButtonTitleId, promptId).show();
	}
	
	/**
	 * The title is always the app name and icon, and titleMsgId becomes the message. Cancelable,
	 * so back dismisses without a button click and records nothing.
	 */
	private AlertDialog createPrompt(int titleMsgId
			, int posButtonTitleId
			, int negButtonTitletId
			, int promptId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);	    	
		TitleViewFactory factory = new TitleViewFactory(this.context);
		View titleAsView = factory.getHoloTitleRes(R.string.app_name, R.drawable.icon);
		builder.setCustomTitle(titleAsView); 
		
		builder.setMessage(titleMsgId);
		builder.setCancelable(true);
		RateClickListener listener = new RateClickListener(this.context,promptId);
		builder.setPositiveButton(posButtonTitleId, listener);
        builder.setNegativeButton(negButtonTitletId, listener); 
		
        return builder.create();
	}

	/**
	 * Inner rather than static, so it can call showRatePrompt and read packageId and referrer of
	 * the enclosing dialog.
	 */
	private class RateClickListener implements DialogInterface.OnClickListener {
		public static final int FIRST_DIALOG = 1;
		public static final int RATE_DIALOG = 2;	
		private Context context = null;
		/**
		 * Either FIRST_DIALOG or RATE_DIALOG; any other value makes both buttons only close the
		 * dialog.
		 */
		private int promptId = 0;
		
		RateClickListener(Context context, int promptId) {
			this.context = context;
			this.promptId = promptId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			RatingStore store = new RatingPrefs(this.context);
			switch(which) {
				case DialogInterface.BUTTON_POSITIVE: {
					switch(this.promptId) {
						// Yes on the like prompt closes the first dialog and shows the rate
						// prompt; nothing is recorded yet.
						case FIRST_DIALOG: {
								dialog.dismiss();
								showRatePrompt();
								break;
							}
						case RATE_DIALOG: {
								// the user wants to rate the app, report 
								// to the rating store that it has been rated
								// by them
								store.recordRated();
								// now take them to the app store
								AppStoreLinks.openStore(this.context, packageId, referrer);
								break;
							}
					}
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					switch(this.promptId) {
						// No on the like prompt records a dislike and opens the feedback email
						// chooser instead of the store.
						case FIRST_DIALOG: {
								// ask for feedback by email because
								// the user didn't like it
								store.recordDislike();
								FeedbackHelper feedback = new FeedbackHelper(this.context);
								feedback.sendFeedback();
								break;
							}
						case RATE_DIALOG: {
								// the user does not want to rate it
								store.recordNoRate();
								break;
							}
					}
					break;
				}
			}
			// Runs for every button, so each prompt closes after its click, including the rate
			// prompt once the store has opened.
			dialog.dismiss();
		}
	}
}
