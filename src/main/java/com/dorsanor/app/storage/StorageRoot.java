/*
 * Picks the storage root: the external storage's absolute path on Android N and later, otherwise
 * "/".
 */
package com.dorsanor.app.storage;

import android.os.Build;
import android.os.Environment;

class StorageRoot {
	private static final String externalRoot =
		Environment.getExternalStorageDirectory().getAbsolutePath();
	
	static String getRootPath()
	{
		String result = "/";
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			result = externalRoot;
		
		return result;
	}
}
