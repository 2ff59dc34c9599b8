/*
 * The modal rules page used by schedule dialogs. The caller creates it, may preset the start time
 * or call showRules, enables the prune control as needed, and calls setVisible. Afterwards it
 * reads isBackward, getScheduleRules and getPruneRule. The buttons all go through
 * button_actionPerformed: Add keeps the form's rule and stays open, and OK, Cancel and Previous
 * close the page. getRule turns the form into a Rule using period codes that stay the same whether
 * or not the minutely choice is shown.
 */
package veltevan.dialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

import ndmp.data.Rule;

import veltevan.MainFrame;

/**
 * The rules page of a new volume pair or snapshot schedule, or of a stored snapshot schedule
 * (showRules): collects one or more rules (Add keeps the rule being entered, OK keeps it and
 * closes) and the prune rule (images kept, type 3).
 */
public class NewRuleDialogVM extends JDialog {
	MainFrame parent;
	/**
	 * True only when the settings value supportScheVCInMin is "true"; it decides whether the
	 * period list starts with a minutely choice.
	 */
	boolean minutely;
	/**
	 * Set on every button press other than Add, and true only after Previous.
	 */
	boolean backward = false;
	/**
	 * The rules kept so far, in the order they were added; the same rules are shown in listModel.
	 */
	ArrayList rules = new ArrayList();
	DefaultListModel listModel = new DefaultListModel();
	JTextField txt_name = new JTextField();
	JComboBox cbx_type = new JComboBox();
	JComboBox cbx_period = new JComboBox();
	/**
	 * The typed count used by minute and hour periods.
	 */
	JTextField txt_everytime = new JTextField("1");
	JSpinner spin_ontime = new JSpinner(new SpinnerDateModel());
	JSpinner spin_to_time = new JSpinner(new SpinnerDateModel());
	JSpinner spin_keep;
	JLabel jLabPrunePolicy = new JLabel();
	JLabel jLabNode = new JLabel();

	public NewRuleDialogVM(MainFrame parent_, String title, ArrayList<String> smpLabels, int maxSnapshotCountPerVolume) {
		super(parent_.desk, title, true);
		parent = parent_;
		minutely = parent.getSets("supportScheVCInMin").equals("true");
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleOnce"));
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleInterval"));
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleRepeatedly"));
		// With minutely on, the period indexes are 0 minute, 1 hour, 2 day, 3 week and 4 month.
		// Without it, hourly is index 0, and getRule adds 1 so the codes stay the same.
		if (minutely)
			cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMinutely"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleHourly"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleDaily"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleWeekly"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMonthly"));
		spin_ontime.setEditor(new JSpinner.DateEditor(spin_ontime, "yyyy/MM/dd HH:mm"));
		spin_to_time.setEditor(new JSpinner.DateEditor(spin_to_time, "yyyy/MM/dd HH:mm"));
		// The keep count starts at the volume maximum, or at 1 when that is below 1, and takes any
		// value from 1 up.
		spin_keep = new JSpinner(new SpinnerNumberModel(Math.max(1, maxSnapshotCountPerVolume), 1, Integer.MAX_VALUE, 1));
		jLabPrunePolicy.setText(parent.getProperty("snapshotSchedule_rulePrunePolicy") + ":");
		jLabNode.setText(parent.getProperty("configDSSMP_node") + ":");

		JPanel every = new JPanel(new GridLayout(1, 2));
		every.add(txt_everytime);
		every.add(cbx_period);
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 2));
		form.add(jLabNode);
		// The node label lists the callers' labels separated by commas.
		form.add(new JLabel(String.join(", ", smpLabels)));
		form.add(new JLabel(parent.getProperty("snapshotSchedule_ruleName")));
		form.add(txt_name);
		form.add(new JLabel(parent.getProperty("snapshotSchedule_ruleSelectType")));
		form.add(cbx_type);
		form.add(new JLabel(parent.getProperty("snapshotSchedule_ruleSelPeriod")));
		form.add(every);
		form.add(new JLabel(parent.getProperty("snapshotSchedule_ruleStartOn")));
		form.add(spin_ontime);
		form.add(new JLabel(parent.getProperty("snapshotSchedule_ruleTo")));
		form.add(spin_to_time);
		form.add(jLabPrunePolicy);
		form.add(spin_keep);

		JPanel buttons = new JPanel();
		buttons.add(button(parent.getProperty("snapshotSchedule_rulePre"), "back"));
		buttons.add(button("Add", "add"));
		buttons.add(button("OK", "ok"));
		buttons.add(button(parent.getProperty("snapshotSchedule_ruleCancel"), "cancel"));
		getContentPane().add(form, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JList(listModel)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The prune control stays disabled until the caller enables it, either directly or through
		// showRules.
		setPruneFunctionEnabled(false);
		pack();
		setLocationRelativeTo(null);
	}

	JButton button(String text, String command) {
		JButton but = new JButton(text);
		but.setActionCommand(command);
		but.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_actionPerformed(e.getActionCommand());
			}
		});
		return but;
	}

	void button_actionPerformed(String command) {
		// OK after Add keeps the rules added when no new name was entered
		if (command.equals("add") || command.equals("ok") && (rules.isEmpty() || txt_name.getText().trim().length() > 0)) {
			Rule rul = getRule();
			rules.add(rul);
			listModel.addElement(rul);
			txt_name.setText("");
		}
		// Cancel empties the list; callers take an empty list to mean there is nothing to store.
		if (command.equals("cancel")) {
			rules.clear();
		}
		// Previous keeps the rules but flags backward, so callers return to their earlier page.
		backward = command.equals("back");
		if (!command.equals("add")) {
			setVisible(false);
		}
	}

	/**
	 * The rule entered, encoded as RuleDialogVM does: minute and hour periods keep the typed count,
	 * the others take it from the start time (minutes past midnight, day of week, day of month).
	 */
	Rule getRule() {
		// The type index follows the combo order: 0 once, 1 interval, 2 repeatedly.
		int type = cbx_type.getSelectedIndex();
		// Period codes: 0 minute, 1 hour, 2 day, 3 week, 4 month.
		int period = minutely ? cbx_period.getSelectedIndex() : cbx_period.getSelectedIndex() + 1;
		Calendar c = Calendar.getInstance();
		c.setTime((Date) spin_ontime.getValue());
		int every = 0;
		if (period < 2) {
			try {
				// Text that is not a number leaves the count at 0.
				every = Integer.parseInt(txt_everytime.getText().trim());
			} catch (NumberFormatException e) {}
		}
		else {
			// A day period takes minutes past midnight, so 13:30 gives 810. A week period takes
			// Calendar's day of week, where Sunday is 1, and a month period takes the day of the
			// month, such as 15.
			every = period == 2 ? c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
					: c.get(period == 3 ? Calendar.DAY_OF_WEEK : Calendar.DAY_OF_MONTH);
		}
		// The full start time in milliseconds goes into the rule whatever its type.
		long on = c.getTimeInMillis();
		// Only the interval type carries its from and to times; the other types get 0 for both.
		return new Rule(txt_name.getText().trim(), type, period, every,
				type == 1 ? on : 0, type == 1 ? ((Date) spin_to_time.getValue()).getTime() : 0, on);
	}

	/**
	 * Shows stored rules: the first in the form (as getRule reads it), the others kept in the list,
	 * and the count of the prune rule, whose control is enabled only when there is one.
	 */
	public void showRules(ArrayList stored, Rule prune) {
		// stored must hold at least one rule; its first rule fills the form.
		Rule r = (Rule) stored.get(0);
		txt_name.setText(r.name);
		cbx_type.setSelectedIndex(r.type);
		// Reverses getRule's index shift, so a stored period code selects the same choice.
		cbx_period.setSelectedIndex(minutely ? r.period : r.period - 1);
		// For day, week and month periods getRule works this count out again from the start time,
		// so the typed value only matters for minute and hour periods.
		txt_everytime.setText(String.valueOf(r.every_time));
		spin_ontime.setValue(new Date(r.on_time));
		if (r.type == 1)
			spin_to_time.setValue(new Date(r.interval_to_time));
		// The other rules are kept at once and listed, but the first rule is not kept. It returns
		// only when OK or Add takes the form's rule, which is then appended last. If OK is pressed
		// with the name cleared while the other rules remain, the form's rule is not added.
		for (int i = 1; i < stored.size(); i++) {
			rules.add(stored.get(i));
			listModel.addElement(stored.get(i));
		}
		// With no prune rule the keep count keeps its starting value, and the control is disabled.
		if (prune != null)
			spin_keep.setValue(prune.every_time);
		setPruneFunctionEnabled(prune != null);
	}

	public void setPruneFunctionEnabled(boolean flag) {
		jLabPrunePolicy.setEnabled(flag);
		spin_keep.setEnabled(flag);
	}

	public boolean isBackward() {
		return backward;
	}

	public ArrayList<Rule> getScheduleRules() {
		return rules;
	}

	public Rule getPruneRule() {
		// The prune rule takes its name from the first kept rule, or "" when there is none; it has
		// type 3 and carries the keep count. A keep count of 10 gives Rule(name, 3, 0, 10, 0, 0,
		// 0).
		return new Rule(rules.isEmpty() ? "" : ((Rule) rules.get(0)).name, 3, 0, (Integer) spin_keep.getValue(), 0, 0, 0);
	}
}
