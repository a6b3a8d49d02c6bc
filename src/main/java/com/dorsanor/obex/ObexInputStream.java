/*
 * Exposes bytes delivered by a packet-reading thread as a blocking InputStream. feed and signalEnd
 * fill the ByteQueue or mark it closed, then wake the lock. read polls the queue and waits on that
 * same lock until data arrives or the queue is marked closed. Closing this stream only sets its
 * own flag: later calls throw, while the queue keeps whatever it holds.
 */
package com.dorsanor.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class ObexInputStream extends InputStream {

	private boolean closed = false;

	private ByteQueue queue = new ByteQueue();
	
	private Object lock = new Object();

	public ObexInputStream() {
	}

	@Override
	public int read() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		byte[] buf = new byte[1];
		int numBytes = read(buf, 0, 1);
		// The byte is masked to 0 to 255 so that a data byte of 0xFF is not mistaken for the -1
		// end-of-stream value.
		if (numBytes != -1)
			return (buf[0] & 0xFF);
		else
			return numBytes;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");

		if (buffer == null)
			throw new NullPointerException("Buffer is null");

		if (offset < 0 || length < 0)
			throw new IndexOutOfBoundsException("Either offset or length is null");

		if (offset + length > buffer.length)
			throw new IndexOutOfBoundsException("Offset + length is greater than the buffer length");

		if (length == 0)
			return 0;

		while (true) {
			int dataAvailable = available();
			if (dataAvailable > 0) {
				byte[] dataInQueue = null;
				// Returns whatever is buffered, up to length, without waiting to fill the request:
				// with 3 bytes queued and a length of 8, the call returns 3.
				if (dataAvailable < length)
					dataInQueue = queue.read(dataAvailable);
				else
					dataInQueue = queue.read(length);
				int dataReturned = dataInQueue.length;
				System.arraycopy(dataInQueue, 0, buffer, offset, dataReturned);
				return dataReturned;
			}

			// Data is checked before the closed mark, so bytes fed before signalEnd are still
			// delivered before -1 is returned.
			if (queue.isClosed())
				return -1;

			// Wait for the response!!
			awaitData();
		}
	}

	@Override
	public int available() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		return queue.available();
	}
	
	@Override
	public void close() {
		closed = true;
	}
	
	void feed(byte[] data) {
		queue.write(data, 0, data.length);
		synchronized (lock) {
			lock.notify();	
		}
	}

	void signalEnd() {
		queue.markClosed();
		synchronized (lock) {
			lock.notify();
		}
	}
	private void awaitData() throws InterruptedIOException {
		try {
			// A notify sent just before this waits is lost, so the wait is bounded.
			synchronized (lock) {
				lock.wait(50);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while waiting for data");
		}
	}

}
