/*
 * Runs the OBEX stack end to end under Robolectric. An ObexSessionNotifier listening on a local
 * btgoep service answers either an ObexClient session or raw packets written to a btspp link, and
 * Handler records each request it gets so the tests can check order and content. Client URLs name
 * any device address, and RemoteDeviceLink joins them to the local service with the same UUID. The
 * handler runs on the server's thread, so tests poll for up to 5 seconds (100 × 50 ms) before
 * checking what it recorded. Any IOException in a server thread is ignored.
 */
package com.dorsanor.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;

import api.obex.ObexConnection;
import com.dorsanor.bluetooth.obex.ObexClient;
import jsr82.io.connection.Connection;
import jsr82.io.connection.Connector;
import jsr82.io.connection.ServerConnection;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObexStackTest {

	/**
	 * Service UUID shared by the notifiers and the client URLs; a client reaches only a service
	 * listening with the same one.
	 */
	static final String UUID = "00001106-0000-1000-8000-00805F9B34FB";

	/**
	 * Reads until end of stream, so it returns only once the sending side ends its data; an
	 * IOException on the way is passed up.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	/** Reads one OBEX packet from a raw link. */
	static byte[] receive(Connection link) throws IOException {
		DataInputStream in = link.getDataInputStream();
		byte[] packet = new byte[3];
		in.readFully(packet);
		// Bytes 1-2 are the big-endian packet length, and it counts these 3 header bytes: for
		// 0xA0,0,7 the array grows to 7 and 4 more bytes are read.
		packet = Arrays.copyOf(packet, ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF));
		in.readFully(packet, 3, packet.length - 3);
		return packet;
	}

	/** Sends one OBEX packet over a raw link and reads the answer. */
	static byte[] exchange(Connection link, int... packet) throws IOException {
		// Flushed before waiting, so the request cannot sit in a buffer while receive blocks for
		// the answer.
		link.getDataOutputStream().write(bytes(packet));
		link.getDataOutputStream().flush();
		return receive(link);
	}

	/** Records each request; serves "data" bytes on GET. */
	static class Handler implements ObexRequestHandler {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Volatile so the test thread sees the array that the server thread stores once a PUT body
		 * ends; null means no PUT has completed yet.
		 */
		volatile byte[] received;
		final byte[] data;

		Handler(byte[] data) {
			this.data = data;
		}

		public int onConnect(HeaderSet request, HeaderSet reply) {
			calls.add("connect");
			// 0xCB is the Connection Id header; its value matches getConnectionId, and the first
			// test asserts that 7 reaches the client.
			reply.setHeaderValue(0xCB, 7L);
			return 0xA0;
		}

		public void onDisconnect(HeaderSet request, HeaderSet reply) {
			calls.add("disconnect");
		}

		public int onDelete(HeaderSet request, HeaderSet reply) {
			calls.add("delete " + request.getHeaderValue(1));
			return 0xA0;
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			calls.add("setpath " + request.getHeaderValue(1) + " " + backup + " " + create);
			return 0xA0;
		}

		public int onPut(FtpFileStream operation) {
			try {
				// The name is recorded only after the whole body has been read, so a body cut
				// short adds "put failed" instead and answers 0xD0.
				received = readAll(operation.openInputStream());
				calls.add("put " + operation.getReceivedHeaders().getHeaderValue(1));
			} catch (IOException e) {
				calls.add("put failed");
				return 0xD0;
			}
			return 0xA0;
		}

		public int onGet(FtpFileStream operation) {
			try {
				OutputStream out = operation.openOutputStream();
				out.write(data);
				out.close();
			} catch (IOException e) {
				return 0xD0;
			}
			return 0xA0;
		}

		public long getConnectionId() {
			return 7;
		}
	}

	@Test
	public void clientAndServerCompleteEachOperation() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		// 70000 bytes is more than one OBEX packet can hold, since its length field is 16-bit (at
		// most 65535), so the GET must span several packets; i * 31 makes misordered chunks show.
		byte[] served = new byte[70000];
		for (int i = 0; i < served.length; i++)
			served[i] = (byte) (i * 31);
		final Handler handler = new Handler(served);
		final ObexSessionNotifier notifier = (ObexSessionNotifier) Connector.open("btgoep://localhost:" + UUID + ";name=test");
		Thread acceptor = new Thread() {
			public void run() {
				try {
					notifier.acceptAndOpen(handler);
				} catch (IOException e) {
				}
			}
		};
		acceptor.start();

		byte[] target = { 1, 2, 3 };
		// A target is sent, so the CONNECT reply must carry a Connection Id; the handler gives 7.
		ObexConnection session = new ObexClient().connect("btgoep://11:22:33:44:55:66:" + UUID, target, null).session;
		assertEquals(7, session.getConnectionId());

		HeaderSet path = session.createHeaderSet();
		path.setHeaderValue(1, "docs");
		// backup false and create true reach onSetPath as the flags recorded below as "setpath
		// docs false true".
		assertEquals(0xA0, session.setPath(path, false, true).getResponseCode());

		byte[] sent = new byte[100000];
		for (int i = 0; i < sent.length; i++)
			sent[i] = (byte) i;
		HeaderSet put = session.createHeaderSet();
		put.setHeaderValue(1, "a.bin");
		FtpFileStream upload = session.put(put);
		// Headers given once the PUT has started go with its first body packet.
		HeaderSet length = session.createHeaderSet();
		length.setHeaderValue(0xC3, (long) sent.length);
		upload.sendHeaders(length);
		OutputStream out = upload.openOutputStream();
		out.write(sent);
		out.close();
		// Closing the body stream and then the operation ends the PUT; only after that can the
		// server's readAll return and set received.
		upload.close();
		for (int i = 0; i < 100 && handler.received == null; i++)
			Thread.sleep(50);
		assertArrayEquals(sent, handler.received);

		HeaderSet get = session.createHeaderSet();
		get.setHeaderValue(1, "b.bin");
		FtpFileStream download = session.get(get);
		assertArrayEquals(served, readAll(download.openInputStream()));
		download.close();

		HeaderSet delete = session.createHeaderSet();
		delete.setHeaderValue(1, "a.bin");
		assertEquals(0xA0, session.delete(delete).getResponseCode());
		assertEquals(0xA0, session.disconnect(null).getResponseCode());
		// onGet records nothing, so no get appears; the order shows that each request reached the
		// handler once and in turn.
		assertEquals("[connect, setpath docs false true, put a.bin, delete a.bin, disconnect]", handler.calls.toString());
		notifier.close();
	}

	@Test
	public void serverAnswersEachRequestOnceAndKeepsEachClientsPacketLimit() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		final Handler handler = new Handler(new byte[0]);
		final ObexSessionNotifier notifier = (ObexSessionNotifier) Connector.open("btgoep://localhost:" + UUID + ";name=test");
		new Thread() {
			public void run() {
				try {
					notifier.acceptAndOpen(handler);
					notifier.acceptAndOpen(handler);
				} catch (IOException e) {
				}
			}
		}.start();

		// A client with the smallest packets OBEX allows; a SETPATH during its PUT is refused once.
		Connection first = (Connection) Connector.open("btspp://11:22:33:44:55:66:" + UUID);
		// CONNECT: opcode 0x80, length 7, version 0x10, flags 0 and max packet length 0x00FF =
		// 255, the smallest OBEX allows.
		assertEquals(0xA0, exchange(first, 0x80, 0, 7, 0x10, 0, 0x00, 0xFF)[0] & 0xFF);
		// A non-final PUT of 15 bytes: a Name header (0x01, length 7, "x" in UTF-16 with its
		// terminating zero) and a Body header (0x48, length 5, "ab"); 0x90 asks for more.
		assertEquals(0x90, exchange(first, 0x02, 0, 15, 0x01, 0, 7, 0, 'x', 0, 0, 0x48, 0, 5, 'a', 'b')[0] & 0xFF);
		// Each exchange reads exactly one reply, so if the refused SETPATH were answered twice,
		// the next exchange would read the stray answer instead of its own.
		assertEquals(0xC0, exchange(first, 0x85, 0, 5, 0x02, 0)[0] & 0xFF);
		// The final PUT carries an empty End of Body header (0x49, length 3), which completes the
		// body, so the handler gets "ab".
		assertEquals(0xA0, exchange(first, 0x82, 0, 6, 0x49, 0, 3)[0] & 0xFF);
		for (int i = 0; i < 100 && handler.received == null; i++)
			Thread.sleep(50);
		assertArrayEquals(bytes('a', 'b'), handler.received);
		first.close();

		// The next client's larger packets are kept, and a link dropped during a PUT ends its body.
		Connection second = (Connection) Connector.open("btspp://11:22:33:44:55:66:" + UUID);
		byte[] connected = exchange(second, 0x80, 0, 7, 0x10, 0, 0xFF, 0xFE);
		// Bytes 5-6 of the CONNECT reply are the server's max packet length, which must equal this
		// client's 0xFFFE and not the first client's 255.
		assertArrayEquals(bytes(0xFF, 0xFE), Arrays.copyOfRange(connected, 5, 7));
		assertEquals(0x90, exchange(second, 0x02, 0, 15, 0x01, 0, 7, 0, 'y', 0, 0, 0x48, 0, 5, 'c', 'd')[0] & 0xFF);
		// Closing before any final PUT packet makes the handler's body read fail, which is
		// recorded as "put failed".
		second.close();
		for (int i = 0; i < 100 && handler.calls.size() < 4; i++)
			Thread.sleep(50);
		assertEquals("[connect, put x, connect, put failed]", handler.calls.toString());
		notifier.close();
	}

	@Test
	public void getEndsWhenRefusedOrTheLinkDrops() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		final String uuid = "0000AB02-0000-1000-8000-00805F9B34FB";
		// A raw btspp service with no OBEX layer; the thread below writes its replies byte by
		// byte.
		final ServerConnection server = (ServerConnection) Connector.open("btspp://localhost:" + uuid + ";name=raw");
		// A remote service that refuses the first GET and drops the link during the second.
		new Thread() {
			public void run() {
				try {
					Connection link = server.accept();
					receive(link);
					// A success reply with no Connection Id, which the client accepts because it
					// sends no target.
					link.getDataOutputStream().write(bytes(0xA0, 0, 7, 0x10, 0, 0xFF, 0xFE));
					receive(link);
					// 0xC4 refuses the first GET; session.get must read this reply itself and
					// throw.
					link.getDataOutputStream().write(bytes(0xC4, 0, 3));
					receive(link);
					// 0x90 in an 8-byte packet holding a Body header with "ab", so the client
					// takes the bytes and asks for more.
					link.getDataOutputStream().write(bytes(0x90, 0, 8, 0x48, 0, 5, 'a', 'b'));
					receive(link);
					// The link is closed instead of answering that next GET.
					link.close();
				} catch (IOException e) {
				}
			}
		}.start();

		ObexConnection session = new ObexClient().connect("btgoep://11:22:33:44:55:66:" + uuid, null, null).session;
		HeaderSet get = session.createHeaderSet();
		get.setHeaderValue(1, "gone.txt");
		try {
			session.get(get);
			fail("a refused GET was taken");
		} catch (IOException expected) {
		}
		get.setHeaderValue(1, "b.txt");
		final InputStream in = session.get(get).openInputStream();
		final List<IOException> failures = new ArrayList<IOException>();
		Thread reader = new Thread() {
			public void run() {
				try {
					readAll(in);
				} catch (IOException e) {
					failures.add(e);
				}
			}
		};
		reader.start();
		// The wait is bounded at 5 seconds, so a read that never ends leaves failures empty and
		// fails the assertion rather than hanging.
		reader.join(5000);
		// The body cut short ends the read with an error, neither as whole nor never.
		assertEquals(1, failures.size());
		server.close();
	}
}
