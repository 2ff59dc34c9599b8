/*
 * Stand-in for the XDR/RPC library's exception (xdr.XdrException): an error of the link to the
 * schedule server, with the server's error code.
 */
package xdr;

public class XdrException extends Exception {
	public int errCode;

	public XdrException(int errCode, String message) {
		super(message);
		this.errCode = errCode;
	}
}
