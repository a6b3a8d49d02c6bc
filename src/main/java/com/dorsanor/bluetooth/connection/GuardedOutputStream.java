package com.dorsanor.bluetooth.connection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an OutputStream so that writes and flush throw IOException after close(). close() flushes
 * and then closes the inner stream, and only on its first call.
 */
class GuardedOutputStream extends OutputStream{

	private OutputStream stream = null;
	private boolean closed = false;
	
	GuardedOutputStream(OutputStream stream){
		this.stream = stream;
	}
	
	@Override
	public void write(int buffer) throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		stream.write(buffer);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		// Forwards straight to the inner three-argument write, so the range checks below are not
		// applied on this path.
		stream.write(buffer,0,buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
			throws IOException {
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		
		// Example: offset 4 and length 8 on a 10-byte buffer gives 12 > 10, which throws before
		// anything is written.
		if(buffer == null){
			throw new NullPointerException("Buffer is null");
		}else if(offset < 0 || length < 0){
			throw new IndexOutOfBoundsException("Either offset or length is null");
		}else if((offset + length) > buffer.length){
			throw new IndexOutOfBoundsException("Offset + length is greater than the buffer length");
		}else{
			stream.write(buffer,offset,length);
		}
	}

	public void close()throws IOException {
		
		if(!closed){
			// flush() must run before closed is set, because flush() throws once the flag is true.
			flush();
			stream.close();
			closed = true;
		}	
	}

	@Override
	public void flush() throws IOException {
		
		if(closed){
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}
		stream.flush();
	}
}
