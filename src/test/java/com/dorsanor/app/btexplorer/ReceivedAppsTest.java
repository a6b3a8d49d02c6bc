/*
 * Robolectric tests for apps received through the app's Bluetooth FTP server: a client pushes an
 * apk, the user accepts it, ApkScanner collects the app's details in its static apkInfos list, and
 * the received-apps screen lists them and starts installs. The files hold no real app, so
 * registerApk tells the shadow package manager what archive info to return for each path. Tests
 * can also call scheduleScan directly instead of going through a transfer. apkInfos is static, so
 * it is cleared before each test and counts start from zero.
 */
package com.dorsanor.app.btexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import jsr82.obex.FtpFileStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ReceivedAppsTest extends AppTestCase {

	private BtFileExplorerMain main;

	@Before
	public void startMain() throws Exception {
		// apkInfos is static and would otherwise carry entries over from earlier tests.
		ApkScanner.apkInfos.clear();
		main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		// The client in the first test can only connect once the server has started.
		waitFor(() -> main.getString(R.string.str_ftp_server_started).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Makes the package manager read the file at that path as an app with that label. */
	private void registerApk(File file, String label) {
		PackageInfo info = new PackageInfo();
		// The package name comes from the label, so "Game" gives "com.example.game".
		info.packageName = "com.example." + label.toLowerCase();
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// nonLocalizedLabel is the name that the received-apps list shows.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(main.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
	}

	private AppsReceivedViaFTPActivity openReceivedApps() {
		shadowOf(main).clickMenuItem(R.id.main_menu_received_apps);
		// The menu item starts the received-apps screen, and its intent is used to build that
		// screen here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppsReceivedViaFTPActivity.class, intent).setup().get();
	}

	private static void clickYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushedApkIsListedAndInstalled() throws Exception {
		File apk = new File(root, "game.apk");
		registerApk(apk, "Game");
		// Holds any exception thrown on the client thread so the test thread can assert on it.
		final Exception[] failure = new Exception[1];
		// The client runs on its own thread so the test thread is free to answer the server's
		// dialog.
		Thread remote = new Thread(() -> {
			try {
				BluetoothFtpClient client = new BluetoothFtpClient();
				BluetoothFtpSession session = client.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"));
				// The declared length, 3, matches the bytes written next.
				FtpFileStream put = client.sendFile("game.apk", 3, session);
				OutputStream out = put.openOutputStream();
				out.write(new byte[] { 1, 2, 3 });
				out.close();
				put.close();
				client.disconnect(session);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		remote.start();
		// The server asks the user whether to accept the incoming file before storing it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		clickYes();
		// Waits both for the client to finish and for the scan of the stored file to add its
		// entry.
		waitFor(() -> !remote.isAlive() && ApkScanner.apkInfos.size() == 1);
		assertNull(failure[0]);
		// The three pushed bytes were stored at root/game.apk.
		assertEquals(3, apk.length());

		AppsReceivedViaFTPActivity apps = openReceivedApps();
		assertEquals("1 " + apps.getString(R.string.str_applications),
				((TextView) apps.findViewById(R.id.app_tab_header)).getText().toString());
		ListView list = (ListView) apps.findViewById(R.id.list_apps_received);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Game", ((TextView) row.findViewById(R.id.received_apps_list_item_app_name)).getText().toString());
		// The checkbox selects the app for the install menu item, which then asks for
		// confirmation.
		row.findViewById(R.id.received_apps_list_item_chk_box).performClick();
		apps.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_apps_via_ftp_install));
		clickYes();
		Intent install = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void installAsksForASelectionAndTheContextMenuInstallsOneApp() throws Exception {
		registerApk(new File(root, "a.apk"), "A");
		registerApk(new File(root, "b.apk"), "B");
		ApkScanner scanner = new ApkScanner(main);
		for (String name : new String[] { "a.apk", "b.apk" }) {
			// Each file must exist, empty is enough, before its scan is scheduled.
			new FileOutputStream(new File(root, name)).close();
			scanner.scheduleScan(root.getPath(), name, false);
		}
		waitFor(() -> ApkScanner.apkInfos.size() == 2);
		AppsReceivedViaFTPActivity apps = openReceivedApps();

		apps.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_apps_via_ftp_install));
		// Install with no app selected only shows a message.
		waitFor(() -> showsText(apps.getWindow().getDecorView(), apps.getString(R.string.toast_msg_no_apps_selected_to_install)));

		ListView list = (ListView) apps.findViewById(R.id.list_apps_received);
		list.getAdapter().getView(0, null, list).findViewById(R.id.received_apps_list_item_chk_box).performClick();
		apps.onContextItemSelected(new RoboMenuItem(R.id.context_menu_item_apps_via_ftp_install) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The context menu acts on position 1, b.apk, while the checked row is a.apk at
				// position 0.
				return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
			}
		});
		clickYes();
		assertEquals(Uri.fromFile(new File(root, "b.apk")), shadowOf(apps).getNextStartedActivity().getData());
		// Only one install was started, so the checked a.apk was not installed by the context
		// menu.
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	@Test
	public void anInvalidApkIsReportedAndNotListed() throws Exception {
		// An empty file that has no registered package info is reported as invalid by name, and
		// apkInfos stays empty.
		new FileOutputStream(new File(root, "bad.apk")).close();
		new ApkScanner(main).scheduleScan(root.getPath(), "bad.apk", true);
		String invalid = main.getString(R.string.str_received_apk_not_valid) + ": bad.apk";
		waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ApkScanner.apkInfos.isEmpty());
	}
}
