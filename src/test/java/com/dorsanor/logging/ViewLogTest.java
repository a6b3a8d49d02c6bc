/*
 * The main menu opens the log screen. Its last row must be the server-started message, preceded by
 * text ending in ": ". Answering No to clear keeps the rows, Yes empties the list, and a newly
 * built log screen is still empty, so the clear is stored and not only shown.
 */
package com.dorsanor.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.dorsanor.app.btexplorer.AppTestCase;
import com.dorsanor.app.btexplorer.BtFileExplorerMain;
import com.dorsanor.app.btexplorer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewLogTest extends AppTestCase {

	@Test
	public void mainMenuShowsTheLogAndYesClearsIt() throws Exception {
		final BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		final String started = main.getString(R.string.str_ftp_server_started);
		// Waits for the started toast, so the matching log row exists before the log is opened.
		waitFor(() -> started.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(main).clickMenuItem(R.id.main_menu_view_log);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewLogActivity.class.getName(), intent.getComponent().getClassName());

		// Builds the log screen with the exact intent that the menu started.
		ViewLogActivity log = Robolectric.buildActivity(ViewLogActivity.class, intent).setup().get();
		ListView list = (ListView) log.findViewById(R.id.list_ftp_log);
		assertTrue(((String) list.getItemAtPosition(list.getCount() - 1)).endsWith(": " + started));

		answerClear(log, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(list.getCount() > 0);
		answerClear(log, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getCount());
		ViewLogActivity reopened = Robolectric.buildActivity(ViewLogActivity.class, intent).setup().get();
		assertEquals(0, ((ListView) reopened.findViewById(R.id.list_ftp_log)).getCount());
	}

	/**
	 * Opens the clear-log confirmation and answers it, then idles the looper so the list update
	 * runs before the caller checks the count.
	 */
	private static void answerClear(ViewLogActivity log, int button) {
		shadowOf(log).clickMenuItem(R.id.view_log_menu_clear_log);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
