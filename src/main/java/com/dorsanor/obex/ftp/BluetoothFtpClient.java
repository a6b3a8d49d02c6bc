/*
 * Wraps an ObexClient to run File Transfer operations over a session. connect opens the OBEX link
 * to the device's service and wraps the result in a BluetoothFtpSession. Every later call builds a
 * HeaderSet from that session's connection, sends one request, and turns a response code other
 * than OK into an IOException through check. Folder navigation changes the server's current
 * folder, so listing, get, put and delete act on whatever folder the last setPath left.
 */
package com.dorsanor.obex.ftp;

import android.bluetooth.BluetoothDevice;

import btftp.errors.FtpException;
import com.dorsanor.bluetooth.obex.MimeTypes;
import com.dorsanor.bluetooth.obex.ObexClient;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Client of a remote device's OBEX File Transfer service. A response code other than OK is an
 * IOException.
 */
public class BluetoothFtpClient {

	/**
	 * Service id appended to the device address to form the btgoep URL in connect.
	 */
	static final String FTP_UUID = "00001106-0000-1000-8000-00805F9B34FB";
	// Target of the folder-browsing service, F9EC7BC4-953C-11D2-984E-525400DC9E09.
	private static final byte[] FOLDER_BROWSING = { (byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4,
			(byte) 0x95, 0x3C, 0x11, (byte) 0xD2, (byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC,
			(byte) 0x9E, 0x09 };
	static final String FOLDER_LISTING_TYPE = "x-obex/folder-listing";

	/**
	 * Header ids used when building and reading HeaderSets; OK is the response code every reply is
	 * compared with.
	 */
	static final int NAME = 0x01;
	static final int DESCRIPTION = 0x05;
	static final int TYPE = 0x42;
	static final int TARGET = 0x46;
	static final int LENGTH = 0xC3;
	static final int CONNECTION_ID = 0xCB;
	static final int OK = 0xA0;

	/**
	 * One client per instance; disconnect and abort hand the session's connection back to this
	 * same client.
	 */
	private ObexClient obexClient = new ObexClient();
	// Size of the reads of a folder listing.
	private int bufferSize = 1024;

	public BluetoothFtpSession connect(BluetoothDevice device) throws FtpException {
		com.dorsanor.bluetooth.obex.ObexConnection connection = obexClient.connect(
				"btgoep://" + device.getAddress() + ":" + FTP_UUID, FOLDER_BROWSING, null);
		// The DESCRIPTION header of the connect reply becomes the session greeting.
		return new BluetoothFtpSession(device, connection.session,
				(String) connection.response.getHeaderValue(DESCRIPTION));
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public FtpFileStream getFile(String name, BluetoothFtpSession session) throws IOException {
		return session.getConnection().get(named(session, name));
	}

	public FtpFileStream sendFile(String name, long size, BluetoothFtpSession session) throws IOException {
		HeaderSet headers = named(session, name);
		headers.setHeaderValue(TYPE, MimeTypes.getMimeType(name));
		// LENGTH gives the server the full size before any body is written.
		headers.setHeaderValue(LENGTH, new Long(size));
		FtpFileStream put = session.getConnection().put(headers);
		// The reply to the opening PUT is checked before the stream is returned. On refusal the
		// stream is closed and check throws, so the caller only ever receives an accepted stream.
		int code = put.getReceivedHeaders().getResponseCode();
		if (code != OK) {
			put.close();
			check(code);
		}
		return put;
	}

	// A PUT with headers only deletes.
	public void deleteFile(String name, BluetoothFtpSession session) throws IOException {
		check(session.getConnection().delete(named(session, name)).getResponseCode());
	}

	public FolderListing getFolderListing(BluetoothFtpSession session) throws IOException {
		// There is no NAME header here; the TYPE alone asks for the listing of the current folder.
		HeaderSet headers = session.getConnection().createHeaderSet();
		headers.setHeaderValue(TYPE, FOLDER_LISTING_TYPE);
		FtpFileStream get = session.getConnection().get(headers);
		try {
			InputStream in = get.openInputStream();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			byte[] buffer = new byte[bufferSize];
			// The whole body is read into memory, bufferSize bytes at a time, before it is decoded
			// as UTF-8 and parsed.
			for (int read; (read = in.read(buffer)) != -1; )
				xml.write(buffer, 0, read);
			return FolderListing.parse(xml.toString("UTF-8"));
		} finally {
			// The stream is closed whether reading and parsing succeed or throw.
			get.close();
		}
	}

	public void enterFolder(String name, BluetoothFtpSession session) throws IOException {
		setPath(session, name, false, false);
	}

	public void goToParentFolder(BluetoothFtpSession session) throws IOException {
		// A null name adds no NAME header, so with backup set the request moves up one level only.
		setPath(session, null, true, false);
	}

	// An empty name is the root folder.
	public void goToRootFolder(BluetoothFtpSession session) throws IOException {
		setPath(session, "", false, false);
	}

	// Creates the named folder if it is missing and enters it.
	public void createFolder(String name, BluetoothFtpSession session) throws IOException {
		setPath(session, name, false, true);
	}

	public void disconnect(BluetoothFtpSession session) throws FtpException {
		obexClient.disconnect(session.getConnection());
	}

	public void abort(BluetoothFtpSession session) throws FtpException {
		obexClient.closeSession(session.getConnection());
	}

	private void setPath(BluetoothFtpSession session, String name, boolean backup, boolean create)
			throws IOException {
		HeaderSet headers = session.getConnection().createHeaderSet();
		// Only a null name skips the header. An empty name is still sent, and that is how
		// goToRootFolder differs from goToParentFolder.
		if (name != null)
			headers.setHeaderValue(NAME, name);
		check(session.getConnection().setPath(headers, backup, create).getResponseCode());
	}

	private static HeaderSet named(BluetoothFtpSession session, String name) {
		HeaderSet headers = session.getConnection().createHeaderSet();
		headers.setHeaderValue(NAME, name);
		return headers;
	}

	private static void check(int code) throws IOException {
		if (code != OK)
			throw new IOException("Refused with OBEX response code " + code);
	}
}
