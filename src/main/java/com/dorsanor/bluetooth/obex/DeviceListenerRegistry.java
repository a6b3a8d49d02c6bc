package com.dorsanor.bluetooth.obex;

import jsr82.io.connection.StreamCloseable;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceListenerRegistry {
	
	/**
	 * Maps each device to its listener list; unregister drops a device once its list empties.
	 */
	private static HashMap listenersByDevice = new HashMap();
	private static ArrayList bufferedListeners = new ArrayList();

	/**
	 * Registry method to associate a listener with a device
	 * @return always false
	 */
	public static boolean register(BluetoothDevice device, StreamCloseable listener) {
		boolean success = false;
		
		ArrayList listeners = null;
		if (listenersByDevice.containsKey(device))
			listeners = (ArrayList) listenersByDevice.get(device);
		else
			listeners = new ArrayList();
		
		// Duplicates are kept, and unregister removes only one occurrence per call.
		listeners.add(listener);
		listenersByDevice.put(device, listeners);
		
		return success;
	}

	/**
	 * Registry method to remove an association between a listener and a device
	 */
	public static void unregister(BluetoothDevice device, StreamCloseable listener) {		
		if (listenersByDevice.containsKey(device)) {
			ArrayList listeners = (ArrayList) listenersByDevice.get(device);
			listeners.remove(listener);
			if (listeners.isEmpty()) 
				listenersByDevice.remove(device);
		}
	}

	/**
	 * Find what device a given listener is associated to
	 * @param listener
	 * @return the device, or null if the listener is not registered
	 */
	public static BluetoothDevice findDeviceFor(StreamCloseable listener) {
		BluetoothDevice device = null;
		// HashMap order is unspecified, so a listener registered under several devices may yield
		// any one of them.
		Iterator iterator = listenersByDevice.keySet().iterator();
		while (iterator.hasNext()) {
			device = (BluetoothDevice) iterator.next();
			ArrayList listeners = (ArrayList) listenersByDevice.get(device);
			if (listeners.contains(listener))
				return device;
		}
		return null;
	}
	
}
