/*
 * Splits a Bluetooth connection string of the form address:uuid;key=value;... into a Hashtable
 * holding ADDRESS, UUID and every option pair. A string starting with "localhost:" counts as a
 * local service and gets "localhost" as its address. Any other prefix must be an address accepted
 * by BluetoothAdapter.checkBluetoothAddress. The uuid must parse with UUID.fromString, and master,
 * encrypt and authenticate (plus authorize for local strings) always end up set.
 */
package com.dorsanor.obex;

import android.bluetooth.BluetoothAdapter;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Helper class to parse connection URLs.
 */
public class UrlParser {

	/**
	 * Parses the supplied bluetooth connection string, and stores the key-value
	 * pairs in a Hashtable.
	 * 
	 * @return Hashtable which contains the ADDRESS and UUID strings, as well
	 * as any real key-value pairs (e.g. authenticate=true, authorize=true).
	 * 
	 * @throws IllegalArgumentException if UUID is invalid, or address missing e.t.c.
	 */
	public static Hashtable parseUrl(String url) {
		Hashtable table = new Hashtable();
		
		String btStr = url.trim();
		// The last colon separates the uuid from everything before it, e.g. the colon after the
		// final octet of a remote address.
		int ind = btStr.lastIndexOf(":");
		int endInd = btStr.indexOf(";");
		if (ind == -1) {
			throw new IllegalArgumentException("Invalid Server/Client URL String. " +
					"Full colon missing " + btStr);
		}
		if (btStr.length() < ind + 1) {
			throw new IllegalArgumentException("Invalid Server/Client URL String. " +
					"UUID missing " + btStr);
		}
		// Add ';' at end of string in order to be able to get the last 
		// key-value pair (if it exists). 
		if (!btStr.endsWith(";")) {
			// E.g. "...;encrypt=true" becomes "...;encrypt=true;" so the loop also finds the last
			// pair.
			btStr = btStr + ";";
		}

		if (btStr.startsWith("localhost:")) {
			// Url is a loopback connection.
			String serviceUuidStr = btStr.substring(ind+1);
			ind = serviceUuidStr.indexOf(":");
			endInd = serviceUuidStr.indexOf(";");
			String uuidStr = null;
			if (endInd == -1) {
				uuidStr = serviceUuidStr.trim();
			} else {
				uuidStr = serviceUuidStr.substring(0, endInd).trim();
			}

			try {
				// Validates the UUID.
				UUID.fromString(uuidStr);
				table.put("ADDRESS", "localhost");
				table.put("UUID", uuidStr);							
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid UUID: " + e.getMessage());
			}

			// Because a trailing ';' was appended, endInd is always found here and the option loop
			// always runs.
			if (endInd != -1) {
				// There exists optional name-value parameters.
				String middleStr = serviceUuidStr.substring(endInd + 1);
				int start = 0;
				ind = middleStr.indexOf(";", start);
				// Each pass takes the text up to the next ';'; a segment without '=' throws, even
				// an empty one from ";;", and a repeated key keeps its last value.
				while (ind != -1) {
					String t = middleStr.substring(start, ind);
					int i = t.indexOf("=");
					if (i == -1) {
						throw new IllegalArgumentException("Equals sign missing in " +
								"key-value pair " + t);
					}
					String key = t.substring(0, i).trim();
					String value = t.substring(i+1).trim();
					table.put(key, value);
					start = ind + 1;
					ind = middleStr.indexOf(";", start);
				}
			}
			
			// authorize is normalized only for local strings.
			normalizeBoolean(table, "authorize");

		} else {
			// Url is a remote connection.
			String addressStr = btStr.substring(0, ind);

			if (!BluetoothAdapter.checkBluetoothAddress(addressStr)) {
				throw new IllegalArgumentException("Invalid address :" + addressStr);
			}
			
			// This substring keeps the leading colon, which is why the uuid starts at ind+1.
			String serviceUuidStr = btStr.substring(ind);
			ind = serviceUuidStr.indexOf(":");
			endInd = serviceUuidStr.indexOf(";");
			String uuidStr = null;
			if (endInd == -1) {
				uuidStr = serviceUuidStr.substring(ind+1);
			} else {
				uuidStr = serviceUuidStr.substring(ind+1, endInd);
			}
			uuidStr = uuidStr.trim();

			try {
				// Validates the UUID.
				UUID.fromString(uuidStr);
				table.put("ADDRESS", addressStr);
				table.put("UUID", uuidStr);							
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid UUID: " + e.getMessage());
			}

			if (endInd != -1) {
				// There exists optional name-value parameters.
				String middleStr = serviceUuidStr.substring(endInd + 1);
				int start = 0;
				ind = middleStr.indexOf(";", start);
				while (ind != -1) {
					String t = middleStr.substring(start, ind);
					int i = t.indexOf("=");
					if (i == -1) {
						throw new IllegalArgumentException("Equals sign missing in " +
								"key-value pair " + t);
					}
					String key = t.substring(0, i).trim();
					String value = t.substring(i+1).trim();
					table.put(key, value);
					start = ind + 1;
					ind = middleStr.indexOf(";", start);
				}
			}
		}
		
		// Normalize options
		normalizeBoolean(table, "master");
		normalizeBoolean(table, "encrypt");
		normalizeBoolean(table, "authenticate");

		return table;
	}
	
	private static void normalizeBoolean(Hashtable table, String name) {
		Object value = table.get(name);
		if (value == null) {
			table.put(name, "false");
		} else {
			// Any value that is not "true" in some letter case becomes "false"; a true value is
			// kept as written, e.g. "TRUE" stays "TRUE".
			if (!((String) value).toLowerCase().equals("true")) {
				table.put(name, "false");
			}
		}		
	}
}
