/*
 * A non-modal dialog listing a volume's flush entries in a read-only, three-column table.
 * initValue stores the volume and refills the rows. Add, and Edit when a row is selected, pass
 * that stored volume and the action type to one reused FlushEditionDialog and show it. initValue
 * must run before either button is used, so that a volume is set.
 */
package veltevan.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import autoraidclass.dataService.BAT;
import veltevan.MainFrame;

/**
 * The out-of-band flush settings of a volume: its "IP,platform,disk" entries, one row each, with
 * add and edit through FlushEditionDialog.
 */
public class FlushInformationDialog extends JDialog {
	MainFrame parent;
	BAT vv;
	/**
	 * Cells cannot be edited in place; entries change only through the edition dialog.
	 */
	DefaultTableModel model = new DefaultTableModel(0, 3) {
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};
	JTable jTable = new JTable(model);
	FlushEditionDialog flushEditionDialog;

	public FlushInformationDialog(MainFrame parent) {
		// Non-modal, so the main window stays usable while the dialog is open.
		super(parent.desk, parent.getProperty("dialog_EditOutbandFlush_title"), false);
		this.parent = parent;
		// One edition dialog is built here and reused for every Add and Edit.
		flushEditionDialog = new FlushEditionDialog(parent);
		model.setColumnIdentifiers(new Object[] { parent.getProperty("virtualVolFlush_Col_IP"),
				parent.getProperty("virtualVolFlush_Col_Platform"), parent.getProperty("virtualVolFlush_Col_Disk") });
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel buttons = new JPanel();
		buttons.add(button("ButAdd", FlushEditionDialog.TYPE_ADD));
		buttons.add(button("ButEdit", FlushEditionDialog.TYPE_EDIT));
		getContentPane().add(new JScrollPane(jTable));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	JButton button(String key, final int type) {
		JButton b = new JButton(parent.getProperty(key));
		b.setBackground(MainFrame.buttonColor);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Edit does nothing while no row is selected; Add works with or without a
				// selection.
				if (type == FlushEditionDialog.TYPE_EDIT && jTable.getSelectedRow() < 0)
					return;
				// The edition dialog gets the volume from the last initValue call, which is null
				// if initValue has not run.
				flushEditionDialog.initValue(vv, type);
				flushEditionDialog.setVisible(true);
			}
		});
		return b;
	}

	public JTable getJTable() {
		return jTable;
	}

	/** lists the entries of the volume */
	public void initValue(BAT vv) {
		this.vv = vv;
		// Old rows are removed first, so the table shows only the given volume's entries.
		model.setRowCount(0);
		String[] entries = vv.getFlushInformation();
		for (int i = 0; i < entries.length; i++)
			model.addRow(entries[i].split("[,]"));
	}
}
