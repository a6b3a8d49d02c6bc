/*
 * Opens a local RFCOMM server endpoint from an SPP-style connection string and turns each accepted
 * client connection into a running OBEX server session. The constructor builds and opens the
 * server connection once. accept blocks for a client and, if authorization is on, asks the
 * listener held by BluetoothManager to approve the peer. It then wraps the connection in an
 * ObexServerSession and moves the device's registry entry from the raw connection to that session.
 * acceptAndOpen is accept with no context; close can be called repeatedly, and after it accept
 * always throws.
 */
package com.dorsanor.obex;

import android.bluetooth.BluetoothDevice;

import com.dorsanor.bluetooth.obex.BluetoothManager;
import com.dorsanor.bluetooth.obex.ByteUtils;
import com.dorsanor.bluetooth.obex.DeviceListenerRegistry;

import jsr82.io.connection.Connection;
import jsr82.io.connection.Connector;
import jsr82.io.connection.ServerConnection;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.ObexRequestHandler;
import jsr82.obex.ObexSessionNotifier;
import jsr82.obex.SessionContext;

import java.io.IOException;

public class BluetoothNotifier implements ObexSessionNotifier {

	private String uuid = null;
	private String serviceName = null;
	
	private boolean authenticate = false;
	private boolean encrypt = false;
	private boolean master = false;
	private boolean authorize = false;

	private boolean closed = false;
	
	private boolean registered = false;
	
	private ServerConnection notifier = null;
	
	private int count = 0;
	private int handle = -1;
	
	public BluetoothNotifier(String uuid, boolean authorize, String serviceName, 
			boolean authenticate, boolean encrypt, boolean master) throws IOException {

		this.uuid = uuid;
		
		this.authorize = authorize;
		// serviceName keeps the null-terminated form from ByteUtils; that same value goes into the
		// name option and is later passed to the listener and to each session.
		this.serviceName = ByteUtils.toNullTerminated(serviceName);

		this.authenticate = authenticate;
		this.encrypt = encrypt;
		this.master = master;

		// The notifier is always created with register=false.
		String notifierStr = null;
		// A null name leaves the name option out of the string entirely instead of writing
		// "name=null".
		if (this.serviceName == null) {
			notifierStr = "btspp://localhost:" + uuid
				+ ";authenticate=" + authenticate
				+ ";authorize=" + authorize
				+ ";encrypt=" + encrypt
				+ ";master=" + master;
		} else {
			notifierStr = "btspp://localhost:" + uuid
				+ ";name=" + this.serviceName
				+ ";authenticate=" + authenticate
				+ ";authorize=" + authorize
				+ ";encrypt=" + encrypt
				+ ";master=" + master;
		}
		// register=false is appended whatever the arguments are.
		notifierStr = notifierStr + ";register=false";

		StreamCloseable connection = Connector.open(notifierStr);
		// A null result from Connector.open is reported as the RFCOMM layer being unavailable.
		if (connection == null)
			throw new IOException("RFCOMM Layer missing.");
		
		// The cast relies on a btspp server string producing a ServerConnection; any other type
		// fails here with ClassCastException.
		notifier = (ServerConnection) connection;
	}
	
	@Override
	public StreamCloseable acceptAndOpen(ObexRequestHandler handler) throws IOException {
		return accept(handler, null);
	}

	public StreamCloseable accept(ObexRequestHandler handler, SessionContext context) throws IOException {
		if (closed) {
			throw new IOException("Cannot accept connections. This notifier has " +
					"already been closed.");
		}
		
		// Blocks until a client connects; the device is then looked up from the registry by this
		// connection.
		Connection conn = notifier.accept();
		BluetoothDevice device = DeviceListenerRegistry.findDeviceFor(conn);
		
		// When authorization is required, a registered listener may reject the
		// connection. Without a listener the connection is accepted.
		if (authorize) {
			boolean authorized = true;
			if (BluetoothManager.getListener() == null) {
				authorized = true;
			} else {
				// The listener's answer alone decides; it receives the peer's address and name
				// plus this notifier's uuid and serviceName.
				authorized = BluetoothManager.getListener().authenticate(device.getAddress(), device.getName(), uuid, serviceName);
			}
			if (!authorized) {
				// A rejected connection is closed before throwing so it is not left open.
				conn.close();
				throw new IOException("Authorization Failed.");
			}
		}
		
		ObexServerSession session = new ObexServerSession(conn, handler, uuid, serviceName);
		// The device's registry entry is switched from the raw connection to the session that now
		// owns it.
		DeviceListenerRegistry.register(device, session);
		DeviceListenerRegistry.unregister(device, conn);
		// The session is started only after registration and is returned already running.
		session.start();

		return session;
	}
	
	@Override
	public void close() throws IOException {
		if (closed) return;
		
		notifier.close();
		// closed is set only after notifier.close() returns, so if that throws, a later close
		// tries again.
		closed = true;
		
		return;
	}
}
