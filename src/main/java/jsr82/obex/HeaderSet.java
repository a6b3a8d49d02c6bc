/*
 * Maps OBEX header ids to values, set and read by id, with the ids present listed.
 */
package jsr82.obex;

/**
 * OBEX headers by id, and the response code of the packet they came with.
 */
public interface HeaderSet {
	void setHeaderValue(int id, Object value);
	Object getHeaderValue(int id);
	int[] getHeaderIds();
	int getResponseCode();
}
