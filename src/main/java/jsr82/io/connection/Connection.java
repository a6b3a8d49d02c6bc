/*
 * Exposes one established link to a peer as an input and an output stream, each also offered as a
 * data stream for typed values; closing comes from StreamCloseable.
 */
package jsr82.io.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way stream link to a peer.
 */
public interface Connection extends StreamCloseable {
	DataInputStream getDataInputStream() throws IOException;
	DataOutputStream getDataOutputStream() throws IOException;
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
}
