package com.dorsanor.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;

public class ConnectionUrlParser {

	/**
	 * Returns ADDRESS, UUID and every key=value option as strings. master, encrypt and
	 * authenticate always end up "true" or "false", and so does authorize for servers. Example:
	 * "localhost:<uuid>;name=Chat;master=yes" gives name=Chat and master=false.
	 */
	public static Hashtable parse(String connStr){
		
		Hashtable table = new Hashtable();
		
		//URL Connecting String : XX:XX:XX:XX:XX:XX:<UUID String>;name=<Service Display name>;master=true;encrypt=true;authenticate=true
		
		//URL Listening String : localhost:<UUID String>;name=<Service Display name>;master=true;authorize=true;encrypt=true;authenticate=true
		
		connStr = connStr.trim();
		
		// The last colon is used because the address is itself colon-separated and a UUID has
		// none.
		int i = connStr.lastIndexOf(":");
		int j = connStr.indexOf(";");
		
		//Check to make sure that there is a colon
		if(i == -1){
			throw new IllegalArgumentException("Invalid Server/Client URL String. Full colon missing "+connStr);
		}else if(connStr.length() < i+1){
			throw new IllegalArgumentException("Invalid Server/Client URL String. UUID missing "+connStr);
		}
		
		//Add the semicolon character to the end of the connection string 
		//this will ensure that we'll always be working with an actual set of key value pairs
		if(!connStr.endsWith(";")){
			// After this, `j` is never -1 in either branch, so the options loop always runs.
			connStr += ";";
		}
  		
		//Compute the url to the right of the last colon
    		//Check to see if we're the server or client - the server string will always begin in localhost
		if(connStr.startsWith("localhost:")){
    			//This is a server
    			String rest = connStr.substring(i+1);
    			i = rest.indexOf(":");
    			j = rest.indexOf(";");
    			
    			String uuid = null;
    			
    			if(j == -1){
    				uuid = rest.trim();
    			}else{
    				uuid = rest.substring(0,j).trim();
    			}
    			
    			//Validate that the UUID is a valid UUID
    			try{
    				UUID.fromString(uuid);
    				table.put("ADDRESS","localhost");
    				table.put("UUID",uuid);
    			}catch(Exception e){
    				throw new IllegalArgumentException("Invalid UUID: "+e.getMessage());
    			}
    			
    			if(j != -1){
    				rest = rest.substring(j+1);
    				StringTokenizer st = new StringTokenizer(rest,";");
    				while(st.hasMoreTokens()){
    					String keyvalue = st.nextToken();
    					// Only the first '=' splits, so a value may contain '='. A repeated key
    					// keeps its last value. Keys stay case-sensitive.
    					int q = keyvalue.indexOf("=");
    					if(q == -1){
    						throw new IllegalArgumentException("Equals sign missing in key-value pair "+keyvalue);
    					}else{
    						String key = keyvalue.substring(0,q).trim();
    						String value = keyvalue.substring(q+1).trim();
    						table.put(key, value);
    					}
    				}
    			}
			//Update the default property value if authorize is not set.
			//Default for authorize will always be false, if undefined or otherwise not "true"
    			
    			Object authObj = table.get("authorize");
    			// Only a case-insensitive "true" survives. Anything else, or a missing value,
    			// becomes "false".
    			if(authObj == null){
    				table.put("authorize","false");
    			}else{
    				String authorize = (String)authObj;
    				if(!authorize.equalsIgnoreCase("true")){
    					table.put("authorize","false");
    				}
    			}
    			
    		}else{
    			//This is a client
			String address = connStr.substring(0,i);
    		
			//Check to see if this is a valid bluetooth address	
			boolean valid = BluetoothAdapter.checkBluetoothAddress(address);
			if(!valid){
				throw new IllegalArgumentException("Invalid address :"+address);
			}
			
			//Now, that we have the address, look at the rest of the string.  	
			
			String rest = connStr.substring(i);  //This will include the colon separating the address and the uuid
			// `rest` begins with the colon, so `i` is 0 and the UUID starts at index 1.
			i = rest.indexOf(":");
			j = rest.indexOf(";");
			
			String uuid = null;
			if(j == -1){
				uuid = rest.substring(i+1);
			}else{
				uuid = rest.substring(i+1,j);
			}
			
			uuid = uuid.trim();
			
			//Validate that the UUID is a valid UUID
			try{
				UUID.fromString(uuid);
				table.put("ADDRESS",address);
				table.put("UUID",uuid);
			}catch(Exception e){
				throw new IllegalArgumentException("Invalid UUID: "+e.getMessage());
			}
			
			if(j != -1){
				rest = rest.substring(j+1);
				StringTokenizer st = new StringTokenizer(rest,";");
				while(st.hasMoreTokens()){
					String keyvalue = st.nextToken();
					int q = keyvalue.indexOf("=");
					if(q == -1){
						throw new IllegalArgumentException("Equals sign missing in key-value pair "+keyvalue);
					}else{
						String key = keyvalue.substring(0,q).trim();
						String value = keyvalue.substring(q+1).trim();
						table.put(key, value);
					}
				}
			}
    		}
    		
    		//Ensure that sufficient defaults exist for the connection flags
    		normalizeBoolean(table,"master");
    		normalizeBoolean(table,"encrypt");
    		normalizeBoolean(table,"authenticate");
    		
    		return table;
	}
	
	private static void normalizeBoolean(Hashtable table,String key){
		
		String value = (String)table.get(key);
		if(value == null){
			table.put(key, "false");
		}else{
			if(!value.equalsIgnoreCase("true")){
				table.put(key, "false");
			}
		}

	}
}
