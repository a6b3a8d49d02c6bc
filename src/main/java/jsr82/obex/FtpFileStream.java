/*
 * Gives a handler one OBEX PUT or GET: the headers the client sent, a way to send headers back,
 * the body length, and the body as an input stream for PUT or an output stream for GET.
 */
package jsr82.obex;

import jsr82.io.connection.StreamCloseable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One OBEX PUT or GET in progress: its headers and its body streams.
 */
public interface FtpFileStream extends StreamCloseable {
	HeaderSet getReceivedHeaders() throws IOException;
	void sendHeaders(HeaderSet headers) throws IOException;
	long getLength();
	InputStream openInputStream() throws IOException;
	OutputStream openOutputStream() throws IOException;
	DataInputStream openDataInputStream() throws IOException;
	DataOutputStream openDataOutputStream() throws IOException;
}
