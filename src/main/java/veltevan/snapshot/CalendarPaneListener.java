/*
 * Declares a single callback that hands implementers the chosen Date.
 */
package veltevan.snapshot;

import java.util.Date;

/**
 * Told the date picked in a calendar.
 */
public interface CalendarPaneListener {
	void notifyDate(Date changedDate);
}
