/*
 * A file-list row with name, icon, selection and folder flags, file and path, ordered by name
 * alone.
 */
package com.dorsanor.app.btexplorer;

import android.graphics.drawable.Drawable;

import java.io.File;

class FileEntry implements Comparable{
	String name=null;
	Drawable icon=null;
	boolean directory=false;
	boolean selected=false;
	File file = null;
	String path = null;
	
	@Override
	public int compareTo(Object filenameEntry){
		return this.compareByName((FileEntry)filenameEntry);
	}
	
	/**
	 * Case-sensitive String comparison of names; a null name, or a non-FileEntry argument to
	 * compareTo, throws.
	 */
	public int compareByName(FileEntry filenameEntry){
		return this.name.compareTo(filenameEntry.name);
	}
}
