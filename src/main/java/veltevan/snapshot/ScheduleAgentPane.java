/*
 * Hosts one CalendarPane for the frame and sends the calendar's menu actions to the snapshot or
 * volume pair schedule dialogs, or to deletion. Each action then reloads the device's schedules
 * and refills the calendar. checkIfValidSche reloads the same list to find which of the given
 * schedules the device kept.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ndmp.data.Schedule;

import tool.Tool;

import veltevan.MainFrame;
import veltevan.dialog.RuleDialogVM;
import veltevan.dialog.SnapshotScheduleDialog;
import veltevan.tool.ToolLib;

/**
 * The schedule pane: a calendar of the current device's schedules, with the actions of its menu.
 */
public class ScheduleAgentPane extends JPanel {
	MainFrame parent;
	/** the volume pair schedule dialog, which also describes the rules for the tooltips */
	public RuleDialogVM ruleDialog;
	CalendarPane calendarPane;

	public ScheduleAgentPane(MainFrame parent_) {
		super(new BorderLayout());
		parent = parent_;
		// the day cells reach the rule dialog through the frame while they are built
		parent.scheduleAgentPane = this;
		// Created before calendarPane, since the cells read it while they are built.
		ruleDialog = new RuleDialogVM(parent);
		calendarPane = new CalendarPane(parent);
		add(calendarPane, BorderLayout.CENTER);
	}

	void updateSchedules() {
		try {
			parent.getCurrentDevice().updateSchedules();
		}
		catch (Exception e) {
			// A failed reload is only logged, and the calendar then shows the schedules already
			// held.
			Tool.printDebugMsg("update schedules", e);
		}
	}

	/** New snapshot or volume pair schedule, Edit or Delete of the calendar's menu; sch is the job, day the clicked day. */
	public void menuItem_sches_actionPerformed(ActionEvent e, Schedule sch, Date day) {
		String item = ((JMenuItem) e.getSource()).getText();
		// The two New items are matched by identity; Edit and Delete are matched by their text.
		if (e.getSource() == calendarPane.mitemNewVCSchedule) {
			ruleDialog.showNew("", day, 0);
		}
		else if (e.getSource() == calendarPane.mitemNewSchedule) {
			new SnapshotScheduleDialog(parent).showNew(day);
		}
		else if (item.equals("Edit") && ToolLib.isTakeSISche(parent, sch)) {
			// Edit opens the snapshot dialog for schedules that take snapshot images and the rule
			// dialog for all others.
			new SnapshotScheduleDialog(parent).showSchedule(sch);
		}
		else if (item.equals("Edit")) {
			ruleDialog.showSchedule(sch, 0);
		}
		else if (item.equals("Delete")) {
			// Any answer but Yes returns without deleting or refreshing.
			if (parent.msg.showConfirmDialog(parent.getProperty("snapshotSchedule_Msg_DelSche") + " ?",
					parent.getProperty("notificationDialogTitle_Question"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;
			ArrayList list = new ArrayList();
			list.add(sch);
			ToolLib.delSchedules(parent, list);
		}
		// Every other branch ends here.
		refresh();
	}

	/** Reloads the schedules and redraws the calendar. */
	public void refresh() {
		updateSchedules();
		calendarPane.fill();
	}

	/** Reloads the schedules and returns those of the list that were not stored (by uid). */
	public ArrayList checkIfValidSche(ArrayList<Schedule> list) {
		updateSchedules();
		// Starts from a copy of the whole list. Example: given uids 5 and 7, with 5 stored, only
		// the schedule of uid 7 is returned; an empty list returns an empty list.
		ArrayList notStored = new ArrayList(list);
		for (Schedule s : (Iterable<Schedule>) parent.getCurrentDevice().schedules) {
			for (Schedule n : list) {
				if (n.uid == s.uid) {
					notStored.remove(n);
				}
			}
		}
		return notStored;
	}
}
