/*
 * Stand-in for the device client library's media extent id (autoraidclass.dataService.MediaExtentId):
 * a volume or logical drive partition of the stand-in device that can be assigned to another
 * subsystem. Its media id packs the partition tag (high half) and the ld/lv id (low half).
 */
package autoraidclass.dataService;

import java.util.ArrayList;

import autoraidclass.Device;

public class MediaExtentId {
	public Device device;
	/** the handle of the extent for Device.setMediaExtendedHostInfo: its media id */
	public Long source;

	public MediaExtentId(Device device, long mediaUid) {
		this.device = device;
		this.source = mediaUid;
	}

	public int getLdLvId() {
		return (int) (long) source;
	}

	public int getPartitionTag() {
		return (int) (source >>> 32);
	}

	public long getMediaExtentVolumeId() {
		return source;
	}

	public int getSubsystemUid() {
		return device.uid;
	}

	/** op 1 (assign): nonzero while the extent is assigned to a subsystem */
	public int canDoOp(int op) {
		return getMeHostInfo().isEmpty() ? 0 : 1;
	}

	public ArrayList<ExtendedHostInfo> getMeHostInfo() {
		ArrayList<ExtendedHostInfo> l = new ArrayList<ExtendedHostInfo>();
		for (ExtendedHostInfo hi : device.hostInfos())
			if (hi.mediaUid == source)
				l.add(hi);
		return l;
	}
}
