/*
 * Stand-in for the device client library's pool member (autoraidclass.dataService.SASMediaExtent):
 * a logical drive partition, or a remote media extent, that gives a pool its space. Sizes in MB.
 */
package autoraidclass.dataService;

public class SASMediaExtent extends DSObject {
	public long sasUid;
	/** the member's media id: partition tag in the high half, ld/lv id in the low half */
	public long mediaUid;
	public long size;
	/** uid of the device that holds a remote member, 0 for a local partition */
	public int remoteDeviceUid;

	public long getSASUid() {
		return sasUid;
	}

	public int getLdLvId() {
		return (int) mediaUid;
	}

	public boolean isOnline() {
		return true;
	}

	public int getCreateDeleteState() {
		return 1;
	}

	public int getCompletePercentage() {
		return 100;
	}

	public void refreshData() {
	}
}
