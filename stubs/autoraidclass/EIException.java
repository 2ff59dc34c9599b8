/*
 * Stand-in for the device client library's data-service error (autoraidclass.EIException).
 * status 1 means the device is busy with another operation.
 */
package autoraidclass;

public class EIException extends Exception {
	public int status;

	public EIException(int status, String message) {
		super(message);
		this.status = status;
	}
}
