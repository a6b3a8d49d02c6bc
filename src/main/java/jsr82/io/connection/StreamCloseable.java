/*
 * Common close contract of links, listeners and OBEX operations.
 */
package jsr82.io.connection;

import java.io.IOException;

/**
 * Anything that holds a stream or a link and is closed when done with.
 */
public interface StreamCloseable {
	void close() throws IOException;
}
