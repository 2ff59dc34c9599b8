/* Stand-in for the device client library's space-threshold descriptor of a pool (autoraidclass.dataService.SpaceThresholdDes). */
package autoraidclass.dataService;

import java.io.Serializable;
import java.util.Arrays;

public class SpaceThresholdDes implements Serializable {
	public int type;
	/** one entry per threshold: {percent, action, level, flag} */
	public int[][] levType = new int[0][];

	public SpaceThresholdDes(int type) {
		this.type = type;
	}

	public void createNew(int percent, int action, int level, int flag) {
		int[][] n = Arrays.copyOf(levType, levType.length + 1);
		n[levType.length] = new int[] { percent, action, level, flag };
		levType = n;
	}
}
