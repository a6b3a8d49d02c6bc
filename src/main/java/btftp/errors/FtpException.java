/*
 * Checked exception that carries only a text message, with no cause or response code.
 */
package btftp.errors;

/**
 * A failed OBEX File Transfer request.
 */
public class FtpException extends Exception {
	public FtpException(String message) {
		super(message);
	}
}
