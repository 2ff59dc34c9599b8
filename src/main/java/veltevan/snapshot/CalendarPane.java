/*
 * Lays a 6 by 7 grid of DayCells over a non-editable JTable, which supplies the weekday header and
 * the cell rectangles. The month arrows shift the shared calendar and call fill(), which renumbers
 * the cells for that month. getJobPanels turns the device's schedules into JobPanels for one
 * cell's day, and fires() tests each rule against that day from midnight to the next midnight.
 * selCell and seljpan hold the selected cell and job, and fill() drops the job selection.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

import ndmp.data.Rule;
import ndmp.data.Schedule;

import veltevan.MainFrame;

/**
 * A month of the current device's schedules: a grid table_cal of DayCells (Sunday first), each
 * holding a JobPanel per main schedule that fires on that day, with the previous and next month
 * buttons above it.
 */
public class CalendarPane extends JPanel {
	MainFrame parent;
	/**
	 * Holds the shown month; fill() ignores its day of month, and getJobPanels replaces it with
	 * the cell's day.
	 */
	Calendar calendar = Calendar.getInstance();
	DayCell selCell;
	JobPanel seljpan;
	/**
	 * Six rows of seven always suffice: a 31-day month starting on Saturday ends at index 6 + 30 =
	 * 36, inside the 42 cells.
	 */
	DayCell[][] cal_cells = new DayCell[6][7];
	JTable table_cal;
	JLabel labMonth = new JLabel("", JLabel.CENTER);
	JPopupMenu mpopSchedule = new JPopupMenu();
	ScheduleAgentPane_menuItem_rules_actionAdapter menuItem_sches_action;
	JMenuItem mitemNewSchedule = new JMenuItem("New Snapshot Schedule");
	JMenuItem mitemNewVCSchedule = new JMenuItem("New Volume Pair Schedule");

	public CalendarPane(MainFrame parent_) {
		super(new BorderLayout());
		parent = parent_;
		menuItem_sches_action = new ScheduleAgentPane_menuItem_rules_actionAdapter(parent);
		mitemNewSchedule.addActionListener(menuItem_sches_action);
		mitemNewVCSchedule.addActionListener(menuItem_sches_action);
		for (int i = 0; i < 42; i++) {
			// Cell i sits at row i / 7, column i % 7, and each cell is given its own mouse
			// listener.
			cal_cells[i / 7][i % 7] = new DayCell(0, this, i / 7, i % 7);
			cal_cells[i / 7][i % 7].addMouseListener(cal_cells[i / 7][i % 7].mouseListener);
		}
		String[] names = new String[7];
		// getShortWeekdays has an unused entry at index 0 and Sunday to Saturday at 1 to 7, so
		// copying from 1 gives Sunday-first column names that match fill()'s offset.
		System.arraycopy(new DateFormatSymbols().getShortWeekdays(), 1, names, 0, 7);
		// The cells lie over the table's cells; the table gives the grid, its header and the cell at a point.
		table_cal = new JTable(new DefaultTableModel(names, 6) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		}) {
			// Re-places every DayCell over its table cell whenever the table lays out, so resizing
			// keeps the cells aligned with the grid.
			public void doLayout() {
				super.doLayout();
				for (int i = 0; i < 42; i++) {
					cal_cells[i / 7][i % 7].setBounds(getCellRect(i / 7, i % 7, false));
				}
			}
		};
		table_cal.setRowHeight(90);
		table_cal.setCellSelectionEnabled(true);
		// Moving a column would separate the header from the cells, whose places come from the
		// fixed column index.
		table_cal.getTableHeader().setReorderingAllowed(false);
		for (int i = 0; i < 42; i++) {
			table_cal.add(cal_cells[i / 7][i % 7]);
		}
		JPanel top = new JPanel(new BorderLayout());
		top.add(monthButton("<", -1), BorderLayout.WEST);
		top.add(labMonth, BorderLayout.CENTER);
		top.add(monthButton(">", 1), BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(table_cal), BorderLayout.CENTER);
		fill();
	}

	JButton monthButton(String text, final int step) {
		JButton but = new JButton(text);
		but.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected cell is deselected because after paging it shows a different day.
				if (selCell != null) {
					selCell.beSelected(false);
				}
				// Calendar.add clamps the day, e.g. January 31 plus one month gives the last day
				// of February.
				calendar.add(Calendar.MONTH, step);
				fill();
			}
		});
		return but;
	}

	/** Sets the days of the shown month into the cells, with their jobs. */
	void fill() {
		seljpan = null;
		// Works on a copy so the shown calendar keeps its day.
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Column of day 1, with 0 for Sunday: a month starting on Wednesday (DAY_OF_WEEK 4) gives
		// first = 3, so cells 0 to 2 get day 0 and cell 3 gets day 1.
		int first = c.get(Calendar.DAY_OF_WEEK) - 1;
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar now = Calendar.getInstance();
		boolean thisMonth = now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.MONTH) == c.get(Calendar.MONTH);
		for (int i = 0; i < 42; i++) {
			int day = i - first + 1;
			DayCell cell = cal_cells[i / 7][i % 7];
			// Day 0 marks a cell outside the month, before day 1 or after the last day.
			cell.setDay(day >= 1 && day <= days ? day : 0);
			// Only the cell of today's date, and only in the current month, gets the today style.
			cell.setStyle(thisMonth && day == now.get(Calendar.DAY_OF_MONTH));
			// an empty cell keeps the tooltip of its last day, so only days get one
			if (cell.getDay() > 0) {
				ToolTipManager.sharedInstance().registerComponent(cell);
			}
			else {
				ToolTipManager.sharedInstance().unregisterComponent(cell);
			}
		}
		// The title uses the default locale's month name.
		labMonth.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
	}

	/** A JobPanel for each main schedule (no THEN* companion, no prune schedule) of the cell's day. */
	Vector getJobPanels(DayCell cell) {
		Vector v = new Vector();
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, cell.getDay());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// d0 is midnight of the cell's day and c, advanced by one day, gives the next midnight, so
		// the window is exactly that day.
		long d0 = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 1);
		for (Schedule s : (Iterable<Schedule>) parent.getCurrentDevice().schedules) {
			if (s.bu_type.startsWith("THEN") || ((Rule) s.rules.get(0)).type > 2) {
				continue;
			}
			for (Object r : s.rules) {
				// One firing rule is enough; break keeps each schedule to a single JobPanel per
				// day.
				if (fires((Rule) r, d0, c.getTimeInMillis())) {
					v.add(new JobPanel(s, cell));
					break;
				}
			}
		}
		return v;
	}

	/**
	 * Whether the rule fires in [d0, d1): once at on_time; interval and repeatedly from on_time (and
	 * interval_from_time up to interval_to_time) every every_time minutes or hours, each day at
	 * every_time minutes past midnight, or on weekday / day of month every_time at on_time's time.
	 */
	static boolean fires(Rule r, long d0, long d1) {
		// Type 0 fires once, inside the window or not at all.
		if (r.type == 0) {
			return r.on_time >= d0 && r.on_time < d1;
		}
		// Type 1 starts at the later of on_time and interval_from_time; the other types start at
		// on_time.
		long from = r.type == 1 ? Math.max(r.on_time, r.interval_from_time) : r.on_time;
		long t;
		if (r.period < 2) {
			// Period 0 steps in minutes and period 1 in hours, with every_time below 1 taken as 1.
			long step = Math.max(1, r.every_time) * (r.period == 0 ? 60000L : 3600000L);
			// t is the first firing at or after d0: with from = 0, step = 3600000 and d0 =
			// 5400000, (5400000 + 3599999) / 3600000 = 2, so t = 7200000.
			t = d0 <= from ? from : from + (d0 - from + step - 1) / step * step;
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(r.on_time);
			// Period 2 reads every_time as minutes past midnight; periods 3 and 4 take the hour
			// and minute of on_time.
			int minute = r.period == 2 ? r.every_time : c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			c.setTimeInMillis(d0);
			// Weekly rules compare every_time with DAY_OF_WEEK (1 = Sunday) and monthly ones with
			// the day of month; on any other day they never fire.
			if (r.period == 3 && c.get(Calendar.DAY_OF_WEEK) != r.every_time
					|| r.period == 4 && c.get(Calendar.DAY_OF_MONTH) != r.every_time) {
				return false;
			}
			c.set(Calendar.HOUR_OF_DAY, minute / 60);
			c.set(Calendar.MINUTE, minute % 60);
			t = c.getTimeInMillis();
		}
		// The firing must also be at or after the start and before the window's end, and for type
		// 1 no later than interval_to_time.
		return t >= from && t < d1 && (r.type != 1 || t <= r.interval_to_time);
	}
}
