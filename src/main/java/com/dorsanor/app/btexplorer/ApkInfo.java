/*
 * Plain data holder for one scanned APK archive, filled in field by field by ApkScanner.
 */
package com.dorsanor.app.btexplorer;

import android.graphics.drawable.Drawable;

import java.io.File;

class ApkInfo {
	File file = null;
	String label = null;
	String versionName = null;
	Drawable icon = null;
	String packageName = null;
	long size = 0;
	boolean system = false;
	boolean readable = false;
	String installDate = null;
}
