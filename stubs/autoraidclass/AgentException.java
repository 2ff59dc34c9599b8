/* Stand-in for the device client library's agent error (autoraidclass.AgentException). */
package autoraidclass;

public class AgentException extends Exception {
	public AgentException(String message) {
		super(message);
	}
}
