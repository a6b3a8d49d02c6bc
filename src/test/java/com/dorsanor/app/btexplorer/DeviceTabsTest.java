/*
 * Drives TabHolderActivity's local, apps and remote tabs from end to end against the FTP server
 * that BtFileExplorerMain starts in the same test, so every remote action shows up as a change
 * under the storage root. Helpers find tabs, rows and names through the list adapters, click menu
 * and context items, and answer confirmation dialogs by their message. The waits poll, because
 * listings and transfers run off the main thread. Most tests begin with makeContent and connect,
 * then check both the screen and the files on disk.
 */
package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The three tabs of TabHolderActivity for a paired device. The main screen's own FTP server (with
 * authorization on) plays the remote device through the stand-in link, serving the storage root.
 */
public class DeviceTabsTest extends AppTestCase {

	/**
	 * The activity in use; replaced after recreate, so the helpers reach the new instance.
	 */
	private TabHolderActivity tabs;
	/**
	 * Kept so a test can recreate the activity, as a rotation does.
	 */
	private ActivityController<TabHolderActivity> tabsController;
	private File docs;
	/**
	 * Folder the local tab shows; it lies under root, so the remote listing of / includes it as
	 * phone.
	 */
	private File local;

	/** Remote content: docs/report.txt, docs/old.txt, notes.txt; the local tab shows phone/. */
	private void makeContent() throws Exception {
		docs = new File(root, "docs");
		docs.mkdirs();
		write(new File(docs, "report.txt"), 30000);
		write(new File(docs, "old.txt"), 10);
		write(new File(root, "notes.txt"), 10);
		local = new File(root, "phone");
		local.mkdirs();
		// Set on the static field itself, so the local tab opens here and not at root.
		LocalBrowserBaseFragment.currentDirectory = local;
	}

	private static byte[] write(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) (i * 7 + size);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// Returned so a test compares a copy against exactly what was written.
		return bytes;
	}

	/**
	 * Starts the main screen (its FTP server is the remote device's service), opens the tabs for
	 * a device as the main screen does, and lets the server's user allow the connection.
	 */
	private void connect() throws Exception {
		final BtFileExplorerMain main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		// The tabs connect as soon as they open, so the server must have announced itself first;
		// without it the connect fails, as in connectFailureWithNoServiceShowsTheErrorAndCloses.
		waitFor(() -> main.getString(R.string.str_ftp_server_started).equals(ShadowToast.getTextOfLatestToast()));
		openTabs();
		// The server side asks its user to authorize the client; Positive allows it, and the root
		// listing awaited next shows the session works.
		answer(R.string.confirm_mesg_authorize_ftp_connect, DialogInterface.BUTTON_POSITIVE);
		waitForRemote("/", "docs", "notes.txt", "phone");
	}

	private void openTabs() {
		Intent intent = new Intent().putExtra("remote_device",
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"));
		tabsController = Robolectric.buildActivity(TabHolderActivity.class, intent).setup();
		tabs = tabsController.get();
	}

	/** Shows the tab at index and returns its fragment. */
	@SuppressWarnings("unchecked")
	private <T extends ListFragment> T tab(int index, Class<T> type) {
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(index);
		// Idles so the pager attaches the selected page's fragment before the fragments are
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the first fragment of the given type, so each tab type must appear only once.
		for (Fragment fragment : tabs.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return (T) fragment;
		throw new AssertionError(type + " not shown");
	}

	private RemoteFileBrowserFragment remote() {
		return tab(2, RemoteFileBrowserFragment.class);
	}

	private static View row(ListFragment tab, int position) {
		// Builds a new row from the adapter with no view to reuse, so it works whatever rows the
		// ListView has laid out.
		return tab.getListAdapter().getView(position, null, tab.getListView());
	}

	/** The names the tab shows, in order; textId is the row's name view. */
	private static List<String> names(ListFragment tab, int textId) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tab.getListAdapter().getCount(); i++)
			names.add(((TextView) row(tab, i).findViewById(textId)).getText().toString());
		return names;
	}

	private static int position(ListFragment tab, int textId, String name) {
		int position = names(tab, textId).indexOf(name);
		// Fails with the missing name instead of going on with index -1.
		assertTrue(name + " not shown", position >= 0);
		return position;
	}

	/** Waits until the remote tab shows the folder path and (in any order) these names. */
	private void waitForRemote(final String path, String... names) throws Exception {
		final List<String> expected = new ArrayList<String>(Arrays.asList(names));
		// Both lists are sorted, so the listing's order does not matter; passing no names expects
		// an empty folder.
		Collections.sort(expected);
		waitFor(() -> {
			// The listing is fetched off the main thread; the list, path and count change together.
			RemoteFileBrowserFragment remote = remote();
			// Path and count are checked before the rows: for /docs with two names, the count view
			// must read "2 " followed by the items string, and only then are the shown names
			// compared.
			if (!path.equals(text(remote.getView(), R.id.file_browser_txt_current_folder))
					|| !text(remote.getView(), R.id.file_browser_txt_num_items_in_folder).equals(expected.size() + " " + tabs.getString(R.string.str_items)))
				return false;
			List<String> shown = names(remote, R.id.file_browse_list_item_text_big);
			Collections.sort(shown);
			return expected.equals(shown);
		});
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void clickRemote(String name) {
		RemoteFileBrowserFragment remote = remote();
		int position = position(remote, R.id.file_browse_list_item_text_big, name);
		// The position also serves as the row id; on a folder the click enters it, and on a file
		// it marks the file for the pull menu, as the pull test relies on.
		remote.getListView().performItemClick(row(remote, position), position, position);
	}

	private void check(ListFragment tab, int textId, String name) {
		View row = row(tab, position(tab, textId, name));
		// Every CompoundButton in the row is checked, which selects the row for the menu action
		// that follows.
		for (View view : descendants(row))
			if (view instanceof CompoundButton)
				((CompoundButton) view).setChecked(true);
	}

	private void menu(int id) {
		// Idles after the click, so dialogs and messages the item posts are on screen for the next
		// step.
		shadowOf(tabs).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void contextMenu(int id, int position) {
		// The row is named only by its position, given as both position and id; no target view is
		// passed.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// getMenuInfo is overridden so the item carries the row info built above.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		// FEATURE_CONTEXT_MENU makes the activity treat the item as a context-menu choice, as
		// after a long press.
		tabs.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog whose message starts with the text, and presses its button. */
	private void answer(int messageId, int button) throws Exception {
		answer(tabs.getString(messageId), button);
	}

	private static void answer(final String message, int button) throws Exception {
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Matches by prefix because a message may add names or counts after the text, such as
			// the delete prompt checked as the delete string plus " 1 ".
			return dialog instanceof AlertDialog && dialog.isShowing()
					&& text(dialog.getWindow().getDecorView(), android.R.id.message).startsWith(message);
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Presses the button of the latest dialog, which the wait above proved is the matching
		// one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<View> descendants(View view) {
		List<View> views = new ArrayList<View>();
		// The view itself comes first, then its children, depth first.
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(descendants(((ViewGroup) view).getChildAt(i)));
		return views;
	}

	/** Whether a view on screen (a snackbar, say) shows the text. */
	private boolean showsText(int textId) {
		// Searches the whole window, so text in a snackbar or any other added view counts.
		return showsText(tabs.getWindow().getDecorView(), tabs.getString(textId));
	}

	@Test
	public void remoteTabListsOpensGoesUpCreatesFolderAndGoesToRoot() throws Exception {
		makeContent();
		connect();
		// Clicking a folder enters it, and the tab lists its two files.
		clickRemote("docs");
		waitForRemote("/docs", "report.txt", "old.txt");

		createFolder("made");
		// A created folder is entered at once, so the path ends in made and the list is empty.
		waitForRemote("/docs/made");
		assertTrue(new File(docs, "made").isDirectory());

		// Back goes up one folder, where the new folder now shows.
		tabs.onBackPressed();
		waitForRemote("/docs", "report.txt", "old.txt", "made");
		menu(R.id.menu_item_remote_browser_ftp_root);
		waitForRemote("/", "docs", "notes.txt", "phone");

		// Back at the root asks to disconnect; No keeps the session.
		tabs.onBackPressed();
		answer(R.string.confirm_mesg_disconnect, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TabHolderActivity.connected);
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void remoteTabPullsAndDeletesSelectedFilesThenDisconnects() throws Exception {
		makeContent();
		// Read before connecting, so the pulled copy is compared with the server's file as it was.
		byte[] report = Files.readAllBytes(new File(docs, "report.txt").toPath());
		connect();
		clickRemote("docs");
		waitForRemote("/docs", "report.txt", "old.txt");

		clickRemote("report.txt");
		menu(R.id.menu_item_remote_browser_pull);
		answer(R.string.confirm_mesg_pull_location, DialogInterface.BUTTON_POSITIVE);
		final File pulled = new File(local, "report.txt");
		// The toast prefix marks the end of the pull.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(tabs.getString(R.string.str_all_files_saved_in)));
		assertArrayEquals(report, Files.readAllBytes(pulled.toPath()));

		contextMenu(R.id.context_menu_item_remote_browser_filelist_delete,
				position(remote(), R.id.file_browse_list_item_text_big, "old.txt"));
		// Only old.txt is chosen for this delete, so the prompt starts with the delete text and a
		// count of 1.
		answer(tabs.getString(R.string.str_delete) + " 1 ", DialogInterface.BUTTON_POSITIVE);
		waitForRemote("/docs", "report.txt");
		assertFalse(new File(docs, "old.txt").exists());

		menu(R.id.menu_item_remote_browser_disconnect);
		answer(R.string.confirm_mesg_disconnect, DialogInterface.BUTTON_POSITIVE);
		// Disconnect finishes the activity and clears the static connection and flag.
		waitFor(() -> tabs.isFinishing());
		assertFalse(TabHolderActivity.connected);
		assertEquals(null, TabHolderActivity.getConnection());
	}

	@Test
	public void localTabPushesSelectedFilesToTheRemoteFolder() throws Exception {
		makeContent();
		byte[] photo = write(new File(local, "photo.jpg"), 25000);
		connect();
		clickRemote("docs");
		waitForRemote("/docs", "report.txt", "old.txt");

		LocalBrowserFragment localTab = tab(0, LocalBrowserFragment.class);
		check(localTab, R.id.file_browse_list_item_text_big, "photo.jpg");
		menu(999);
		answer(R.string.confirm_mesg_push_location_files, DialogInterface.BUTTON_POSITIVE);
		final File pushed = new File(docs, "photo.jpg");
		// Waits on the full length, not on the file existing, because the file grows while the
		// transfer runs.
		waitFor(() -> pushed.length() == photo.length);
		assertArrayEquals(photo, Files.readAllBytes(pushed.toPath()));
	}

	@Test
	public void appsTabListsPushesAndOpensReceivedApps() throws Exception {
		makeContent();
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.apk");
		byte[] bytes = write(apk, 20000);
		install("com.example.notes", "Notes", apk, 0);
		// The same apk with FLAG_SYSTEM; the tab must leave this package out.
		install("com.example.system", "System Tool", apk, ApplicationInfo.FLAG_SYSTEM);
		connect();

		final AppsTabFragment apps = tab(1, AppsTabFragment.class);
		// The header shows the count once the apps are loaded (off the main thread).
		waitFor(() -> !text(apps.getView(), R.id.app_tab_header).startsWith("0 "));
		assertTrue(names(apps, R.id.img_txt_list_item_big_text).contains("Notes"));
		assertFalse(names(apps, R.id.img_txt_list_item_big_text).contains("System Tool"));
		check(apps, R.id.img_txt_list_item_big_text, "Notes");
		menu(R.id.menu_item_apps_push_apps);
		answer(R.string.confirm_mesg_push_location_apps, DialogInterface.BUTTON_POSITIVE);
		// The push names the file after the package and writes it to the remote root, the folder
		// the tab still shows.
		final File pushed = new File(root, "com.example.notes.apk");
		waitFor(() -> pushed.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(pushed.toPath()));

		menu(R.id.menu_item_apps_received_apps);
		// Only the intent started by the received-apps item is checked.
		assertEquals(AppsReceivedViaFTPActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	private static void install(String packageName, String label, File apk, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void connectFailureWithNoServiceShowsTheErrorAndCloses() throws Exception {
		// No main screen runs here, so no FTP service answers the connect.
		openTabs();
		// The error toast comes first; then the activity finishes and stays unconnected.
		waitFor(() -> tabs.getString(R.string.toast_msg_ftp_connect_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> tabs.isFinishing());
		assertFalse(TabHolderActivity.connected);
	}

	@Test
	public void actionsWithNothingSelectedOnlyShowAMessage() throws Exception {
		makeContent();
		connect();
		// With nothing selected, each action shows its own message on screen instead of a
		// confirmation.
		menu(R.id.menu_item_remote_browser_pull);
		assertTrue(showsText(R.string.str_no_items_selected_pull));
		menu(R.id.menu_item_remote_browser_delete);
		assertTrue(showsText(R.string.str_no_items_selected_deletion));
		tab(0, LocalBrowserFragment.class);
		menu(999);
		assertTrue(showsText(R.string.toast_msg_no_files_selected));
		tab(1, AppsTabFragment.class);
		menu(R.id.menu_item_apps_push_apps);
		assertTrue(showsText(R.string.toast_msg_no_apps_selected_to_push));
		// No confirmation dialog may be left showing after any of the four actions.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void createFolderRefusesAnEmptyNameAndSpecialCharacters() throws Exception {
		makeContent();
		connect();
		// A name of spaces counts as no name; a colon counts as a special character.
		createFolder("   ");
		assertTrue(showsText(R.string.str_no_name_entered));
		createFolder("a:b");
		assertTrue(showsText(R.string.str_special__chars_not_allowed));
	}

	private void createFolder(String name) {
		menu(R.id.menu_item_remote_browser_create_folder);
		// The dialog the menu item shows is filled in through every EditText it holds and
		// confirmed at once, with no wait.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (View view : descendants(dialog.getWindow().getDecorView()))
			if (view instanceof EditText)
				((EditText) view).setText(name);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusedDeletePullAndOpenShowAnErrorAndChangeNothing() throws Exception {
		makeContent();
		connect();
		// The server keeps a folder that is not empty.
		contextMenu(R.id.context_menu_item_remote_browser_filelist_delete,
				position(remote(), R.id.file_browse_list_item_text_big, "docs"));
		answer(R.string.confirm_mesg_delete_folder, DialogInterface.BUTTON_POSITIVE);
		// The error toast and the folder's file still on disk show the delete was refused.
		waitFor(() -> tabs.getString(R.string.error_folder_delete).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(docs, "report.txt").exists());

		// A pulled name that resolves outside the local folder (here through a link) is refused.
		File outside = new File(root, "outside.txt");
		byte[] kept = write(outside, 5);
		// The pull target local/notes.txt is made a link to root/outside.txt, whose five bytes
		// must stay as written.
		Files.createSymbolicLink(new File(local, "notes.txt").toPath(), outside.toPath());
		contextMenu(R.id.context_menu_item_remote_browser_filelist_pull,
				position(remote(), R.id.file_browse_list_item_text_big, "notes.txt"));
		answer(R.string.confirm_mesg_pull_location, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> tabs.getString(R.string.error_pull_file).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(kept, Files.readAllBytes(outside.toPath()));

		// A folder gone from the server is not entered.
		deleteTree(docs);
		// docs is gone from disk while the tab still lists it, so the click asks the server for a
		// folder it no longer has.
		clickRemote("docs");
		waitFor(() -> tabs.getString(R.string.error_move_to_folder).equals(ShadowToast.getTextOfLatestToast()));
		// The tab stays at the root after the failed move.
		assertEquals("/", text(remote().getView(), R.id.file_browser_txt_current_folder));
	}

	@Test
	public void cancelledFolderDeleteLeavesTheFolderClosedWhenTheListRedraws() throws Exception {
		makeContent();
		connect();
		contextMenu(R.id.context_menu_item_remote_browser_filelist_delete,
				position(remote(), R.id.file_browse_list_item_text_big, "docs"));
		answer(R.string.confirm_mesg_delete_folder, DialogInterface.BUTTON_NEGATIVE);
		// Redraws the docs row after the cancel; once the tasks end, the folder must still not
		// have been entered.
		row(remote(), position(remote(), R.id.file_browse_list_item_text_big, "docs"));
		waitForTasks();
		assertEquals("/", text(remote().getView(), R.id.file_browser_txt_current_folder));
		assertTrue(docs.isDirectory());
	}

	@Test
	public void afterRotationBackAtTheRemoteRootAsksToDisconnect() throws Exception {
		makeContent();
		connect();
		// recreate builds a new activity as a rotation does, and tabs is updated so later helpers
		// use it.
		tabs = tabsController.recreate().get();
		// The new activity's remote tab shows the root listing again.
		waitForRemote("/", "docs", "notes.txt", "phone");
		// Back at the root still asks to disconnect after the recreate, and No keeps the session.
		tabs.onBackPressed();
		answer(R.string.confirm_mesg_disconnect, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TabHolderActivity.connected);
	}
}
