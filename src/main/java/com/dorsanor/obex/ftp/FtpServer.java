/*
 * Publishes an OBEX File Transfer service over btgoep and serves each client that connects. The
 * constructor opens the notifier and marks the server running. Each acceptConnection call blocks
 * for one client and gives it a new SessionAdapter, which maps CONNECT, SETPATH, PUT, GET, DELETE
 * and DISCONNECT onto the handler. Connection ids come from one counter shared by all sessions, so
 * no two connects get the same id.
 */
package com.dorsanor.obex.ftp;

import com.dorsanor.bluetooth.obex.DeviceListenerRegistry;
import jsr82.io.connection.Connector;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;

import java.io.IOException;
import java.io.OutputStream;

import static com.dorsanor.obex.ftp.BluetoothFtpClient.*;

/**
 * OBEX File Transfer service of this device. Each accepted client is served on its own session
 * thread by an FtpRequestHandler.
 */
public class FtpServer {

	private static final int FORBIDDEN = 0xC3;
	private static final int INTERNAL_ERROR = 0xD0;

	private FtpRequestHandler handler = null;
	private ObexSessionNotifier notifier = null;
	private boolean running = false;
	/**
	 * Last id handed out, so the first accepted connect gets 1; only nextConnectionId changes it,
	 * under the server's lock.
	 */
	private long lastConnectionId = 0;

	public FtpServer(FtpRequestHandler handler) throws IOException {
		this.handler = handler;
		notifier = (ObexSessionNotifier) Connector.open("btgoep://localhost:" + FTP_UUID + ";name=OBEX File Transfer");
		running = true;
	}

	/**
	 * Waits for one client and starts serving it.
	 */
	public void acceptConnection() throws IOException {
		// One adapter per client, so its session and connectionId belong to that client alone.
		SessionAdapter adapter = new SessionAdapter();
		// The session's requests wait for its device, which is known once the accept returns.
		synchronized (adapter) {
			StreamCloseable session = notifier.acceptAndOpen(adapter);
			// Assigned while the lock is held, so a session() call that arrives first waits and
			// then sees this session, never the initial null.
			adapter.session = new BluetoothFtpSession(DeviceListenerRegistry.findDeviceFor(session), null, null);
		}
	}

	public void closeServer() throws IOException {
		// Only a running server can be closed; a second call throws instead of closing the
		// notifier again.
		if (!running)
			throw new IllegalStateException("The FTP server is not running");
		running = false;
		notifier.close();
	}

	private synchronized long nextConnectionId() {
		return ++lastConnectionId;
	}

	/**
	 * Hands each OBEX request of one client to the FtpRequestHandler method that serves it.
	 */
	private class SessionAdapter implements ObexRequestHandler {

		private BluetoothFtpSession session = null;
		/**
		 * Stays -1 until a CONNECT is accepted, and also after a refused one.
		 */
		private long connectionId = -1;

		private synchronized BluetoothFtpSession session() {
			return session;
		}

		public int onConnect(HeaderSet request, HeaderSet reply) {
			// A refused client gets FORBIDDEN with no connection id header.
			if (!handler.onAuthenticate(session(), (byte[]) request.getHeaderValue(TARGET)))
				return FORBIDDEN;
			// Each accepted CONNECT takes a new id: the first connect on any session gets 1, the
			// next one on any session gets 2.
			connectionId = nextConnectionId();
			reply.setHeaderValue(CONNECTION_ID, new Long(connectionId));
			return OK;
		}

		public void onDisconnect(HeaderSet request, HeaderSet reply) {
			handler.onDisconnect(session());
		}

		public int onDelete(HeaderSet request, HeaderSet reply) {
			return handler.onDelete(session(), (String) request.getHeaderValue(NAME));
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			String name = (String) request.getHeaderValue(NAME);
			// The order matters: a backup request goes to the parent even when it names a folder,
			// then a missing or empty name means the root, and only a named request looks at
			// create.
			if (backup)
				return handler.onParentFolder(session());
			if (name == null || name.length() == 0)
				return handler.onRootFolder(session());
			if (create)
				return handler.onCreateFolder(session(), name);
			return handler.onEnterFolder(session(), name);
		}

		public int onPut(FtpFileStream operation) {
			try {
				HeaderSet headers = operation.getReceivedHeaders();
				// An IOException while reading headers or opening the body becomes INTERNAL_ERROR;
				// otherwise the handler's code is returned as it is.
				return handler.onPutFile(session(), (String) headers.getHeaderValue(NAME),
						(String) headers.getHeaderValue(TYPE), operation.getLength(), operation.openInputStream());
			} catch (IOException e) {
				return INTERNAL_ERROR;
			}
		}

		public int onGet(FtpFileStream operation) {
			try {
				HeaderSet headers = operation.getReceivedHeaders();
				String type = (String) headers.getHeaderValue(TYPE);
				OutputStream out = operation.openOutputStream();
				int code = OK;
				// Only a GET whose type equals FOLDER_LISTING_TYPE gets the listing, sent as UTF-8
				// XML with code OK; every other GET goes to onGetFile and returns its code.
				if (FOLDER_LISTING_TYPE.equals(type))
					out.write(handler.onFolderListing(session()).toXml().getBytes("UTF-8"));
				else
					code = handler.onGetFile(operation, session(), (String) headers.getHeaderValue(NAME), type, out);
				// Ends the body whatever the handler sent, so the client is not left waiting.
				out.close();
				return code;
			} catch (IOException e) {
				return INTERNAL_ERROR;
			}
		}

		public long getConnectionId() {
			return connectionId;
		}
	}
}
