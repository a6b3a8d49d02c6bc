/*
 * Maps a file name to a MIME type by extension, ignoring case; the first matching suffix wins and
 * anything unmatched gets application/unknown.
 */
package com.dorsanor.bluetooth.obex;

public class MimeTypes {
	
	public static String getMimeType(String filename) {
		// A null filename throws NullPointerException here.
		filename = filename.toLowerCase();
		if (filename.endsWith(".jar"))
			return "application/java-archive";
		else if (filename.endsWith(".txt"))
			return "text/plain";
		else if (filename.endsWith(".xhtml"))
			return "application/vnd.pwg-xhtml-print+xml:0.95";
		else if (filename.endsWith(".jpg"))
			return "image/jpeg";
		else if (filename.endsWith(".gif"))
			return "image/gif";
		else if (filename.endsWith(".html"))
			return "text/html";
		else if (filename.endsWith(".vcf"))
			return "text/x-vcard";
		else if (filename.endsWith(".pdf"))
			return "application/pdf";
		return "application/unknown";
	}

}
