/*
 * Static helpers for the schedule tests. asyncPair builds a synced async pair on the client's
 * current device, store writes a schedule for such a pair through DataServer, and clearSchedules
 * deletes the file DataServer returns. jobsToday reads today's cell of a pane's calendar, and
 * onEdt runs a call on the Swing event thread and hands back its result.
 */
package veltevan.snapshot;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import autoraidclass.Device;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import veltevan.DeviceState;
import veltevan.MainFrame;

/** Test helpers of the schedule tests: an async pair of the client's device, stored schedules, the calendar. */
public class ScheduleFixture {
	/** a new async pair of the client's current device, in its first pool */
	public static SMP asyncPair(MainFrame mf) throws Exception {
		Device d = mf.getCurrentDevice().realDevice;
		// The device's first pool is reused, and a pool is made only when the device has none.
		SAS pool = d.all(SAS.class).isEmpty() ? DeviceState.pool(d, 0x2A3B4C01, 102400) : d.all(SAS.class).get(0);
		SMP smp = DeviceState.synced(DeviceState.pair(mf, DeviceState.volume(d, pool, 1024, "src"),
				DeviceState.volume(d, pool, 1024, "dst")), SMP.MODE_ASYNC, false);
		mf.getCurrentDevice().initDummySMP();
		return smp;
	}

	/** stores a schedule of the pair in the group with the rules */
	public static Schedule store(String buType, SMP smp, long group, Rule... rules) throws Exception {
		// The auth data joins the pair's source SMS uid and pair uid with "+"; srcSms 7 and uid 9
		// give "7+9".
		Schedule s = new Schedule(new ArrayList(Arrays.asList(rules)), "", "", "", buType, null, null,
				new AuthData("1", smp.srcSms + "+" + smp.uid), false);
		s.group = group;
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(s)));
		return s;
	}

	public static void clearSchedules() throws Exception {
		// deleteIfExists raises no error when no schedule file was written.
		Files.deleteIfExists(DataServer.file().toPath());
	}

	/** the jobs in today's cell of the pane's calendar */
	public static int jobsToday(ScheduleAgentPane p) {
		// The first cell whose day equals today's day of month gives the count; -1 means no cell
		// matched.
		for (DayCell[] row : p.calendarPane.cal_cells)
			for (DayCell c : row)
				if (c.getDay() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					return c.panJobs.size();
		return -1;
	}

	/** the result of the call on the event thread */
	public static <T> T onEdt(final Callable<T> c) throws Exception {
		// The one-element array lets the anonymous Runnable hand back its result, since it can
		// only use effectively final locals.
		final Object[] r = new Object[1];
		// invokeAndWait blocks until run has finished; a RuntimeException wrapping the call's
		// exception comes back wrapped in InvocationTargetException, and calling this from the
		// event thread itself throws an Error.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Unchecked cast: the caller's T must match what the Callable returned.
		return (T) r[0];
	}
}
