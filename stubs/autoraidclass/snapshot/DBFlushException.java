/* Stand-in for the host agent's database flush error (autoraidclass.snapshot.DBFlushException). */
package autoraidclass.snapshot;

public class DBFlushException extends Exception {
	public DBFlushException(String message) {
		super(message);
	}

	public String getErrorStr() {
		return getMessage();
	}
}
