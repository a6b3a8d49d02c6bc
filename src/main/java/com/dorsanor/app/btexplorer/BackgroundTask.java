/*
 * Base for background work that reports to the user through toasts and one reused progress dialog.
 * The constructor queues the dialog's creation, and the progress methods all act on that single
 * instance. A typical run is showProgress, repeated setProgress calls, then dismissProgress. Each
 * step is queued behind the ones before it, so calls made in that order show up in that order.
 */
package com.dorsanor.app.btexplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

/**
 * Inform user of UI Progress
 *
 */
abstract class BackgroundTask {
	/**
	 * Every UI call is posted to handler, so subclasses may call these from any thread. The work
	 * runs on handler's thread in posting order.
	 */
	private Context context = null;
	private ProgressDialog progressDialog = null;
	private Handler handler = null;
	private Resources resources = null;

	/**
	 * The handler decides which thread all UI work runs on. Resources are taken here, on the
	 * caller's thread, so the resource-id toasts can look up their text later.
	 */
	BackgroundTask(Context c, Handler handler) {
		this.context = c;
		this.handler = handler;
		resources = c.getResources();

		// The dialog is created on handler's thread and stays null until this runnable runs. Later
		// posts from this object run after it.
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(context, R.style.ProgressDialogDorsaNor);
			}
		});
	}

	/**
	 * Use resource
	 */
	protected void showToast(final int resourceText) {
		handler.post(new Runnable() {
			public void run() {
				// The text is looked up when the toast runs, not when it is requested.
				String message = resources.getString(resourceText);
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Use resource
	 */
	protected void showLongToast(final int resourceText) {
		handler.post(new Runnable() {
			public void run() {
				String message = resources.getString(resourceText);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showToast(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	protected void showLongToast(final String message) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows a determinate bar on a 0..100 scale, so setProgress takes a percentage: 40 KB of 200
	 * KB sent is 20.
	 */
	protected void showProgress(final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.setTitle(title);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.setIcon(R.drawable.icon);
				// Progress is set back to zero before show, so a reused dialog does not start at
				// the last run's value.
				progressDialog.setProgress(0);
				progressDialog.setMax(100);

				progressDialog.show();
			}
		});

	}

	protected void setProgress(final int progress) {
		handler.post(new Runnable() {
			public void run() {
				// The value is passed through unchanged, so the caller must scale it to the 0..100
				// range set by showProgress.
				progressDialog.setProgress(progress);
			}
		});
	}

	/**
	 * For UI tasks that don't know how long they'll take
	 */
	protected void showIndeterminateProgress(final String message, final boolean isCancelable) {
		// Reuses the dialog from showProgress and switches it to indeterminate. Title and style
		// keep whatever was last set.
		handler.post(new Runnable() {
			public void run() {
				showIndeterminate(message, isCancelable);
			}
		});
	}

	private void showIndeterminate(String message, boolean isCancelable) {
		progressDialog.setMessage(message);
		// Unlike showProgress, which always makes the dialog non-cancelable, this lets the caller
		// choose whether back can cancel it.
		progressDialog.setCancelable(isCancelable);
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(R.drawable.icon);

		progressDialog.show();
	}

	protected void dismissProgress() {
		handler.post(new Runnable() {
			public void run() {
				// Only this method checks for null; the other posts rely on the constructor's post
				// having created the dialog first.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
	}

	protected void setProgressMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.setMessage(message);
			}
		});
	}
}
