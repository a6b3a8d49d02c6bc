package com.dorsanor.bluetooth.obex;

/**
 * This class holds objects related to an OBEX connection.
 */
public class ObexConnection {

	/**
	 * Both stay null until ObexClient.connect fills them after a successful connect.
	 */
	public api.obex.ObexConnection session = null;
	public jsr82.obex.HeaderSet response = null;
	
}
