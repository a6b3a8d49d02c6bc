/*
 * Turns one btgoep URL into either a local OBEX server notifier or a client session, then forwards
 * each interface call to whichever one open created. Until open runs, both fields are null, so
 * client calls and acceptAndOpen throw. Client operations pass straight through to the
 * ObexSession, and acceptAndOpen goes to the BluetoothNotifier.
 */
package com.dorsanor.bluetooth.obex.goep;

import api.obex.ObexConnection;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;
import com.dorsanor.obex.BluetoothNotifier;
import com.dorsanor.obex.ObexSession;
import com.dorsanor.obex.UrlParser;
import com.dorsanor.transfer.Uploader;

import java.io.IOException;

/**
 * One class plays either role, chosen in open: a local server for "localhost" targets, otherwise
 * a client session.
 */
public class GoepConnection implements ObexConnection, ObexSessionNotifier, Uploader {

	/**
	 * Open sets one of these, and each method checks its own role's field for null to reject calls
	 * made in the wrong role.
	 */
	private BluetoothNotifier localServer;
	private ObexSession clientSession;

	public GoepConnection() {
		localServer = null;
		clientSession = null;
	}

	/**
	 * If the table has no entry for paramName, get returns null and the equals call throws
	 * NullPointerException.
	 */
	private boolean isFlagSet(String paramName, java.util.Hashtable params) {
		return ((String) params.get(paramName)).equals("true");
	}

	// Parses a btgoep url and opens either a local server or a client session
	@Override
	public void open(String url, int mode, boolean timeouts)
			throws IOException {
		String targetDevice;
		String uuid;
		// The two leading slashes are required and are stripped before the rest goes to UrlParser.
		if (!(url.startsWith("//"))) {
			throw new IOException("Invalid btgoep url. Slashes missing from the url");
		}
		java.util.Hashtable params = UrlParser.parseUrl(url.substring(2));

		// A missing ADDRESS leaves targetDevice null, so the startsWith test below throws
		// NullPointerException.
		targetDevice = ((String) params.get("ADDRESS"));
		// authenticate, encrypt and master are read for both roles; authorize and name are read
		// only for the server.
		boolean isAuthenticate = isFlagSet("authenticate", params);
		boolean isEncrypt = isFlagSet("encrypt", params);
		boolean isMaster = isFlagSet("master", params);

		uuid = ((String) params.get("UUID"));

		// This is a prefix test, so "localhost" or "localhost:1" selects server mode; any other
		// address becomes a client session to that device.
		if (targetDevice.startsWith("localhost")) {
			boolean isAuthorize = isFlagSet("authorize", params);
			String name = (String) params.get("name");
			localServer = new BluetoothNotifier(uuid, isAuthorize, name,
					isAuthenticate, isEncrypt, isMaster);
		} else {
			clientSession = new ObexSession(targetDevice, uuid, isAuthenticate,
					isEncrypt, isMaster);
		}
	}

	@Override
	public void close() throws IOException {
		if (localServer != null) {
			localServer.close();
		}
		if (clientSession != null) {
			clientSession.close();
		}
	}

	@Override
	public HeaderSet createHeaderSet() {
		// Client-only. This one and getConnectionId() throw RuntimeException, while the other client methods
		// throw IOException.
		if (clientSession == null) {
			throw new RuntimeException("This method can only be called by obex clients");
		}
		return clientSession.createHeaderSet();
	}

	/**
	 * ObexClient treats an id of -1 as having no connection id.
	 */
	@Override
	public long getConnectionId() {
		if (clientSession == null) {
			throw new RuntimeException("This method can only be called by obex clients");
		}
		return clientSession.getConnectionId();
	}

	@Override
	public HeaderSet connect(HeaderSet headers) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.connect(headers);
	}

	@Override
	public HeaderSet disconnect(HeaderSet headers) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.disconnect(headers);
	}

	@Override
	public HeaderSet setPath(HeaderSet headers, boolean backup,
			boolean create) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.setPath(headers, backup,
				create);
	}

	@Override
	public HeaderSet delete(HeaderSet headers) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.delete(headers);
	}

	@Override
	public FtpFileStream get(HeaderSet headers) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.get(headers);
	}

	@Override
	public FtpFileStream put(HeaderSet headers) throws IOException {
		if (clientSession == null) {
			throw new IOException("This method can only be called by obex clients");
		}
		return clientSession.put(headers);
	}

	/**
	 * This server-only guard throws IOException when no local server exists; otherwise it hands
	 * the handler to the notifier.
	 */
	@Override
	public StreamCloseable acceptAndOpen(ObexRequestHandler handler) throws IOException {
		if (localServer == null) {
			throw new IOException("This method can only be called by obex servers");
		}
		return localServer.acceptAndOpen(handler);
	}

}
