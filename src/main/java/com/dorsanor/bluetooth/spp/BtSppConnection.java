/*
 * Opens an SPP link from a btspp-style URL, acting as a server or a client, and passes the stream
 * and accept calls to whichever side was made. open must run first; it strips the leading "//",
 * parses the rest into a table of parameters, and reads the security flags for either side.
 */
package com.dorsanor.bluetooth.spp;

import jsr82.io.connection.Connection;
import jsr82.io.connection.ServerConnection;

import com.dorsanor.bluetooth.connection.BluetoothConnection;
import com.dorsanor.bluetooth.connection.BluetoothServerConnection;
import com.dorsanor.bluetooth.connection.ConnectionUrlParser;
import com.dorsanor.transfer.Uploader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Acts as a server or a client, chosen by the address passed to open. The stream getters work
 * only on the client side and accept only on the server side.
 */
public class BtSppConnection implements Connection, ServerConnection, Uploader {
	private BluetoothServerConnection serverConnection = null;
	private BluetoothConnection clientConnection = null; 


	/**
	 * Only the exact lowercase value "true" counts. A missing key or a value such as "TRUE" or
	 * "yes" gives false.
	 */
	private boolean readFlag(String flag, Hashtable parsedUrl)
	{
		String value = (String) parsedUrl.get(flag);
		if (value == null)
			return false;
		
		if (value.equals("true"))
		    return true;
		
		return false;
	}
	
	private boolean hasParam (String param, Hashtable parsedUrl)
	{
		return (parsedUrl.get(param) != null);
	}

	public void open(String connectionUrl, int mode, boolean timeouts)
		throws IOException 
	{
		if (!connectionUrl.startsWith("//"))
			throw new IOException("Invalid btspp url. Slashes missing from the url"); 


		Hashtable parsedUrl = ConnectionUrlParser.parse(connectionUrl.substring(2));
		String remoteAddress = (String) parsedUrl.get("ADDRESS");
		boolean authenticate = readFlag("authenticate", parsedUrl);
		boolean encrypt = readFlag("encrypt", parsedUrl);
		boolean master = readFlag("master", parsedUrl);
		// Service registration defaults to on. It is turned off only when a register parameter is
		// present and is not exactly "true".
		boolean reg = true;
		if (hasParam("register", parsedUrl))
			reg = readFlag("register", parsedUrl);
		String uuid = (String) parsedUrl.get("UUID");
		
		// a "localhost" address opens a server, anything else connects to a remote device
		if (remoteAddress.startsWith("localhost")) 
		{
			
			// The authorize and name parameters are read only for a server; a client ignores them.
			boolean authorized = readFlag("authorize", parsedUrl);
			String serviceName = (String) parsedUrl.get("name");
			serverConnection = new BluetoothServerConnection(uuid, authorized,
					serviceName,
					authenticate,
					encrypt,
					master, reg);
		}
		else {
			clientConnection = new BluetoothConnection(remoteAddress, uuid,
					authenticate,
					encrypt,
					master);
		}
	}

	/**
	 * Closes whichever side open made; does nothing if open was never called.
	 */
	public void close() throws IOException {
		// Closes both sides if both exist, for example after open was called twice with different
		// addresses.
		if (serverConnection != null)
			serverConnection.close();
		if (clientConnection != null)
			clientConnection.close();
	}

	/**
	 * Each stream getter throws an unchecked RuntimeException, not IOException, when open made a
	 * server or was never called.
	 */
	public DataInputStream getDataInputStream() throws IOException {
		if (clientConnection == null)
			throw new RuntimeException("This method can only be called by spp clients");
		
		return clientConnection.getDataInputStream();
	}

	public InputStream getInputStream() throws IOException {
		if (clientConnection == null)
			throw new RuntimeException("This method can only be called by spp clients");
		
		return clientConnection.getInputStream();
	}

	public DataOutputStream getDataOutputStream() throws IOException {
		if (clientConnection == null)
			throw new RuntimeException("This method can only be called by spp clients");
		
		return clientConnection.getDataOutputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		if (clientConnection == null)
			throw new RuntimeException("This method can only be called by spp clients");
		
		return clientConnection.getOutputStream();
	}

	/**
	 * Throws the same unchecked exception unless open made a server.
	 */
	public Connection accept() throws IOException {
		if (serverConnection == null)
			throw new RuntimeException("This method can only be called by spp servers");
		
		return serverConnection.accept();
	}
}
