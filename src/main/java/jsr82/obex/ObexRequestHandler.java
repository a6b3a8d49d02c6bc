/*
 * Receives each request of one OBEX server session, one method per operation; a PUT goes to
 * onDelete or onPut depending on whether it carries a body, and getConnectionId reports the id set
 * on connect.
 */
package jsr82.obex;

/**
 * Answers the requests an OBEX server session receives; the int results are OBEX response codes.
 */
public interface ObexRequestHandler {
	int onConnect(HeaderSet request, HeaderSet reply);
	void onDisconnect(HeaderSet request, HeaderSet reply);
	// A PUT that carries headers only: a delete.
	int onDelete(HeaderSet request, HeaderSet reply);
	int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create);
	// A PUT with a body.
	int onPut(FtpFileStream operation);
	// A GET.
	int onGet(FtpFileStream operation);
	// The connection id given on connect, or -1.
	long getConnectionId();
}
