package com.dorsanor.app.btexplorer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Constants and utility methods to wrap the Bluetooth Adapter.
 * 
 */
public final class BluetoothAdapterWrapper 
{
	/**
	 * Static and set by the constructor. It is null when the device has no Bluetooth, and every
	 * method except isAvailable dereferences it, so call isAvailable first.
	 */
	private static BluetoothAdapter adapter = null;
	private static BluetoothAdapterWrapper instance = null;
	
	private boolean available = false;
	
	/**
	 * Default constructor that finds and initializes
	 * the Bluetooth interface.
	 */
	private BluetoothAdapterWrapper()
	{
		// The default bluetooth adapter
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		// If the adapter is null, then Bluetooth is not supported
		if ( adapter != null ) 
		{	
		    // available only means an adapter exists; isEnabled reports whether Bluetooth is
		    // switched on.
		    available = true;
		}
	}
	
	/**
	 * Creates a single instance of the Bluetooth wrapper
	 * and returns a reference to it.
	 */
	public static BluetoothAdapterWrapper getInstance()
	{
		if ( instance == null )
		{
			synchronized( BluetoothAdapterWrapper.class )
			{
				instance = new BluetoothAdapterWrapper();
			}
		}
		
		return instance;
	}
	/**
	 * Whether or not bluetooth is initialized and usable.
	 * 
	 * @return true if the user's device supports Bluetooth.
	 */
	boolean isAvailable()
	{
		return this.available;
	}

	/**
	 * Disables Bluetooth.
	 * 
	 * @return the result of the adapter's disable request; the
	 * state change may take some time to complete.
	 */
	boolean disable()
	{
	    return adapter.disable();
	} 
	
	/**
	 * Cancels the current running Bluetooth device scan.
	 * 
	 * @return true if scan was cancelled.
	 */
	public boolean cancelDiscovery()
	{
	    return adapter.cancelDiscovery();
	} 
	
	/**
	 * Starts scanning for Bluetooth remote devices.
	 * 
	 * @return true if the scan was started.
	 */
	boolean startDiscovery()
	{
	    return adapter.startDiscovery();
	} 
	
	/**
	 * Returns whether a device scan is currently running.
	 * 
	 * @return true if a scan is running; otherwise, false.
	 */
	public boolean isDiscovering()
	{
	    return adapter.isDiscovering();
	}

	/**
	 * Enables Bluetooth.
	 * 
	 * @return the result of the adapter's enable request; the
	 * state change may take some time to complete.
	 */
	boolean enable()
	{
	    return adapter.enable();
	} 
	
	/**
	 * Returns whether Bluetooth is enabled.
	 * 
	 * @return true if the Bluetooth is on.
	 */
	public boolean isEnabled()
	{
	    return adapter.isEnabled();
	}
	
	/**
	 * Returns whether the Bluetooth adapter is discoverable.
	 * 
	 * @return true if Bluetooth is on and device is discoverable.
	 */
	boolean isDiscoverable()
	{
		// When Bluetooth is off this returns false without reading the scan mode.
		if ( this.isEnabled() )
		{
			int scanMode = adapter.getScanMode();
			// Only connectable-and-discoverable counts; connectable-only returns false.
			return BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE == scanMode;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Getter: Get devices already bonded with the local device.
	 * 
	 * @return list of bonded devices as an ArrayList.
	 */
	ArrayList<BluetoothDevice> getBondedDevices()
	{
		// The bonded devices are copied into a new list, so callers can change the result without
		// touching the adapter's set.
		Iterator<BluetoothDevice> bondedDevices = adapter.getBondedDevices().iterator();
		ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
		
		while ( bondedDevices.hasNext() )
		{
			deviceList.add( bondedDevices.next() );
		}
		
		return deviceList;
	}
}
