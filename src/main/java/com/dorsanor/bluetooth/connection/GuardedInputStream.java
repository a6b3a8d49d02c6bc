/*
 * Wraps an InputStream so that read, available and skip throw IOException once close() has run,
 * instead of reaching the inner stream. Mark and reset are refused: markSupported reports false,
 * mark does nothing and reset always throws.
 */
package com.dorsanor.bluetooth.connection;

import java.io.IOException;
import java.io.InputStream;

class GuardedInputStream extends InputStream{

	private InputStream stream = null;
	private boolean closed = false;
	
	GuardedInputStream(InputStream stream){
		this.stream = stream;
	}
	
	@Override
	public int read() throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		return stream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		// Forwards to the inner three-argument read over the whole buffer. A null buffer throws
		// NullPointerException when buffer.length is evaluated.
		return stream.read(buffer,0,buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		return stream.read(buffer, offset, length);
	}

	public int available() throws IOException{
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		return stream.available();
	}
	
	/**
	 * Has no closed check, so a second close() reaches the inner stream again.
	 */
	public void close() throws IOException{
		stream.close();
		closed = true;
	}
	
	public long skip(long number) throws IOException{
		
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		return stream.skip(number);
	}
	
	@Override
	public void mark(int arg0) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("This stream does not support mark and reset");
	}

}
