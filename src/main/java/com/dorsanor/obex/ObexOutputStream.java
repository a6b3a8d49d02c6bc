/*
 * Buffers body bytes written for an OBEX operation and sends them as body-header packets through
 * the operation's transport. Outside a served GET, each write sends every full packet at once and
 * flush sends the remainder; a client PUT also sends a final packet on close. In a served GET,
 * write and flush only buffer data and set flags, and the server session pulls one packet at a
 * time with sendPartial, waiting in awaitAck until signalWaiter wakes it. Packet capacity is the
 * peer's packet limit minus fixed overhead, room for a connection ID and the pending remote
 * headers, which the next packet carries and then clears.
 */
package com.dorsanor.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ObexOutputStream extends OutputStream {

	private boolean closed = false;
	/**
	 * True for a server-side operation; together with opcode 3 it selects the served-GET mode, in
	 * which sending is driven by the server session.
	 */
	private boolean multiPart = false;
	/**
	 * Set by flush in served-GET mode so that sendPartial also sends a short last packet;
	 * flushBuffered clears it whenever it finds data buffered.
	 */
	private boolean flushPending = false;
	// 2 = PUT, 3 = GET
	private int opcode = -1;
	private PacketBuilder codec = new PacketBuilder();
	private ObexSession session = null;
	private ObexOperation operation = null;
	private ByteQueue buffer = new ByteQueue();
	private Object lock = new Object();

	ObexOutputStream(ObexOperation operation, ObexSession session) {
		this.operation = operation;
		multiPart = operation.isServer();
		opcode = operation.getRawOpcode();
		this.session = session;
	}

	@Override
	public void write(int b) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		if (data == null)
			throw new NullPointerException("Buffer is null");

		if (offset < 0 || length < 0)
			throw new IndexOutOfBoundsException("Either offset or length is null");

		if (offset + length > data.length)
			throw new IndexOutOfBoundsException("Offset + length is greater than the buffer length");

		buffer.write(data, offset, length);
		// In served-GET mode the bytes stay buffered until the server session asks for them;
		// otherwise full packets go out at once and the remainder waits for flush.
		if (!(multiPart && opcode == 3))
			flushBuffered(false);

		signalWaiter();
	}
	
	@Override
	public void close() throws IOException {
		if (!closed) {
			// Only a client PUT ends with a final packet. A served GET only marks its flush
			// pending so the server session can send the tail, and every other mode just marks the
			// stream closed.
			if (!multiPart && opcode == 2) {
				flush();
				sendPutFinal();
			} else if (multiPart && opcode == 3) {
				flush();
			}
			closed = true;
		}
	}

	@Override
	public void flush() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		if (multiPart && opcode == 3)
			flushPending = true;
		else
			flushBuffered(true);
		signalWaiter();
	}

	/**
	 * Sends buffered contents in full packets.
	 * @param sendPartial - Set to true to also send remaining buffered content
	 * that is less than the packet size
	 * @return boolean - Returns whether contents were sent or not.
	 * @throws IOException 
	 */

	boolean flushBuffered(boolean sendPartial) throws IOException {

		boolean packetSent = false;
		int bufferSize = buffer.available();
		if (bufferSize > 0) {
			// Example: with a packet limit of 1000 the capacity is 994 bytes, or 987 when a
			// connection ID is set, less the encoded size of any pending remote headers.
			int maxLength = peerMaxPacketLength() - 3 - 3;
			long connectionId = (session != null) ? session.getConnectionId() : operation.getConnectionId();

			if (connectionId != -1)
				maxLength = maxLength - 7;

			// The first packet also carries the pending remote headers.
			jsr82.obex.HeaderSet remoteHeaders = operation.getRemoteHeaders();
			if (remoteHeaders != null)
				maxLength -= codec.encodeHeaders(remoteHeaders).length;

			// Capacity is computed once and kept for every packet in this loop. With 2500 bytes
			// buffered and a capacity of 994, two packets are sent and 512 bytes stay buffered
			// unless sendPartial is true.
			while (bufferSize >= maxLength) {
				sendPacket(buffer.read(maxLength));
				bufferSize = buffer.available();
				packetSent = true;
			}

			if (sendPartial && bufferSize > 0) {
				sendPacket(buffer.read(bufferSize));
				packetSent = true;
			}
			flushPending = false;
		}

		return packetSent;
	}

	// The packet limit of this stream's session: the client's, or the server's for a served operation.
	private int peerMaxPacketLength() {
		return (session != null) ? session.getMaxPacketLength() : operation.getPacketTransport().getMaxPacketLength();
	}

	/**
	 * Sends one packet of buffered data, if a full packet is buffered
	 * or a flush is pending.
	 * @return whether a packet was sent
	 * @throws IOException
	 */
	boolean sendPartial() throws IOException {
		boolean sentPacket = false;
		int bufferSize = buffer.available();

		if (bufferSize > 0) {
			int maxLength = peerMaxPacketLength() - 3 - 3;
			long connectionId = (session != null) ? session.getConnectionId() : operation.getConnectionId();
			if (connectionId != -1)
				maxLength = maxLength - 7;

			jsr82.obex.HeaderSet remoteHeaders = operation.getRemoteHeaders();
			if (remoteHeaders  != null) {
				byte[] remoteHeaderBytes = codec.encodeHeaders(remoteHeaders);
				maxLength -= remoteHeaderBytes.length;
			}

			// Sends at most one packet per call, so each call from the server session's
			// drainOperation yields one reply: a full packet when enough data is buffered, or the
			// short remainder only after flush.
			if (bufferSize >= maxLength) {
				sendPacket(buffer.read(maxLength));
				sentPacket = true;
			} else if (flushPending && bufferSize > 0) {
				sendPacket(buffer.read(bufferSize));
				sentPacket = true;
			}
		}
		return sentPacket;
	}

	private void sendPacket(byte[] contents) throws IOException {
		HeaderSet requestHeaders = new HeaderSet();
		// Body header (72)
		requestHeaders.putHeader(72, contents);

		// If we have remote headers, copy them into the request and clear them
		jsr82.obex.HeaderSet remoteHeaders = operation.getRemoteHeaders();
		if (remoteHeaders != null) {
			int remoteHeaderIds[] = remoteHeaders.getHeaderIds();
			for (int i = 0; i < remoteHeaderIds.length; i++) {
				Object remoteHeader = remoteHeaders.getHeaderValue(remoteHeaderIds[i]);
				requestHeaders.setHeaderValue(remoteHeaderIds[i], remoteHeader);
			}
			operation.sendHeaders(null);
		}
		// Set the connection ID (header 203)
		long connectionId = (session != null) ? session.getConnectionId() : operation.getConnectionId();
		if (connectionId != -1)
			requestHeaders.setHeaderValue(203, new Long(connectionId));

		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		ByteArrayOutputStream headerStream = codec.appendHeaders(resultStream, requestHeaders);
		byte[] packetData = codec.wrapPacket((byte) operation.getOpcode(), headerStream);
		try {
			operation.sendBytes(packetData);
			// In served-GET mode the client's next request is read by the server session's loop,
			// so no reply is read here. Otherwise each packet waits for the peer's reply, and only
			// the codes 160, 144 and 131 are accepted.
			if (!(multiPart && opcode == 3)) {
				PacketInfo info = operation.receivePacket();
				operation.setResponseCode(info.getCode());
				if (info.getCode() != 160 &&
						info.getCode() != 144 &&
						info.getCode() != 131) {
					throw new IOException("OBEX write failed. Response code: "+info.getCode());
				}
			}
		} catch (IOException ioe) {
			// Any I/O failure, including an unaccepted response code, records code 208 on the
			// operation before the exception is rethrown.
			operation.setResponseCode(208);
			throw ioe;
		}
	}

	private void sendPutFinal() throws IOException {
		HeaderSet requestHeaders = new HeaderSet();
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		// Reads the connection ID from session directly, without the operation fallback used by
		// the other send paths.
		long connectionId = session.getConnectionId();
		if (connectionId != -1)
			requestHeaders.setHeaderValue(203, new Long(connectionId));
		resultStream.write(new byte[] {});
		ByteArrayOutputStream headerStream = codec.appendHeaders(resultStream, requestHeaders);
		byte[] packetData = codec.wrapPacket((byte) -126, headerStream);
		try {
			operation.sendBytes(packetData);
			PacketInfo info = operation.receivePacket();
			int responseCode = info.getCode();
			operation.setResponseCode(responseCode);
			if (responseCode != 160)
				throw new IOException("OBEX close failed. Response code: "+info.getCode());
		} catch(IOException ioe) {
			operation.setResponseCode(208);
			throw ioe;
		} finally {
			// Ending the operation in finally lets the client session start another request even
			// when the final exchange fails.
			operation.getStreamTransport().endOperation();
		}
	}


	/**
	 * Sends the closing packet of the operation, with the given response
	 * code, and resets the server session state.
	 * 
	 * @throws IOException
	 */

	void sendEndOfBody(int responseCode) throws IOException {
		HeaderSet requestHeaders = new HeaderSet();
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		long connectionId = operation.getConnectionId();
		if (connectionId != -1)
			requestHeaders.setHeaderValue(203, new Long(connectionId));
		resultStream.write(new byte[] {});
		ByteArrayOutputStream headerStream = codec.appendHeaders(resultStream, requestHeaders);
		// The caller's response code is cast to a byte and used as the packet's code.
		byte[] packetData = codec.wrapPacket((byte) responseCode, headerStream);

		try {
			operation.sendBytes(packetData);
			// No reply is read after the closing packet; the operation's code is set to 160 as
			// soon as the packet is written.
			operation.setResponseCode(160);
		} catch(IOException ioe) {
			operation.setResponseCode(208);
			throw ioe;
		} finally {
			operation.getPacketTransport().reset();
		}
	}

	int pendingSize() {
		return buffer.available();
	}

	void awaitAck() {
		try {
			// A signal sent just before this waits is lost, so the wait is bounded.
			synchronized (lock) {
				lock.wait(50);
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Wakes one waiter. Called after each write and flush so that a drain loop in awaitAck
	 * rechecks the buffer without waiting out the full 50 ms.
	 */
	void signalWaiter() {
		synchronized (lock) {
			lock.notify();
		}
	}

	boolean isClosed() {
		return closed;
	}
}
