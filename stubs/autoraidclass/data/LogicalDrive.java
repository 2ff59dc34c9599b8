/*
 * Stand-in for the device client library's logical drive record (autoraidclass.data.LogicalDrive):
 * a logical drive of the stand-in device with its partition table. Sizes are in MB.
 */
package autoraidclass.data;

import java.io.Serializable;

import autoraidclass.Device;

public class LogicalDrive implements Serializable {
	public static final int GOOD = 0, INIT_ONLINE = 1, INIT_OFFLINE = 2, DEGRADED = 3, MISSING = 4, OFFLINE = 5;

	public transient Device device;
	/** [i][0] = start, [i][1] = size of partition i */
	public long[][] partitionData;
	/** tag of partition i */
	public int[] partitionTags;
	public int nextTag = 1;
	public int id;
	public int raidLevel;
	public int state = GOOD;

	public LogicalDrive(int id, long size, int raidLevel) {
		this.id = id;
		this.raidLevel = raidLevel;
		partitionData = new long[][] { { 0, size } };
		partitionTags = new int[] { 0 };
	}

	public int getLogicalDriveID() {
		return id;
	}

	public int getId() {
		return id;
	}

	public String getIdString() {
		return Integer.toHexString(id).toUpperCase();
	}

	public long getSize() {
		long size = 0;
		for (long[] p : partitionData)
			size += p[1];
		return size;
	}

	public int getPartitionCount() {
		return partitionData.length;
	}

	public int partIdx2partTag(int partIdx) {
		return partitionTags[partIdx];
	}

	public int getRaidLevel() {
		return raidLevel;
	}

	public boolean isGood() {
		return state == GOOD;
	}

	public boolean isInitOnline() {
		return state == INIT_ONLINE;
	}

	public boolean isInitOffline() {
		return state == INIT_OFFLINE;
	}

	public boolean isDrvDegraded() {
		return state == DEGRADED;
	}

	public boolean isDrvMissing() {
		return state == MISSING;
	}

	public boolean isOffLine() {
		return state == OFFLINE;
	}
}
