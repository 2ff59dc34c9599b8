/*
 * Starts the schedule service: main builds a Server, whose fields create the event manager and a
 * ScheduleThread tied to this server, and then starts that thread.
 */
package wellano;

import org.apache.log4j.Logger;

/**
 * The schedule service: its event manager and the schedule thread that runs the stored schedules.
 */
public class Server {
	static Logger log = Logger.getLogger("ndmp_log");

	EventManager evtMgr = new EventManager();
	ScheduleThread scheduleThread = new ScheduleThread(this);

	/** publishes an event that evtMgr has issued */
	public void issueNewEvent(long eventId) {
		// Publishing an event only writes its id to the log.
		log.info("New event " + eventId);
	}

	public static void main(String[] args) {
		new Server().scheduleThread.start();
	}
}
