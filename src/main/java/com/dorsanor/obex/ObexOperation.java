/*
 * Represents one OBEX PUT (opcode 2) or GET (opcode 3), seen from the client or the server side.
 * It hands out its single input and output stream and routes packets over whichever transport it
 * was built with. The received headers are the set given at construction; sendHeaders only records
 * the headers meant for the peer, which getRemoteHeaders returns. The side and opcode decide which
 * stream may be opened: a server reads a PUT and writes a GET, a client writes a PUT and reads a
 * GET, and close shuts only that stream. Once closed, most calls throw IOException, while
 * getLength returns -1.
 */
package com.dorsanor.obex;

import jsr82.obex.FtpFileStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ObexOperation implements FtpFileStream {

	private boolean closed = false;
	
	private boolean server = false;
	private HeaderSet headers = null;
	private jsr82.obex.HeaderSet remoteHeaders = null;
	private ObexInputStream inputStream = null;
	private ObexOutputStream outputStream = null;
	private ObexSession streamTransport = null;
	private PacketBuilder builder = new PacketBuilder();

	private int opcode = 0;
	
	private ObexServerSession packetTransport = null;

	private long connectionId = -1;
	
	/**
	 * Stream-based variant: packetTransport stays null, so sendBytes and receivePacket go through
	 * this session.
	 */
	ObexOperation(int opcode, boolean isServer, HeaderSet headers, ObexSession streamTransport) {
		this.opcode = opcode;
		this.server = isServer;
		this.headers = headers;
		inputStream = new ObexInputStream();
		outputStream = new ObexOutputStream(this, streamTransport);
		this.streamTransport = streamTransport;
	}

	/**
	 * Packet-based variant: streamTransport stays null, so sendBytes and receivePacket fall
	 * through to packetTransport.
	 */
	ObexOperation(int opcode, boolean isServer, HeaderSet headers, ObexServerSession packetTransport) {
		this.opcode = opcode;
		this.server = isServer;
		this.headers = headers;
		inputStream = new ObexInputStream();
		outputStream = new ObexOutputStream(this, streamTransport);
		this.packetTransport = packetTransport;
	}

	@Override
	public jsr82.obex.HeaderSet getReceivedHeaders() throws IOException {
		if (closed) throw new IOException("Operation already closed");

		return headers;
	}

	@Override
	public void sendHeaders(jsr82.obex.HeaderSet setter) throws IOException {
		if (closed) throw new IOException("Operation already closed");

		remoteHeaders = setter;
	}

	public jsr82.obex.HeaderSet getRemoteHeaders() throws IOException {
		if (closed) throw new IOException("Operation already closed");

		return remoteHeaders;
	}

	// Value of the length header (195), or -1.
	@Override
	public long getLength() {
		if (closed) return -1;
		
		// The parser stores 4-byte headers such as 195 as Long, and setHeaderValue demands a Long
		// for it, so the cast holds for those sets.
		Object o = headers.getHeaderValue(195);
		return o != null ? ((Long) o).longValue() : -1;
	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		// Each call wraps the same underlying stream, so several data streams share one position.
		InputStream is = openInputStream();
		DataInputStream dis = new DataInputStream(is);
		return dis;
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		OutputStream os = openOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		return dos;
	}

	// Opcode 2 is PUT, opcode 3 is GET.
	@Override
	public InputStream openInputStream() throws IOException {
		if (closed) throw new IOException("Operation already closed.");

		if (server && opcode == 3) {
			throw new IOException("Opening input stream at server side for " + 
					"GET operation not supported.");
		} else if (!server && opcode == 2) {
			throw new IOException("Opening input stream at client side for " +
					"PUT operation not supported.");
		}
		
		// The same stream object is returned on every call.
		return inputStream;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if (closed) throw new IOException("Operation already closed.");
		
		if (server && opcode == 2) {
			throw new IOException("Opening output stream at server side for " + 
					"PUT operation not supported.");
		} else if (!server && opcode == 3) {
			throw new IOException("Opening output stream at client side for " +
					"GET operation not supported.");
		}
		
		return outputStream;
	}

	@Override
	public void close() throws IOException {
		// Unlike getLength, a second close throws instead of returning quietly.
		if (closed) throw new IOException("Operation already closed");
		
		if (server) {
			// On the server any opcode other than 2 is treated like GET and closes the output
			// stream.
			if (opcode == 2) {
				if (inputStream != null) inputStream.close();
			} else {
				if (outputStream != null) outputStream.close();
			}
		} else {
			if (opcode == 2) {
				if (outputStream != null) outputStream.close();
			} else {
				if (inputStream != null) inputStream.close();
			}
		}
		// closed is set only after the stream closes without error.
		closed = true;
	}

	
	// =============================================================
	
	// Used to determine the opcode of the final packet. This applies only
	// to the server: a GET operation on the server side is answered with
	// opcode 0x90.
	int getOpcode() {
		// E.g. a server GET yields 0x90, while a client GET yields 3 and a server PUT 2;
		// getRawOpcode always gives the stored value.
		if (server && opcode == 3) {
			return 0x90;
		} else {
			return opcode;
		}
	}
	
	int getRawOpcode() {
		return opcode;
	}
	
	boolean isServer() {
		return server;
	}
	
	ObexSession getStreamTransport() {
		return streamTransport;
	}
	
	ObexServerSession getPacketTransport() {
		return packetTransport;
	}
	
	ObexInputStream getInputStreamField() {
		return inputStream;
	}
	
	ObexOutputStream getOutputStreamField() {
		return outputStream;
	}
	
	void setResponseCode(int code) {
		headers.setResponseCode(code);
	}

	void setConnectionId(long connectionId) {
		this.connectionId = connectionId;
	}
	
	long getConnectionId() {
		return this.connectionId;
	}
	
	void sendBytes(byte[] bytes) throws IOException {
		// The stream transport wins whenever it is set; otherwise packetTransport must be
		// non-null.
		if (streamTransport != null) {
			streamTransport.sendPacket(bytes);
		} else {
			packetTransport.sendPacket(bytes);
		}
	}
	
	PacketInfo receivePacket() throws IOException {
		PacketInfo pInfo = null;
		if (streamTransport != null) {
			pInfo = streamTransport.readPacket();
		} else {
			pInfo = packetTransport.readPacket();
		}
		return pInfo;
	}
}
