package com.dorsanor.bluetooth.obex;

import btftp.errors.FtpException;
import jsr82.io.connection.Connector;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.HeaderSet;

import java.io.IOException;

/**
 * This class contains methods to initiate OBEX connections with OBEX servers.
 */
public final class ObexClient {


	/**
	 * Initiates a connection to a service on a device.
	 * The specific transport type is based on the URL passed in to this method
	 *
	 * @param urlString the connection URL
	 * @param target the target header value, or null
	 * @param who the header value sent with header id 74, or null
	 * @return the ObexConnection object to hold the session
	 * @throws FtpException if the connection cannot be established
	 */
	public ObexConnection connect(String urlString, byte[] target, byte[] who) throws FtpException {		
		StreamCloseable connector = null;
		api.obex.ObexConnection session = null;
		
		if (urlString == null)
			throw new IllegalArgumentException("Connection URL is null");

		try {
			// The connector is opened from the URL and then cast to a session.
			connector = Connector.open(urlString);
			
			if (connector == null)
				throw new IOException("OBEXConnectionInitiator:: Connector.open" +
						" returned null");
			
			session = (api.obex.ObexConnection) connector;
		} catch (IOException ioe) {
			// abort always throws, so session is non-null once this block completes.
			abort(null, ioe.getMessage());
		} catch (Error ioe) {
			abort(null, ioe.getMessage());
		}
		
		try {
		    HeaderSet headers = session.createHeaderSet();
		    if (target != null) {
		    	// Header 70 carries target and header 74 carries who; either is skipped
		    	// when null.
		    	headers.setHeaderValue(70, target);
		    }
		    if (who != null) {
		    	headers.setHeaderValue(74, who);
		    }
			HeaderSet response = session.connect(headers);			
			int respCode = response.getResponseCode();
			// 160 is the success response code
			if (respCode != 160) {
				// Any response other than 160 closes the session and fails the connect.
				abort(session, "\nConnect Failed. Response Code: " +respCode);
			}
			
			// A target was supplied but the session reports -1, so the connect is refused.
			if (session.getConnectionId() == -1 && target != null) {
				abort(session, "Error: Connection ID -1. If target header is mentioned, Connection ID is mandatory");
			} 
			
			ObexConnection sessionObject = new ObexConnection();
			sessionObject.session = session;
			sessionObject.response = response;

			return sessionObject;
		} catch (FtpException e) {
			// Thrown by abort, which has already closed the session.
			throw e;
		} catch (Throwable e) {
			abort(session, "Exception while opening connection to device. " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Closes a connection to a server and throws an exception with the specified
	 * message
	 * 
	 * @param session the OBEX session to close
	 * @param msg the message to place inside the exception thrown
	 * @throws FtpException always
	 */
	private void abort(api.obex.ObexConnection session, String msg) throws FtpException {
		// closeSession rejects null, so a session that never opened is skipped. If closing throws,
		// that exception replaces msg.
		if (session != null) closeSession(session);
		throw new FtpException(msg);
	}


	/**
	 * Disconnects an existing OBEX session that is open.
	 * 
	 * @param session the OBEX session that should be closed
     * @throws FtpException if an error occurs during the disconnection attempt
	 */
	public void disconnect(api.obex.ObexConnection session) throws FtpException {
		if (session == null) throw new NullPointerException("Client session is null");

	    // Header creation sits outside the try, so its failures are not wrapped.
	    HeaderSet header = session.createHeaderSet();
		try {
			session.disconnect(header);
		} catch (IOException e) {
			throw new FtpException("Error during disconnect. " +e.getMessage());
		}
	}


    /**
	 * Closes a connection to a server.
	 * 
	 * @param session the OBEX session to close
     * @throws FtpException if an error occurs during the disconnection attempt
	 */
	public void closeSession(api.obex.ObexConnection session) throws FtpException {
		if (session == null) throw new NullPointerException("Client session is null");
		
		try {
			session.close();
		} catch (IOException e) {
			throw new FtpException("IOException while closing session. " + e.getMessage());
		}
	}
    

}
