/*
 * Holds one lazily built shared instance exposing the default Bluetooth adapter, plus two static
 * properties and a static authenticator read through getListener.
 */
package com.dorsanor.bluetooth.obex;

import android.bluetooth.BluetoothAdapter;

import java.util.Properties;

public class BluetoothManager {
    
    private static volatile BluetoothManager instance = null;
    public BluetoothAdapter adapter = null;
    private static Properties properties = null;
    private static ObexAuthenticator listener = null;
   
    private BluetoothManager() {
    	properties = new Properties();
		properties.put("bluetooth.sd.trans.max", "1");
		properties.put("bluetooth.api.version", "1.0");	
    	adapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    public static BluetoothManager getInstance() {
        if (instance == null) {
        	synchronized (BluetoothManager.class) {
        		// The second null check under the lock stops two threads that both passed the
        		// first check from each constructing an instance.
        		if (instance == null)
        			instance = new BluetoothManager();
			}
        }
        return instance;
    }
	
	public static ObexAuthenticator getListener() {
		return listener;
	}

	
}
