/*
 * Stand-in for the schedule server's rule record (ndmp.data.Rule): a plain data class with the
 * fields and formats that the client and the schedule service use.
 */
package ndmp.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Rule implements Serializable {
	public static final SimpleDateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat FORMAT_WEEK = new SimpleDateFormat("EEEE", Locale.ENGLISH);
	public static final SimpleDateFormat FORMAT_DAY = new SimpleDateFormat("d");

	public String name;
	/** 0 once, 1 interval, 2 repeatedly; 3 keep a count, 4 keep by age (prune rules) */
	public int type;
	/** 0 minute, 1 hour, 2 day, 3 week, 4 month */
	public int period;
	public int every_time;
	public long interval_from_time;
	public long interval_to_time;
	public long on_time;

	public Rule(String name, int type, int period, int every_time, long interval_from_time,
			long interval_to_time, long on_time) {
		this.name = name;
		this.type = type;
		this.period = period;
		this.every_time = every_time;
		this.interval_from_time = interval_from_time;
		this.interval_to_time = interval_to_time;
		this.on_time = on_time;
	}

	public String toString() {
		return name;
	}
}
