/* Stand-in for the device client library's SCSI target id record (autoraidclass.data.SCSIID). */
package autoraidclass.data;

import java.io.Serializable;

public class SCSIID implements Serializable {
	public int scsiid;

	public SCSIID(int scsiid) {
		this.scsiid = scsiid;
	}
}
