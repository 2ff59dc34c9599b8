/*
 * Stand-in for the schedule server's schedule record (ndmp.data.Schedule): a plain data class.
 */
package ndmp.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Schedule implements Serializable {
	public ArrayList rules;
	public String bu_type;
	public AuthData sourceAuth;
	public AuthData targetAuth;
	public long group;
	public long uid;
	public int status;
	public ArrayList tasks = new ArrayList();

	public Schedule(ArrayList rules, String host, String path, String options, String bu_type,
			AuthData sourceAuth, Object reserved, AuthData targetAuth, boolean disabled) {
		this.rules = rules;
		this.bu_type = bu_type;
		this.sourceAuth = sourceAuth;
		this.targetAuth = targetAuth;
	}

	public String toString() {
		return bu_type + " " + Long.toHexString(group) + " " + rules;
	}
}
