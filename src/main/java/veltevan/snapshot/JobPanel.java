/*
 * Shows the name of a schedule's first rule inside a DayCell and shares that cell's mouse listener
 * and tooltip. beSelected recolors the panel from the frame's table colors and records it as the
 * pane's seljpan, which unSelectCellUnit clears.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ndmp.data.Rule;
import ndmp.data.Schedule;

import veltevan.MainFrame;

/**
 * A schedule in a day cell of the calendar, shown by its name. Its tooltip is the day's.
 */
public class JobPanel extends JPanel {
	Schedule job;
	DayCell cell;
	JobLabel label = new JobLabel();

	public JobPanel(Schedule job_, DayCell cell_) {
		super(new BorderLayout());
		job = job_;
		cell = cell_;
		label.setText(((Rule) job.rules.get(0)).name);
		add(label, BorderLayout.CENTER);
		// A non-null tooltip registers the panel with the tooltip manager, so the getToolTipText
		// override below is asked.
		setToolTipText("");
		// Clicks on the job go to the same listener as clicks on the cell.
		addMouseListener(cell.mouseListener);
		beSelected(false);
	}

	public String getToolTipText() {
		return cell.getToolTipText();
	}

	/** Deselecting leaves the pane's selected job, which the cell shows again when it redraws. */
	public void beSelected(boolean flag_) {
		MainFrame mf = cell.pane.parent;
		setBackground(flag_ ? mf.selectedBackground : mf.tableRowBackground);
		label.setForeground(flag_ ? mf.selectedForeground : mf.tableRowForeground);
		if (flag_) {
			cell.pane.seljpan = this;
		}
	}

	/** Clears the job selection of the whole pane. */
	public void unSelectCellUnit() {
		if (cell.pane.seljpan != null) {
			cell.pane.seljpan.beSelected(false);
			cell.pane.seljpan = null;
		}
	}

	public class JobLabel extends JLabel {
		/**
		 * Lets code that holds the label reach its JobPanel.
		 */
		JobPanel parent = JobPanel.this;
	}
}
