/*
 * Carries a received packet's code and body for HeaderParser; the body stays null until setBody is
 * called.
 */
package com.dorsanor.obex;

class PacketInfo {

	private int code = 0;
	private int version = 0;
	private byte[] body = null;
	
	PacketInfo(int code, int version) {
		this.code = code;
		this.version = version;
	}
	
	public byte[] getBody() {
		return body;
	}

	public int getCode() {
		return code;
	}
	
	public void setBody(byte[] body) {
		this.body = body;
	}
}
