/* Stand-in for the device client library's purge policy of a BAS (autoraidclass.dataService.BackupSchedule). */
package autoraidclass.dataService;

import java.io.Serializable;

public class BackupSchedule implements Serializable {
	public int uid;
	/** images older than this many seconds are purged (0 = no limit) */
	public int pruneSeconds;
	public int scheduleId;

	public static BackupSchedule createEmpty() {
		return new BackupSchedule();
	}

	public void setPruneOnly(int seconds, int scheduleId) {
		this.pruneSeconds = seconds;
		this.scheduleId = scheduleId;
	}
}
