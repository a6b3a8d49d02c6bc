/*
 * Listening end whose accept blocks until one peer connects, then returns that link.
 */
package jsr82.io.connection;

import java.io.IOException;

/**
 * A listening service; each accept waits for one peer and returns its link.
 */
public interface ServerConnection extends StreamCloseable {
	Connection accept() throws IOException;
}
