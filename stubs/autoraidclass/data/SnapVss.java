/* Stand-in for the host agent's VSS shadow copy record (autoraidclass.data.SnapVss). */
package autoraidclass.data;

public class SnapVss {
	public String exposeName;
	long createTimeStamp;
	public String volume;

	public SnapVss(String volume, String exposeName, long createTimeStamp) {
		this.volume = volume;
		this.exposeName = exposeName;
		this.createTimeStamp = createTimeStamp;
	}

	public long getCreateTimeStamp() {
		return createTimeStamp;
	}
}
