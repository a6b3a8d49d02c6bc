package com.dorsanor.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import api.obex.ObexConnection;
import com.dorsanor.bluetooth.obex.ObexClient;
import jsr82.io.connection.Connector;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObexStackTest {

	static final String UUID = "00001106-0000-1000-8000-00805F9B34FB";

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Records each request; serves "data" bytes on GET. */
	static class Handler implements ObexRequestHandler {
		final List<String> calls = new ArrayList<String>();
		volatile byte[] received;
		final byte[] data;

		Handler(byte[] data) {
			this.data = data;
		}

		public int onConnect(HeaderSet request, HeaderSet reply) {
			calls.add("connect");
			reply.setHeaderValue(0xCB, 7L);
			return 0xA0;
		}

		public void onDisconnect(HeaderSet request, HeaderSet reply) {
			calls.add("disconnect");
		}

		public int onPut(HeaderSet request, HeaderSet reply) {
			calls.add("delete " + request.getHeaderValue(1));
			return 0xA0;
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			calls.add("setpath " + request.getHeaderValue(1) + " " + backup + " " + create);
			return 0xA0;
		}

		public int handlePrimary(FtpFileStream operation) {
			try {
				received = readAll(operation.openInputStream());
				calls.add("put " + operation.getReceivedHeaders().getHeaderValue(1));
			} catch (IOException e) {
				return 0xD0;
			}
			return 0xA0;
		}

		public int handleSecondary(FtpFileStream operation) {
			try {
				OutputStream out = operation.openOutputStream();
				out.write(data);
				out.close();
			} catch (IOException e) {
				return 0xD0;
			}
			return 0xA0;
		}

		public long getLength() {
			return 7;
		}
	}

	@Test
	public void clientAndServerCompleteEachOperation() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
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
		ObexConnection session = new ObexClient().connect("btgoep://11:22:33:44:55:66:" + UUID, target, null).session;
		assertEquals(7, session.getConnectionId());

		HeaderSet path = session.createHeaderSet();
		path.setHeaderValue(1, "docs");
		assertEquals(0xA0, session.setPath(path, false, true).getResponseCode());

		byte[] sent = new byte[100000];
		for (int i = 0; i < sent.length; i++)
			sent[i] = (byte) i;
		HeaderSet put = session.createHeaderSet();
		put.setHeaderValue(1, "a.bin");
		FtpFileStream upload = session.put(put);
		OutputStream out = upload.openOutputStream();
		out.write(sent);
		out.close();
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
		assertEquals("[connect, setpath docs false true, put a.bin, delete a.bin, disconnect]", handler.calls.toString());
		notifier.close();
	}
}
