/*
 * Decodes a run of OBEX headers from a packet body into a HeaderSet. Each header's type comes from
 * the two top bits of its id byte. Types 00 and 01 carry a 2-byte length that also counts the id
 * and length bytes, type 10 carries one byte and type 11 carries four. Parsing recurses header by
 * header and stops silently at the first header that would run past the buffer, keeping the
 * headers already stored.
 */
package com.dorsanor.obex;

import com.dorsanor.bluetooth.obex.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class HeaderParser {

	/**
	 * offset skips the opcode-specific fields in front of the headers, e.g. a 10-byte body with
	 * offset 4 yields 6 header bytes; the packet's code becomes the set's response code even when
	 * no headers follow.
	 */
	static HeaderSet parseHeaders(PacketInfo info, int offset) {
		byte[] body = info.getBody();
		int len = 0;
		// An empty body, or an offset at or past its end, leaves len at 0 and gives an empty set.
		if (body.length > 0) {
			len = body.length - offset;
		}
		
		HeaderSet hs = null;
		if (len > 0) {
			byte[] headerBytes = new byte[len];
			System.arraycopy(body, offset, headerBytes, 0, len);

			hs = parseHeaders(headerBytes);
		} else {
			hs = new HeaderSet();
		}
		hs.setResponseCode(info.getCode());
		
		return hs;
	}

	static HeaderSet parseHeaders(byte[] headerBytes) {
		HeaderSet hs = new HeaderSet();
		parseHeader(headerBytes, 0, hs);
		return hs;
	}

	private static void parseHeader(byte[] headerBytes, int position, HeaderSet setter) {
		int pos = position;
		if (pos < 0 || pos >= headerBytes.length) {
			return;
		}
		// Masking with 0xFF keeps ids above 127 positive, so 0xC3 reads as 195 rather than a
		// negative number.
		int id = headerBytes[pos] & 0xFF;
		pos++;
		// toBinaryString drops leading zeros, e.g. id 0x01 gives "1", which the loop pads to
		// "00000001" so its 00 type bits show.
		String bitStr = Integer.toBinaryString(id);
		
		// If binary value is less than 8 bits long i.e. leading 0's not shown
		// then add leading 0's so that we can correctly identify the header type bits.
		while (bitStr.length() < 8) {
			bitStr = "0" + bitStr;
		}
		
		if (bitStr.startsWith("00")) {
			// Unicode text string. (the two most significant bits determine the
			// data type of the header value)
			byte[] lengthBytes = new byte[2];
			if (!fits(headerBytes, pos, lengthBytes.length)) {
				return;
			}
			System.arraycopy(headerBytes, pos, lengthBytes, 0, lengthBytes.length);
			pos += 2;
			// The stored length counts the id byte and the two length bytes, hence minus 3; a
			// stored length below 3 gives a negative len, which fits rejects.
			int len = ByteUtils.readUint16(lengthBytes) - 3;
			if (!fits(headerBytes, pos, len)) {
				return;
			}
			byte[] value = new byte[len];
			System.arraycopy(headerBytes, pos, value, 0, value.length);
			pos += value.length;
			
			// Value is UTF-16 big-endian. Ignore the null terminator if it is there.
			int end = value.length;
			// Example: "A" sent as 00 41 00 00 gives end 2 and the string "A".
			if (end >= 2 && value[end - 2] == 0 && value[end - 1] == 0) {
				end -= 2;
			}

			setter.storeHeader(id, new String(value, 0, end, Charset.forName("UTF-16BE")));
		} else if (bitStr.startsWith("01")) {
			// Could be a String or a byte[]
			byte[] lengthBytes = new byte[2];
			if (!fits(headerBytes, pos, lengthBytes.length)) {
				return;
			}
			System.arraycopy(headerBytes, pos, lengthBytes, 0, lengthBytes.length);
			pos += 2;
			int len = ByteUtils.readUint16(lengthBytes) - 3;
			if (!fits(headerBytes, pos, len)) {
				return;
			}
			byte[] byteArray = new byte[len];
			System.arraycopy(headerBytes, pos, byteArray, 0, byteArray.length);
			pos += byteArray.length;
			if (id == 0x42) {
				// Ascii text string
				String val = null;
				try {
					int ind = byteArray.length;
					// Only one trailing zero byte is dropped as the terminator.
					if (ind > 0 && byteArray[ind-1] == 0) {
						val = new String(byteArray, 0, ind-1, "iso-8859-1");
					} else {
						val = new String(byteArray, "iso-8859-1");						
					}
				} catch (UnsupportedEncodingException e) {
					// Fall back to the default encoding.
					val = new String(byteArray);
				}
				setter.storeHeader(id, val);
			} else {
				// byte array header
				setter.storeHeader(id, byteArray);
			}
		} else if (bitStr.startsWith("10")) {
			// 1 byte header value
			if (!fits(headerBytes, pos, 1)) {
				return;
			}
			byte value = headerBytes[pos];
			pos = pos + 1;
			setter.storeHeader(id, new Byte(value));
		} else if (bitStr.startsWith("11")) {
			// 4 byte header value
			byte[] buf = new byte[4];
			if (!fits(headerBytes, pos, buf.length)) {
				return;
			}
			System.arraycopy(headerBytes, pos, buf, 0, buf.length);
			pos += buf.length;
			// The four bytes are read as an unsigned 32-bit value into a long.
			long value = ByteUtils.readUint32(buf);
			setter.storeHeader(id, new Long(value));
		}
		
		// Every call consumes at least the id byte, so the recursion ends, with one level per
		// header.
		if (pos < headerBytes.length) {
			parseHeader(headerBytes, pos, setter);
		}
	}

	private static boolean fits(byte[] bytes, int pos, int len) {
		// True only when len bytes starting at pos lie inside the array; comparing len with length
		// minus pos avoids overflow for huge len, e.g. length 5, pos 3: len 2 fits, len 3 does
		// not.
		return len >= 0 && pos >= 0 && pos <= bytes.length && len <= bytes.length - pos;
	}
}
