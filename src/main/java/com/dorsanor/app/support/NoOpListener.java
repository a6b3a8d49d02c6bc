/*
 * Receiver for the outcome of each direct or reflected socket attempt, named by device. Every
 * callback returns at once and has no effect.
 */
package com.dorsanor.app.support;

/**
 * Connection events of BluetoothConnection's socket attempts. Nothing listens to them, so every
 * method does nothing.
 */
public class NoOpListener {

	public NoOpListener() {
		super();
	}

	/** A direct socket connected to the device. */
	public void onDirectConnected(String deviceName) {
	}

	/** A reflected socket connected to the device. */
	public void onReflectedConnected(String deviceName) {
	}

	/** The last direct socket attempt failed with the message. */
	public void onDirectFailed(String deviceName, String message) {
	}

	/** The last reflected socket attempt failed with the message. */
	public void onReflectedFailed(String deviceName, String message) {
	}
}
