/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPException (ftp4j is not served by Maven Central).
 * Only what com.belrelia.updater.network.client.EmbeddedFtpClient uses: the FTP reply code and
 * message of a failed command.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	/** The FTP reply code the server gave to the failed command. */
	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getClass().getName() + " [code=" + code + ", message= " + getMessage() + "]";
	}
}
