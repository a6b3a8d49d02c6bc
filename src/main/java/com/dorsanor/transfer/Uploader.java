package com.dorsanor.transfer;

import java.io.IOException;

import jsr82.io.connection.StreamCloseable;

/**
 * Implementations are closed through StreamCloseable, and open failures surface as IOException.
 */
public interface Uploader extends StreamCloseable
{
	void open(String url, int mode, boolean timeouts) throws IOException;
}
