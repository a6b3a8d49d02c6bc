/*
 * Unit tests for HeaderSet, PacketBuilder and HeaderParser. HeaderSet checks each header id and
 * value type before storing it. PacketBuilder turns a set into wire bytes, and HeaderParser reads
 * them back, dropping headers that are cut short or malformed. In OBEX the top two bits of a
 * header id choose its form: Unicode text, byte sequence, one byte or four bytes.
 */
package com.dorsanor.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

/** OBEX header rules and wire form (OBEX 1.3, section 2). */
public class HeaderCodingTest {

	/**
	 * Keeps the low 8 bits of each int, so values such as 0xE9 can be written without casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	/**
	 * Encodes a set holding just this one header.
	 */
	private static byte[] encode(int id, Object value) throws IOException {
		HeaderSet headers = new HeaderSet();
		headers.setHeaderValue(id, value);
		return new PacketBuilder().encodeHeaders(headers);
	}

	/**
	 * Passes only when setHeaderValue throws IllegalArgumentException for the given id and value.
	 */
	private static void assertRejected(HeaderSet headers, int id, Object value) {
		try {
			headers.setHeaderValue(id, value);
			fail("accepted header " + id + " = " + value);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void headerSetChecksIdsTypesAndRange() {
		HeaderSet headers = new HeaderSet();
		assertRejected(headers, 0x02, "x");          // not a defined header
		assertRejected(headers, 0x01, new byte[0]);  // Name is text
		assertRejected(headers, 0x42, "x".getBytes()); // Type is text
		assertRejected(headers, 0x46, "x");          // Target is bytes
		assertRejected(headers, 0xC3, 5);            // Length is a Long
		assertRejected(headers, 0xC3, -1L);
		// 4294967296 is one past the largest unsigned 32-bit value; 4294967295 below is accepted.
		assertRejected(headers, 0xC3, 4294967296L);
		assertRejected(headers, 0xB0, 1L);           // user byte header is a Byte
		// No header was stored, so the id list is null rather than empty.
		assertNull(headers.getHeaderIds());

		headers.setHeaderValue(0xC3, 4294967295L);
		headers.setHeaderValue(0x01, "a");
		// Setting null removes the Name header, leaving only Length.
		headers.setHeaderValue(0x01, null);
		assertNull(headers.getHeaderValue(0x01));
		assertEquals(1, headers.getHeaderIds().length);
	}

	@Test
	public void eachHeaderKindHasItsWireFormAndParsesBack() throws IOException {
		// Unicode text: UTF-16 with a null terminator; ASCII text (Type): null-terminated;
		// byte sequence; one byte; four bytes big-endian.
		assertArrayEquals(bytes(0x01, 0, 9, 0, 'a', 0, 'b', 0, 0), encode(0x01, "ab"));
		// Characters outside ASCII are sent as big-endian UTF-16 code units.
		assertArrayEquals(bytes(0x01, 0, 9, 0, 0xE9, 0x4F, 0x60, 0, 0), encode(0x01, "\u00E9\u4F60"));
		assertEquals("\u00E9\u4F60", HeaderParser.parseHeaders(bytes(0x01, 0, 9, 0, 0xE9, 0x4F, 0x60, 0, 0)).getHeaderValue(0x01));
		// ASCII text: 1 + 2 + 6 characters + 1 terminator = 10.
		assertArrayEquals(bytes(0x42, 0, 10, 't', 'e', 'x', 't', '/', 'x', 0), encode(0x42, "text/x"));
		// Byte sequence: 1 + 2 + 3 data bytes = 6.
		assertArrayEquals(bytes(0x46, 0, 6, 1, 2, 3), encode(0x46, bytes(1, 2, 3)));
		// One-byte headers have no length field; -5 is sent as 0xFB.
		assertArrayEquals(bytes(0xB1, 0xFB), encode(0xB1, (byte) -5));
		// A value above Integer.MAX_VALUE still fits in four unsigned big-endian bytes.
		assertArrayEquals(bytes(0xC3, 0xB2, 0xD0, 0x5E, 0x00), encode(0xC3, 3000000000L));

		HeaderSet headers = new HeaderSet();
		headers.setHeaderValue(0x01, "notes.txt");
		headers.setHeaderValue(0x42, "x-obex/folder-listing");
		headers.setHeaderValue(0x46, bytes(0xF9, 0xEC, 0x7B));
		headers.setHeaderValue(0xB1, (byte) -5);
		headers.setHeaderValue(0xC3, 3000000000L);
		// The Connection Id is set last, but it must still be encoded first.
		headers.setHeaderValue(0xCB, 7L);
		byte[] wire = new PacketBuilder().encodeHeaders(headers);
		// The Connection Id must be the first header of a request.
		assertEquals((byte) 0xCB, wire[0]);

		HeaderSet parsed = HeaderParser.parseHeaders(wire);
		assertEquals("notes.txt", parsed.getHeaderValue(0x01));
		assertEquals("x-obex/folder-listing", parsed.getHeaderValue(0x42));
		assertArrayEquals(bytes(0xF9, 0xEC, 0x7B), (byte[]) parsed.getHeaderValue(0x46));
		assertEquals((byte) -5, parsed.getHeaderValue(0xB1));
		assertEquals(3000000000L, parsed.getHeaderValue(0xC3));
		assertEquals(7L, parsed.getHeaderValue(0xCB));
		assertEquals(6, parsed.getHeaderIds().length);
	}

	@Test
	public void timeAndUncheckedOneByteHeadersParse() {
		// A Time header (4 bytes) and Single Response Mode (one byte, 0x97), then a Name.
		HeaderSet parsed = HeaderParser.parseHeaders(bytes(0xC4, 0x5F, 0x5E, 0x10, 0x00, 0x97, 0x01, 0x01, 0, 7, 0, 'a', 0, 0));
		assertEquals(0x5F5E1000L, parsed.getHeaderValue(0xC4));
		assertEquals("a", parsed.getHeaderValue(0x01));
		assertEquals(3, parsed.getHeaderIds().length);
	}

	@Test
	public void truncatedOrGarbledHeadersAreDropped() {
		// A good Name, then a Length cut short.
		HeaderSet parsed = HeaderParser.parseHeaders(bytes(0x01, 0, 7, 0, 'a', 0, 0, 0xC3, 0, 0));
		assertEquals("a", parsed.getHeaderValue(0x01));
		assertNull(parsed.getHeaderValue(0xC3));
		// Length field past the end, below its own 3 bytes, cut off, or an id alone.
		assertNull(HeaderParser.parseHeaders(bytes(0x46, 0, 50, 1, 2)).getHeaderIds());
		assertNull(HeaderParser.parseHeaders(bytes(0x46, 0, 1, 1, 2)).getHeaderIds());
		assertNull(HeaderParser.parseHeaders(bytes(0x01, 0)).getHeaderIds());
		assertNull(HeaderParser.parseHeaders(bytes(0xB1)).getHeaderIds());
	}

	@Test
	public void setPathFlagsFollowBackupAndCreate() throws IOException {
		// Flags byte: bit 0 = back up a level, bit 1 = don't create.
		PacketBuilder builder = new PacketBuilder();
		// SetPath is opcode 0x85 with a packet length of 5: opcode, two length bytes, flags and a
		// zero byte. Backup off with create on gives flags 0; backup on with create off gives 3.
		assertArrayEquals(bytes(0x85, 0, 5, 0x00, 0), builder.buildSetPath(new HeaderSet(), false, true));
		assertArrayEquals(bytes(0x85, 0, 5, 0x03, 0), builder.buildSetPath(new HeaderSet(), true, false));
	}
}
