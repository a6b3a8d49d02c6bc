/*
 * Holds OBEX header values keyed by id, together with the response code of the packet they came
 * with. putHeader, storeHeader and getHeader read and write without checks and are what the parser
 * and packet builder use. setHeaderValue and getHeaderValue accept only a fixed list of known ids
 * and four user-defined ranges. setHeaderValue also enforces the Java type each id's value must
 * have. getHeaderIds lists the ids that are set, with 203 first.
 */
package com.dorsanor.obex;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HeaderSet implements jsr82.obex.HeaderSet {

	/**
	 * Keys are Integer ids and each id holds one value, so setting an id again replaces its old
	 * value.
	 */
	private Hashtable headers = new Hashtable();
	private int responseCode = 0;
	
	void putHeader(int id, Object value) {
		headers.put(new Integer(id), value);
	}

	Object getHeader(int id) {
		Integer key = new Integer(id);
		return headers.get(key);
	}

	void storeHeader(int id, Object value) {
		headers.put(new Integer(id), value);
	}
	
	@Override
	public void setHeaderValue(int id, Object value) {
		// Unknown ids are rejected even when the call is a removal with a null value.
		if (!isKnownHeader(id) && !isUserDefinedHeader(id)) {
			throw new IllegalArgumentException("Invalid Header ID");
		}
		
		// A null value removes the header.
		if (value == null) {
			headers.remove(new Integer(id));
			return;
		}
		
		// Each known id demands one value type, e.g. 1 must be a String and 192 a Long; a wrong
		// type throws before anything is stored.
		switch (id) {
			case 1:
			case 5:
			case 66:
				if (!(value instanceof String)) {
					throw new IllegalArgumentException("Invalid Header Value type. " + 
							"String expected");
				}
				break;
			case 68:
			case 196:
				if (!(value instanceof Calendar)) {
					throw new IllegalArgumentException("Invalid Header Value type. " +
							"Calendar expected");
				}
				break;
			case 70:
			case 71:
			case 74:
			case 76:
			case 79:
				if (!(value instanceof byte[])) {
					throw new IllegalArgumentException("Invalid Header Value type. " + 
							"Byte array expected");
				}
				break;
			case 192:
			case 195:
				// Check for valid Long number range.
				if (!(value instanceof Long)) {
					throw new IllegalArgumentException("Invalid Header Value type. " + 
							"Long expected");
				}
				long v = ((Long) value).longValue();
				// Limits the value to the unsigned 32-bit range, e.g. -1 or 4294967296L are
				// rejected, because PacketBuilder writes these headers as four bytes.
				if (v < 0 || v > 4294967295L) {
					throw new IllegalArgumentException("Header value of type Long out of " +
							"allowed range");
				}
				break;
			// Id 203 is known but has no case, and it lies in no range below, so any non-null
			// value type is accepted for it.
			default:
				// The ranges follow the id's type bits: 48-63 start with 00 (String), 112-127 with
				// 01 (byte[]), 176-191 with 10 (Byte) and 240-255 with 11 (Long), matching how
				// PacketBuilder encodes each type.
				if (id >= 48 && id <= 63) {
					if (!(value instanceof String)) {
						throw new IllegalArgumentException("Invalid Header Value type. " +
								"String expected");
					}
				} else if (id >= 112 && id <= 127) {
					if (!(value instanceof byte[])) {
						throw new IllegalArgumentException("Invalid Header Value type. " +
								"Byte array expected");
					}
				} else if (id >= 176 && id <= 191) {
					if (!(value instanceof Byte)) {
						throw new IllegalArgumentException("Invalid Header Value type. " +
								"Byte expected");
					}
				} else if (id >= 240 && id <= 255) {
					if (!(value instanceof Long)) {
						throw new IllegalArgumentException("Invalid Header Value type. " +
								"Long expected");
					}
				}
				break;
		}

		headers.put(new Integer(id), value);
	}

	private boolean isKnownHeader(int id) {
		boolean b = false;
		switch (id) {
			case 1:
			case 5:
			case 66:
			case 68:
			case 70:
			case 71:
			case 74:
			case 76:
			case 79:
			case 192:
			case 195:
			case 196:
			case 203:
				b = true;
				break;
			default:
				b = false;
				break;
		}
		
		return b;
	}
	
	private  boolean isUserDefinedHeader(int id) {
		boolean b = false;
		if (id >= 48 && id <= 63) {
			b = true;
		} else if (id >= 112 && id <= 127) {
			b = true;
		} else if (id >= 176 && id <= 191) {
			b = true;
		} else if (id >= 240 && id <= 255) {
			b = true;
		}		
		return b;
	}

	@Override
	public Object getHeaderValue(int id) {
		// Only the id is checked; a valid id that was never set returns null.
		if (!isKnownHeader(id) && !isUserDefinedHeader(id)) {
			throw new IllegalArgumentException("Invalid Header ID " + Integer.toHexString(id));
		}
		
		Integer key = new Integer(id);
		return headers.get(key);
	}

	/**
	 * Returns a list of all headerID's that are set in this HeaderSet object.
	 * If there are no headerID's set, then this method returns <code>null</code>.
	 * 
	 * @return a non-zero length array of headerID's that have been set; <code>null</code>
	 * if no headerID's have been set.
	 */
	@Override
	public int[] getHeaderIds() {
		Enumeration e = headers.keys();

		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		
		int[] list = null;
		if (v.size() == 0) {
			list = null;
		} else {
			// Header 203 is moved to the front of the list if it is set.
			Integer connIdInteger = new Integer(203);
			// encodeHeaders writes headers in this order, so 203 is always encoded first; the
			// other ids keep the Hashtable's enumeration order, which is unspecified.
			if (v.contains(connIdInteger)) {
				v.remove(connIdInteger);
				v.add(0, connIdInteger);
			}
			list = new int[v.size()];
			for (int i=0; i < list.length; i++) {
				list[i] = ((Integer) v.elementAt(i)).intValue();
			}
		}
		return list;
	}
	
	/**
	 * Returns the value set through setResponseCode, or 0 if not yet set.
	 */
	@Override
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Sets the response code.
	 * Used with the code of a decoded packet.
	 */
	void setResponseCode(int code) {
		this.responseCode = code;
	}
}
