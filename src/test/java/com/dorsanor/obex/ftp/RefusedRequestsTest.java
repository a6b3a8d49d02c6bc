/*
 * Checks that refusals from a remote FTP service reach the caller as exceptions. Each test starts
 * a notifier on the FTP UUID, and serve lets a Refusing handler answer one client on a background
 * thread. The client side connects through ObexClient or BluetoothFtpClient to a device address
 * that RemoteDeviceLink joins to that local service. The notifier is closed after each test, and
 * any IOException in the serving thread is ignored.
 */
package com.dorsanor.obex.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import btftp.errors.FtpException;
import com.dorsanor.bluetooth.obex.BluetoothManager;
import com.dorsanor.bluetooth.obex.ObexClient;
import jsr82.io.connection.Connector;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** A remote FTP service that says no: each refusal must reach the caller as an exception. */
@RunWith(RobolectricTestRunner.class)
public class RefusedRequestsTest {

	private static final String DEVICE = "11:22:33:44:55:66";
	private static final int FORBIDDEN = 0xC3;
	private static final int NOT_FOUND = 0xC4;

	private ObexSessionNotifier notifier;

	/** Answers CONNECT with the given code (and a Connection Id if asked); refuses the rest. */
	private static class Refusing implements ObexRequestHandler {
		final int connectCode;
		final boolean giveConnectionId;

		Refusing(int connectCode, boolean giveConnectionId) {
			this.connectCode = connectCode;
			this.giveConnectionId = giveConnectionId;
		}

		public int onConnect(HeaderSet request, HeaderSet reply) {
			if (giveConnectionId)
				reply.setHeaderValue(0xCB, 1L);
			return connectCode;
		}

		public void onDisconnect(HeaderSet request, HeaderSet reply) {
		}

		public int onDelete(HeaderSet request, HeaderSet reply) {
			return FORBIDDEN;
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			return NOT_FOUND;
		}

		public int onPut(FtpFileStream operation) {
			return FORBIDDEN;
		}

		public int onGet(FtpFileStream operation) {
			return NOT_FOUND;
		}

		public long getConnectionId() {
			return 1;
		}
	}

	@Before
	public void listen() throws IOException {
		// Clears BluetoothManager's static instance field so that each test starts without one
		// kept from an earlier test.
		ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
		BluetoothAdapter.getDefaultAdapter().enable();
		notifier = (ObexSessionNotifier) Connector.open("btgoep://localhost:" + BluetoothFtpClient.FTP_UUID);
	}

	@After
	public void close() throws IOException {
		notifier.close();
	}

	/** Serves the next client that connects. */
	private void serve(final ObexRequestHandler handler) {
		new Thread(() -> {
			try {
				notifier.acceptAndOpen(handler);
			} catch (IOException e) {
			}
		}).start();
	}

	private interface Request {
		void run() throws Exception;
	}

	/**
	 * Compares the exact class, so a subclass of the expected type fails; fail throws
	 * AssertionError, which is not an Exception, so a request that is not refused passes through
	 * the catch and fails the test.
	 */
	private static void assertFails(Class<? extends Exception> expected, Request request) throws Exception {
		try {
			request.run();
			fail("not refused");
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void obexConnectFailsWhenRefusedOrWithoutConnectionId() throws Exception {
		final String url = "btgoep://" + DEVICE + ":" + BluetoothFtpClient.FTP_UUID;
		final byte[] target = { 1, 2, 3 };
		serve(new Refusing(FORBIDDEN, true));
		// A CONNECT answered with 0xC3 must throw FtpException even though a Connection Id is
		// given.
		assertFails(FtpException.class, () -> new ObexClient().connect(url, null, null));
		// A target was sent, so the reply must carry a Connection Id.
		serve(new Refusing(0xA0, false));
		assertFails(FtpException.class, () -> new ObexClient().connect(url, target, null));
	}

	@Test
	public void refusedFtpRequestsBecomeIOExceptions() throws Exception {
		serve(new Refusing(0xA0, true));
		final BluetoothFtpClient client = new BluetoothFtpClient();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE);
		final BluetoothFtpSession session = client.connect(device);
		// The three calls share one session: SETPATH gets Not Found, DELETE and PUT get Forbidden,
		// and each must end in an IOException of exactly that class.
		assertFails(IOException.class, () -> client.enterFolder("photos", session));
		assertFails(IOException.class, () -> client.deleteFile("a.txt", session));
		assertFails(IOException.class, () -> client.sendFile("a.txt", 10, session));
	}
}
