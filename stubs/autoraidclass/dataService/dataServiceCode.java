/* Stand-in for the device client library's data-service constants (autoraidclass.dataService.dataServiceCode). */
package autoraidclass.dataService;

public class dataServiceCode {
	/** Attribute keys of the data-service objects, by index. */
	public static final String[] virtualObjAttribute = new String[24];
	static {
		for (int i = 0; i < virtualObjAttribute.length; i++)
			virtualObjAttribute[i] = "VirtualAttribute" + i;
		virtualObjAttribute[4] = "PoolOfContainer";
		virtualObjAttribute[6] = "PoolOfVV";
		virtualObjAttribute[9] = "PairPurpose";
		virtualObjAttribute[11] = "SrcBASForAsync";
		virtualObjAttribute[15] = "TargetBASForAsync";
		virtualObjAttribute[16] = "TargetBASForTakeSI";
		virtualObjAttribute[18] = "SrcBATForAsync";
		virtualObjAttribute[19] = "TargetBATForAsync";
		virtualObjAttribute[20] = "AsyncSchedule";
		virtualObjAttribute[21] = "DstSubsystemUid";
		virtualObjAttribute[22] = "RemoteAssignOrigin";
		virtualObjAttribute[23] = "VVOfContainer";
	}

	/** Keys of the device's global attributes: [0] purge mode ("2" uses purge ids), [1] most activated images in a set. */
	public static final String[] GlobalAttribute = { "SnapshotPurgeMode", "MaxActivatedImagesPerSet" };

	public static final String[] priority = { "None", "High", "Medium High", "Normal", "Medium Low", "Low", "Lowest" };

	public enum EonstorDSAttribute {
		roleSwitchSyncTimes, VLvPartitionIndex, VLvIndex, VVForSC, SrcBASForVV;

		public String getAttributeKey() {
			return name();
		}
	}

	public enum TieringAttribute {
		VV_OPTIMAL_DISTRIBUTION, VV_MAX_TIER_SPACE;

		public String TieringAttribute() {
			return name();
		}
	}
}
