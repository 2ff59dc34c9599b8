/*
 * Stand-in for the device client library's pair end (autoraidclass.dataService.SMS): one end of a
 * volume pair, bound to a volume (its media id) and kept in a source container SAS.
 */
package autoraidclass.dataService;

import autoraidclass.AgentException;
import autoraidclass.EIException;

public class SMS extends DSObject {
	public long sasUid;
	public long mediaUid;

	public long getAffLogicalMediaId() {
		return mediaUid;
	}

	public long getSMSUid() {
		return uid;
	}

	public String getSMSIdString() {
		return idString(uid);
	}

	public long getSize() {
		BAT bat = device.getBATObject(mediaUid);
		return bat == null ? device.remoteMediaSize(mediaUid) : bat.size;
	}

	/** the pair this end belongs to, or null */
	public SMP getSMP() {
		for (SMP p : device.all(SMP.class))
			if (p.srcSms == uid || p.dstSms == uid)
				return p;
		return null;
	}

	public SAS getOwnSAS() {
		return device.getSASObject(sasUid);
	}

	public long getSASUid() {
		return sasUid;
	}

	public int getLdLvId() {
		return (int) mediaUid;
	}

	public int getPartitionTag() {
		return (int) (mediaUid >>> 32);
	}

	/** -1: the end is a virtual volume, not a logical drive partition */
	public int getPartitionIndex() {
		return -1;
	}

	public int getCreateDeletState() {
		return 1;
	}

	public int getMountState() {
		return 1;
	}

	public String getMountStateString() {
		return "Mounted";
	}

	public String getStatus() {
		return "Online";
	}

	public boolean isMountFailed() {
		return false;
	}

	public void delMe() throws AgentException, EIException {
		device.deleteObject(this);
	}
}
