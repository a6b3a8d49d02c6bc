/*
 * Opens email composition for contacting the developers or sending feedback, with a subject made
 * of the feedback label, a colon and the app name, and an empty body.
 */
package com.dorsanor.common;

import android.content.Context;

import com.dorsanor.app.btexplorer.R;

public class FeedbackHelper {
    private Context context = null;
    String contactUsLabel = null;
    String appName = null;
    String feedbackLabel = null;

	public FeedbackHelper(Context context) {
		this.context = context;
        this.contactUsLabel = context.getString(R.string.str_contact_us);
        this.appName = context.getString(R.string.app_name);
        this.feedbackLabel = context.getString(R.string.str_feedback);
	}
	
	public void contactUs() {
		new EmailSender(this.context).send(feedbackLabel + ": " + appName, "", contactUsLabel + ": " + appName);
	}
	
	/**
	 * Ask user how to improve the app if user dislikes it.
	 */
	public void sendFeedback() {
		// Same subject and body as contactUs; only the chooser title differs, asking how to
		// improve the app.
		new EmailSender(this.context).send(feedbackLabel + ": " + appName
				, "" 
				, context.getString(R.string.str_please_tell_us_how_to_improve));
	}
	
	
}
