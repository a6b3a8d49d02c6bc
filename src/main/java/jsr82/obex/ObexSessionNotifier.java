/*
 * Listening OBEX service; acceptAndOpen blocks for one client and sends that client's requests to
 * the given handler.
 */
package jsr82.obex;

import jsr82.io.connection.StreamCloseable;

import java.io.IOException;

/**
 * A listening OBEX service; each accept serves one client with the given handler.
 */
public interface ObexSessionNotifier extends StreamCloseable {
	StreamCloseable acceptAndOpen(ObexRequestHandler handler) throws IOException;
}
