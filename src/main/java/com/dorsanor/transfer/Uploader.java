package com.dorsanor.transfer;

import java.io.IOException;

import jsr82.io.connection.StreamCloseable;

/**
 * Implementations are closed through StreamCloseable, and upload failures surface as IOException.
 */
public interface Uploader extends StreamCloseable
{
	void upload(String source, int type, boolean forceUpload) throws IOException;
}
