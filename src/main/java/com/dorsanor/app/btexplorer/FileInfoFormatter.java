/*
 * Builds short summary strings for file list rows. A local File yields its last-modified time, a
 * separator and a writable flag, while a remote FileEntry yields its permission string.
 */
package com.dorsanor.app.btexplorer;

import com.dorsanor.obex.ftp.FileEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileInfoFormatter {

	/**
	 * The pattern gives day/month/two-digit year, then a 12-hour time with an AM/PM marker.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
	private static Date reusableDate = new Date();
	
	static String formatFileInfo(File file) {
		
		long date = file.lastModified();
    	reusableDate.setTime(date);
    	String dateStr = dateFormat.format(reusableDate);

		StringBuffer info = new StringBuffer();
		info.append(dateStr);
		info.append(' ');
		info.append('|');
		info.append(' ');
		// 'W' marks a file this process can write; '-' marks any other.
		if (file.canWrite()) info.append('W');
		else info.append('-');
		info.append(' ');
		
		info.append(' ');
		return info.toString();
	}
	
	static String formatEntry(FileEntry entry) {

		String permission = entry.getPermissions();
		
		StringBuffer info = new StringBuffer();
		
		// With null permissions the result is just the single trailing space.
		if (permission != null) {
			info.append(permission);
			info.append(' ');
		}
		
		info.append(' ');

		return info.toString();
	}
}
