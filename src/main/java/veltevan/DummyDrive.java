/*
 * Holds a drive's logical drive id and a status that getRealStatus reads; nothing shown here ever
 * sets the status.
 */
package veltevan;

/** A physical drive of the current device (DummyDevice.drives); the stand-in device has none. */
public class DummyDrive {
	public int logicalDriveID;
	int status;

	public int getRealStatus() {
		return status;
	}
}
