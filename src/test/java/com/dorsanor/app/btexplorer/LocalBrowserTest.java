/*
 * Robolectric tests for the local file browser: each test writes files under root, opens the
 * browser activity and drives its fragment through the menu, context menu, list click and dialog
 * handlers, then checks both the listed names and the files on disk. The helpers share the
 * activity and browser fields that open sets, so open must run before any of them. After each
 * action the main looper is idled so that posted work and dialogs settle before an assertion.
 * Folder creation, deletion and pastes can finish later, so those tests poll with waitFor or
 * waitForTasks instead of asserting at once.
 */
package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocalBrowserTest extends AppTestCase {

	/**
	 * Set by open and null until then; every helper that reaches the screen goes through it or
	 * through browser.
	 */
	private LocalBrowserBaseActivity activity;
	/**
	 * The fragment found in the activity's layout; the tests call its handlers directly instead of
	 * going through real menus.
	 */
	private LocalBrowserBaseFragment browser;

	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume; with a null intent the
		// tests still see the entries directly under root.
		activity = Robolectric.buildActivity(LocalBrowserBaseActivity.class, intent).setup().get();
		browser = (LocalBrowserBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.local_file_browser_fragment);
		// Idling after the lookup lets the first listing, which is posted to the main looper,
		// finish before the tests read visibleFiles.
		idle();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, so dialogs and list refreshes posted
		// by a handler are in place afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File file(String path, String text) throws Exception {
		File file = new File(root, path);
		// Makes any missing parent folders, so "docs/a.txt" also creates the folder docs; an
		// existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Names in the fragment's visibleFiles order, which is also the list position used by
	 * contextMenu and enter; a missing name gives position -1.
	 */
	private List<String> listed() {
		List<String> names = new ArrayList<String>();
		for (File file : browser.visibleFiles)
			names.add(file.getName());
		return names;
	}

	private void menu(int id) {
		browser.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private void contextMenu(int id, final String name) {
		// The position is taken from listed() before the handler runs, so it points to the entry
		// as it was listed when the menu was opened.
		final int position = listed().indexOf(name);
		browser.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The fake menu info has no target view and uses the position as the row id as
				// well.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		idle();
	}

	private void enter(String name) {
		// Only the position is real here; the clicked view is null and the id is 0.
		browser.onListItemClick(browser.getListView(), null, listed().indexOf(name), 0);
		idle();
	}

	private static AlertDialog dialog() {
		// The cast expects the support AlertDialog, so a framework dialog shown here would throw
		// ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void answer(String name, int button) {
		// A non-null name is typed into the first EditText found in the dialog's view tree; null
		// leaves the dialog's text as it is.
		if (name != null)
			find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Depth-first search that checks the view itself before its children, in child order, and
	 * returns null when nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private boolean showsMessage(int id) {
		// Looks for the resource string's text among the views of the activity's window, so it
		// sees messages drawn inside the window rather than toasts.
		return showsText(activity.getWindow().getDecorView(), activity.getString(id));
	}

	@Test
	public void theFloatingButtonOpensTheBrowserWhichGoesIntoAFolderAndUp() throws Exception {
		file("docs/a.txt", "a");
		BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		main.findViewById(R.id.floatingActionButton).performClick();
		// The intent that the main screen fired is the one used to open the browser, so the
		// browser starts with whatever that button put in it.
		open(shadowOf(main).getNextStartedActivity());
		assertEquals("[docs]", listed().toString());

		enter("docs");
		assertEquals("[a.txt]", listed().toString());
		assertEquals(new File(root, "docs").getAbsolutePath(),
				((TextView) activity.findViewById(R.id.file_browser_txt_current_folder)).getText().toString());
		// The first back goes up from docs to the parent folder and is idled because the new
		// listing is posted; the activity keeps running.
		activity.onBackPressed();
		idle();
		assertEquals("[docs]", listed().toString());
		assertFalse(activity.isFinishing());
		// At the top folder back finishes the activity, which shows at once through isFinishing
		// without idling.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void createsAFolderThroughTheMenu() throws Exception {
		open(null);
		menu(R.id.options_menu_item_local_browser_create_folder);
		answer("music", DialogInterface.BUTTON_POSITIVE);
		// Polls because the new folder may show up in the list only after the dialog's click has
		// been handled.
		waitFor(() -> listed().contains("music"));
		assertTrue(new File(root, "music").isDirectory());
	}

	@Test
	public void renamesThroughTheContextMenu() throws Exception {
		file("a.txt", "a");
		open(null);
		contextMenu(R.id.context_menu_item_local_browser_rename, "a.txt");
		// The rename dialog opens with the entry's current name already filled in.
		assertEquals("a.txt", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		answer("b.txt", DialogInterface.BUTTON_POSITIVE);
		assertEquals("[b.txt]", listed().toString());
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void emptyNamesAndSpecialCharactersAreRefused() throws Exception {
		file("a.txt", "a");
		open(null);
		menu(R.id.options_menu_item_local_browser_create_folder);
		// A name made only of spaces counts as no name at all.
		answer("  ", DialogInterface.BUTTON_POSITIVE);
		assertTrue(showsMessage(R.string.str_no_name_entered));
		menu(R.id.options_menu_item_local_browser_create_folder);
		answer("a<b", DialogInterface.BUTTON_POSITIVE);
		assertTrue(showsMessage(R.string.str_special__chars_not_allowed));
		contextMenu(R.id.context_menu_item_local_browser_rename, "a.txt");
		// An empty name on rename gives a message of its own, not the one used for creating a
		// folder.
		answer("", DialogInterface.BUTTON_POSITIVE);
		assertTrue(showsMessage(R.string.error_file_rename_no_name_entered));
		// None of the three refused attempts changed anything, so only a.txt is still listed.
		assertEquals("[a.txt]", listed().toString());
	}

	@Test
	public void deletesAfterConfirming() throws Exception {
		File a = file("a.txt", "a");
		open(null);
		contextMenu(R.id.context_menu_item_local_browser_delete, "a.txt");
		// The confirmation counts the entries chosen, here the single a.txt.
		assertEquals("Delete 1 file(s) ?", message());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> listed().isEmpty());
		assertFalse(a.exists());
	}

	@Test
	public void deletingAFolderNamesWhatItHoldsAndRemovesItAll() throws Exception {
		file("full/sub/x.txt", "x");
		file("full/y.txt", "y");
		new File(root, "empty").mkdir();
		open(null);
		menu(R.id.options_menu_item_local_browser_delete);
		// With nothing selected, the delete menu item only shows a message and opens no dialog.
		assertTrue(showsMessage(R.string.str_no_items_selected_deletion));
		contextMenu(R.id.context_menu_item_local_browser_delete, "empty");
		assertEquals(activity.getString(R.string.confirm_mesg_delete_empty_folder), message());
		// The negative button cancels, so the empty folder stays; it is the single entry left in
		// the list at the end.
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		contextMenu(R.id.context_menu_item_local_browser_delete, "full");
		// The count covers the files inside the folder at every depth: full/sub/x.txt and
		// full/y.txt make 2, and the folder sub is not counted.
		assertEquals(activity.getString(R.string.confirm_mesg_delete_non_empty_folder_part1) + " 2 file(s) ?", message());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// Only "empty" is left, so the size drops from 2 to 1 once the deletion is done.
		waitFor(() -> listed().size() == 1);
		assertFalse(new File(root, "full").exists());
	}

	@Test
	public void copiesAndCutsIntoAnotherFolder() throws Exception {
		file("docs/a.txt", "alpha");
		file("docs/b.txt", "beta");
		open(null);
		enter("docs");
		contextMenu(R.id.context_menu_item_local_browser_copy, "a.txt");
		// Copying only puts a.txt on the clipboard; back then returns to root, where the paste
		// happens.
		activity.onBackPressed();
		menu(R.id.options_menu_item_local_browser_paste);
		assertEquals("Paste 1 file(s) ?", message());
		paste();
		assertTrue(listed().contains("a.txt"));
		assertArrayEquals("alpha".getBytes("UTF-8"), Files.readAllBytes(new File(root, "a.txt").toPath()));
		// A copy leaves the source file in place.
		assertTrue(new File(root, "docs/a.txt").exists());

		enter("docs");
		ListView list = browser.getListView();
		// The row is built through the adapter and its checkbox clicked, which selects b.txt for
		// the cut in the options menu.
		list.getAdapter().getView(listed().indexOf("b.txt"), null, list).findViewById(R.id.file_browse_list_item_chk_box).performClick();
		menu(R.id.options_menu_item_local_browser_cut);
		activity.onBackPressed();
		menu(R.id.options_menu_item_local_browser_paste);
		paste();
		// A cut paste reports with the same "all files copied" message as a copy.
		assertTrue(listed().contains("b.txt") && showsMessage(R.string.str_all_files_copied));
		// Unlike a copy, a cut removes the source once the paste is done.
		assertFalse(new File(root, "docs/b.txt").exists());
	}

	/** Confirms the paste and waits for its task. */
	private void paste() throws Exception {
		answer(null, DialogInterface.BUTTON_POSITIVE);
		waitForTasks();
	}

	@Test
	public void aPasteOfSeveralFilesChangesTheListOnlyOnTheMainThread() throws Exception {
		file("docs/a.txt", "alpha");
		file("docs/b.txt", "beta");
		open(null);
		enter("docs");
		ListView list = browser.getListView();
		for (String name : new String[] { "a.txt", "b.txt" })
			list.getAdapter().getView(listed().indexOf(name), null, list).findViewById(R.id.file_browse_list_item_chk_box).performClick();
		menu(R.id.options_menu_item_local_browser_copy);
		activity.onBackPressed();
		menu(R.id.options_menu_item_local_browser_paste);
		// The button is clicked without idling, so the work the click posts to the main looper has
		// not run yet.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs just one queued main-looper task, which lets the paste go ahead without running
		// anything it posts back to the main thread.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The copy has ended on the worker; the main thread has not run since.
		CountDownLatch copied = new CountDownLatch(1);
		// postTransfer is given a task that counts the latch down, and the await, capped at 20
		// seconds, holds the test until that task has run.
		TaskExecutor.getInstance().postTransfer(copied::countDown);
		assertTrue(copied.await(20, TimeUnit.SECONDS));
		// ListView keeps the item count from the adapter's last change notice, so equal counts
		// show that the adapter's data did not change while only the worker was running.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		idle();
		// After idling, the results posted back to the main thread are applied: the folder, then
		// the two pasted files.
		assertEquals("[docs, a.txt, b.txt]", listed().toString());
	}

	@Test
	public void pasteNeedsAClipboardAndAnotherFolder() throws Exception {
		file("a.txt", "a");
		open(null);
		menu(R.id.options_menu_item_local_browser_paste);
		// Paste with an empty clipboard only shows a message.
		assertTrue(showsMessage(R.string.str_no_items_selected_paste));
		contextMenu(R.id.context_menu_item_local_browser_copy, "a.txt");
		menu(R.id.options_menu_item_local_browser_paste);
		paste();
		// Pasting into the folder the file was copied from is refused, and the list keeps its
		// single entry.
		assertTrue(showsMessage(R.string.error__paste_src_destination_same));
		assertEquals("[a.txt]", listed().toString());
	}

	@Test
	public void sharesOpensAndInstallsFiles() throws Exception {
		File text = file("a.txt", "a");
		File apk = file("app.apk", "apk");
		open(null);
		// Share and open need an activity that can take the intents; without installViewer they
		// find no target.
		installViewer();
		// The content URI the browser is expected to give a.txt through its file provider.
		Uri content = Uri.parse("content://com.dorsanor.fileprovider.btexplorer/external/a.txt");

		contextMenu(R.id.context_menu_item_local_browser_share, "a.txt");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(content, share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The receiver gets read access to the content URI through the grant flag, not through a
		// plain file path.
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		contextMenu(R.id.context_menu_item_local_browser_open, "a.txt");
		// Open starts a chooser, and the ACTION_VIEW intent is carried inside it as EXTRA_INTENT.
		Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(content, open.getData());

		contextMenu(R.id.context_menu_item_local_browser_install, "app.apk");
		// Install asks for confirmation first; the positive button then starts an intent with the
		// file's own URI and the package-archive MIME type.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installs and shares leave the other file untouched.
		assertTrue(text.exists());
	}

	/**
	 * An app that views and receives content URIs, and receives "text/plain". Robolectric matches
	 * a content URI by its scheme, without asking the provider for its type.
	 */
	private void installViewer() throws Exception {
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		// ACTION_SEND appears twice so that two filters can be registered for it, one by scheme
		// and one by MIME type.
		String[] actions = { Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND };
		for (int i = 0; i < actions.length; i++) {
			IntentFilter filter = new IntentFilter(actions[i]);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The first two filters, VIEW and SEND, match on the content scheme; the third, SEND,
			// matches on text/plain.
			if (i < 2)
				filter.addDataScheme("content");
			else
				filter.addDataType("text/plain");
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		}
	}

	@Test
	public void theContextMenuOffersWhatSuitsTheEntry() throws Exception {
		file("a.txt", "a");
		file("app.apk", "apk");
		new File(root, "docs").mkdir();
		open(null);
		installViewer();
		// a.txt: share and open shown, no install, copy enabled. app.apk: share and install but no
		// open. A folder gets none of them, and copy is disabled.
		assertEquals("[true, true, false, true]", offered("a.txt"));
		assertEquals("[true, false, true, true]", offered("app.apk"));
		assertEquals("[false, false, false, false]", offered("docs"));
	}

	@Test
	public void sharingAFileSendsItsOwnType() throws Exception {
		file("photo.jpg", "jpg");
		open(null);
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
		// Only this filter accepts image/jpeg, so a share sent with any other type would find no
		// activity to go to.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
		contextMenu(R.id.context_menu_item_local_browser_share, "photo.jpg");
		Intent share = shadowOf(activity).getNextStartedActivity();
		// When no activity was started the check fails on a null type instead of throwing
		// NullPointerException.
		assertEquals("image/jpeg", share == null ? null : share.getType());
	}

	/** Share, open and install shown, and copy enabled, for the entry's context menu. */
	private String offered(String name) {
		// ContextMenuBuilder serves as a real menu that the fragment's onCreateContextMenu fills
		// in, so item visibility can be read back afterwards.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		int position = listed().indexOf(name);
		browser.onCreateContextMenu(menu, browser.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		// The order is share, open, install and copy, which is how the expected strings in the
		// tests above are read.
		return "[" + menu.findItem(R.id.context_menu_item_local_browser_share).isVisible()
				+ ", " + menu.findItem(R.id.context_menu_item_local_browser_open).isVisible()
				+ ", " + menu.findItem(R.id.context_menu_item_local_browser_install).isVisible()
				+ ", " + menu.findItem(R.id.context_menu_item_local_browser_copy).isEnabled() + "]";
	}
}
