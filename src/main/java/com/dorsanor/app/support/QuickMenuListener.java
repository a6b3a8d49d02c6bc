/*
 * Turns a click on a quick-menu item into its action. Each known item id opens a dialog or starts
 * contact, built fresh on the activity given to this listener. Unknown ids return false, which
 * reports the click as not handled.
 */
package com.dorsanor.app.support;

import android.app.Activity;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;

import com.dorsanor.app.btexplorer.R;
import com.dorsanor.common.AboutDialog;
import com.dorsanor.common.FeedbackHelper;
import com.dorsanor.common.HelpDialog;
import com.dorsanor.common.RateDialog;
import com.dorsanor.common.SocialShare;

/**
 * Handles the items of R.menu.lib_quick_menu, the quick menu QuickMenu puts on every screen.
 */
public class QuickMenuListener implements ActionMenuView.OnMenuItemClickListener {

	/*
	 * The publisher's social accounts for the share dialog's "like" and "follow" items. Their real
	 * ids are not known to this project; these name the publisher and must be set to its accounts.
	 */
	private static final String FACEBOOK_PAGE_ID = "dorsanor";
	private static final String FACEBOOK_PAGE_NAME = "dorsanor";
	private static final String TWITTER_USER_ID = "dorsanor";
	private static final String TWITTER_USER_NAME = "dorsanor";

	/**
	 * Held for the listener's lifetime; every dialog and the package name come from it.
	 */
	private Activity activity = null;

	public QuickMenuListener(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * The dialogs are built on the activity, which they need for their title views.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.quick_menu_item_about:
				new AboutDialog(this.activity).show();
				break;
			case R.id.quick_menu_item_share:
				// the app's own package is the store link shared; no referrer is added to it
				new SocialShare(this.activity).createShareDialog(
						FACEBOOK_PAGE_ID, FACEBOOK_PAGE_NAME,
						TWITTER_USER_ID, TWITTER_USER_NAME,
						this.activity.getPackageName(), null).show();
				break;
			case R.id.quick_menu_item_help:
				new HelpDialog(this.activity).show();
				break;
			case R.id.quick_menu_item_rate:
				// The rate prompt opened here is shown on request and does not wait for
				// RatingPrefs.isRatingDue, as the start-up prompt does.
				new RateDialog(this.activity, this.activity.getPackageName(), null).showPrompt();
				break;
			case R.id.quick_menu_item_contact:
				new FeedbackHelper(this.activity).contactUs();
				break;
			default:
				handled = false;
		}
		return handled;
	}
}
