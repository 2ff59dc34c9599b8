/*
 * Polls the schedule store once a second and starts each schedule that fell due during the second
 * just passed on its own thread. There runJob hands it to a new SnapshotHandle chosen by bu_type.
 * The same instance also serves those handles while they run: the group queries return companion,
 * THEN and prune schedules from the list that load read last. lockLockVol and unLockLockVol guard
 * volumes shared by concurrent jobs through lockVols, under this object's monitor.
 */
package wellano;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import autoraidclass.Device;
import ndmp.DataServer;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * The scheduler of the service. It loads the schedules from the schedule store, runs each due one
 * through a new SnapshotHandle on a thread of its own, and answers the handle's group queries and
 * volume lock. The schedules of a group with the same bu_type run as one job, started by the first
 * of them (the triggering one). THEN* companions and prune schedules (only rules of type 3 or 4) are read by
 * the jobs and never run by themselves.
 */
public class ScheduleThread extends Thread {
	static Logger log = Logger.getLogger("ndmp_log");

	public static final String TYPE_STARTSYNC = "STARTSYNC";
	public static final String TYPE_STARTSPLIT = "STARTSPLIT";
	public static final String TYPE_VOLCOPY = "VOLUMECOPY";
	public static final String TYPE_STARTSYNCA = "STARTASYNC";
	public static final String TYPE_STARTSYNCASNAP = "STARTASYNCSNAP";
	/** take a snapshot in a BAS (pwd = BAS uid) */
	public static final String TYPE_TAKESI = "TAKESI";
	/** set a migrating pool's priority (pwd = SAS uid) */
	public static final String TYPE_SASMIGRATE = "SASMIGRATE";
	/** tier every volume of a pool (pwd = SAS uid) */
	public static final String TYPE_SASTIERMIGRATE = "SASTIERMIGRATE";
	/** tier one volume (pwd = "sas+bas+bas") */
	public static final String TYPE_BATTIERMIGRATE = "BATTIERMIGRATE";

	Server server;
	ArrayList<Schedule> schedules = new ArrayList<Schedule>();
	/** locked volumes ("id/tag") and their owners */
	HashMap<String, SnapshotHandle> lockVols = new HashMap<String, SnapshotHandle>();

	public ScheduleThread(Server server) {
		super("ScheduleThread");
		this.server = server;
	}

	/** reads the schedule store; logs the schedules when they have changed */
	void load() {
		try {
			ArrayList<Schedule> l = DataServer.load();
			// The lists are compared as text, so reloading an unchanged store logs nothing. A
			// failed read leaves the previous list in place, and the loop keeps using it.
			if (!String.valueOf(l).equals(String.valueOf(schedules)))
				log.info("Schedules loaded: " + l);
			schedules = l;
		} catch (Exception e) {
			log.error("Schedule store not read", e);
		}
	}

	public void run() {
		load();
		log.info("Schedule service running with " + schedules.size() + " schedules");
		// Each pass checks the window after last and up to now, and the next pass starts at that
		// now, so a due time is seen by exactly one pass. last starts at startup, so times that
		// passed while the service was down are not caught up.
		long last = System.currentTimeMillis();
		while (true) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			load();
			long now = System.currentTimeMillis();
			for (Schedule s : schedules) {
				long t = nextDue(s, last);
				// Only the first running member of its group and bu_type starts a job, so
				// schedules sharing a group and type run as one job. THEN schedules never start a
				// job themselves.
				if (t != 0 && t <= now && !s.bu_type.startsWith("THEN") && members(s.group, s.bu_type).get(0) == s)
					new Thread(() -> runJob(s), "Job " + s.group).start();
			}
			last = now;
		}
	}

	/** runs the schedule's job; a failure is logged */
	void runJob(Schedule s) {
		log.info("Run schedule " + s);
		SnapshotHandle h = new SnapshotHandle(server);
		try {
			// TAKESI and the three migrate types each have their own handle method. Every other
			// bu_type, including STARTSYNC, STARTSPLIT, VOLUMECOPY and STARTASYNC, goes through
			// makeMirror, and only STARTASYNCSNAP prunes afterwards.
			if (s.bu_type.equals(TYPE_TAKESI))
				h.makeSnapshot2("agent", s);
			else if (s.bu_type.equals(TYPE_SASMIGRATE))
				h.makeSASMigrate("agent", s);
			else if (s.bu_type.equals(TYPE_SASTIERMIGRATE))
				h.makeSASTierMigrate("agent", s);
			else if (s.bu_type.equals(TYPE_BATTIERMIGRATE))
				h.makeBATTierMigrate("agent", s);
			else {
				h.makeMirror("agent", s);
				if (s.bu_type.equals(TYPE_STARTSYNCASNAP))
					pruneAsyncSnapshots(h);
			}
		} catch (Exception e) {
			log.error("Schedule " + s + " failed", e);
		} finally {
			// The handle is closed in finally so that a failed job still releases it; closeSnapCmd
			// runs before close.
			h.closeSnapCmd();
			h.close();
		}
	}

	/**
	 * Deletes, with SnapshotHandle.async_snapshot_close, the snapshot images of an async snapshot
	 * job (its tasks "side:batid", oldest first) that the group's prune rules no longer keep: those
	 * past the count of a type 3 rule, or older than the seconds of a type 4 rule.
	 */
	void pruneAsyncSnapshots(SnapshotHandle h) throws Exception {
		// Prune rules come from the group of the job's first schedule. Each schedule of the job
		// and each side (0 and 1) that has a snapshot BAS is pruned separately.
		ArrayList prunes = getPruneSchedules(h.schedules[0].group);
		for (int i = 0; i < h.schedules.length; i++)
			for (int side = 0; side < 2; side++) {
				if (h.mirror_snap_bas_id[i][side] == -1L)
					continue;
				// Side 1 uses the job's remote device when there is one; otherwise both sides read
				// the source device.
				Device dev = side == 1 && h.rDevice[i] != null ? h.rDevice[i] : h.getSetSourceDevice(h.sDevice[i], h.schedules[i]);
				// now is the device's own clock minus Device.BASETIME, the value from which a type
				// 4 rule subtracts each image's activation time.
				long now = ((Long) dev.getTime().get(0)) - Device.BASETIME;
				ArrayList images = new ArrayList(), old = new ArrayList();
				// A task names its side in its first character, so substring(2) yields the BAT id
				// after "0:" or "1:". Images keep the task order, oldest first.
				for (Object t : h.schedules[i].tasks)
					if (t.toString().startsWith(side + ":"))
						images.add(dev.getBATData_raw(h.mirror_snap_sas_id[i][side], h.mirror_snap_bas_id[i][side],
								Long.parseLong(t.toString().substring(2))));
				for (Object p : prunes)
					if (((Schedule) p).status != 4)
						for (Object o : ((Schedule) p).rules) {
							Rule r = (Rule) o;
							// A type 3 rule keeps the newest every_time images: with five images
							// and every_time 2, k = 0, 1 and 2 are marked. A type 4 rule marks an
							// image whose age reaches every_time, for example 7200 for two hours.
							// An image matched by several rules is listed only once.
							for (int k = 0; k < images.size(); k++)
								if ((r.type == 3 && k < images.size() - r.every_time
										|| r.type == 4 && now - Tool.getInt((byte[]) images.get(k), SnapshotHandle.BAT_DATA_ACTTIME, 4) >= r.every_time)
										&& !old.contains(images.get(k)))
									old.add(images.get(k));
						}
				if (!old.isEmpty())
					h.async_snapshot_close(old, side, i, dev);
			}
	}

	/**
	 * The first time after `after` (ms) at which a rule of the schedule is due, or 0 when none is.
	 * Once: on_time. Interval and repeatedly: from on_time (and interval_from_time up to
	 * interval_to_time), every every_time minutes or hours, or each day at every_time minutes past
	 * midnight, or on weekday / day of month every_time at on_time's time of day.
	 */
	static long nextDue(Schedule s, long after) {
		long next = 0;
		for (Object o : s.rules) {
			Rule r = (Rule) o;
			// An interval rule (type 1) counts from the later of on_time and interval_from_time,
			// and the final check drops times past interval_to_time. A repeated rule (type 2)
			// counts from on_time and has no end.
			long from = r.type == 1 ? Math.max(r.on_time, r.interval_from_time) : r.on_time;
			// Starting from on_time makes a once rule (type 0) due only at on_time, and only while
			// on_time is still after `after`.
			long t = r.on_time;
			if (r.type == 1 || r.type == 2) {
				if (r.period < 2) {
					// An every_time of 0 is treated as 1. Example: period 0, every_time 15, from 0
					// and after 1,000,000 ms give a step of 900,000 and t = (1 + 1) × 900,000 =
					// 1,800,000, the first step past after. Before from is reached, from itself is
					// the due time.
					long step = Math.max(1, r.every_time) * (r.period == 0 ? 60000L : 3600000L);
					t = after < from ? from : from + ((after - from) / step + 1) * step;
				} else {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(r.on_time);
					// Period 2 reads every_time as minutes past midnight, so 90 gives 01:30.
					// Periods 3 and 4 take the time of day from on_time.
					int minute = r.period == 2 ? r.every_time : c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
					c.setTimeInMillis(Math.max(from, after));
					c.set(Calendar.HOUR_OF_DAY, minute / 60);
					c.set(Calendar.MINUTE, minute % 60);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					// The candidate moves forward a day at a time until it is after `after`, not
					// before from, and on the wanted weekday (Calendar.DAY_OF_WEEK, Sunday is 1)
					// or day of month. The 400-day cap ends the search even when no day matches.
					for (int i = 0; i < 400 && (c.getTimeInMillis() <= after || c.getTimeInMillis() < from
							|| r.period == 3 && c.get(Calendar.DAY_OF_WEEK) != r.every_time
							|| r.period == 4 && c.get(Calendar.DAY_OF_MONTH) != r.every_time); i++)
						c.add(Calendar.DAY_OF_MONTH, 1);
					t = c.getTimeInMillis();
				}
			} else if (r.type != 0)
				continue;
			// The earliest time over all rules wins. Rules of type 3 and 4 were skipped above, so
			// a schedule made only of them yields 0.
			if (t > after && (r.type != 1 || t <= r.interval_to_time) && (next == 0 || t < next))
				next = t;
		}
		return next;
	}

	/**
	 * Returns true when no rule has a type below 3, which includes a schedule with no rules at
	 * all.
	 */
	static boolean isPrune(Schedule s) {
		for (Object o : s.rules)
			if (((Rule) o).type < 3)
				return false;
		return true;
	}

	/** the group's schedules of this bu_type that run, the triggering one first */
	ArrayList<Schedule> members(long group, String bu_type) {
		// members keeps the store's order, so the triggering schedule is whichever running
		// schedule of that group and type the store lists first.
		ArrayList<Schedule> l = new ArrayList<Schedule>();
		for (Schedule s : schedules)
			if (s.group == group && s.bu_type.equals(bu_type) && !isPrune(s))
				l.add(s);
		return l;
	}

	private ArrayList others(long group, String bu_type) {
		// members builds a new list, so dropping its first entry leaves only the companions and
		// does not change schedules.
		ArrayList<Schedule> l = members(group, bu_type);
		if (!l.isEmpty())
			l.remove(0);
		return l;
	}

	public ArrayList getMultiMirrorSchedules(long group, String bu_type) {
		return others(group, bu_type);
	}

	public ArrayList getMultiCreateSchedules(long group) {
		return others(group, TYPE_TAKESI);
	}

	public ArrayList getPruneSchedules(long group) {
		ArrayList l = new ArrayList();
		for (Schedule s : schedules)
			if (s.group == group && isPrune(s))
				l.add(s);
		return l;
	}

	public ArrayList getMirrorThenSchedules(long group) {
		ArrayList l = new ArrayList();
		for (Schedule s : schedules)
			if (s.group == group && s.bu_type.startsWith("THEN"))
				l.add(s);
		return l;
	}

	public int getScheduleCountByBASID(long basId) {
		int n = 0;
		// Counts only running TAKESI schedules whose pwd holds this BAS uid as decimal text.
		for (Schedule s : schedules)
			if (s.bu_type.equals(TYPE_TAKESI) && !isPrune(s) && s.targetAuth.pwd.equals(String.valueOf(basId)))
				n++;
		return n;
	}

	/** waits until the owner holds every listed volume ((0,0) = none); the owner may lock again */
	public synchronized void lockLockVol(int[] ids, int[] tags, SnapshotHandle owner, String name) {
		// The check repeats after every wake-up, because notifyAll wakes all waiters and another
		// owner may have taken a volume first. Check and puts happen under this monitor, so
		// lockVols cannot change between them. An interrupt returns without locking anything.
		for (boolean free = false; !free;) {
			free = true;
			for (int i = 0; i < ids.length; i++) {
				SnapshotHandle o = lockVols.get(ids[i] + "/" + tags[i]);
				free &= o == null || o == owner;
			}
			if (!free)
				try {
					log.debug(name + " waits for its volumes");
					wait();
				} catch (InterruptedException e) {
					return;
				}
		}
		// (0,0) pairs are checked but never stored, so they neither block a caller nor are held by
		// one.
		for (int i = 0; i < ids.length; i++)
			if (ids[i] != 0 || tags[i] != 0)
				lockVols.put(ids[i] + "/" + tags[i], owner);
	}

	public synchronized void unLockLockVol(int[] ids, int[] tags, SnapshotHandle owner, String name) {
		// The two-argument remove deletes only entries held by this owner, so releasing cannot
		// free another handle's volume. notifyAll then lets waiting lockers check again.
		for (int i = 0; i < ids.length; i++)
			lockVols.remove(ids[i] + "/" + tags[i], owner);
		notifyAll();
	}
}
