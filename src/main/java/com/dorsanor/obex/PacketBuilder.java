/*
 * Serializes OBEX requests and responses into byte packets. Each builder writes its
 * opcode-specific fields and then appends headers from encodeHeaders. wrapPacket prefixes the
 * opcode and a 2-byte total length that counts those 3 prefix bytes. maxPacketLength is both the
 * limit checked when headers are added and the value advertised in connect and connect-response
 * packets, so it must be set before building.
 */
package com.dorsanor.obex;

import com.dorsanor.bluetooth.obex.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PacketBuilder {

	// The peer's limit, kept for each session; OBEX allows no limit below 255.
	private int maxPacketLength = 65534;

	void setMaxPacketLength(int length) {
		// E.g. 100 becomes 255, while 4096 is kept.
		maxPacketLength = Math.max(length, 255);
	}
	
	public int getMaxPacketLength() {
		return maxPacketLength;
	}

	ByteArrayOutputStream appendHeaders(ByteArrayOutputStream bout, jsr82.obex.HeaderSet headers) throws IOException {
		byte[] bytes = encodeHeaders(headers);
		if (bytes != null && bytes.length > 0) {
			// Make sure we dont exceed the maximum packet length when adding the 
			// 3 bytes necessary later on to build the complete packet.
			if (bout.size() + 3 + bytes.length > maxPacketLength) {
				throw new IOException("Headers exceeds max packet length. Header bytes "+
						"length: " + bytes.length);
			}
			bout.write(bytes, 0, bytes.length);
		}
		
		return bout;
	}
	
	byte[] wrapPacket(byte opcode, ByteArrayOutputStream bout) {
		byte[] body = bout.toByteArray();
		byte[] postBody = new byte[body.length + 3];
		postBody[0] = opcode;
		// E.g. a 5-byte body gives a length field of 8 in bytes 1 and 2.
		byte[] intBytes = ByteUtils.encodeUint16(body.length + 3);
		postBody[1] = intBytes[0];
		postBody[2] = intBytes[1];
		System.arraycopy(body, 0, postBody, 3, body.length);
		return postBody;
	}

	byte[] buildConnect(jsr82.obex.HeaderSet headers) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// A version byte, a flags byte, then the advertised maximum packet length in two bytes
		// precede the headers.
		bout.write(0x10);
		bout.write(0x00);
		byte[] maxPacketBytes = ByteUtils.encodeUint16(maxPacketLength);
		bout.write(maxPacketBytes[0]);
		bout.write(maxPacketBytes[1]);
		
		// Now add headers.
		bout = appendHeaders(bout, headers);

		// 0x80 is the OBEX CONNECT opcode with its final bit set.
		return wrapPacket((byte) 0x80, bout);

	}
	
	byte[] buildDisconnect(jsr82.obex.HeaderSet headers) throws IOException {
		// Now add headers.
		ByteArrayOutputStream bout = appendHeaders(new ByteArrayOutputStream(), headers);
		
		return wrapPacket((byte) 0x81, bout);
	}

	byte[] buildSetPath(jsr82.obex.HeaderSet headers, boolean backup, boolean create) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		byte extra = 0x00;
		// E.g. backup true and create false give flags 0x03.
		if (backup) {
			extra = (byte) (extra | 0x01);
		}
		if (!create) {
			extra = (byte) (extra | 0x02);
		}		
		bout.write(extra);
		
		// Second byte extra info should be zero.
		bout.write(0x00);

		// Now add headers.
		bout = appendHeaders(bout, headers);
		
		return wrapPacket((byte) 0x85, bout);
	}
	
	byte[] buildPutFinal(jsr82.obex.HeaderSet headers) throws IOException {
		// Now add headers.
		ByteArrayOutputStream bout = appendHeaders(new ByteArrayOutputStream(), headers);
		
		return wrapPacket((byte) 0x82, bout);
	}
	
	byte[] buildGetFinal(jsr82.obex.HeaderSet headers) throws IOException {
		// Now add headers.
		ByteArrayOutputStream bout = appendHeaders(new ByteArrayOutputStream(), headers);
		
		return wrapPacket((byte) 0x83, bout);
	}
	
	byte[] buildPut(jsr82.obex.HeaderSet headers) throws IOException {
		// Now add headers.
		ByteArrayOutputStream bout = appendHeaders(new ByteArrayOutputStream(), headers);
		
		// Unlike 0x82 in buildPutFinal, 0x02 lacks the final bit, so the peer expects further PUT
		// packets.
		return wrapPacket((byte) 0x02, bout);
	}

	byte[] buildConnectResponse(byte responseCode, jsr82.obex.HeaderSet headers) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(0x10);
		bout.write(0x00);
		byte[] maxPacketBytes = ByteUtils.encodeUint16(maxPacketLength);
		bout.write(maxPacketBytes[0]);
		bout.write(maxPacketBytes[1]);

		// Now add headers.
		bout = appendHeaders(bout, headers);
		
		// Same layout as buildConnect, but the caller's response code is the first byte.
		return wrapPacket(responseCode, bout);
	}
	

	/**
	 * Header-less response: the fixed length 3 covers only the code and the length bytes.
	 */
	byte[] buildResponse(int responseCode) {
		byte[] returnBytes = new byte[3];
		returnBytes[0] = (byte) responseCode;
		returnBytes[1] = (byte) 0x00;
		returnBytes[2] = (byte) 0x03;	// length of packet.
		
		return returnBytes;
	}

	public byte[] encodeHeaders(jsr82.obex.HeaderSet headers) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// A null id list means an empty set, which encodes to no bytes.
		int[] ids = headers.getHeaderIds();
		if (ids == null) {
			return new byte[0];
		}
		
		int x = 0;
		for (int i=0; i < ids.length; i++) {
			// Add header id.
			baos.write(ids[i]);
			
			// Add header value.
			Object value = ((HeaderSet) headers).getHeader(ids[i]);

			// The two most significant bits of the id determine the header type.
			String bitStr = Integer.toBinaryString(ids[i]);
			// If binary value is less than 8 bits long i.e. leading 0's not shown
			// then add leading 0's so that we can correctly identify the header type bits.
			while (bitStr.length() < 8) {
				bitStr = "0" + bitStr;
			}
			if (bitStr.startsWith("00")) {
				// Unicode text string.
				byte[] utf16 = ((String) value).getBytes("UTF-16BE");
				// The value is UTF-16 big-endian, terminated in a double 0 byte.
				byte[] wrapper = new byte[utf16.length + 2];
				System.arraycopy(utf16, 0, wrapper, 0, utf16.length);
				wrapper[wrapper.length - 2] = (byte) 0;
				wrapper[wrapper.length - 1] = (byte) 0;
				
				// Add header byte length (including the id header byte, and value length
				// headers (total 3 byte overhead).
				x = 3 + wrapper.length;
				baos.write(ByteUtils.encodeUint16(x));
				// Add header value.
				baos.write(wrapper);
				baos.flush();
			} else if (bitStr.startsWith("01")) {
				// Could be a String value or byte[] value
				byte[] buf = null;
				if (ids[i] == 0x42) {
					// Add 1 to the length for the 0 byte terminator for NULL ASCII text strings.
					buf = new byte[((String) value).getBytes("iso-8859-1").length + 1];
					System.arraycopy(((String) value).getBytes("iso-8859-1"), 0, buf, 0, ((String) value).getBytes("iso-8859-1").length);
					buf[buf.length-1] = 0;
				} else {
					buf = (byte[]) value;
				}
				// Add header byte length (including the id header byte, and value length
				// headers (total 3 byte overhead).
				x = 3 + buf.length;
				baos.write(ByteUtils.encodeUint16(x));
				// Add header value.
				baos.write(buf);
				baos.flush();
			} else if (bitStr.startsWith("10")) {
				// byte
				baos.write(((Byte) value).byteValue());
				baos.flush();
			} else if (bitStr.startsWith("11")) {
				// 4 byte unsigned int
				byte[] buf = ByteUtils.encodeUint32(((Long) value).longValue());
				baos.write(buf);
				baos.flush();
			}
		}
		
		return baos.toByteArray();
	}
}
