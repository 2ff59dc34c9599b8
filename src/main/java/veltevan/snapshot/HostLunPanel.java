/*
 * Keeps a combo of the device's volumes and active snapshot images, labelled as in the partition
 * pane, and a read-only table of the selected one's LUN maps. Changing the selection reloads the
 * table. initValue re-reads the device and refills the combo, and it runs again whenever the
 * progress window hides. The Map button maps the selection through ToolLib, and the Flush button
 * opens one shared FlushInformationDialog for it.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import autoraidclass.Device;
import autoraidclass.DeviceModel.LunMap;
import autoraidclass.dataService.BAT;
import veltevan.LookAndFeel;
import veltevan.MainFrame;
import veltevan.dialog.FlushInformationDialog;
import veltevan.tool.MapEntry;
import veltevan.tool.ToolLib;

/**
 * The host LUN maps of a volume or snapshot image of the current device, the action that maps it
 * to free host channels and LUNs, and the button to its out-of-band flush settings.
 */
public class HostLunPanel extends JPanel {
	MainFrame parent;
	JComboBox volumes = new JComboBox();
	/**
	 * Four columns of channel, SCSI id, LUN and host LUN, one row per LunMap.
	 */
	DefaultTableModel maps = new DefaultTableModel(0, 4) {
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};
	FlushInformationDialog flushInformationDialog;

	public HostLunPanel(MainFrame frame) {
		super(new BorderLayout());
		parent = frame;
		maps.setColumnIdentifiers(new Object[] { parent.getProperty("hostLunPanel_col_Channel"),
				parent.getProperty("hostLunPanel_col_ScsiId"), parent.getProperty("hostLunPanel_col_Lun"),
				parent.getProperty("hostLunPanel_col_HostLun") });
		volumes.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object v, int i, boolean sel, boolean focus) {
				// The combo holds BAT objects; only their shown text comes from
				// VLvPartitionPane.text.
				return super.getListCellRendererComponent(l, VLvPartitionPane.text(parent, v), i, sel, focus);
			}
		});
		volumes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				initMaps();
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(parent.getProperty("configSnapshot_LVGroup") + ":"));
		top.add(volumes);
		top.add(button("hostLunPanel_but_Map"));
		top.add(button("hostLunPanel_but_Flush"));
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(new LookAndFeel.JTable(maps)));
		// A job run behind the progress window ends by hiding it, so the list is reread after
		// every such job.
		parent.getProgressMessage().addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				initValue();
			}
		});
		initValue();
	}

	/**
	 * The key is both the button's text property and its action: the Map key maps, and any other
	 * key opens the flush dialog.
	 */
	JButton button(final String key) {
		JButton b = new JButton(parent.getProperty(key));
		b.setBackground(MainFrame.buttonColor);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BAT vv = (BAT) volumes.getSelectedItem();
				if (vv == null)
					VLvPartitionPane.error(parent, "message_selectAPartition");
				else if (key.equals("hostLunPanel_but_Map"))
					map(vv);
				else {
					getFlushInformationDialog().initValue(vv);
					getFlushInformationDialog().setVisible(true);
				}
			}
		});
		return b;
	}

	/** lists the volumes and active images again, keeping the one chosen */
	public void initValue() {
		// Remembered before the combo is emptied and matched again by uid, not by identity,
		// against the reread objects.
		BAT chosen = (BAT) volumes.getSelectedItem();
		volumes.removeAllItems();
		parent.getCurrentDevice().realDevice.initAllData();
		ArrayList all = parent.getCurrentDevice().realDevice.dataManager.getEIObjects(23);
		for (int i = 0; i < all.size(); i++) {
			BAT b = (BAT) all.get(i);
			// && binds first, so every volume is listed, but snapshot images only while they are
			// active.
			if (b.isVirtualVolume() || b.isVirtualSnapshot() && b.isActive()) {
				volumes.addItem(b);
				if (chosen != null && chosen.getBATUid() == b.getBATUid())
					volumes.setSelectedItem(b);
			}
		}
		initMaps();
	}

	void initMaps() {
		maps.setRowCount(0);
		BAT vv = (BAT) volumes.getSelectedItem();
		// With nothing selected the table stays empty.
		ArrayList<LunMap> l = vv == null ? new ArrayList<LunMap>() : vv.device.getLunMaps(vv.getBATUid());
		for (LunMap m : l)
			maps.addRow(new Object[] { m.channel, m.scsiId, m.lun, m.hostLun });
	}

	/** maps the volume on the first free LUN of each host channel pair */
	void map(BAT vv) {
		Device dev = parent.getCurrentDevice().realDevice;
		// Nothing happens when the volume can't be made mappable.
		if (!ToolLib.checkAndMakeBATMappable(parent, vv, true))
			return;
		// Only the first map set returned is used.
		ArrayList<MapEntry> set = ToolLib.getMapSet(parent, dev, 1).get(0);
		// Starts false for an empty set and turns false if any entry is taken; either case stops
		// with the no-LUN message before anything is mapped.
		boolean available = !set.isEmpty();
		for (MapEntry me : set)
			available &= ToolLib.isMapAvailable(dev, me);
		if (!available) {
			VLvPartitionPane.error(parent, "hostLunPanel_Msg_NoLunAvailable");
			return;
		}
		ToolLib.mapSetProcess(dev, vv, set);
		// Reloads the table so the new maps show.
		initMaps();
	}

	public FlushInformationDialog getFlushInformationDialog() {
		// Built on first use and then reused; the Flush button calls initValue on it for the
		// chosen volume before each showing.
		if (flushInformationDialog == null)
			flushInformationDialog = new FlushInformationDialog(parent);
		return flushInformationDialog;
	}
}
