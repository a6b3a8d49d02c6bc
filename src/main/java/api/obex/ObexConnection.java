/*
 * Declares the client-side OBEX operations one session supports. Request headers come from
 * createHeaderSet; each request returns the server's reply headers, while get and put return a
 * stream that carries the transfer body.
 */
package api.obex;

import jsr82.io.connection.StreamCloseable;
import jsr82.obex.FtpFileStream;
import jsr82.obex.HeaderSet;

import java.io.IOException;

/**
 * A client's OBEX session with a server.
 */
public interface ObexConnection extends StreamCloseable {
	HeaderSet createHeaderSet();
	long getConnectionId();
	HeaderSet connect(HeaderSet headers) throws IOException;
	HeaderSet disconnect(HeaderSet headers) throws IOException;
	HeaderSet setPath(HeaderSet headers, boolean backup, boolean create) throws IOException;
	HeaderSet delete(HeaderSet headers) throws IOException;
	FtpFileStream get(HeaderSet headers) throws IOException;
	FtpFileStream put(HeaderSet headers) throws IOException;
}
