/*
 * Stand-in for the device client library's remote media extent (autoraidclass.data.RemoteMediaExtent):
 * a volume or partition of another stand-in device that is assigned to this one. Its media id is
 * the same on both devices.
 */
package autoraidclass.data;

import autoraidclass.Device;

public class RemoteMediaExtent {
	public Device device;
	int deviceUid;
	long mediaUid;
	int partIdx;
	long capacity;

	public RemoteMediaExtent(Device device, int deviceUid, long mediaUid, int partIdx, long capacity) {
		this.device = device;
		this.deviceUid = deviceUid;
		this.mediaUid = mediaUid;
		this.partIdx = partIdx;
		this.capacity = capacity;
	}

	public long getDataServiceVolumeID() {
		return mediaUid;
	}

	public long getCapacity() {
		return capacity;
	}

	public int getDeviceUid() {
		return deviceUid;
	}

	public int getLogicalVolumeID() {
		return (int) mediaUid;
	}

	public String getLogicalVolumeIDString() {
		return Integer.toHexString(getLogicalVolumeID()).toUpperCase();
	}

	public int getPartIdx() {
		return partIdx;
	}
}
