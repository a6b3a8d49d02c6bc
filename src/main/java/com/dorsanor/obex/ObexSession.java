/*
 * Acts as the client side of an OBEX connection over a Bluetooth serial-port (btspp) link to the
 * given host and UUID. connect must succeed before the other requests, each of which sends one
 * packet, reads one reply and adds the connection ID when the server gave one. put and get instead
 * return an ObexOperation and mark an operation active, which blocks further requests until
 * endOperation clears it. ResponseReader parses a GET's replies, the first on the caller's thread
 * and the rest on a background thread, and feeds the body bytes into the operation's input stream.
 */
package com.dorsanor.obex;

import api.obex.ObexConnection;
import jsr82.io.connection.Connection;
import jsr82.io.connection.Connector;
import jsr82.obex.FtpFileStream;
import com.dorsanor.bluetooth.obex.ByteUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObexSession implements ObexConnection {

	private PacketBuilder encoder = new PacketBuilder();

	private DataInputStream input = null;

	private DataOutputStream output = null;

	/**
	 * -1 means the server gave no connection ID; any other value is added as header 203 to
	 * disconnect, set-path, delete, get and put requests.
	 */
	private long connectionId = -1;

	private boolean connected = false;

	private String host = null;

	private boolean authenticate = false;

	private boolean encrypt = false;

	private boolean master = false;

	private String uuid = null;

	/**
	 * Set by get and put and cleared by endOperation; while it is set, checkReadyForOperation
	 * rejects every request except connect.
	 */
	private boolean operationActive = false;

	// 0 = none, 2 = PUT, 3 = GET
	private int operationType = 0;

	private boolean closed = false;

	private Connection connection = null;


	public ObexSession(String host, String uuid, boolean authenticate,
			boolean encrypt, boolean master) throws IOException {
		this.host = host;
		this.authenticate = authenticate;
		this.encrypt = encrypt;
		this.master = master;
		this.uuid = uuid;
		connection = (Connection) Connector.open("btspp://" + host + ":"+ uuid+ ";authenticate=" + authenticate + ";encrypt="+ encrypt + ";master=" + master);
		this.input = connection.getDataInputStream();
		this.output = connection.getDataOutputStream();
	}

	int getMaxPacketLength() {
		return encoder.getMaxPacketLength();
	}

	@Override
	public jsr82.obex.HeaderSet createHeaderSet() {
		return new HeaderSet();
	}

	@Override
	public long getConnectionId() {
		return connectionId;
	}

	@Override
	public jsr82.obex.HeaderSet connect(jsr82.obex.HeaderSet headers) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This session has already been closed");

		if (connected)
			throw new IOException("Session is already connected. Please disconnect before invoking connect.");

		jsr82.obex.HeaderSet remoteHeaders = (headers == null) ? new HeaderSet() : headers;
		this.sendPacket(encoder.buildConnect(remoteHeaders));
		PacketInfo info = readPacket();


		byte[] infoBytes = info.getBody();
		// The reply must hold at least four fixed bytes before its headers, of which bytes 2 and 3
		// give the server's packet limit. Only a 160 reply updates that limit and sets connected.
		if (infoBytes.length < 4)
			throw new IOException("Invalid OBEX connect response. Packet too short: " + infoBytes.length);
		// 160 (0xA0) is the success response
		if (info.getCode() == 160) {
			int maxLength = ByteUtils.readUint16(new byte[] { infoBytes[2], infoBytes[3] });
			if (maxLength < encoder.getMaxPacketLength())
				encoder.setMaxPacketLength(maxLength);
			connected = true;
		}

		// Headers are parsed whatever the reply code, but the connection ID is read only when the
		// connect succeeded.
		HeaderSet response = HeaderParser.parseHeaders(info, 4);
		// Extract connection id (header 203)
		if (connected) {
			Object id = response.getHeaderValue(203);
			if (id != null)
				connectionId = ((Long) id).longValue();
		}

		return response;
	}

	@Override
	public jsr82.obex.HeaderSet disconnect(jsr82.obex.HeaderSet headers) throws IOException {
		checkReadyForOperation();

		if (headers == null)
			headers = new HeaderSet();

		if (connectionId != -1)
			headers.setHeaderValue(203, new Long(connectionId));

		// Build and send PACKET
		sendPacket(encoder.buildDisconnect(headers));
		// Read the response
		PacketInfo info = readPacket();
		// connected is cleared only on a 160 reply; any other code leaves the session connected
		// and just returns the reply headers.
		if (info.getCode() == 160)
			connected = false;
		return HeaderParser.parseHeaders(info, 0);
	}

	@Override
	public jsr82.obex.HeaderSet setPath(jsr82.obex.HeaderSet headers, boolean back,
			boolean createDirectories) throws IOException {
		checkReadyForOperation();
		if (headers == null)
			headers = new HeaderSet();
		// Set the connection Id header
		if (connectionId != -1)
			headers.setHeaderValue(203, new Long(connectionId));
		// Build and send PACKET
		sendPacket(encoder.buildSetPath(headers, back, createDirectories));
		// Read the response
		PacketInfo info = readPacket();
		return HeaderParser.parseHeaders(info, 0);
	}

	@Override
	public jsr82.obex.HeaderSet delete(jsr82.obex.HeaderSet headers) throws IOException {
		checkReadyForOperation();
		if (headers == null)
			headers = new HeaderSet();
		
		if (connectionId != -1)
			headers.setHeaderValue(203, new Long(connectionId));
		// Delete is sent as a final PUT carrying only the given headers.
		sendPacket(encoder.buildPutFinal(headers));
		PacketInfo info = readPacket();
		return HeaderParser.parseHeaders(info, 0);
	}

	@Override
	public FtpFileStream get(jsr82.obex.HeaderSet headers) throws IOException {
		checkReadyForOperation();
		if (headers == null)
			headers = new HeaderSet();

		if (connectionId != -1)
			headers.setHeaderValue(203, new Long(connectionId));
		sendPacket(encoder.buildGetFinal(headers));

		// Read the first response code...
		PacketInfo info = readPacket();

		HeaderSet clientHeaders = HeaderParser.parseHeaders(info, 0);

		// The operation is marked active before the first reply is handled, so if that reply is
		// already the final one, endOperation in handleResponse clears the mark again.
		ObexOperation operation = new ObexOperation(3, false, clientHeaders, this);
		operationActive = true;
		operationType = 3;

		clientHeaders.setResponseCode(160);

		// The first reply is handled on the caller's thread; a failing code there throws out of
		// get, with the operation already marked as ended.
		ResponseReader reader = new ResponseReader(operation);
		// Keep reading in the background until the final response arrives
		if (!reader.handleResponse(info)) {
			(new Thread(reader)).start();
			Thread.yield();
		}

		return operation;
	}

	@Override
	public FtpFileStream put(jsr82.obex.HeaderSet headers) throws IOException {
		checkReadyForOperation();
		if (headers == null)
			headers = new HeaderSet();

		if (connectionId != -1)
			headers.setHeaderValue(203, new Long(connectionId));
		sendPacket(encoder.buildPut(headers));
		PacketInfo info = readPacket();
		// A continue reply to the opening packet is stored as 160 in the headers passed to the
		// operation.
		HeaderSet clientHeaders = HeaderParser.parseHeaders(info, 0);

		// 144 (0x90) is the continue response
		if (clientHeaders.getResponseCode() == 144)
			clientHeaders.setResponseCode(160);

		ObexOperation operation = new ObexOperation(2, false, clientHeaders, this);
		operationActive = true;
		operationType = 2;
		return operation;
	}

	@Override
	public void close() throws IOException {
		// The session is marked closed before the connection is closed, so later calls fail even
		// if closing throws.
		closed = true;
		connection.close();
	}

	/**
	 * Called by the response reader or an operation's stream when a PUT or GET ends or fails,
	 * which frees the session for its next request.
	 */
	void endOperation() {
		operationActive = false;
		operationType = 0;
	}

	private void checkReadyForOperation() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This session has already been closed");

		if (!connected)
			throw new IOException("Session is not connected. Please connect before invoking other operations.");

		if (operationActive) {
			if (operationType == 2)
				throw new IOException("PUT operation already in progress. Please close the operation before invoking this method.");
			else if (operationType == 3)
				throw new IOException("GET operation already in progress. Please close the operation before invoking this method.");
			else
				throw new IOException("PUT/GET operation already in progress. Please close the operation before invoking this method.");
		}
	}

	void sendPacket(byte[] packet) throws IOException {
		this.output.write(packet);
		this.output.flush();
	}

	/**
	 * Uses the same framing as the server session: a code byte, a two-byte length that includes
	 * those three bytes, and length - 3 body bytes.
	 */
	PacketInfo readPacket() throws IOException {

		int opSwitch = 0xFF & input.read();
		byte[] size = new byte[2];
		input.readFully(size, 0 , 2);
		int length = ByteUtils.readUint16(size);
		if (length < 3)
			throw new IOException("Invalid OBEX packet length: " + length);

		PacketInfo info = new PacketInfo(opSwitch, length);
		byte[] body = new byte[length-3];
		input.readFully(body, 0, body.length);
		info.setBody(body);
		return info;
	}

	/**
	 * Handles the GET replies of one operation. Each reply's body and end-of-body bytes go to the
	 * operation's input stream; a 144 reply prompts another final GET request, and a 160 reply
	 * ends both the operation and the stream.
	 */
	class ResponseReader implements Runnable {
		private ObexOperation operation = null;
		private ObexSession session = null;
		private ObexInputStream responseStream = null;

		ResponseReader(ObexOperation operation) {
			this.operation = operation;
			this.session  = operation.getStreamTransport();
			this.responseStream = operation.getInputStreamField();
		}

		boolean handleResponse(PacketInfo info) throws IOException {
			boolean finished = false;
			HeaderSet clientHeaders = HeaderParser.parseHeaders(info, 0);

			// Body header (72)
			Object body = clientHeaders.getHeader(72);
			if (body != null) {
				byte[] bodyVal = (byte[]) body;
				responseStream.feed(bodyVal);
			}

			// End-of-body header (73)
			Object endBody = clientHeaders.getHeader(73);
			if (endBody != null) {
				byte[] endBodyVal = (byte[]) endBody;
				responseStream.feed(endBodyVal);
			}

			if (info.getCode() == 160) {
				session.endOperation();
				responseStream.signalEnd();
				finished = true;
			} else if (info.getCode() == 144) {
				// Each follow-up request is built from an empty header set.
				byte[] getFinalPacket = encoder.buildGetFinal(new HeaderSet());
				sendPacket(getFinalPacket);
			} else {
				// Any other code frees the session and throws, which in run ends the reading loop.
				session.endOperation();
				throw new IOException("OBEX read failed. Response code: " + info.getCode());
			}
			return finished;
		}

		@Override
		public void run() {
			try {
				PacketInfo info = session.readPacket();
				while (!handleResponse(info))
					info = session.readPacket();
			} catch (IOException ioe) {
				// The session is free again, and the reader's next read fails.
				session.endOperation();
				responseStream.close();
			}
		}
	}

}
