/*
 * Holds one archive's details as ApkInfoLoader fills them; unset fields stay null, zero or false.
 */
package com.dorsanor.app.btexplorer;

import android.graphics.drawable.Drawable;

import java.io.File;

class ApkFileInfo {
	File file = null;
	String label = null;
	String version = null;
	Drawable icon = null;
	String packageName = null;
	long size = 0;
	boolean system = false;
	boolean readable = false;
}
