/*
 * One method, setText, that an implementing window runs to refill its labels; the interface keeps
 * no state.
 */
package veltevan;

/** A window that sets its texts from the client's strings. */
public interface SetTextCall {
	void setText();
}
