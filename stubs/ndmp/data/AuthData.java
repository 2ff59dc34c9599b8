/*
 * Stand-in for the schedule server's target record (ndmp.data.AuthData): a plain data class.
 * id names the device ("ip/name/uid" or a bare uid), pwd the objects of the job.
 */
package ndmp.data;

import java.io.Serializable;

public class AuthData implements Serializable {
	public String id;
	public String pwd;

	public AuthData(String id, String pwd) {
		this.id = id;
		this.pwd = pwd;
	}
}
