/*
 * Runs the server side of an OBEX session on its own thread, reading one packet at a time and
 * answering on the same connection. Connect, disconnect and set-path requests go straight to the
 * request handler. PUT and GET requests create an ObexOperation that an OperationThread runs: PUT
 * bodies are fed into the operation's input stream, and drainOperation pulls GET bodies from its
 * output stream. The state field tracks the open operation and refuses conflicting requests; reset
 * returns it to none.
 */
package com.dorsanor.obex;

import jsr82.io.connection.Connection;
import jsr82.io.connection.StreamCloseable;
import jsr82.obex.ObexRequestHandler;
import com.dorsanor.bluetooth.obex.ByteUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ObexServerSession implements StreamCloseable, Runnable {

	private boolean running = false;

	private boolean stopRequested = false;

	private DataInputStream input = null;

	private DataOutputStream output = null;

	private ObexRequestHandler requestHandler = null;

	private PacketBuilder codec = new PacketBuilder();

	private boolean connected = false;

	/**
	 * Holds OPERATION_NONE, OPERATION_PUT, OPERATION_GET or OPERATION_READ_ONLY_GET. The last
	 * means the GET's request headers are complete and its body is being sent.
	 */
	private int state = OPERATION_NONE;

	private ObexOperation operation = null;
	/**
	 * Kept so that drainOperation can use the handler's result as the GET's final response code.
	 */
	private OperationThread getWorker = null;

	private String uuid = null;
	private String serviceName = null;

	private static final int OPERATION_NONE = 0;
	private static final int OPERATION_PUT  = 2;
	private static final int OPERATION_GET  = 3;
	private static final int OPERATION_READ_ONLY_GET = 131;

	ObexServerSession(Connection connection, ObexRequestHandler requestHandler, String uuid, String serviceName) throws IOException {
		input = connection.getDataInputStream();
		output = connection.getDataOutputStream();
		this.requestHandler = requestHandler;
		this.uuid = uuid;
		this.serviceName = serviceName;
	}

	void start() {
		(new Thread(this)).start();
	}

	/**
	 * Shuts down the ServerSession and closes its streams, which ends a waiting read.
	 */
	@Override
	public void close() {
		// Both flags are cleared, and the IOException this causes in run reaches its catch block,
		// which calls close a second time.
		stopRequested = true;
		running = false;
		try {
			input.close();
			output.close();
		} catch (IOException ioe) {
		}
	}

	// Refuses a request that comes while a PUT or GET is in progress; true if it did.
	private boolean refuseDuringOperation() throws IOException {
		if (state != OPERATION_NONE) {
			sendPacket(codec.buildResponse(192));
			return true;
		}
		return false;
	}

	int getMaxPacketLength() {
		return codec.getMaxPacketLength();
	}

	void reset() {
		state = OPERATION_NONE;
		operation = null;
	}

	@Override
	public void run() {
		running = true;
		// Collects the headers of a multi-packet GET request until its final packet starts the
		// operation.
		HeaderSet oldRequestHeaders = null;

		try {
			while (running) {
				PacketInfo info = readPacket();
				switch (info.getCode()) {
				//Handle Connect
				case 128: {
					if (refuseDuringOperation())
						break;
					if (connected) {
						sendPacket(codec.buildResponse(192));
						break;
					}
					byte[] infoBytes = info.getBody();
					// Headers begin after four fixed bytes, of which bytes 2 and 3 give the peer's
					// packet limit as an unsigned 16-bit value.
					if (infoBytes.length < 4) {
						sendPacket(codec.buildResponse(192));
						break;
					}
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 4);
					HeaderSet responseHeaders = new HeaderSet();
					//Set max packet size
					int maxLength = ByteUtils.readUint16(new byte[] { infoBytes[2], infoBytes[3] });
					// The limit only shrinks: a peer offering 255 when the codec allows more
					// brings the limit down to 255, while a larger offer leaves it unchanged.
					if (maxLength < codec.getMaxPacketLength())
						codec.setMaxPacketLength(maxLength);

					int connectCode = requestHandler.onConnect(requestHeaders, responseHeaders);
					// The handler's code is cast to a byte for the connect reply, and the session
					// is marked connected whatever that code was.
					sendPacket(codec.buildConnectResponse((byte) connectCode, responseHeaders));
					connected = true;
					break;
				}
				//Handle Disconnect
				case 129: {
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 0);
					HeaderSet responseHeaders = new HeaderSet();
					requestHandler.onDisconnect(requestHeaders, responseHeaders);
					try {
						sendPacket(codec.buildResponse(160));
					} catch (Exception ex) {
						//do nothing
					} finally {
						connected = false;
					}
					break;
				}
				//Handle PUT (non-final packet)
				case 2: {
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 0);
					if (state == OPERATION_NONE) {
						//Start new PUT
						operation = new ObexOperation(OPERATION_PUT, true, requestHeaders, this);
						state = OPERATION_PUT;
						// The handler starts reading the body on its own thread before any body
						// data is fed. The reply waits 1.5 s for the handler's code, and while
						// that code is still -1 the reply is 144.
						OperationThread worker = new OperationThread();
						worker.startPut(requestHandler, operation);
						// Give the handler a moment to produce a response code
						pause(1500);
						int putCode = worker.getResult();
						sendPacket(putCode == -1 ? codec.buildResponse(144) : codec.buildResponse(putCode));
					} else {
						if (state != OPERATION_PUT) {
							sendPacket(codec.buildResponse(192));
							System.out.println("Another Operation (GET) is going on. Denying PUT");
							break;
						}
						sendPacket(codec.buildResponse(144));
					}

					Object body = requestHeaders.getHeader(72);
					if (body != null) {
						byte[] bodyVal = (byte[]) body;
						operation.getInputStreamField().feed(bodyVal);
					}

					Object endBody = requestHeaders.getHeader(73);
					if (endBody != null) {
						byte[] endBodyVal = (byte[]) endBody;
						operation.getInputStreamField().feed(endBodyVal);
					}
					break;
				}
				//Handle PUT (final packet)
				case 130: {
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 0);

					Object body = requestHeaders.getHeader(72);
					Object endBody = requestHeaders.getHeader(73);

					if (state == OPERATION_PUT) {
						//Continuing PUT
						if (body != null) {
							byte[] bodyVal = (byte[]) body;
							operation.getInputStreamField().feed(bodyVal);
						}

						if (endBody != null) {
							byte[] endBodyVal = (byte[]) endBody;
							operation.getInputStreamField().feed(endBodyVal);
						}

						// signalEnd lets the handler's read return -1 after the remaining bytes,
						// and the state returns to none so that new requests are accepted.
						operation.getInputStreamField().signalEnd();
						sendPacket(codec.buildResponse(160));
						state = OPERATION_NONE;
					} else {

						// Header 1 present without any body content: let the handler answer directly
						boolean headersOnly = requestHeaders.getHeaderValue(1) != null;

						if (body != null)
							headersOnly = false;

						if (requestHeaders.getHeader(73) != null)
							headersOnly = false;

						// A headers-only final PUT never creates an operation; the handler's
						// onDelete result is cast to a byte and sent as the reply.
						if (headersOnly) {
							HeaderSet responseHeaders = new HeaderSet();
							int putCode = requestHandler.onDelete(requestHeaders, responseHeaders);
							sendPacket(codec.buildResponse((byte) putCode));
						} else {
							//Start new PUT
							operation = new ObexOperation(OPERATION_PUT, true, requestHeaders, this);
							state = OPERATION_PUT;

							(new OperationThread()).startPut(requestHandler,operation);

							if (body != null) {
								byte[] bodyVal = (byte[]) body;
								operation.getInputStreamField().feed(bodyVal);
							}

							if (endBody != null) {
								byte[] endBodyVal = (byte[]) endBody;
								operation.getInputStreamField().feed(endBodyVal);
							}

							operation.getInputStreamField().signalEnd();
							sendPacket(codec.buildResponse(160));
							state = OPERATION_NONE;
						}
					}
					break;
				}
				//Handle GET (non-final packet)
				case 3: {
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 0);
					if (state != OPERATION_NONE) {
						// Headers from each further GET packet are merged into those of the first,
						// so the operation started by the final packet sees all of them.
						if (state == OPERATION_GET) {
							//Request for rest of information 
							int keys[] = requestHeaders.getHeaderIds();
							for (int i = 0; i < keys.length; i++) {
								Object val = requestHeaders.getHeader(keys[i]);
								oldRequestHeaders.storeHeader(keys[i], val);
							}
							sendPacket(codec.buildResponse(144));
						} else {
							sendPacket(codec.buildResponse(192));
							System.out.println("Another Operation (GET/PUT) is going on. Denying GET");
						}
					} else {
						sendPacket(codec.buildResponse(144));
						state = OPERATION_GET;
						oldRequestHeaders = requestHeaders;
					}
					break;
				}
				//Handle Set Path
				case 133: {
					if (refuseDuringOperation())
						break;
					if (info.getBody().length < 2) {
						sendPacket(codec.buildResponse(192));
						break;
					}
					HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 2);
					HeaderSet responseHeaders = new HeaderSet();
					//FLAG and CONSTANTS byte
					byte flag = info.getBody()[0];
					boolean backup = (flag & 1) != 0;
					boolean createDir = ((flag & 2) != 0) ? false : true;
					int setPathCode = requestHandler.onSetPath(requestHeaders, responseHeaders, backup, createDir);
					sendPacket(codec.buildResponse(setPathCode));
					break;
				}
				//Handle GET (final packet)
				case 131: {
					// The first final GET packet creates the operation from the merged headers and
					// replies 144 before the handler starts. Each later final packet asks for the
					// next body packet and is handled by drainOperation.
					if ((state == OPERATION_GET) || (state == OPERATION_READ_ONLY_GET)) {
						if (state == OPERATION_GET) {
							operation = new ObexOperation(OPERATION_GET, true, oldRequestHeaders, this);
							operation.setConnectionId(requestHandler.getConnectionId());
							sendPacket(codec.buildResponse(144));
							state = OPERATION_READ_ONLY_GET;
							(getWorker = new OperationThread()).startGet(requestHandler,operation);
						} else {
							drainOperation();
						}
					} else {
						// A GET sent as one final packet starts the handler and is answered at
						// once with the first body packet or the end of the body.
						HeaderSet requestHeaders = HeaderParser.parseHeaders(info, 0);
						oldRequestHeaders = requestHeaders;
						operation = new ObexOperation(OPERATION_GET, true, requestHeaders, this);
						operation.setConnectionId(requestHandler.getConnectionId());
						state = OPERATION_READ_ONLY_GET;
						(getWorker = new OperationThread()).startGet(requestHandler,operation);
						drainOperation();
					}
					break;
				}
				default: {
					// Any other request code is answered with 192, and the loop keeps reading.
					sendPacket(codec.buildResponse(192));
				}
				}
			} //end of while loop
		} catch (IOException ioe) {
			// A handler still reading a PUT's body fails instead of waiting for the rest.
			if (state == OPERATION_PUT)
				operation.getInputStreamField().close();
			// Any I/O failure, including the one that close causes, ends the thread after both
			// streams are closed.
			close();
		}
	}

	/**
	 * Called once for each final GET request and sends one reply. That reply is a body packet as
	 * soon as sendPartial sends one, or the closing packet once the handler's stream is both
	 * closed and empty.
	 */
	private void drainOperation() throws IOException {
		ObexOutputStream out = operation.getOutputStreamField();
		// The handler may close its stream while this waits, so the end is checked on each pass.
		while ((out.pendingSize() > 0) || !out.isClosed()) {
			if (out.sendPartial())
				return;
			out.awaitAck();
		}
		// The handler's result, once it is there, is the GET's final response code.
		for (int i = 0; i < 150 && getWorker.getResult() == -1; i++)
			pause(10);
		out.sendEndOfBody(getWorker.getResult() == -1 ? 160 : getWorker.getResult());
	}

	private void pause(int millis) {
		try {
			synchronized(this) {
				wait(millis);
			}
		} catch (InterruptedException ie) {
		}
	}

	void sendPacket(byte[] packet) throws IOException {
		this.output.write(packet);
		this.output.flush();
	}

	/**
	 * Reads a one-byte code, then a two-byte length that counts those three bytes, then exactly
	 * length - 3 body bytes. A length of 10 gives a 7-byte body, and any length below 3 is
	 * rejected.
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
}
