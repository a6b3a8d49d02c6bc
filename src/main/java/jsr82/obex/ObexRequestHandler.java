package jsr82.obex;

/**
 * Answers the requests an OBEX server session receives; the int results are OBEX response codes.
 */
public interface ObexRequestHandler {
	int onConnect(HeaderSet request, HeaderSet reply);
	void onDisconnect(HeaderSet request, HeaderSet reply);
	// A PUT that carries headers only.
	int onPut(HeaderSet request, HeaderSet reply);
	int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create);
	// A PUT with a body.
	int handlePrimary(FtpFileStream operation);
	// A GET.
	int handleSecondary(FtpFileStream operation);
	// The connection id given on connect, or -1.
	long getLength();
}
