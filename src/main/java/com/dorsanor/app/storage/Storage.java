/*
 * Exposes the storage root path, resolved once at class initialization.
 */
package com.dorsanor.app.storage;

public class Storage { 

	public static final String rootPath = StorageRoot.getRootPath(); 
}
