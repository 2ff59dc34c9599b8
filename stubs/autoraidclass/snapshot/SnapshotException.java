/* Stand-in for the host agent's snapshot error (autoraidclass.snapshot.SnapshotException). */
package autoraidclass.snapshot;

public class SnapshotException extends Exception {
	public int status;

	public SnapshotException(String message) {
		super(message);
	}
}
