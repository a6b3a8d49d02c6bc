/*
 * Builds and reads the XML folder-listing body exchanged over FTP. parse turns a received document
 * into FileEntry objects in document order, and toXml writes the entries back out as folder and
 * file elements with escaped attributes. Entries keep their insertion order, and getEntries
 * returns a new array on each call.
 */
package com.dorsanor.obex.ftp;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * The entries of one folder, and their OBEX folder-listing document (x-obex/folder-listing).
 */
public class FolderListing {

	private String parentPath = null;
	private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public void addEntry(FileEntry entry) {
		entries.add(entry);
	}

	public FileEntry[] getEntries() {
		return entries.toArray(new FileEntry[entries.size()]);
	}

	String toXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\n"
				+ "<folder-listing version=\"1.0\">\n");
		// Only whether parentPath is set matters; its text is never written.
		if (parentPath != null)
			xml.append("<parent-folder/>\n");
		for (FileEntry entry : entries) {
			xml.append(entry.isFolder() ? "<folder" : "<file");
			attribute(xml, "name", entry.getName());
			attribute(xml, "size", entry.getSize());
			attribute(xml, "modified", entry.getModified());
			attribute(xml, "created", entry.getCreated());
			attribute(xml, "user-perm", entry.getPermissions());
			xml.append("/>\n");
		}
		return xml.append("</folder-listing>\n").toString();
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		if (value == null)
			return;
		// & is replaced first so that the & of the later entities is not escaped twice: a name
		// a<b&c becomes a&lt;b&amp;c.
		value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		xml.append(' ').append(name).append("=\"").append(value).append('"');
	}

	/**
	 * Reads the folder and file elements of a folder-listing document.
	 */
	static FolderListing parse(String xml) throws IOException {
		FolderListing listing = new FolderListing();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only start tags are handled. The parent-folder element and any unknown elements
				// are skipped, and text content is ignored.
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = parser.getName();
				if (tag.equals("folder") || tag.equals("file")) {
					FileEntry entry = new FileEntry();
					entry.setFolder(tag.equals("folder"));
					entry.setName(parser.getAttributeValue(null, "name"));
					String size = parser.getAttributeValue(null, "size");
					// A size attribute that is absent keeps the default "0"; other absent
					// attributes stay null.
					if (size != null)
						entry.setSize(size);
					entry.setModified(parser.getAttributeValue(null, "modified"));
					entry.setCreated(parser.getAttributeValue(null, "created"));
					entry.setPermissions(parser.getAttributeValue(null, "user-perm"));
					listing.addEntry(entry);
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML becomes an IOException carrying the parser's message, so callers see
			// one failure type for both transfer and parse errors.
			throw new IOException("Invalid folder listing: " + e.getMessage());
		}
		return listing;
	}
}
