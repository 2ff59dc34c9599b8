/*
 * Unit tests of ScheduleThread. One test starts the thread against a Fixture and waits for a
 * stored schedule to be picked up and then dropped. The other three use a bare
 * ScheduleThread(null), which gets no server, and either fill its schedules list or call the
 * static nextDue directly, with no device involved.
 */
package wellano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static wellano.Fixture.rule;
import static wellano.Fixture.schedule;
import static wellano.ScheduleThread.TYPE_STARTSYNC;
import static wellano.ScheduleThread.TYPE_TAKESI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ndmp.DataServer;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.junit.Test;

/** The start of the service, its group queries, volume lock and due times. */
public class ScheduleThreadTest {
	@Test(timeout = 20000)
	public void startsAndPicksUpStoredSchedules() throws Exception {
		Fixture f = new Fixture();
		Schedule s = f.store(TYPE_TAKESI, 5, 1, rule(0, 0, 0));
		f.server.scheduleThread.start();
		while (!f.log.toString().contains("running with 1 schedules"))
			Thread.sleep(50);
		// Deleting through DataServer while the thread runs must empty its list; the timeout turns
		// a miss into a failure.
		new DataServer().IFT_SCHEDULE_DEL(new ArrayList<Schedule>(Arrays.asList(s)));
		while (!f.server.scheduleThread.schedules.isEmpty())
			Thread.sleep(50);
		f.server.scheduleThread.interrupt();
	}

	@Test
	public void groupQueriesLeaveOutTheTriggeringSchedule() {
		ScheduleThread st = new ScheduleThread(null);
		Schedule b = schedule(TYPE_STARTSYNC, "", 1, rule(0, 0, 0)), then = schedule("THENSPLIT", "", 1, rule(0, 0, 0));
		Schedule snap = schedule(TYPE_TAKESI, 5, 3, rule(0, 0, 0)), prune = schedule(TYPE_TAKESI, 5, 3, rule(3, 0, 2));
		// Each group holds one more schedule of the queried kind ahead of the expected one, and
		// each query returns only the later ones; in the same way set 5 has three schedules but a
		// count of 2.
		st.schedules.addAll(Arrays.asList(schedule(TYPE_STARTSYNC, "", 1, rule(0, 0, 0)), b, then,
				schedule(TYPE_STARTSYNC, "", 2, rule(0, 0, 0)), schedule(TYPE_TAKESI, 5, 3, rule(0, 0, 0)), snap, prune));
		assertEquals(Arrays.asList(b), st.getMultiMirrorSchedules(1, TYPE_STARTSYNC));
		assertEquals(Arrays.asList(then), st.getMirrorThenSchedules(1));
		assertEquals(Arrays.asList(snap), st.getMultiCreateSchedules(3));
		assertEquals(Arrays.asList(prune), st.getPruneSchedules(3));
		assertEquals(2, st.getScheduleCountByBASID(5));
	}

	@Test(timeout = 5000)
	public void volumeLockIsReentrantAndMakesOthersWait() throws Exception {
		final ScheduleThread st = new ScheduleThread(null);
		final int[] ids = { 5, 0 }, tags = { 1, 0 };
		final SnapshotHandle a = new SnapshotHandle(null), b = new SnapshotHandle(null);
		st.lockLockVol(ids, tags, a, "a");
		st.lockLockVol(ids, tags, a, "a");
		// b takes id 0 at once although a's list holds id 0 too, so an id of 0 makes nobody wait.
		st.lockLockVol(new int[] { 0 }, new int[] { 0 }, b, "b");
		Thread t = new Thread(() -> st.lockLockVol(ids, tags, b, "b"));
		t.start();
		t.join(300);
		assertTrue(t.isAlive());
		// One unlock frees both of a's locks, after which b gets "5/1".
		st.unLockLockVol(ids, tags, a, "a");
		t.join();
		assertSame(b, st.lockVols.get("5/1"));
	}

	static long at(int day, int hour, int minute) {
		return new GregorianCalendar(2030, Calendar.JANUARY, day, hour, minute).getTimeInMillis();
	}

	/** the next time after `after` of a rule that starts on the 15th at 10:00, interval from the 16th 0:00 to 12:00 */
	static long due(int type, int period, int every, long after) {
		// After the type, period and every come the interval start, the interval end and the
		// rule's start.
		Rule r = new Rule("r", type, period, every, at(16, 0, 0), at(16, 12, 0), at(15, 10, 0));
		return ScheduleThread.nextDue(schedule(TYPE_TAKESI, 5, 1, r), after);
	}

	@Test
	public void dueTimes() {
		assertEquals(at(15, 10, 0), due(0, 0, 0, at(15, 9, 0)));
		// Due times lie strictly after `after`: a one-off rule asked at its own start has none,
		// which is 0.
		assertEquals(0, due(0, 0, 0, at(15, 10, 0)));
		assertEquals(at(15, 10, 0), due(2, 0, 5, at(15, 9, 0)));
		assertEquals(at(15, 10, 5), due(2, 0, 5, at(15, 10, 1)));
		assertEquals(at(15, 12, 0), due(2, 1, 2, at(15, 10, 0)));
		// Period 1 counts hours (the line above gives 10:00 plus 2 h). Period 2 reads every as
		// minutes into the day, so 810 is 13:30, which has already passed at 14:00 on the 15th,
		// giving the 16th.
		assertEquals(at(16, 13, 30), due(2, 2, 810, at(15, 14, 0)));
		int friday = new GregorianCalendar(2030, Calendar.JANUARY, 18).get(Calendar.DAY_OF_WEEK);
		assertEquals(at(18, 10, 0), due(2, 3, friday, at(15, 10, 0)));
		assertEquals(at(20, 10, 0), due(2, 4, 20, at(15, 10, 0)));
		// Type 1 runs every hour inside the interval, from its start at 0:00 on the 16th up to its
		// end, and after the end there is no due time.
		assertEquals(at(16, 0, 0), due(1, 1, 1, at(15, 10, 0)));
		assertEquals(at(16, 12, 0), due(1, 1, 1, at(16, 11, 30)));
		assertEquals(0, due(1, 1, 1, at(16, 12, 0)));
		assertEquals(0, due(3, 0, 2, at(15, 9, 0)));
	}
}
