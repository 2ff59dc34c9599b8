/*
 * Numbers events in issue order, starting at 1, and writes each one to the ndmp_log logger.
 */
package wellano;

import org.apache.log4j.Logger;

/**
 * The schedule service's event manager: each event (code, text) goes to the service's log.
 */
public class EventManager {
	static Logger log = Logger.getLogger("ndmp_log");
	long lastId;

	/** logs the event and returns its id */
	public synchronized long issueEvent(int code, String text) {
		// The method is synchronized so two concurrent callers never receive the same id.
		lastId++;
		log.info("Event " + lastId + " code " + code + ": " + text);
		return lastId;
	}
}
