/*
 * Holds bytes written by one thread until another removes them from the front in order; write and
 * read lock on the queue, and a closed flag records that no more data will be written.
 */
package com.dorsanor.obex;

import java.io.ByteArrayOutputStream;

class ByteQueue {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean closed = false;

	//Writer method
	synchronized void write(byte[] data, int offset, int length) {
		buffer.write(data, offset, length);
	}

	//Reader method
	synchronized byte[] read(int bytesToRemove) {
		int bufferSize = buffer.size();
		byte[] removedData = null;
		if (bytesToRemove <= 0)
			throw new IllegalArgumentException("Number of bytes cannot be zero/negative.");

		if (bytesToRemove > bufferSize)
			throw new IndexOutOfBoundsException("Cannot remove "+bytesToRemove+" bytes. Queue size is lesser.");

		// Removal copies the whole buffer, keeps the first bytesToRemove bytes, then writes the
		// rest back. With 10 bytes buffered and 4 requested, bytes 0 to 3 are returned and bytes 4
		// to 9 become the new queue.
		byte[] dataAvailable = buffer.toByteArray();
		removedData = new byte[bytesToRemove];
		System.arraycopy(dataAvailable, 0, removedData, 0, bytesToRemove);
		buffer.reset();
		int dataLeft = bufferSize - bytesToRemove;
		if (dataLeft > 0) {
			try {
				buffer.write(dataAvailable, bytesToRemove, dataLeft);
			} catch (Exception e) {
			}
		}
		return removedData;
	}

	//No Concurrency checks.
	int available() {
		return buffer.size();
	}

	void markClosed() {
		closed = true;
	}

	boolean isClosed() {
		return closed;
	}
}
