/*
 * Tests RuleDialogVM, the schedule dialog for volume pairs, and its rule descriptions, against a
 * client that has one async pair. Each test starts from an empty schedule store that has been
 * reloaded into the device, and afterwards removes the answerer and hides the dialog. Dialog work
 * runs through onEdt. Calls that show a dialog are posted with invokeLater and awaited with until,
 * and schedules are checked by reading DataServer.load directly.
 */
package veltevan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veltevan.TestClient.showing;
import static veltevan.snapshot.ScheduleFixture.onEdt;
import static veltevan.snapshot.ScheduleFixture.store;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import ntool.SchedulerLib;
import veltevan.DeviceState;
import veltevan.MainFrame;
import veltevan.TestClient;
import veltevan.snapshot.ScheduleFixture;

/** The async volume pair schedule dialog (issue 4, jobs 3 to 5) and the rule encodings. */
public class RuleDialogVMTest {
	static SMP smp;
	static MainFrame mf;
	static RuleDialogVM dlg;

	@BeforeClass
	public static void start() throws Exception {
		mf = DeviceState.client();
		smp = ScheduleFixture.asyncPair(mf);
		dlg = mf.scheduleAgentPane.ruleDialog;
	}

	@Before
	public void clear() throws Exception {
		// The store is cleared and the device reloads its schedules, so no test sees another
		// test's schedules.
		ScheduleFixture.clearSchedules();
		mf.getCurrentDevice().updateSchedules();
	}

	@After
	public void stop() throws Exception {
		TestClient.stop();
		onEdt(() -> {
			dlg.setVisible(false);
			return null;
		});
	}

	/**
	 * Midnight of the current day in local time, used as the start of the daily rules and as the
	 * base of the description times.
	 */
	static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** opens showNew, picks the pair, and on the rules page enters a daily rule from today 00:00 with the name */
	static void newSchedule(final String name, final boolean takeSI) throws Exception {
		// The show is posted rather than run through onEdt, and the wait needs the single pair row
		// to be listed before the row is selected.
		SwingUtilities.invokeLater(() -> dlg.showNew("", new Date(), 0));
		DeviceState.until(() -> dlg.isShowing() && dlg.getJTableMirrorPair().getRowCount() == 1);
		onEdt(() -> {
			dlg.checkBoxTakeSI.setSelected(takeSI);
			dlg.getJTableMirrorPair().setRowSelectionInterval(0, 0);
			return null;
		});
		// Next opens the rules page, a NewRuleDialogVM, which is then found among the showing
		// windows.
		SwingUtilities.invokeLater(() -> dlg.butNext.doClick());
		DeviceState.until(() -> showing(NewRuleDialogVM.class) != null);
		final NewRuleDialogVM rules = showing(NewRuleDialogVM.class);
		onEdt(() -> {
			rules.txt_name.setText(name);
			// Type index 2 with the daily period gives a repeating rule, read back as type 2 and
			// period 2; the keep count of 5 becomes the prune rule's every_time.
			rules.cbx_type.setSelectedIndex(2);
			rules.cbx_period.setSelectedItem(mf.getProperty("snapshotSchedule_ruleDaily"));
			rules.spin_ontime.setValue(new Date(today()));
			rules.spin_keep.setValue(5);
			rules.button_actionPerformed("ok");
			return null;
		});
	}

	@Test
	public void newAsyncScheduleIsStoredAndShown() throws Exception {
		newSchedule("daily", true);
		// Two schedules are expected, the main one and its prune companion in the same group, and
		// the calendar must show the job once the progress message is gone.
		DeviceState.until(() -> DataServer.load().size() == 2 && ScheduleFixture.jobsToday(mf.scheduleAgentPane) == 1
				&& !mf.getProgressMessage().isVisible());
		ArrayList<Schedule> l = DataServer.load();
		assertEquals(2, l.size());
		Schedule main = l.get(0), prune = l.get(1);
		assertEquals("STARTASYNCSNAP", main.bu_type);
		assertEquals("1", main.targetAuth.id);
		// The pair is encoded in the target's pwd as srcSms+uid+-1+-1, with id 1.
		assertEquals(smp.srcSms + "+" + smp.uid + "+-1+-1", main.targetAuth.pwd);
		Rule r = (Rule) main.rules.get(0);
		assertEquals("daily", r.name);
		assertEquals(2, r.type);
		assertEquals(2, r.period);
		// A daily rule keeps its time as minutes past midnight, so 00:00 stores 0; 13:30 gives 810
		// in the description tests.
		assertEquals(0, r.every_time);
		assertEquals(main.group, prune.group);
		assertEquals(3, ((Rule) prune.rules.get(0)).type);
		assertEquals(5, ((Rule) prune.rules.get(0)).every_time);
		// Saving also marks the pair object's attribute with VolMirror_Async.
		assertEquals("VolMirror_Async", mf.getCurrentDevice().realDevice.getSMPObject(smp.uid).attr(dataServiceCode.virtualObjAttribute[20]));
		assertEquals("daily: every day at 00:00 from " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00",
				SchedulerLib.getScheduleDescription(main));
		// the calendar shows the main schedule on today, not the prune schedule
		assertEquals(1, ScheduleFixture.jobsToday(mf.scheduleAgentPane));
	}

	@Test
	public void invalidNewRuleShowsItsMessageAndStoresNothing() throws Exception {
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// An empty rule name is refused with the invalid-rule message, and nothing is stored.
		newSchedule("", false);
		DeviceState.until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("snapshotSchedule_ruleInvalidRule"), msgs.get(0));
		assertEquals(0, DataServer.load().size());
	}

	/** stores a sync schedule with a "split at once" companion and opens it in the dialog */
	Schedule openStored() throws Exception {
		// Group 11 ties the main schedule to its THENSPLIT companion, whose rule is all zeros.
		final Schedule main = store("STARTSYNC", smp, 11, new Rule("hourly", 2, 1, 2, 0, 0, today()));
		store("THENSPLIT", smp, 11, new Rule("hourly", 0, 0, 0, 0, 0, 0));
		mf.getCurrentDevice().updateSchedules();
		SwingUtilities.invokeLater(() -> dlg.showSchedule(main, 0));
		DeviceState.until(() -> dlg.isShowing());
		return main;
	}

	/** the stored schedules of the group */
	static ArrayList<Schedule> group(long g) throws Exception {
		ArrayList<Schedule> l = new ArrayList<Schedule>();
		for (Schedule s : DataServer.load())
			if (s.group == g)
				l.add(s);
		return l;
	}

	@Test
	public void editAndDeleteKeepTheCompanionInStep() throws Exception {
		Schedule main = openStored();
		assertEquals("hourly", onEdt(() -> dlg.txt_name.getText()));
		assertEquals(2, (int) onEdt(() -> dlg.cbx_todoType.getSelectedIndex()));
		onEdt(() -> {
			dlg.txt_name.setText("renamed");
			// Index 3 keeps the companion but rewrites it: after the save it is still THENSPLIT,
			// now with every_time -1.
			dlg.cbx_todoType.setSelectedIndex(3);
			dlg.but_create.doClick();
			return null;
		});
		ArrayList<Schedule> l = group(11);
		assertEquals(2, l.size());
		// The main schedule keeps its uid, so the edit replaced it in place and added nothing.
		assertEquals(main.uid, l.get(0).uid);
		assertEquals("renamed", ((Rule) l.get(0).rules.get(0)).name);
		assertEquals("THENSPLIT", l.get(1).bu_type);
		assertEquals(-1, ((Rule) l.get(1).rules.get(0)).every_time);

		// no split: the companion goes
		SwingUtilities.invokeLater(() -> dlg.showSchedule(main, 0));
		DeviceState.until(() -> dlg.isShowing());
		assertEquals(3, (int) onEdt(() -> dlg.cbx_todoType.getSelectedIndex()));
		onEdt(() -> {
			// Index 0, no split, removes the companion from the group.
			dlg.cbx_todoType.setSelectedIndex(0);
			dlg.but_create.doClick();
			return null;
		});
		assertEquals(1, group(11).size());

		// delete: the whole group goes
		store("THENSPLIT", smp, 11, new Rule("renamed", 0, 0, 0, 0, 0, 0));
		mf.getCurrentDevice().updateSchedules();
		SwingUtilities.invokeLater(() -> dlg.showSchedule(main, 0));
		DeviceState.until(() -> dlg.isShowing());
		List<String> asked = TestClient.answer(JOptionPane.YES_OPTION);
		onEdt(() -> {
			dlg.but_delete.doClick();
			return null;
		});
		// Exactly one confirmation is shown and answered YES; then the store is empty and the
		// dialog is closed.
		assertEquals(1, asked.size());
		assertEquals(0, DataServer.load().size());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void scheduleOfAPairNoLongerOnTheDeviceOpensAndSavesNothing() throws Exception {
		openStored();
		onEdt(() -> {
			dlg.setVisible(false);
			return null;
		});
		// pwd names uid+1, a pair that is not on the device, and group 12 keeps it apart from
		// group 11.
		final Schedule orphan = new Schedule(new ArrayList(Arrays.asList(new Rule("orphan", 2, 1, 2, 0, 0, today()))), "", "", "",
				"STARTSYNC", null, null, new AuthData("1", smp.srcSms + "+" + (smp.uid + 1)), false);
		orphan.group = 12;
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(orphan)));
		mf.getCurrentDevice().updateSchedules();
		final Throwable[] thrown = new Throwable[1];
		// A RuntimeException from showSchedule is caught on the event thread and passed back, so
		// the wait ends in either case.
		SwingUtilities.invokeLater(() -> {
			try {
				dlg.showSchedule(orphan, 0);
			} catch (RuntimeException x) {
				thrown[0] = x;
			}
		});
		DeviceState.until(() -> dlg.isShowing() || thrown[0] != null);
		assertNull(thrown[0]);
		// The store's string form before and after Save must match, and the dialog must stay open.
		String before = String.valueOf(DataServer.load());
		onEdt(() -> {
			dlg.but_create.doClick();
			return null;
		});
		assertEquals(before, String.valueOf(DataServer.load()));
		assertTrue(dlg.isShowing());
	}

	@Test
	public void languageChangeKeepsEachActionOrderLabel() throws Exception {
		RuleDialogVM d = onEdt(() -> {
			// A fresh dialog; setText applies the labels again, as a language change would.
			RuleDialogVM r = new RuleDialogVM(mf);
			r.setText();
			return r;
		});
		assertEquals(mf.getProperty("snapshotSchedule_ruleSyncThenSplit"), d.syncThenSplit.getText());
		assertEquals(mf.getProperty("snapshotSchedule_ruleSplitThenSync"), d.splitThenSync.getText());
	}

	/** clicks Save and returns the message it shows; the store must be unchanged */
	String save() throws Exception {
		String before = String.valueOf(DataServer.load());
		// Each save installs its own answerer and removes it afterwards, so exactly one message
		// per click is expected.
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		onEdt(() -> {
			dlg.but_create.doClick();
			return null;
		});
		TestClient.stop();
		assertEquals(before, String.valueOf(DataServer.load()));
		assertTrue(dlg.isShowing());
		assertEquals(1, msgs.size());
		return msgs.get(0);
	}

	@Test
	public void emptyNameAndInvalidTimesShowTheirMessage() throws Exception {
		openStored();
		onEdt(() -> {
			// A name of one space is refused the same as an empty one.
			dlg.txt_name.setText(" ");
			return null;
		});
		assertEquals(mf.getProperty("snapshotSchedule_ruleInputRuleName"), save());
		onEdt(() -> {
			dlg.txt_name.setText("hourly");
			// An every-time of 0 is refused with the set-error message.
			dlg.txt_everytime.setText("0");
			return null;
		});
		assertEquals(mf.getProperty("snapshotSchedule_ruleSetError"), save());
		onEdt(() -> {
			// Type 1 with equal from and to times gives an interval with no length.
			dlg.cbx_type.setSelectedIndex(1);
			dlg.spin_from_time.setValue(new Date(today()));
			dlg.spin_to_time.setValue(new Date(today()));
			return null;
		});
		assertEquals(mf.getProperty("snapshotSchedule_ruleInvalidRule"), save());
		onEdt(() -> {
			dlg.cbx_type.setSelectedIndex(0);
			// Action order 1 reads a split time from jTextFieldTodo; the non-numeric x is echoed
			// after the message.
			dlg.cbx_todoType.setSelectedIndex(1);
			dlg.jTextFieldTodo.setText("x");
			return null;
		});
		assertEquals(mf.getProperty("snapshotSchedule_ruleInvalidSplitTimeValue") + " x", save());
	}

	/** sets supportScheVCInMin and returns its old value */
	static String minutely(String value) throws Exception {
		// Reflection reaches MainFrame's static sets Properties; setProperty returns the previous
		// value, which the caller puts back.
		Field f = MainFrame.class.getDeclaredField("sets");
		f.setAccessible(true);
		return (String) ((Properties) f.get(null)).setProperty("supportScheVCInMin", value);
	}

	@Test
	public void ruleDescriptionsForEachPeriod() throws Exception {
		RuleDialogVM d = new RuleDialogVM(mf);
		// 13:30 today: 13 × 3600000 plus 30 × 60000 ms after midnight.
		long on = today() + 13 * 3600000L + 30 * 60000L;
		assertTrue(d.getRuleDescription(new Rule("r", 0, 0, 0, 0, 0, on)).startsWith("Scheduling Once\nStart on "));
		assertTrue(d.getRuleDescription(new Rule("r", 1, 1, 2, on, on + 3600000, on)).contains("Interval\nFrom : "));
		// Periods 0 to 4 are minute, hour, day, week and month. With minute support a daily 810 is
		// shown as is, weekly 4 is Wednesday counting Sunday as 1 as Calendar does, and monthly
		// takes an ordinal suffix, 3rd or 11th.
		String[] ends = { "Every 5 Minute", "Every 5 Hour", "Every Day at 810", "Every Week on Wednesday", "Every Month on 3rd" };
		int[] every = { 5, 5, 810, 4, 3 };
		for (int p = 0; p < 5; p++)
			assertTrue(ends[p], d.getRuleDescription(new Rule("r", 2, p, every[p], 0, 0, on)).endsWith(ends[p]));
		assertTrue(d.getRuleDescription(new Rule("r", 2, 4, 11, 0, 0, on)).endsWith("Every Month on 11th"));
	}

	@Test
	public void periodIndexShiftsWithoutMinutes() throws Exception {
		long on = today() + 13 * 3600000L + 30 * 60000L;
		for (final boolean minutes : new boolean[] { true, false }) {
			// The test runs once with minute support and once without; the old setting is restored
			// in finally.
			String old = minutely(String.valueOf(minutes));
			try {
				final RuleDialogVM d = onEdt(() -> new RuleDialogVM(mf));
				// Without minute support the period list loses an item, going from 5 to 4.
				assertEquals(minutes ? 5 : 4, d.cbx_period.getItemCount());
				// A weekly rule with every_time 0 must stay period 3 after showEdit and apply, and
				// its every_time becomes the weekday of the start time.
				final Rule weekly = new Rule("w", 2, 3, 0, 0, 0, on);
				Rule saved = onEdt(() -> {
					d.tabmodRules.addRow(new Object[] { weekly });
					d.showEdit(weekly);
					d.but_apply_actionPerformed(null);
					return (Rule) d.tabmodRules.getValueAt(0, 0);
				});
				assertEquals(mf.getProperty("snapshotSchedule_ruleWeekly"), d.cbx_period.getSelectedItem());
				assertEquals(3, saved.period);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(on);
				assertEquals(c.get(Calendar.DAY_OF_WEEK), saved.every_time);
				// a daily rule is described by its minutes past midnight, or by its time without minute support
				String daily = d.getRuleDescription(new Rule("r", 2, 2, 810, 0, 0, on));
				assertTrue(daily, daily.endsWith(minutes ? "Every Day at 810" : "Everyday at 13:30"));
				assertEquals(minutes, d.getRuleDescription(new Rule("r", 2, 0, 5, 0, 0, on)).endsWith("Every 5 Minute"));
			} finally {
				minutely(old);
			}
		}
	}
}
