/*
 * Tests CalendarPane, the month calendar of the schedule agent pane, with its day cells, job
 * panels and popup menu, and also its static fires test. Two async pairs are made once. Before
 * each test the store is cleared and group 7 is stored: a once job at 23:00 today, its THENSPLIT
 * companion and a prune rule. The calendar is then reset to now and refreshed. Clicks are
 * synthetic mouse events sent on the event thread, and actions behind the licence run through
 * DeviceState.click as if their item were enabled.
 */
package veltevan.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veltevan.TestClient.showing;
import static veltevan.snapshot.ScheduleFixture.onEdt;
import static veltevan.snapshot.ScheduleFixture.store;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import ndmp.DataServer;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import veltevan.DeviceState;
import veltevan.MainFrame;
import veltevan.TestClient;
import veltevan.dialog.NewRuleDialogVM;
import veltevan.dialog.SnapshotScheduleDialog;

/** The schedule calendar of the client and its menu (issue 4, jobs 1 and 2; issue 12). */
public class CalendarTest {
	static SMP smp, smp2;
	static MainFrame mf;
	static CalendarPane pane;
	/**
	 * The main schedule of group 7, stored again before each test.
	 */
	Schedule job;

	@BeforeClass
	public static void start() throws Exception {
		mf = DeviceState.client();
		smp = ScheduleFixture.asyncPair(mf);
		smp2 = ScheduleFixture.asyncPair(mf);
		pane = mf.scheduleAgentPane.calendarPane;
	}

	/** a once schedule at 23:00 today with a companion and a prune schedule in its group, shown */
	@Before
	public void storeJob() throws Exception {
		ScheduleFixture.clearSchedules();
		job = store("STARTASYNC", smp, 7, new Rule("nightly", 0, 0, 0, 0, 0, at(0, 23)));
		store("THENSPLIT", smp, 7, new Rule("nightly", 0, 0, 0, 0, 0, 0));
		// Type 3 marks the prune rule, which keeps 5.
		store("STARTASYNC", smp, 7, new Rule("keep", 3, 0, 5, 0, 0, 0));
		onEdt(() -> {
			// The calendar is reset to the current date because one test moves it to December.
			pane.calendar = Calendar.getInstance();
			mf.scheduleAgentPane.refresh();
			return null;
		});
	}

	@After
	public void stop() throws Exception {
		TestClient.stop();
		onEdt(() -> {
			pane.mpopSchedule.setVisible(false);
			mf.scheduleAgentPane.ruleDialog.setVisible(false);
			return null;
		});
	}

	/** today plus days, at the hour */
	static long at(int days, int hour) {
		// Calendar arithmetic in local time, so at(1, 0) is the next midnight even across a month
		// end.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * The grid is 6 rows of 7 cells, searched in row order for the cell whose day matches today's
	 * day of month.
	 */
	static DayCell today() {
		for (int i = 0; i < 42; i++)
			if (pane.cal_cells[i / 7][i % 7].getDay() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
				return pane.cal_cells[i / 7][i % 7];
		throw new AssertionError("no cell for today");
	}

	/** right-clicks today's job of the index and returns the menu item with the text */
	static JMenuItem menu(int job, String text) throws Exception {
		// The job index counts into today's panJobs, in the cell's own order.
		final JobPanel jp = onEdt(() -> (JobPanel) today().panJobs.get(job));
		// The right click opens mpopSchedule, whose items are then matched by their exact text.
		click(jp, MouseEvent.BUTTON3);
		return onEdt(() -> {
			for (Component c : pane.mpopSchedule.getComponents())
				if (text.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			return null;
		});
	}

	@Test
	public void showsTheMainScheduleOnItsDayWithItsTooltip() throws Exception {
		DayCell cell = today();
		assertEquals(1, cell.panJobs.size());
		JobPanel jp = (JobPanel) cell.panJobs.get(0);
		assertEquals(job.uid, jp.job.uid);
		assertEquals("nightly", jp.label.getText());
		// The tooltip is the rule description wrapped in html, and the job panel shows the same
		// tooltip as its cell.
		assertTrue(cell.getToolTipText(), cell.getToolTipText().startsWith("<html>Scheduling Once\nStart on "));
		assertEquals(cell.getToolTipText(), jp.getToolTipText());
		assertTrue(onEdt(() -> jp.isShowing()));
		// Every other of the 42 cells must be empty, so neither the companion nor the prune rule
		// is shown anywhere.
		for (int i = 0; i < 42; i++)
			if (pane.cal_cells[i / 7][i % 7] != cell)
				assertEquals(0, pane.cal_cells[i / 7][i % 7].panJobs.size());
	}

	static void click(final Component c, final int button) throws Exception {
		onEdt(() -> {
			// A single click at 5,5 with the given button, dispatched straight to the component.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, button));
			return null;
		});
	}

	@Test
	public void clicksSelectTheDayAndTheJob() throws Exception {
		DayCell cell = today();
		click(cell, MouseEvent.BUTTON1);
		assertEquals(cell, pane.selCell);
		click(cell, MouseEvent.BUTTON3);
		assertTrue(pane.mpopSchedule.isVisible());
		// A right click on the day itself gives a menu with two items.
		assertEquals(2, pane.mpopSchedule.getComponentCount());
		JobPanel jp = (JobPanel) cell.panJobs.get(0);
		click(jp, MouseEvent.BUTTON1);
		assertEquals(jp, pane.seljpan);
		assertEquals(mf.selectedBackground, jp.getBackground());
	}

	@Test
	public void menuShowsTheItemsTheLicenceAllows() throws Exception {
		// Delete is enabled while Edit and both new-schedule items are disabled by the licence,
		// and the popup stays open while its items are read.
		JMenuItem delete = menu(0, "Delete");
		assertTrue(delete.isEnabled());
		assertFalse(menu(0, "Edit").isEnabled());
		assertFalse(pane.mitemNewSchedule.isEnabled());
		assertFalse(pane.mitemNewVCSchedule.isEnabled());
		assertTrue(pane.mpopSchedule.isVisible());
	}

	/** the action of today's menu item with the text on the job of the index, behind the licence check: as if it were enabled */
	static void behindLicence(int job, String text) throws Exception {
		final JMenuItem item = menu(job, text);
		// Posted with invokeLater because the action opens a dialog that would hold up onEdt;
		// callers wait for that dialog.
		SwingUtilities.invokeLater(() -> DeviceState.click(item));
	}

	/** Edit of today's job of the index, a volume pair job */
	static void edit(int job) throws Exception {
		behindLicence(job, "Edit");
		DeviceState.until(() -> mf.scheduleAgentPane.ruleDialog.isShowing());
	}

	@Test
	public void editOpensTheDialogOnTheJob() throws Exception {
		edit(0);
		assertEquals("nightly", onEdt(() -> ((JTextField) TestClient.find(mf.scheduleAgentPane.ruleDialog.getContentPane(), JTextField.class)).getText()));
	}

	@Test
	public void deleteRemovesTheScheduleAndItsGroup() throws Exception {
		List<String> asked = TestClient.answer(JOptionPane.YES_OPTION);
		final JMenuItem delete = menu(0, "Delete");
		onEdt(() -> {
			delete.doClick();
			return null;
		});
		assertEquals(1, asked.size());
		assertEquals(0, DataServer.load().size());
		assertEquals(0, today().panJobs.size());
	}

	/** whether the rule fires on the day today plus n */
	static boolean on(Rule r, int n) {
		// A day is the span from its midnight to the next midnight.
		return CalendarPane.fires(r, at(n, 0), at(n + 1, 0));
	}

	@Test
	public void rulesFallOnTheirDays() {
		long d = at(0, 0), hour = 3600000L;
		// once: its day only
		assertTrue(on(new Rule("r", 0, 0, 0, 0, 0, d + hour), 0));
		assertFalse(on(new Rule("r", 0, 0, 0, 0, 0, d + hour), 1));
		// every 48 hours from today 01:00: every other day
		Rule hours = new Rule("r", 2, 1, 48, 0, 0, d + hour);
		assertFalse(on(hours, -1));
		assertTrue(on(hours, 0));
		assertFalse(on(hours, 1));
		assertTrue(on(hours, 2));
		// daily at 10:00 from today 11:00: from tomorrow on
		Rule daily = new Rule("r", 2, 2, 600, 0, 0, d + 11 * hour);
		assertFalse(on(daily, 0));
		assertTrue(on(daily, 1));
		assertTrue(on(daily, 30));
		// weekly on today's weekday, monthly on today's day of month
		Calendar c = Calendar.getInstance();
		// every_time takes Calendar's DAY_OF_WEEK, so a rule on today's weekday fires today and
		// seven days on.
		Rule weekly = new Rule("r", 2, 3, c.get(Calendar.DAY_OF_WEEK), 0, 0, d);
		assertTrue(on(weekly, 0));
		assertFalse(on(weekly, 1));
		assertTrue(on(weekly, 7));
		assertTrue(on(new Rule("r", 2, 4, c.get(Calendar.DAY_OF_MONTH), 0, 0, d), 0));
		assertFalse(on(new Rule("r", 2, 4, c.get(Calendar.DAY_OF_MONTH), 0, 0, d), 1));
		// interval: every 30 minutes up to tomorrow 00:01
		Rule interval = new Rule("r", 1, 0, 30, d, at(1, 0) + 60000, d);
		assertTrue(on(interval, 1));
		assertFalse(on(interval, 2));
	}

	@Test
	public void emptyDaysShowBlankAfterTheMonthButtons() throws Exception {
		// a job on every day
		store("STARTASYNC", smp, 8, new Rule("daily", 2, 2, 0, 0, 0, at(-400, 0)));
		onEdt(() -> {
			// December, so > moves into the next year and < comes back, crossing the year boundary
			// twice.
			pane.calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			mf.scheduleAgentPane.refresh();
			return null;
		});
		assertTrue(onEdt(() -> {
			for (String b : new String[] { ">", "<", "<", ">" })
				DeviceState.button(pane, b).doClick();
			// each empty cell holds nothing and is drawn again
			for (int i = 0; i < 42; i++) {
				DayCell c = pane.cal_cells[i / 7][i % 7];
				// A blank cell fails if it holds components, or if its centre was not marked dirty
				// for repainting.
				if (c.getDay() == 0 && (c.panCenter.getComponentCount() > 0
						|| RepaintManager.currentManager(c).getDirtyRegion(c.panCenter).isEmpty()))
					return false;
			}
			return true;
		}));
	}

	/**
	 * New Snapshot Schedule on today with the first two volumes listed, a once rule with the name at
	 * the clicked time and the prune rule's count, until it is stored and shown.
	 */
	static void newSnapshotSchedule(String name) throws Exception {
		behindLicence(0, "New Snapshot Schedule");
		DeviceState.until(() -> showing(SnapshotScheduleDialog.class) != null);
		final SnapshotScheduleDialog d = showing(SnapshotScheduleDialog.class);
		// Selecting the first two listed volumes gives the pair's source and destination.
		onEdt(() -> {
			((JList) TestClient.find(d.getContentPane(), JList.class)).setSelectionInterval(0, 1);
			return null;
		});
		SwingUtilities.invokeLater(() -> DeviceState.button(d.getContentPane(), mf.getProperty("snapshotSchedule_ruleNext")).doClick());
		DeviceState.until(() -> showing(NewRuleDialogVM.class) != null);
		rules(name);
		// Three new schedules join the three of group 7, and today's cell then shows three jobs.
		DeviceState.until(() -> DataServer.load().size() == 6 && today().panJobs.size() == 3);
	}

	/** sets the rule name on the showing rules page and clicks OK */
	static void rules(String name) throws Exception {
		final NewRuleDialogVM r = showing(NewRuleDialogVM.class);
		onEdt(() -> {
			((JTextField) TestClient.find(r.getContentPane(), JTextField.class)).setText(name);
			DeviceState.button(r.getContentPane(), "OK").doClick();
			return null;
		});
	}

	/** the uid of the snapshot set of the volume of the pair end */
	static String set(long sms) {
		Device d = mf.getCurrentDevice().realDevice;
		return String.valueOf(d.getBASForSnapshotByVVUid(d.getSMSObject(sms).mediaUid).uid);
	}

	@Test
	public void newSnapshotScheduleStoresATakeSIPerVolumeAndThePrune() throws Exception {
		newSnapshotSchedule("snap");
		List<Schedule> l = DataServer.load().subList(3, 6);
		// The schedules are a TAKESI for the source set, one for the destination set, then the
		// prune, whose pwd repeats the source set; all three share the first new schedule's group.
		String[] sets = { set(smp.srcSms), set(smp.dstSms), set(smp.srcSms) };
		for (int i = 0; i < 3; i++) {
			Schedule s = l.get(i);
			assertEquals("TAKESI 1 " + sets[i] + " " + l.get(0).group + " [snap]",
					s.bu_type + " " + s.targetAuth.id + " " + s.targetAuth.pwd + " " + s.group + " " + s.rules);
		}
		assertEquals(0, ((Rule) l.get(0).rules.get(0)).type);
		assertEquals(3, ((Rule) l.get(2).rules.get(0)).type);
		// The prune count is the device's maximum number of snapshots per volume.
		assertEquals(mf.getCurrentDevice().realDevice.maxSnapshotCountPerVolume(), ((Rule) l.get(2).rules.get(0)).every_time);
		assertEquals("snap", ((JobPanel) today().panJobs.get(2)).label.getText());
	}

	/** the stored schedules by uid */
	static TreeMap<Long, String> stored() throws Exception {
		TreeMap<Long, String> m = new TreeMap<Long, String>();
		for (Schedule s : DataServer.load())
			m.put(s.uid, s.toString());
		return m;
	}

	@Test
	public void editOfASnapshotScheduleChangesItsRulesInPlace() throws Exception {
		newSnapshotSchedule("snap");
		TreeMap<Long, String> before = stored();
		// Index 1 is a snapshot job, as the name read back in the edit dialog shows.
		long job = ((JobPanel) today().panJobs.get(1)).job.uid;
		behindLicence(1, "Edit");
		DeviceState.until(() -> showing(NewRuleDialogVM.class) != null);
		assertEquals("snap", onEdt(() -> ((JTextField) TestClient.find(showing(NewRuleDialogVM.class).getContentPane(), JTextField.class)).getText()));
		rules("renamed");
		DeviceState.until(() -> stored().get(job).contains("renamed"));
		// the job's rules and its group's prune rule, named after the first rule, change in place
		before.put(job, before.get(job).replace("snap", "renamed"));
		// The last key is the highest uid in the store.
		before.put(before.lastKey(), before.lastEntry().getValue().replace("snap", "renamed"));
		assertEquals(before, stored());
	}

	@Test
	public void editOfAnAsyncScheduleKeepsItsGroup() throws Exception {
		store("STARTASYNC", smp, 9, new Rule("pairs", 0, 0, 0, 0, 0, at(0, 22)));
		store("STARTASYNC", smp2, 9, new Rule("pairs", 0, 0, 0, 0, 0, at(0, 22)));
		store("STARTASYNC", smp, 9, new Rule("keep", 3, 0, 5, 0, 0, 0));
		onEdt(() -> {
			mf.scheduleAgentPane.refresh();
			return null;
		});
		// the dialog showed the nightly job's companion last
		edit(0);
		onEdt(() -> {
			mf.scheduleAgentPane.ruleDialog.setVisible(false);
			return null;
		});
		edit(1);
		// Saving with no change must leave every stored schedule as it was, its group included.
		TreeMap<Long, String> before = stored();
		onEdt(() -> {
			DeviceState.button(mf.scheduleAgentPane.ruleDialog.getContentPane(), mf.getProperty("snapshotSchedule_ruleSave")).doClick();
			return null;
		});
		assertEquals(before, stored());
	}

	@Test
	public void deleteClearsTheAsyncMarkOfItsOwnPairsOnly() throws Exception {
		store("STARTASYNC", smp2, 8, new Rule("other", 0, 0, 0, 0, 0, at(1, 23)));
		onEdt(() -> {
			mf.scheduleAgentPane.refresh();
			return null;
		});
		// Both pairs are marked async first; deleting group 7 must clear only smp's mark, because
		// smp2's job sits in group 8.
		for (SMP p : new SMP[] { smp, smp2 })
			DeviceState.now(p).setAttribute(dataServiceCode.virtualObjAttribute[20], "VolMirror_Async");
		TestClient.answer(JOptionPane.YES_OPTION);
		final JMenuItem delete = menu(0, "Delete");
		onEdt(() -> {
			delete.doClick();
			return null;
		});
		assertEquals("", DeviceState.now(smp).attr(dataServiceCode.virtualObjAttribute[20]));
		assertEquals("VolMirror_Async", DeviceState.now(smp2).attr(dataServiceCode.virtualObjAttribute[20]));
	}
}
