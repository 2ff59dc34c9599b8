/*
 * Stand-in for the host agent's volume record (autoraidclass.data.SnapVol): a host disk that shows
 * one partition (ld/lv id and partition tag) of the stand-in device.
 */
package autoraidclass.data;

public class SnapVol {
	int ldLvId;
	int partTag;
	int diskNum;
	long uid;

	public SnapVol(int ldLvId, int partTag, int diskNum, long uid) {
		this.ldLvId = ldLvId;
		this.partTag = partTag;
		this.diskNum = diskNum;
		this.uid = uid;
	}

	public int getLdLvId() {
		return ldLvId;
	}

	public int getPartTag() {
		return partTag;
	}

	public int getPhysicalDiskNum() {
		return diskNum;
	}

	public long getUId() {
		return uid;
	}
}
