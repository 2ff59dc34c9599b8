/*
 * A modal dialog that lists the given IP strings and returns the ones the user selects. initIPs
 * must run before Show to fill the list. Show sets flagCancel, blocks until OK or Cancel hides the
 * dialog, and then returns the selected values in list order.
 */
package veltevan.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import autoraidclass.Device;
import veltevan.MainFrame;

/** Picks target IPs of a remote subsystem from its list. */
public class SelectIPDialog extends JDialog {
	/**
	 * Stays true after Cancel or a window close; only OK makes it false.
	 */
	public boolean flagCancel;
	DefaultListModel listModel = new DefaultListModel();
	JList list = new JList(listModel);

	public SelectIPDialog(MainFrame frame) {
		super(frame.desk, frame.getProperty("maintainLdPanel_LdViewPanel_AddRemoteDeviceIP"), true);
		JButton ok = new JButton(frame.getProperty("ButOk"));
		JButton cancel = new JButton(frame.getProperty("ButCancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				flagCancel = false;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(320, 240);
		setLocationRelativeTo(frame.desk);
	}

	/** lists the ips of the device */
	public void initIPs(Device dev, ArrayList<String> ips) {
		// The list is cleared first, then filled with the given ips in their order.
		listModel.removeAllElements();
		for (String ip : ips)
			listModel.addElement(ip);
	}

	/** shows the dialog and returns the chosen ips; flagCancel tells a cancel */
	public ArrayList<String> Show() {
		flagCancel = true;
		// The dialog is modal, so this blocks until it is hidden.
		setVisible(true);
		// JList allows multiple selection by default, so several ips can come back. The selection
		// is returned even after a cancel, and an empty selection gives an empty list.
		return new ArrayList<String>(list.getSelectedValuesList());
	}
}
