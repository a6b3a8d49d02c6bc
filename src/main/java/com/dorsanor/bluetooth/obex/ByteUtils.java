package com.dorsanor.bluetooth.obex;

public final class ByteUtils {

    /**
     * Big-endian over the first two bytes only, e.g. {0x01, 0x02} gives 258; needs length of at
     * least 2.
     */
    public static int readUint16(byte[] value) {
        int newVal = 0;
        for (int i = 0; i < 2; i++) {
            newVal = newVal << 8;
            newVal = newVal | (value[i] & 0xFF);
        }
        return newVal;
    }
    
	/**
	 * Only the low 16 bits survive; 258 becomes {0x01, 0x02}.
	 */
	public static byte[] encodeUint16(int value) {
		byte[] uint16 = new byte[2];
		uint16[1] = (byte) (value & 0x00FF);
		uint16[0] = (byte) ((value >>> 8) & 0x00FF);
		return uint16;
	}

    /**
     * Returned as long so values above 2^31 stay positive; four 0xFF bytes give 4294967295.
     */
    public static long readUint32(byte[] value) {
        long newVal = 0;
        for (int i = 0; i < 4; i++) {
            newVal = newVal << 8;
            newVal = newVal | (value[i] & 0xFF);
        }
        return newVal;
    }

    /**
	 * Encodes a (long) value as a OBEX 32 bits unsigned integer (byte array).
	 * 
	 * @param value the long representntion of a uint32
	 * @return byte array
	 */
	public static byte[] encodeUint32(long value) {
		// Big-endian; bits above the low 32 are dropped.
		byte[] uint32 = new byte[4];

		for (int i = 3; i >= 0; i--) {
			uint32[i] = (byte) (value & 0x00FF);
			value = value >>> 8;
		}
		return uint32;
	}
    
	/**
     * Terminates a string using the Unicode null character. This method is used
     * to create OBEX strings (byte strings). This method takes a String and
     * returns a String.
     *
     * @param nullS the string to null terminate
     * @return the string with a null terminated character
     */
    public static String toNullTerminated(String nullS) {
    	// Null becomes a lone terminator. Bytes use the platform default charset, and an existing
    	// trailing zero is not doubled.
    	if (nullS == null) nullS = "";
    	byte[] nullB = nullS.getBytes();
    	if (nullB.length > 0 && nullB[nullB.length-1] == (byte) 0) {
    		return new String(nullB);
    	} else {
    		byte[] newB = new byte[nullB.length+1];
    		System.arraycopy(nullB, 0, newB, 0, nullB.length);
    		newB[nullB.length] = (byte) 0;
    		return new String(newB);
    	}
    }
    
}
