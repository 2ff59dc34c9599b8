/*
 * Lists the pairs that ToolLib.isSMPwithRemoteMe puts on this pane's side (local or remote, fixed
 * at construction), shows the source and target of the first selected row, and runs pair
 * operations from a row of buttons. initValue reloads the device and rebuilds the table. It runs
 * again whenever the frame's progress message is hidden, so each finished operation ends in a
 * refresh. initDetail runs whenever the selection settles. Each row keeps its DummySMP in model
 * column 0, and getSelectedSMPs rereads the live pair from there before any detail or operation
 * uses it.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SMP;
import veltevan.DummyDevice;
import veltevan.DummySMP;
import veltevan.LookAndFeel;
import veltevan.MainFrame;
import veltevan.tool.ToolLib;

/**
 * The volume pairs of the current device, or (built with remote true) the pairs whose target is
 * on another subsystem, with the state texts of ToolLib, the source and target details of the
 * selected pair, and buttons that start the pair operations of ToolLib on the selection.
 */
public class VolumeCopyMirrorPane extends JPanel {
	static final String[] OPS = { "Split", "Sync", "Async", "Switch", "Rollback", "Delete", "Refresh" };

	MainFrame parent;
	boolean remote;
	DefaultTableModel defaultTableModelSMP;
	DefaultTableModel defaultTableModelSource = new DefaultTableModel(0, 2);
	DefaultTableModel defaultTableModelTarget = new DefaultTableModel(0, 2);
	JTable tableSMP;

	public VolumeCopyMirrorPane(MainFrame parent, boolean remote) {
		super(new BorderLayout());
		this.parent = parent;
		this.remote = remote;
		// column 0 holds the DummySMP and is not shown
		Vector cols = parent.getCurrentDevice().getColSMP();
		// The Mapped column is appended to the device's column names so that the header lines up
		// with the eleven values each row gets in initValue, the last of which is
		// ToolLib.getSMPMapped.
		cols.add(parent.getProperty("volumeCopyMirrorPane_table_Mapped"));
		defaultTableModelSMP = new DefaultTableModel(cols, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		tableSMP = new LookAndFeel.JTable(defaultTableModelSMP);
		// Removing the column only from the view keeps it in the model, so
		// defaultTableModelSMP.getValueAt(row, 0) still returns the DummySMP.
		tableSMP.removeColumn(tableSMP.getColumnModel().getColumn(0));
		tableSMP.setDefaultRenderer(Object.class, new ColorRenderer(false));
		// These indices count view columns after column 0 was removed, so they are model columns
		// 3, 4, 7 and 8: the create, sync complete, split and sync commence times.
		for (int c : new int[] { 2, 3, 6, 7 })
			tableSMP.getColumnModel().getColumn(c).setCellRenderer(new TimeRenderer());
		tableSMP.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waiting for the last event of a drag means initDetail, which rereads every
				// selected pair from the device, runs once per settled selection instead of once
				// for each intermediate row.
				if (!e.getValueIsAdjusting())
					initDetail();
			}
		});
		JPanel tables = new JPanel(new GridLayout(2, 1));
		JPanel details = new JPanel(new GridLayout(1, 2));
		details.add(new JScrollPane(new JTable(defaultTableModelSource)));
		details.add(new JScrollPane(new JTable(defaultTableModelTarget)));
		defaultTableModelSource.setColumnIdentifiers(new Object[] { parent.getProperty("volumeCopyMirrorPane_col_Source"), "" });
		defaultTableModelTarget.setColumnIdentifiers(new Object[] { parent.getProperty("volumeCopyMirrorPane_col_Target"), "" });
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (int i = 0; i < OPS.length; i++) {
			final String op = OPS[i];
			JButton b = new JButton(parent.getProperty("volumeCopyMirrorPane_but_" + op));
			b.setBackground(MainFrame.buttonColor);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					action(op);
				}
			});
			buttons.add(b);
		}
		tables.add(new JScrollPane(tableSMP));
		tables.add(details);
		add(tables);
		add(buttons, BorderLayout.SOUTH);
		// The progress window hides when an operation's worker finishes, so this listener reloads
		// the table with the pairs' new state and no operation has to refresh the pane itself.
		parent.getProgressMessage().addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				initValue();
			}
		});
		initValue();
	}

	public DefaultTableModel getDefaultTableModelSMP() {
		return defaultTableModelSMP;
	}

	/** reads the pairs again, one row each with the texts of ToolLib */
	public void initValue() {
		DummyDevice dev = parent.getCurrentDevice();
		dev.realDevice.initAllData();
		dev.initDummyBAS();
		dev.initDummyBAT();
		dev.initDummySMP();
		// Removing every row also clears the selection, so the initDetail call at the end finds
		// nothing selected and empties both detail tables.
		defaultTableModelSMP.setRowCount(0);
		for (Object o : dev.SMPs.values()) {
			SMP smp = ((DummySMP) o).getRealSMP();
			// A pair enters the table only when its remote test equals this pane's mode, so a
			// local pane and a remote pane divide the device's pairs between them and no pair is
			// shown in both.
			if (ToolLib.isSMPwithRemoteMe(parent, smp) == remote)
				defaultTableModelSMP.addRow(new Object[] { o, smp.getName(), smp.getSMPIdString(),
						ToolLib.getSMPCreateTime(smp), ToolLib.getSMPSyncCompleteTime(parent, smp),
						ToolLib.getSMPProgressString(smp), ToolLib.getSMPStatusString(parent, smp),
						ToolLib.getSMPSplitTime(parent, smp), ToolLib.getSMPSyncCommenceTime(parent, smp),
						ToolLib.getSMPType(parent, smp), ToolLib.getSMPMapped(parent, smp) });
		}
		initDetail();
	}

	/** shows the source and target of the first selected pair */
	public void initDetail() {
		defaultTableModelSource.setRowCount(0);
		defaultTableModelTarget.setRowCount(0);
		ArrayList smps = getSelectedSMPs();
		if (smps.isEmpty())
			return;
		SMP smp = (SMP) smps.get(0);
		// The pool source id is set before ToolLib.initDetail fills the two tables. It is the
		// source SMS's affiliated logical media id, or 0 when the pair has no source SMS.
		VCVMDatabase.setSrcIDInPool(smp.sourceSMS == null ? 0 : smp.sourceSMS.getAffLogicalMediaId());
		ToolLib.initDetail(parent, smp, defaultTableModelSource, defaultTableModelTarget);
	}

	/** the selected pairs, read again from the device */
	ArrayList getSelectedSMPs() {
		ArrayList l = new ArrayList();
		// Rows are taken from the view selection in table order. Each pair is passed to its
		// device's updateSMP before it is returned, so details and operations see the pair after
		// that call rather than as the row was built.
		int[] rows = tableSMP.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			SMP smp = ((DummySMP) defaultTableModelSMP.getValueAt(rows[i], 0)).getRealSMP();
			smp.device.updateSMP(smp);
			l.add(smp);
		}
		return l;
	}

	void action(String op) {
		ArrayList smps = getSelectedSMPs();
		SMP smp = smps.isEmpty() ? null : (SMP) smps.get(0);
		// Refresh and Rollback need no selection, and every later branch returns when nothing is
		// selected. Async takes every selected pair, while Split, Sync and Switch take only the
		// first. Only Delete reaches the confirm branch: it asks first, then, when
		// ToolLib.isRollBack holds for the pair, deletes on a DelSmpThread through
		// VLvPartitionPane.run, and otherwise calls ToolLib.delSMP directly.
		if (op.equals("Refresh"))
			initValue();
		else if (op.equals("Rollback"))
			rollback();
		else if (smp == null)
			return;
		else if (op.equals("Async"))
			ToolLib.async(parent, smps);
		else if (op.equals("Split"))
			ToolLib.split(parent, smp);
		else if (op.equals("Sync"))
			ToolLib.sync(parent, smp);
		else if (op.equals("Switch"))
			ToolLib.roleSwitch(parent, smp);
		else if (parent.msg.showConfirmDialog(parent.getProperty("volumeCopyMirrorPane_Msg_ConfirmDelete"),
				parent.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		else if (ToolLib.isRollBack(parent, smp))
			VLvPartitionPane.run(parent, "operateSnapShot_deletingSMP", new ToolLib.DelSmpThread(parent, smp));
		else
			ToolLib.delSMP(parent, smp);
	}

	/** rolls a volume back to the snapshot image the user picks; the images taken after it are deleted */
	void rollback() {
		final ArrayList images = new ArrayList();
		// Only objects that are both virtual snapshots and active are offered. With none, no
		// dialog appears, choice stays null and the method returns.
		ArrayList all = parent.getCurrentDevice().realDevice.dataManager.getEIObjects(23);
		for (int i = 0; i < all.size(); i++)
			if (((BAT) all.get(i)).isVirtualSnapshot() && ((BAT) all.get(i)).isActive())
				images.add(all.get(i));
		String[] labels = new String[images.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ((BAT) images.get(i)).getOwnVirtualVol().getName() + "  "
					+ VLvPartitionPane.text(parent, images.get(i));
		Object choice = labels.length == 0 ? null : JOptionPane.showInputDialog(parent,
				parent.getProperty("volumeCopyMirrorPane_Msg_SelectImage"), parent.getProperty("volumeCopyMirrorPane_but_Rollback"),
				JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
		if (choice == null)
			return;
		// The chosen label is mapped back to its image by position, since labels and images were
		// filled in the same order.
		final BAT image = (BAT) images.get(Arrays.asList(labels).indexOf(choice));
		final ArrayList ids = new ArrayList();
		final ArrayList uids = new ArrayList();
		// Collects the images of the same owning volume that were taken later than the chosen one.
		// For images at times 100, 200 and 300 on one volume, picking 200 collects only the one at
		// 300; images of other volumes are never collected.
		for (int i = 0; i < images.size(); i++) {
			BAT b = (BAT) images.get(i);
			if (b.getOwnVirtualVol().getBATUid() == image.getOwnVirtualVol().getBATUid()
					&& b.getActActualTime() > image.getActActualTime()) {
				ids.add(b.getBATIdString());
				uids.add(b.getBATUid());
			}
		}
		VLvPartitionPane.run(parent, "message_rollBackInProgress", new Runnable() {
			public void run() {
				ToolLib.rollback(parent, image, ids, uids);
			}
		});
	}

	/** a cell in the client's table colours, centred when asked */
	public class ColorRenderer extends DefaultTableCellRenderer {
		public ColorRenderer(boolean center) {
			if (center)
				setHorizontalAlignment(CENTER);
		}

		public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int col) {
			// The superclass call sets the text. The colours are set after it so the frame's row
			// and selection colours replace the defaults. Returning this means one renderer
			// instance paints every cell it is set on.
			super.getTableCellRendererComponent(t, v, sel, focus, row, col);
			setBackground(sel ? parent.selectedBackground : parent.tableRowBackground);
			setForeground(sel ? parent.selectedForeground : parent.tableRowForeground);
			return this;
		}
	}

	/** a time cell: centred, with the whole time as its tip */
	public class TimeRenderer extends ColorRenderer {
		public TimeRenderer() {
			super(true);
		}

		public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int row, int col) {
			// The tip is set before the superclass call so a time shown only in part reveals its
			// whole value on hover. A null value clears any tip left over from the previous cell
			// painted.
			setToolTipText(v == null ? null : v.toString());
			return super.getTableCellRendererComponent(t, v, sel, focus, row, col);
		}
	}
}
