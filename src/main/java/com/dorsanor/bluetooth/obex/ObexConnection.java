package com.dorsanor.bluetooth.obex;

/**
 * This class holds objects related to an OBEX connection.
 */
public class ObexConnection {

	/**
	 * Both stay null until ObexClient.connect fills them after a successful connect.
	 */
	public a.c.b session = null;
	public a.c.c response = null;
	
}
