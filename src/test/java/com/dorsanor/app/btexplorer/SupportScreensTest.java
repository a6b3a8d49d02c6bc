/*
 * Robolectric tests drive the main screen's menu and quick menu and check the dialogs and intents
 * they produce: recent updates, FAQ, help, about, share, rating and contact. A last test checks
 * the rules in RatingPrefs directly. The helpers act only on the latest dialog that ShadowDialog
 * reports, so each step must open its dialog before reading or clicking it. Clicks and menu
 * actions idle the main looper, so the next dialog or started activity already exists when the
 * following assertion runs.
 */
package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.widget.TextView;

import com.dorsanor.app.support.RatingPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportScreensTest extends AppTestCase {

	/** Starts the main screen and waits until its FTP server has started and closed its progress dialog. */
	private static BtFileExplorerMain startMain() throws Exception {
		// The toast count is taken before the activity is built, so the wait reacts only to a
		// toast shown after this setup and not to one left over from earlier in the test.
		int toasts = ShadowToast.shownToastCount();
		BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		// This only waits for some new toast; the assertion below then requires it to be the
		// started message and not an error.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(main.getString(R.string.str_ftp_server_started), ShadowToast.getTextOfLatestToast());
		return main;
	}

	/**
	 * Counts every recent-updates dialog shown so far in the test, matching on its custom title
	 * view. equals is called on the expected string, so dialogs whose title() is null never match.
	 */
	private static int updatesShown(Context context) {
		int count = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && context.getString(R.string.str_recent_updates).equals(title((AlertDialog) shown)))
				count++;
		return count;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title() {
		return title(dialog());
	}

	/**
	 * Returns null when the dialog has no custom title view, as with plain message or list
	 * dialogs.
	 */
	private static String title(AlertDialog dialog) {
		TextView title = (TextView) dialog.findViewById(R.id.layout_custom_dialog_title_titlestring);
		return title == null ? null : title.getText().toString();
	}

	/**
	 * Reads a text view of the latest dialog. A missing id makes findViewById return null, so the
	 * test fails with a NullPointerException.
	 */
	private static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/**
	 * The looper is idled after the click, so handlers posted by it (a follow-up dialog or an
	 * activity start) have run before the caller asserts.
	 */
	private static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Triggers the item straight from the action menu view, as a tap would, without going through
	 * the options menu.
	 */
	private static void quickMenu(BtFileExplorerMain main, int id) {
		((ActionMenuView) main.findViewById(R.id.action_menu_view_fruit)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recentUpdatesShowAtTheFirstStartAndFromTheMenu() throws Exception {
		BtFileExplorerMain main = startMain();
		// The first start shows the updates dialog exactly once.
		assertEquals(1, updatesShown(main));
		// The first start's server keeps the command thread, so this start's server stays queued.
		Robolectric.buildActivity(BtFileExplorerMain.class).setup();
		// The count stays at one, so a second start does not show the dialog again.
		assertEquals(1, updatesShown(main));

		// The menu item shows the dialog again, whatever the start count.
		shadowOf(main).clickMenuItem(R.id.main_menu_recent_updates);
		assertEquals(2, updatesShown(main));
		assertTrue(dialog().isShowing());
		// The negative button starts a chooser whose EXTRA_INTENT is the SENDTO email intent.
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
	}

	@Test
	public void faqOpensItsPage() throws Exception {
		BtFileExplorerMain main = startMain();
		shadowOf(main).clickMenuItem(R.id.main_menu_faq);
		Intent faq = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(Uri.parse("http://faq.example/premium"), faq.getData());
	}

	@Test
	public void helpShowsTheScreensTextThenTheFullHelp() throws Exception {
		BtFileExplorerMain main = startMain();
		shadowOf(main).clickMenuItem(R.id.main_menu_help);
		// The header joins three strings: the "you're on screen" text and " : ", then the main
		// screen's subtitle, then a newline and the "here's what you can do" text.
		assertEquals(main.getString(R.string.str_help_screen_header_youre_on_screen) + " : "
				+ main.getString(R.string.help_subtitle_main) + "\n"
				+ main.getString(R.string.str_help_screen_header_heres_what_you_can_do),
				text(R.id.layout_contextual_help_screen_header));
		assertEquals(main.getString(R.string.help_content_main), text(R.id.layout_contextual_help_content));
		AlertDialog contextual = dialog();
		// The neutral button closes the contextual help and opens the full help dialog. That
		// dialog has the generic help title and no contextual content view.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(contextual.isShowing());
		assertTrue(dialog().isShowing());
		assertEquals(main.getString(R.string.str_help), title());
		assertNull(dialog().findViewById(R.id.layout_contextual_help_content));
		// A context that is no screen (with the app's theme, as on a device) gets the full help.
		RuntimeEnvironment.getApplication().setTheme(R.style.AppTheme);
		new com.dorsanor.common.HelpDialog(RuntimeEnvironment.getApplication()).show();
		// The new help dialog must be a different object from the contextual one and must be
		// showing.
		assertTrue(dialog() != contextual && dialog().isShowing());
		assertEquals(main.getString(R.string.str_help), title());
	}

	@Test
	public void theQuickMenuShowsAboutShareRateAndContact() throws Exception {
		BtFileExplorerMain main = startMain();
		quickMenu(main, R.id.quick_menu_item_about);
		assertEquals(main.getString(R.string.str_about), title());

		quickMenu(main, R.id.quick_menu_item_share);
		assertEquals(main.getString(R.string.str_share_this_app), title());
		// The share dialog lists four targets.
		assertEquals(4, dialog().getListView().getCount());

		quickMenu(main, R.id.quick_menu_item_rate);
		// Rating takes two steps: the "do you like" question, then, after a positive answer, the
		// "would you like to rate" question. A second positive answer starts the store page.
		assertEquals(main.getString(R.string.str_do_you_like_this_app), text(android.R.id.message));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.str_would_you_like_to_rate), text(android.R.id.message));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.dorsanor.app.btexplorer"), shadowOf(main).getNextStartedActivity().getData());

		quickMenu(main, R.id.quick_menu_item_contact);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:support@mail.example"), email.getData());
		// The email subject is built as the feedback string, ": ", then the app name.
		assertEquals(main.getString(R.string.str_feedback) + ": " + main.getString(R.string.app_name),
				email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void sharingKeepsTheRatingAnswersAndRatingFindsTheStoreWithoutAStoreApp() throws Exception {
		BtFileExplorerMain main = startMain();
		// A "no" answer is stored first, so the test can show that sharing leaves it in place.
		new RatingPrefs(main).recordNoRate();
		quickMenu(main, R.id.quick_menu_item_share);
		// Clicks the first share entry; the no_rate flag must still be true afterwards.
		dialog().getListView().performItemClick(null, 0, 0);
		assertTrue(main.getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).getBoolean("no_rate", false));

		// Only a browser handles links: the store's web page opens.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, only intents that some registered activity resolves can start.
		// Here only an http VIEW handler exists, and the rating flow is expected to start the http
		// store page.
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
		// Clears earlier started intents, so getNextStartedActivity returns the one from this
		// rating flow.
		shadowOf(main).clearNextStartedActivities();
		quickMenu(main, R.id.quick_menu_item_rate);
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.dorsanor.app.btexplorer"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void theQuickMenuShowsEachScreensOwnHelp() throws Exception {
		// TabHolderActivity needs a remote_device extra, so it gets a start intent; the other
		// screens start with null.
		Intent tabs = new Intent().putExtra("remote_device", android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"));
		// Each row holds the activity class, its start intent or null, and the subtitle that its
		// contextual help header must contain.
		Object[][] screens = { { LocalBrowserBaseActivity.class, null, R.string.help_subtitle_local_browser },
				{ AppsReceivedViaFTPActivity.class, null, R.string.help_subtitle_received_apps },
				{ com.dorsanor.logging.ViewLogActivity.class, null, R.string.help_subtitle_view_log },
				{ TabHolderActivity.class, tabs, R.string.help_subtitle_tab_holder } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			android.app.Activity activity = Robolectric.buildActivity((Class<android.app.Activity>) screen[0], (Intent) screen[1]).setup().get();
			((ActionMenuView) activity.findViewById(R.id.action_menu_view_fruit)).getMenu().performIdentifierAction(R.id.quick_menu_item_help, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// The same quick-menu help item must show a header naming the current screen's
			// subtitle.
			assertTrue(text(R.id.layout_contextual_help_screen_header).contains(activity.getString((Integer) screen[2])));
		}
		// The tabs screen could not connect (no FTP service listens) and closes itself.
		String error = RuntimeEnvironment.getApplication().getString(R.string.toast_msg_ftp_connect_error);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ratingIsDueAfterFiveLaunchesOverTwoDaysUntilAnswered() {
		Context context = RuntimeEnvironment.getApplication();
		RatingPrefs prefs = new RatingPrefs(context);
		for (int i = 0; i < 5; i++)
			prefs.incrementLaunchCount();
		// Five launches are counted, but the first launch time is now, so rating is not yet due.
		prefs.recordFirstLaunch();
		assertFalse(prefs.isRatingDue());
		// Moves the first launch back three days (3 * 24 * 3600 * 1000L = 259,200,000 ms). The L
		// suffix makes the final multiply long.
		context.getSharedPreferences("rating_prefs", Context.MODE_PRIVATE).edit()
				.putLong("first_launch_time", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).apply();
		// A second recordFirstLaunch keeps the backdated time, as the assertion that rating is now
		// due shows.
		prefs.recordFirstLaunch();
		assertTrue(prefs.isRatingDue());
		prefs.recordNoRate();
		// A recorded "no" makes rating not due even though the counts still qualify.
		assertFalse(prefs.isRatingDue());
		prefs.clearRatingState();
		// Clearing the answer makes rating due again, because the launch count and time are kept.
		assertTrue(prefs.isRatingDue());
		prefs.resetCounters();
		// Resetting the counters makes rating not due again.
		assertFalse(prefs.isRatingDue());
	}
}
