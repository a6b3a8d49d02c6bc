/*
 * End-to-end tests run the app's Bluetooth FTP client against the FTP server that the main screen
 * starts, serving files under the root directory supplied by AppTestCase. startMain stores the
 * activity in main and waits for the started toast. connect then runs the blocking client connect
 * on a helper thread, while the test thread answers the server's authorization dialog. Once a
 * session exists, client calls run directly on the test thread. The tests check the files on disk,
 * folder listings, refusals (IOException) and the rows shown by the log screen.
 */
package com.dorsanor.app.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import btftp.errors.FtpException;
import com.dorsanor.app.btexplorer.AppTestCase;
import com.dorsanor.app.btexplorer.BtFileExplorerMain;
import com.dorsanor.app.btexplorer.R;
import com.dorsanor.logging.ViewLogActivity;
import com.dorsanor.obex.ftp.BluetoothFtpClient;
import com.dorsanor.obex.ftp.BluetoothFtpSession;
import com.dorsanor.obex.ftp.FileEntry;
import com.dorsanor.obex.ftp.FolderListing;
import jsr82.obex.FtpFileStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The main screen's FTP server, used by the app's own FTP client through the stand-in link. */
public class FtpServerTest extends AppTestCase {

	/**
	 * One client is shared by all requests in a test; each request names the session that connect
	 * returned.
	 */
	private final BluetoothFtpClient client = new BluetoothFtpClient();
	/**
	 * Set by startMain; later used to read strings, click menu items and reach the server field.
	 */
	private BtFileExplorerMain main;

	@Test
	public void allowedClientBrowsesAndTransfersFiles() throws Exception {
		// 25,000 bytes is more than the 4096-byte buffer in get, so the download below loops
		// several times.
		byte[] picture = bytes(25000, 7);
		write(new File(root, "pic.bin"), picture);
		startMain();
		BluetoothFtpSession session = connect(true);
		// The listing shows a file written before the server started.
		assertEquals("[pic.bin]", names(client.getFolderListing(session)));

		// createFolder also moves the session into the new folder, which is why the upload lands
		// in docs and goToParentFolder later returns to the root.
		client.createFolder("docs", session);
		assertTrue(new File(root, "docs").isDirectory());
		final byte[] sent = bytes(30000, 3);
		// The size is given before sending. Closing the output stream and then the transfer object
		// ends the upload.
		FtpFileStream put = client.sendFile("a.bin", sent.length, session);
		OutputStream out = put.openOutputStream();
		out.write(sent);
		out.close();
		put.close();
		final File saved = new File(root, "docs/a.bin");
		// The server finishes writing on its own thread, so the test waits for the full length
		// before comparing contents.
		waitFor(() -> saved.length() == sent.length);
		assertArrayEquals(sent, Files.readAllBytes(saved.toPath()));

		client.goToParentFolder(session);
		assertEquals("[docs, pic.bin]", names(client.getFolderListing(session)));
		client.enterFolder("docs", session);
		FileEntry entry = client.getFolderListing(session).getEntries()[0];
		// The entry reports name, size, folder flag and permissions, joined with spaces for one
		// comparison.
		assertEquals("a.bin 30000 false RWD", entry.getName() + " " + entry.getSize() + " " + entry.isFolder() + " " + entry.getPermissions());
		client.goToRootFolder(session);
		assertArrayEquals(picture, get(session, "pic.bin"));
		client.deleteFile("pic.bin", session);
		assertFalse(new File(root, "pic.bin").exists());
		client.disconnect(session);
	}

	@Test
	public void noRefusesAClientAndTheMenuStopsTheServer() throws Exception {
		startMain();
		try {
			// A negative answer makes the client's connect throw FtpException, which connect
			// rethrows on this thread.
			connect(false);
			fail("a refused client got in");
		} catch (FtpException expected) {
		}
		// A later client that is allowed still gets in, so refusing one client does not stop the
		// server.
		client.disconnect(connect(true));

		shadowOf(main).clickMenuItem(R.id.main_menu_item_stop_ftp_server);
		waitForToast(R.string.str_ftp_server_stopped);
		// Under Robolectric closing the listening socket does not end a blocked accept, so a new
		// client or a restart would hang; the menu's state shows the stop.
		RoboMenu menu = new RoboMenu(main);
		// A fresh menu is inflated and prepared by the activity, so item visibility reflects the
		// current server state.
		main.getMenuInflater().inflate(R.menu.main_menu, menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.main_menu_item_start_ftp_server).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_item_stop_ftp_server).isVisible());
	}

	@Test
	public void serverKeepsClientsInsideTheRootAndRefusesBadRequests() throws Exception {
		// A file beside the root, used to check that ".." paths cannot reach or change it.
		File outside = new File(root.getParentFile(), "outside.txt");
		write(outside, "secret".getBytes());
		// Creates a non-empty folder "full" holding a file, used for the delete and
		// create-over-file checks.
		write(new File(root, "full/child.txt"), bytes(10, 1));
		startMain();
		final BluetoothFtpSession session = connect(true);
		try {
			// The session starts at the root, so going up from there must be refused.
			refused(() -> client.goToParentFolder(session));
			refused(() -> client.enterFolder("..", session));
			refused(() -> client.createFolder("../made", session));
			// A sibling whose name starts with the root's name must also be refused.
			refused(() -> client.createFolder("../" + root.getName() + "x", session));
			refused(() -> client.deleteFile("../outside.txt", session));
			refused(() -> client.sendFile("../outside.txt", 3, session));
			// Deleting a non-empty folder, creating a folder where a file exists, and naming
			// missing entries are all refused.
			refused(() -> client.deleteFile("full", session));
			refused(() -> client.createFolder("full/child.txt", session));
			refused(() -> client.deleteFile("missing.txt", session));
			refused(() -> client.enterFolder("missing", session));
			refused(() -> get(session, "../outside.txt"));
			// After all the refusals, the root still lists only "full", and the outside file keeps
			// its contents.
			assertEquals("[full]", names(client.getFolderListing(session)));
			assertEquals("secret", new String(Files.readAllBytes(outside.toPath())));
		} finally {
			// Runs even if an assertion fails, so the file outside the root never outlives the
			// test.
			outside.delete();
		}
		assertFalse(new File(root.getParentFile(), "made").exists());
		assertFalse(new File(root.getParentFile(), root.getName() + "x").exists());
		assertTrue(new File(root, "full/child.txt").exists());
		// One accepted request afterwards gives the log a row to look for.
		client.createFolder("made", session);
		client.disconnect(session);

		// Refused requests write no "null" row; the accepted ones keep theirs.
		ListView log = (ListView) Robolectric.buildActivity(ViewLogActivity.class).setup().get().findViewById(R.id.list_ftp_log);
		// The expected row holds the created-folder message, a space and the new folder's absolute
		// path.
		String created = main.getString(R.string.log_created_folder) + " " + new File(root, "made");
		boolean createdLogged = false;
		for (int i = 0; i < log.getCount(); i++) {
			String row = (String) log.getItemAtPosition(i);
			assertFalse(row, row.endsWith("null"));
			createdLogged |= row.contains(created);
		}
		assertTrue(createdLogged);
	}

	@Test
	public void clientLetInWithoutAuthorizationIsLoggedAsAccepted() throws Exception {
		startMain();
		// The app's server asks about every client; this one lets a client in without asking.
		ReflectionHelpers.setField(ReflectionHelpers.getField(main, "ftpServer"), "requireAuthorization", false);
		// Connects on the test thread, because no dialog has to be answered.
		client.disconnect(client.connect(device()));

		ListView log = (ListView) Robolectric.buildActivity(ViewLogActivity.class).setup().get().findViewById(R.id.list_ftp_log);
		// All rows are joined, so a failing assertion prints the whole log.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < log.getCount(); i++)
			rows.append(log.getItemAtPosition(i)).append('\n');
		assertTrue(rows.toString(), rows.indexOf(main.getString(R.string.log_conn_accepted)) != -1);
		assertEquals(rows.toString(), -1, rows.indexOf(main.getString(R.string.log_conn_denied)));
	}

	/**
	 * Lets the lambdas passed to refused throw IOException.
	 */
	private interface Request {
		void run() throws IOException;
	}

	/**
	 * Passes only when the request throws IOException. Other exceptions propagate, and success
	 * fails the test.
	 */
	private static void refused(Request request) {
		try {
			request.run();
			fail("request was not refused");
		} catch (IOException expected) {
		}
	}

	private void startMain() throws Exception {
		main = Robolectric.buildActivity(BtFileExplorerMain.class).setup().get();
		waitForToast(R.string.str_ftp_server_started);
	}

	private void waitForToast(final int text) throws Exception {
		waitFor(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
		shadowOf(device).setName("Phone");
		return device;
	}

	/** Connects on another thread and answers the server's authorization dialog. */
	private BluetoothFtpSession connect(boolean allow) throws Exception {
		// Holds either the session or the exception. A one-element array is used because the
		// lambda cannot assign a local variable.
		final Object[] result = new Object[1];
		final Thread connecting = new Thread(() -> {
			try {
				result[0] = client.connect(device());
			} catch (Exception e) {
				result[0] = e;
			}
		});
		connecting.start();
		// connect blocks until the dialog is answered, so the test waits for the dialog to be
		// showing before clicking.
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && dialog.isShowing();
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Seeing the thread no longer alive also makes its write to result[0] visible here.
		waitFor(() -> !connecting.isAlive());
		if (result[0] instanceof Exception)
			throw (Exception) result[0];
		return (BluetoothFtpSession) result[0];
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, then closes the transfer.
	 */
	private byte[] get(BluetoothFtpSession session, String name) throws IOException {
		FtpFileStream get = client.getFile(name, session);
		InputStream in = get.openInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		get.close();
		return out.toByteArray();
	}

	/**
	 * Joins entry names in listing order, giving for example "[docs, pic.bin]".
	 */
	private static String names(FolderListing listing) {
		StringBuilder names = new StringBuilder();
		for (FileEntry entry : listing.getEntries())
			names.append(names.length() == 0 ? "" : ", ").append(entry.getName());
		return "[" + names + "]";
	}

	/**
	 * Each byte is i * step cut to 8 bits; for step 7, i = 37 gives 259, stored as 3.
	 */
	private static byte[] bytes(int length, int step) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * step);
		return data;
	}

	private static void write(File file, byte[] data) throws IOException {
		// Creates parent folders first, so nested paths such as full/child.txt can be written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
