/*
 * Checks FolderListing in both directions: parse reads XML folder listings as devices send them,
 * toXml writes one, and describe turns the entries into one line so that whole listings compare as
 * strings.
 */
package com.dorsanor.obex.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FolderListingTest {

	@Test
	public void readsAPhonesListing() throws Exception {
		FolderListing listing = FolderListing.parse("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\n"
				+ "<folder-listing version=\"1.0\">\n"
				+ "  <parent-folder/>\n"
				+ "  <folder name=\"DCIM\" modified=\"20240105T101500Z\" user-perm=\"RW\"/>\n"
				+ "  <file name=\"Tom &amp; Jerry.mp3\" size=\"4213771\" modified=\"20240106T083000Z\""
				+ " created=\"20231230T120000Z\" user-perm=\"R\"/>\n"
				+ "  <file name=\"notes.txt\"/>\n"
				+ "</folder-listing>\n");
		// A folder comes out with isFolder true; a missing size reads as 0 and other missing
		// attributes as null; parent-folder adds no entry, and &amp; is decoded to &.
		assertEquals("[DCIM true 0 20240105T101500Z null RW,"
				+ " Tom & Jerry.mp3 false 4213771 20240106T083000Z 20231230T120000Z R,"
				+ " notes.txt false 0 null null null]", describe(listing));
	}

	@Test
	public void writtenListingReadsBackAndBrokenXmlIsAnIOException() throws Exception {
		FolderListing listing = new FolderListing();
		listing.setParentPath("root");
		listing.addEntry(entry(true, "a<b>", "0", "RWD"));
		listing.addEntry(entry(false, "\"q\" & r.txt", "12", "R--"));
		// Names with <, >, a quote or & must survive toXml and parse unchanged, as must the
		// modified value; the parent path is not part of describe, so it is not compared.
		assertEquals(describe(listing), describe(FolderListing.parse(listing.toXml())));
		try {
			// The file element lacks its closing >, and the parse error must come out as an
			// IOException.
			FolderListing.parse("<folder-listing><file name=\"x\"</folder-listing>");
			fail("broken listing was read");
		} catch (IOException expected) {
		}
	}

	private static FileEntry entry(boolean folder, String name, String size, String permissions) {
		FileEntry entry = new FileEntry();
		entry.setFolder(folder);
		entry.setName(name);
		entry.setSize(size);
		entry.setModified("1700000000000");
		entry.setPermissions(permissions);
		return entry;
	}

	private static String describe(FolderListing listing) {
		StringBuilder text = new StringBuilder();
		for (FileEntry e : listing.getEntries())
			text.append(text.length() == 0 ? "" : ", ").append(e.getName() + " " + e.isFolder() + " " + e.getSize()
					+ " " + e.getModified() + " " + e.getCreated() + " " + e.getPermissions());
		return "[" + text + "]";
	}
}
