/*
 * Mutable bean filled one attribute at a time by FolderListing.parse and read back by toXml. Every
 * text field except size starts as null, and a null field is left out of the written XML.
 */
package com.dorsanor.obex.ftp;

/**
 * One file or folder of a remote folder listing. Size and dates are kept as the listing gives
 * them.
 */
public class FileEntry {

	private String name = null;
	// Decimal byte count.
	private String size = "0";
	private String modified = null;
	private String created = null;
	private String permissions = null;
	/**
	 * Chooses the element name, folder or file, when the entry is written, and is set from that
	 * name when it is parsed.
	 */
	private boolean folder = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
