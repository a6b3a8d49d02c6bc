package jsr82.io.connection;

import com.dorsanor.bluetooth.obex.goep.GoepConnection;
import com.dorsanor.bluetooth.spp.BtSppConnection;
import com.dorsanor.transfer.Uploader;

import java.io.IOException;

/**
 * Opens a connection from a "scheme:name" URL: btspp for RFCOMM streams, btgoep for OBEX.
 */
public final class Connector {

	// Read and write mode handed to the handler's open.
	private static final int READ_WRITE = 3;

	public static StreamCloseable open(String url) throws IOException {
		int colon = url.indexOf(':');
		if (colon == -1)
			throw new IllegalArgumentException("Scheme missing from url " + url);

		String scheme = url.substring(0, colon);
		Uploader handler;
		if (scheme.equals("btspp"))
			handler = new BtSppConnection();
		else if (scheme.equals("btgoep"))
			handler = new GoepConnection();
		else
			throw new IOException("No handler for scheme " + scheme);

		handler.open(url.substring(colon + 1), READ_WRITE, false);
		return handler;
	}
}
