package veltevan.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veltevan.snapshot.ScheduleFixture.onEdt;
import static veltevan.snapshot.ScheduleFixture.store;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.dataService.SMP;
import ndmp.DataServer;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import veltevan.DeviceState;
import veltevan.MainFrame;
import veltevan.TestClient;

/** The schedule calendar of the client and its menu (issue 4, jobs 1 and 2). */
public class CalendarTest {
	static SMP smp;
	static MainFrame mf;
	static CalendarPane pane;
	Schedule job;

	@BeforeClass
	public static void start() throws Exception {
		mf = DeviceState.client();
		smp = ScheduleFixture.asyncPair(mf);
		pane = mf.scheduleAgentPane.calendarPane;
	}

	/** a once schedule at 23:00 today with a companion and a prune schedule in its group, shown */
	@Before
	public void storeJob() throws Exception {
		ScheduleFixture.clearSchedules();
		job = store("STARTASYNC", smp, 7, new Rule("nightly", 0, 0, 0, 0, 0, at(0, 23)));
		store("THENSPLIT", smp, 7, new Rule("nightly", 0, 0, 0, 0, 0, 0));
		store("STARTASYNC", smp, 7, new Rule("keep", 3, 0, 5, 0, 0, 0));
		onEdt(() -> {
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
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static DayCell today() {
		for (int i = 0; i < 42; i++)
			if (pane.cal_cells[i / 7][i % 7].getDay() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
				return pane.cal_cells[i / 7][i % 7];
		throw new AssertionError("no cell for today");
	}

	/** right-clicks the job of today and returns the menu item with the text */
	static JMenuItem menu(String text) throws Exception {
		final JobPanel jp = (JobPanel) today().panJobs.get(0);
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
		assertTrue(cell.getToolTipText(), cell.getToolTipText().startsWith("<html>Scheduling Once\nStart on "));
		assertEquals(cell.getToolTipText(), jp.getToolTipText());
		assertTrue(onEdt(() -> jp.isShowing()));
		for (int i = 0; i < 42; i++)
			if (pane.cal_cells[i / 7][i % 7] != cell)
				assertEquals(0, pane.cal_cells[i / 7][i % 7].panJobs.size());
	}

	static void click(final Component c, final int button) throws Exception {
		onEdt(() -> {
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
		assertEquals(2, pane.mpopSchedule.getComponentCount());
		JobPanel jp = (JobPanel) cell.panJobs.get(0);
		click(jp, MouseEvent.BUTTON1);
		assertEquals(jp, pane.seljpan);
		assertEquals(mf.selectedBackground, jp.getBackground());
	}

	@Test
	public void menuShowsTheItemsTheLicenceAllows() throws Exception {
		JMenuItem delete = menu("Delete");
		assertTrue(delete.isEnabled());
		assertFalse(menu("Edit").isEnabled());
		assertFalse(pane.mitemNewSchedule.isEnabled());
		assertFalse(pane.mitemNewVCSchedule.isEnabled());
		assertTrue(pane.mpopSchedule.isVisible());
	}

	@Test
	public void editOpensTheDialogOnTheJob() throws Exception {
		final JMenuItem edit = menu("Edit");
		// behind the licence check: the item's action as if it were enabled
		SwingUtilities.invokeLater(() -> DeviceState.click(edit));
		DeviceState.until(() -> mf.scheduleAgentPane.ruleDialog.isShowing());
		assertEquals("nightly", onEdt(() -> ((JTextField) TestClient.find(mf.scheduleAgentPane.ruleDialog.getContentPane(), JTextField.class)).getText()));
	}

	@Test
	public void deleteRemovesTheScheduleAndItsGroup() throws Exception {
		List<String> asked = TestClient.answer(JOptionPane.YES_OPTION);
		final JMenuItem delete = menu("Delete");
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
}
