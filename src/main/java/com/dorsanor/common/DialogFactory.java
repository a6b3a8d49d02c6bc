/*
 * Builds non-cancelable AlertDialogs that share a holo-style custom title and differ in message
 * source and buttons; each method returns the dialog unshown, and the caller's listener handles
 * every button.
 */
package com.dorsanor.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorsanor.app.btexplorer.R;

public final class DialogFactory
{
	public DialogFactory() { super(); }

	public AlertDialog createYesNoDialog(Context context, int titleId, int iconId, int messageId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);	    	
		TitleViewFactory factory = new TitleViewFactory(context);
		// The title comes from TitleViewFactory.getHoloTitleRes, which casts its context to
		// Activity, so the context passed here must be an Activity.
		View titleAsView = factory.getHoloTitleRes(titleId,iconId);
		builder.setCustomTitle(titleAsView); 
		builder.setMessage(messageId);
		// Not cancelable, so back or an outside tap cannot close it and the user must press a
		// button that reaches the listener.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_yes, listener);
        // The same listener gets both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE for yes and BUTTON_NEGATIVE for no.
        builder.setNegativeButton(R.string.str_no, listener);          
        return builder.create();
	}
	
	public AlertDialog createYesNoMessageDialog(Context context, int titleId, int iconId, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);	    	
		TitleViewFactory factory = new TitleViewFactory(context);
		View titleAsView = factory.getHoloTitleRes(titleId,iconId);
		builder.setCustomTitle(titleAsView); 
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_yes, listener);
        builder.setNegativeButton(R.string.str_no, listener);          
        return builder.create();
	}	
	
	public AlertDialog createOkDialog(Context context, int titleId, int iconId, int messageId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);	    	
		TitleViewFactory factory = new TitleViewFactory(context);
		View titleAsView = factory.getHoloTitleRes(titleId,iconId);
		builder.setCustomTitle(titleAsView); 
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.str_ok, listener);
        return builder.create();
	}	
}
