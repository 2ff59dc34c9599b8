/*
 * Builds snapshot schedules in two modal steps. showNew lists each virtual volume that has a
 * snapshot set; Next opens NewRuleDialogVM for the selected volumes, builds one schedule per
 * volume plus a prune schedule under one group stamp, and store sends them all in one call.
 * showSchedule reopens a stored schedule's rules together with its group's prune schedule, fixes
 * the order of the returned rules, and stores the same objects again. The list rows and sets stay
 * index-aligned, and store refuses an empty rule list or a keep count above the device maximum.
 */
package veltevan.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import tool.Tool;

import veltevan.MainFrame;

import xdr.XdrException;

/**
 * The take-snapshot schedule dialog: the volumes that have a snapshot set, then their rules and
 * prune rule in NewRuleDialogVM. It stores a TAKESI schedule per volume (pwd the uid of its snapshot
 * set) in one group with the prune schedule of the group, as the schedule service runs them. On a
 * stored TAKESI schedule it opens NewRuleDialogVM on its rules and stores the changed ones in place.
 */
public class SnapshotScheduleDialog extends JDialog {
	MainFrame parent;
	Device dev;
	/**
	 * The start day preset on the rules page of a new schedule.
	 */
	Date day;
	/** the snapshot sets of the listed volumes */
	ArrayList<Long> sets = new ArrayList<Long>();
	DefaultListModel listModel = new DefaultListModel();
	JList listVolumes = new JList(listModel);

	public SnapshotScheduleDialog(MainFrame parent_) {
		super(parent_.desk, parent_.getProperty("snapshotSchedule_titleTakeSI"), true);
		parent = parent_;
		dev = parent.getCurrentDevice().realDevice;
		JButton butNext = new JButton(parent.getProperty("snapshotSchedule_ruleNext"));
		butNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				butNext_actionPerformed();
			}
		});
		JButton butCancel = new JButton(parent.getProperty("snapshotSchedule_ruleCancel"));
		butCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(butNext);
		buttons.add(butCancel);
		getContentPane().add(new JLabel(parent.getProperty("configSnapshot_LVGroup") + ":"), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(listVolumes), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	static String label(BAT vv) {
		return vv.getName() + " (" + vv.getBATIdString() + ")";
	}

	/** Opens on the volumes that have a snapshot set, for a new schedule starting on the day. */
	public void showNew(Date day_) {
		day = day_;
		// The device's pools, sets and volumes are refreshed before the list is built.
		dev.initAllSASAndBASAndBAT();
		for (BAT vv : dev.all(BAT.class)) {
			BAS set = dev.getBASForSnapshotByVVUid(vv.uid);
			// Only virtual volumes that have a snapshot set are listed, each together with its
			// set.
			if (vv.isVirtualVolume() && set != null) {
				sets.add(set.uid);
				listModel.addElement(label(vv));
			}
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Takes the rules of the selected volumes; Previous goes back to the volumes. */
	void butNext_actionPerformed() {
		int[] sel = listVolumes.getSelectedIndices();
		// With nothing selected the dialog stays open and nothing happens.
		if (sel.length == 0) return;
		// This dialog is hidden before the rules page opens, and shown again only when Previous is
		// chosen.
		setVisible(false);
		ArrayList<String> labels = new ArrayList<String>();
		for (int i : sel) labels.add((String) listModel.get(i));
		NewRuleDialogVM rules = rulesDialog(labels);
		rules.spin_ontime.setValue(day);
		rules.setPruneFunctionEnabled(true);
		// The rules page is modal, so everything after this line runs once it has closed.
		rules.setVisible(true);
		if (rules.isBackward()) {
			// Previous reopens the volume list, keeping its selection, and nothing is stored.
			setVisible(true);
			return;
		}
		// One timestamp marks every schedule from this Next as one group; showSchedule later finds
		// the prune schedule by this group value.
		long group = new Date().getTime();
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		// One schedule per selected volume, in selection order, each naming that volume's set.
		for (int i : sel) list.add(schedule(sets.get(i), group));
		// The prune schedule is one more TAKESI schedule, on the first selected volume's set;
		// store replaces its rules with the single prune rule.
		store(rules, list, schedule(sets.get(sel[0]), group));
	}

	Schedule schedule(long set, long group) {
		// The target id is the device uid as a string, which DummyDevice.updateSchedules matches
		// when it reads the schedules back; the pwd is the set uid.
		Schedule s = new Schedule(null, "", "", "", "TAKESI", null, null,
				new AuthData(String.valueOf(dev.uid), String.valueOf(set)), false);
		s.group = group;
		return s;
	}

	/** Opens the rules of a stored TAKESI schedule and the keep-count prune rule of its group; OK changes them in place. */
	public void showSchedule(Schedule sch) {
		Schedule prune = null;
		// The prune schedule is one in the same group, with the same type, whose first rule has
		// type 3. When several match, the last one wins.
		for (Schedule s : (Iterable<Schedule>) parent.getCurrentDevice().schedules)
			if (s.group == sch.group && s.bu_type.equals(sch.bu_type) && ((Rule) s.rules.get(0)).type == 3)
				prune = s;
		ArrayList<String> labels = new ArrayList<String>();
		// The label comes from the own virtual volume of the set named by the schedule's pwd.
		labels.add(label(dev.getBASObject(Long.parseLong(sch.targetAuth.pwd)).getOwnVirtualVolume()));
		NewRuleDialogVM rules = rulesDialog(labels);
		// With no prune schedule the prune control stays disabled, and store skips the keep-count
		// check.
		rules.showRules(sch.rules, prune == null ? null : (Rule) prune.rules.get(0));
		rules.setVisible(true);
		// the rule of the form, appended after the others on OK, goes back to the first place
		ArrayList<Rule> l = rules.getScheduleRules();
		// For stored [r0,r1,r2] the page keeps r1 and r2, and OK appends the form's rule, giving
		// [r1,r2,r0']. The sizes match and the last rule is new, so it moves to the front:
		// [r0',r1,r2]. When the size differs, as after Cancel or an extra Add, the order is left
		// as it is.
		if (l.size() == sch.rules.size() && l.get(l.size() - 1) != sch.rules.get(l.size() - 1))
			l.add(0, l.remove(l.size() - 1));
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		list.add(sch);
		// The same Schedule objects go back to store, which replaces their rules.
		store(rules, list, prune);
	}

	NewRuleDialogVM rulesDialog(ArrayList<String> labels) {
		// The device's maximum images per volume sets the starting keep count.
		NewRuleDialogVM rules = new NewRuleDialogVM(parent, getTitle(), labels, dev.maxSnapshotCountPerVolume());
		rules.jLabNode.setText(parent.getProperty("configSnapshot_LVGroup") + ":");
		return rules;
	}

	/**
	 * Gives the schedules the rules entered and the prune schedule, if any, the prune rule, and
	 * stores them. Nothing is stored when the rules page was left without rules or more images are
	 * to be kept than a volume can have.
	 */
	void store(NewRuleDialogVM rules, ArrayList<Schedule> list, Schedule prune) {
		// Previous, Cancel, or an OK that kept no rule ends here with nothing changed.
		if (rules.isBackward() || rules.getScheduleRules().isEmpty()) return;
		// For example, with a maximum of 32 and a keep count of 40, the error shows with #MAX_SI#
		// replaced by 32 and nothing is stored.
		if (prune != null && rules.getPruneRule().every_time > dev.maxSnapshotCountPerVolume()) {
			parent.msg.showMessageDialog(parent.getProperty("message_smallThanMax").replaceAll("#MAX_SI#", String.valueOf(dev.maxSnapshotCountPerVolume())),
					parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Each schedule gets its own copy of the list, though all copies share the same Rule
		// objects.
		for (Schedule s : list) s.rules = new ArrayList(rules.getScheduleRules());
		if (prune != null) {
			prune.rules = new ArrayList();
			prune.rules.add(rules.getPruneRule());
			// The prune schedule goes last, so a single add call sends every schedule together.
			list.add(prune);
		}
		try {
			// On failure the error is logged and shown, but the Schedule objects keep the rules
			// set above.
			parent.getCurrentDevice().dataServer.IFT_SCHEDULE_ADD(list);
		}
		catch (XdrException e) {
			Tool.printDebugMsg(e);
			parent.msg.showMessageDialog(parent.getProperty("SnapshotSchedule_Msg_AddScheduleTakeSIFail"),
					parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
