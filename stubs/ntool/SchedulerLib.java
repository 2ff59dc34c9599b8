/*
 * Stand-in for the vendor's scheduling library (ntool.SchedulerLib): the client stages the async
 * volume-pair options and rules here, then setScheduleVM builds the schedules, one per pair in one
 * group (plus a prune schedule with keep-sync-point), and stores them in the data server.
 */
package ntool;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import autoraidclass.dataService.SMP;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import xdr.XdrException;

public class SchedulerLib {
	static final String[] UNITS = { "minute", "hour", "day", "week", "month" };
	static boolean periodicSync, keepSyncPoint;
	static Rule pruneRule;
	static ArrayList ruleList = new ArrayList();

	public static void setPeriodicSync(boolean b) {
		periodicSync = b;
	}

	public static void setKeepSyncPoint(boolean b) {
		keepSyncPoint = b;
	}

	public static void setPruneRule(Rule r) {
		pruneRule = r;
	}

	public static void setScheduleRuleList(ArrayList rules) {
		ruleList = rules;
	}

	/**
	 * Stores a STARTASYNC (STARTASYNCSNAP with keep-sync-point) schedule for each pair, with
	 * pwd "srcSMS+SMP[+ip/name/uid]" or "srcSMS+SMP+-1+dstBAS" ("+-1+ip/name/uid/dstBAS" for a remote
	 * destination). args[i] is {ip, name, uid, takeSIBas}, {takeSIBas} or {}.
	 */
	public static void setScheduleVM(DataServer ds, ArrayList smps, String[][] args, int reserved) throws XdrException {
		for (Object o : ruleList) {
			Rule r = (Rule) o;
			if (r.name.trim().length() == 0 || r.type < 0 || r.type > 2 || r.period < 0 || r.period > 4
					|| r.type != 0 && r.period < 2 && r.every_time <= 0
					|| r.type == 1 && r.interval_to_time <= r.interval_from_time)
				throw new XdrException(1245184, "invalid rule " + r.name);
		}
		String type = keepSyncPoint ? "STARTASYNCSNAP" : "STARTASYNC";
		long group = new Date().getTime();
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		for (int i = 0; i < smps.size(); i++) {
			SMP smp = (SMP) smps.get(i);
			String[] a = args[i];
			String pwd = smp.getSrcSMSUid() + "+" + smp.getSMPUid();
			String dev = a.length > 2 && !a[2].equals(String.valueOf(smp.device.uid)) ? a[0] + "/" + a[1] + "/" + a[2] : null;
			if (keepSyncPoint) {
				String bas = a.length == 0 || a[a.length - 1].length() == 0 ? "-1" : a[a.length - 1];
				pwd += "+-1+" + (dev == null ? bas : dev + "/" + bas);
			} else if (dev != null)
				pwd += "+" + dev;
			list.add(new Schedule(new ArrayList(ruleList), "", "", "", type, null, null,
					new AuthData(String.valueOf(smp.device.uid), pwd), false));
		}
		if (keepSyncPoint && pruneRule != null && !list.isEmpty()) {
			ArrayList p = new ArrayList();
			p.add(pruneRule);
			list.add(new Schedule(p, "", "", "", type, null, null, list.get(0).targetAuth, false));
		}
		for (Schedule s : list)
			s.group = group;
		ds.IFT_SCHEDULE_ADD(list);
	}

	/** the schedule's rules, one line each */
	public static String getScheduleDescription(Schedule s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuffer sb = new StringBuffer();
		for (Object o : s.rules) {
			Rule r = (Rule) o;
			if (sb.length() > 0)
				sb.append("<BR>");
			sb.append(r.name + ": ");
			if (r.type == 0)
				sb.append("once at " + f.format(new Date(r.on_time)));
			else if (r.type > 2)
				sb.append("keep " + r.every_time + (r.type == 3 ? " images" : " seconds"));
			else {
				sb.append("every ");
				if (r.period < 2)
					sb.append(r.every_time + " " + UNITS[r.period] + "(s)");
				else if (r.period == 2)
					sb.append("day at " + String.format("%02d:%02d", r.every_time / 60, r.every_time % 60));
				else if (r.period == 3)
					sb.append(new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[r.every_time] + " at " + Rule.FORMAT_HOUR.format(new Date(r.on_time)));
				else
					sb.append("month on day " + r.every_time);
				sb.append(" from " + f.format(new Date(r.type == 1 ? Math.max(r.on_time, r.interval_from_time) : r.on_time)));
				if (r.type == 1)
					sb.append(" to " + f.format(new Date(r.interval_to_time)));
			}
		}
		return sb.toString();
	}
}
