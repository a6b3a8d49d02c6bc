/*
 * Declares the callbacks that turn each OBEX file-transfer request into a file-system action.
 * FtpServer's session adapter picks the method from the request's operation and headers, and
 * returns the int result to the client as its response code. Every call gets the
 * BluetoothFtpSession of the client it serves.
 */
package com.dorsanor.obex.ftp;

import jsr82.obex.FtpFileStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the requests of an FTP client. The int results are OBEX response codes. FtpServer calls
 * each method for the request its implementation serves.
 */
public interface FtpRequestHandler {

	// CONNECT; true lets the client in.
	boolean onAuthenticate(BluetoothFtpSession session, byte[] target);

	// SETPATH that may create: creates the named folder and enters it.
	int onCreateFolder(BluetoothFtpSession session, String name);

	// PUT of headers only: deletes the named entry.
	int onDelete(BluetoothFtpSession session, String name);

	/**
	 * DISCONNECT; nothing is returned, so the handler cannot refuse it.
	 */
	void onDisconnect(BluetoothFtpSession session);

	// SETPATH to the parent folder.
	int onParentFolder(BluetoothFtpSession session);

	// SETPATH without a name: goes to the root folder.
	int onRootFolder(BluetoothFtpSession session);

	// SETPATH that does not create: enters the named folder.
	int onEnterFolder(BluetoothFtpSession session, String name);

	// GET of the folder listing.
	FolderListing onFolderListing(BluetoothFtpSession session);

	// PUT with a body.
	int onPutFile(BluetoothFtpSession session, String name, String type, long length, InputStream in);

	// GET of a file.
	int onGetFile(FtpFileStream localStream, BluetoothFtpSession session, String name, String type, OutputStream out);
}
