/*
 * Opens a chooser for composing an email with a given subject and body to a fixed support mailto
 * address.
 */
package com.dorsanor.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailSender {
	
	private Context context = null;

	public EmailSender(Context context) {
		this.context = context;
	}
	
	public void send(String subject, String body, String chooserString) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("text/email");
		// setData after setType clears the type, so the intent resolves by the mailto scheme
		// alone.
		intent.setData(Uri.parse("mailto:support@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		this.context.startActivity(Intent.createChooser(intent, chooserString));							
	}

}
