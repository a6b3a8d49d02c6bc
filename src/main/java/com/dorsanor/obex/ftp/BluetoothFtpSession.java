/*
 * Holds a remote device together with its OBEX connection and the greeting from connect; all three
 * fields are set once, in the constructor. BluetoothFtpClient reaches the connection only through
 * the package-private getConnection.
 */
package com.dorsanor.obex.ftp;

import android.bluetooth.BluetoothDevice;

import api.obex.ObexConnection;

/**
 * One FTP session with a remote device: made by the client on connect, and by the server for each
 * client that connects.
 */
public class BluetoothFtpSession {

	private BluetoothDevice device = null;
	// The client's OBEX session; null on the server side.
	private ObexConnection connection = null;
	private String greeting = null;

	/**
	 * Package-private, so sessions are only built inside this package.
	 */
	BluetoothFtpSession(BluetoothDevice device, ObexConnection connection, String greeting) {
		this.device = device;
		this.connection = connection;
		this.greeting = greeting;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Text the server sent with its connect response, or null.
	 */
	public String getGreeting() {
		return greeting;
	}

	ObexConnection getConnection() {
		return connection;
	}
}
