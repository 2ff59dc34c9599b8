/*
 * Stand-in for the device client library's host info of a media extent
 * (autoraidclass.dataService.ExtendedHostInfo): the remote subsystem that may use the extent.
 */
package autoraidclass.dataService;

import java.io.Serializable;

import autoraidclass.Device;

public class ExtendedHostInfo implements Serializable {
	public transient Device device;
	public long mediaUid;
	public int subsystemUid;
	public byte[][] ips;

	public ExtendedHostInfo(long mediaUid, int subsystemUid, byte[][] ips) {
		this.mediaUid = mediaUid;
		this.subsystemUid = subsystemUid;
		this.ips = ips;
	}

	public int getHI_subsystemUid() {
		return subsystemUid;
	}

	public MediaExtentId getMediaExtentId() {
		return new MediaExtentId(device, mediaUid);
	}
}
