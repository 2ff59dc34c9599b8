/*
 * Builds a tree under a hidden root: logical drives and pools at depth 1, each pool's volumes at
 * depth 2 and each volume's snapshot images at depth 3. In the main pane a right click selects a
 * node and opens a popup whose items call action(). action() reads the selected pool and volume,
 * checks conditions through ToolLib and runs long jobs through run(). run() hides the progress
 * window when the job ends, and that makes the main pane reread the device. text, error, fail and
 * run are static so other panes reuse them.
 */
package veltevan.snapshot;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import autoraidclass.Device;
import autoraidclass.data.LogicalDrive;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import tool.SwingWorker;
import tool.Tool;
import veltevan.DummyDevice;
import veltevan.MainFrame;
import veltevan.tool.ToolLib;

/**
 * The logical drives, pools, volumes and snapshot images of the current device in a tree that
 * keeps the selection. In the client's partition pane a right click on a node opens a menu of
 * the pool, volume and snapshot operations of ToolLib for it.
 */
public class VLvPartitionPane extends JPanel {
	protected MainFrame parent;
	DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	JTree tree = new JTree(root) {
		public String convertValueToText(Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
			// The default renderer takes each node's label from here.
			return text(parent, ((DefaultMutableTreeNode) value).getUserObject());
		}
	};
	JPopupMenu menu = new JPopupMenu();

	public VLvPartitionPane(MainFrame frame) {
		super(new BorderLayout());
		parent = frame;
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// Several nodes may be selected, so one operation can act on many drives or volumes.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath p = tree.getPathForLocation(e.getX(), e.getY());
				if (p == null)
					return;
				// A click on a node that is already selected keeps the multi-selection; a click
				// elsewhere replaces it with that node.
				if (!tree.isPathSelected(p))
					tree.setSelectionPath(p);
				// Volumes and images are both BAT and share the partition menu; drives and pools
				// get the drive menu.
				if (((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject() instanceof BAT)
					MouseOnPartition(e);
				else
					MouseOnDrive(e);
			}
		});
		add(new JScrollPane(tree));
		parent.getProgressMessage().addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				// Only the main pane rereads here; other instances keep their tree until initValue
				// is called.
				if (isMain())
					initValue();
			}
		});
		initValue();
	}

	/** this is the client's partition pane, not the one of the assign dialog */
	boolean isMain() {
		return parent.partitionPane == this;
	}

	/** the label of a logical drive, pool, volume or snapshot image */
	static String text(MainFrame parent, Object o) {
		if (o instanceof LogicalDrive) {
			LogicalDrive ld = (LogicalDrive) o;
			return "LD " + ld.getIdString() + "  " + Tool.getSizeUnitString(ld.getSize()) + "  RAID " + ld.getRaidLevel()
					+ "  " + ld.getPartitionCount() + " " + parent.getProperty("partitionPane_Partitions");
		}
		if (o instanceof SAS) {
			SAS sas = (SAS) o;
			return parent.getProperty("partitionPane_Pool") + " " + sas.getName() + " (" + sas.getSASIdString() + ")  "
					+ Tool.getSizeUnitString(sas.getPoolAvailableSize()) + " / " + Tool.getSizeUnitString(sas.getPoolSize());
		}
		// Anything else, including the root's null user object, is labelled with an empty string.
		if (!(o instanceof BAT))
			return "";
		BAT b = (BAT) o;
		// The image time is in seconds counted from Device.BASETIME, hence the sum times 1000 for
		// Date's milliseconds.
		if (b.isVirtualSnapshot())
			return parent.getProperty("partitionPane_Image") + " " + b.getBATIdString() + "  "
					+ b.device.DATE_FMT.format(new Date((b.getActActualTime() + Device.BASETIME) * 1000L));
		return b.getName() + " (" + b.getBATIdString() + ")  " + Tool.getSizeUnitString(b.getSize());
	}

	/** reads the device again and shows its drives, pools, volumes and images */
	public void initValue() {
		DummyDevice dev = parent.getCurrentDevice();
		// The device data, then the pools, volumes and images derived from it, are refreshed in
		// this order before the tree is rebuilt.
		dev.realDevice.initAllData();
		dev.initDummySAS();
		dev.initDummyBAS();
		dev.initDummyBAT();
		root.removeAllChildren();
		for (Object ld : dev.realDevice.dataManager.getEIObjects(12))
			root.add(new DefaultMutableTreeNode(ld));
		for (Object o : dev.realDevice.dataManager.getEIObjects(20)) {
			SAS sas = (SAS) o;
			// Entries that aren't pools are left out.
			if (!sas.isPool())
				continue;
			DefaultMutableTreeNode pool = new DefaultMutableTreeNode(sas);
			root.add(pool);
			for (BAT vv : sas.getBelongVirtualVol()) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(vv);
				pool.add(node);
				for (BAT si : vv.getBelongVirtualSnapshot())
					node.add(new DefaultMutableTreeNode(si));
			}
		}
		((DefaultTreeModel) tree.getModel()).reload();
		// getRowCount grows as rows expand, so nested volumes are expanded as the loop reaches
		// them.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	static Object at(TreePath p, int depth) {
		// Component 0 of a path is the hidden root, so depth 1 is a drive or pool and depth 2 a
		// volume. A short or null path gives null, e.g. depth 2 of a pool's path.
		return p == null || p.getPathCount() <= depth ? null
				: ((DefaultMutableTreeNode) p.getPathComponent(depth)).getUserObject();
	}

	/** the objects of the class at that depth of the selected nodes (1 drives and pools, 2 volumes) */
	ArrayList selected(Class c, int depth) {
		ArrayList l = new ArrayList();
		TreePath[] paths = tree.getSelectionPaths();
		// No selection gives a null array and an empty list. contains drops repeats, so two images
		// of one volume give that volume once.
		for (int i = 0; paths != null && i < paths.length; i++)
			if (c.isInstance(at(paths[i], depth)) && !l.contains(at(paths[i], depth)))
				l.add(at(paths[i], depth));
		return l;
	}

	public BAT getSelectedVV() {
		// Uses the lead path only; for an image it returns the image's volume.
		Object o = at(tree.getSelectionPath(), 2);
		return o instanceof BAT ? (BAT) o : null;
	}

	public SAS getPool() {
		// Null for a logical drive, which lets MouseOnDrive choose the drive menu over the pool
		// menu.
		Object o = at(tree.getSelectionPath(), 1);
		return o instanceof SAS ? (SAS) o : null;
	}

	public BAT getBATForContainer() {
		BAT vv = getSelectedVV();
		return vv == null ? null : vv.getBelongBATForCreateSAS();
	}

	public void unSelectLdLv() {
		tree.clearSelection();
		// initValue rebuilds the nodes after the selection is cleared.
		initValue();
	}

	public void MouseOnDrive(MouseEvent e) {
		// Menus open only in the main pane.
		if (SwingUtilities.isRightMouseButton(e) && isMain())
			popup(e, getPool() == null ? new String[] { "CreatePool", "MergePartitions" }
					: new String[] { "CreateVolume", "ExpandPool", "DeletePool" });
	}

	public void MouseOnPartition(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e) && isMain())
			popup(e, new String[] { "DeleteVolume", "TakeSnapshot", "Assign" });
	}

	void popup(MouseEvent e, String[] ops) {
		// The menu is rebuilt on every click; each item's label is the op's property, and choosing
		// it runs the same op.
		menu.removeAll();
		for (int i = 0; i < ops.length; i++) {
			final String op = ops[i];
			JMenuItem item = new JMenuItem(parent.getProperty("partitionPane_menu_" + op));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					action(op);
				}
			});
			menu.add(item);
		}
		menu.show(tree, e.getX(), e.getY());
	}

	void action(String op) {
		// The pool and volume come from the lead selection at the time the item is chosen.
		final Device dev = parent.getCurrentDevice().realDevice;
		final SAS pool = getPool();
		final BAT vv = getSelectedVV();
		if (op.equals("CreatePool")) {
			// Collected here, so the job works on the selection that was current at the click.
			final ArrayList lds = selected(LogicalDrive.class, 1);
			if (!ToolLib.canCreateVirtualLV(parent))
				error(parent, "message_addPoolFailed_License_Expired");
			else if (ToolLib.checkSpecMaxVLv(parent))
				error(parent, "partitionPane_Msg_ExceedMaxPool");
			else
				run(parent, "configCreateLvPanel_Msg_Creating", new Runnable() {
					public void run() {
						// A single drive becomes a pool directly, and several make a pool with the
						// next free name; a false or null result is reported as a failure.
						if (lds.size() == 1 ? !ToolLib.createSASofVirtualLD((LogicalDrive) lds.get(0))
								: ToolLib.createVirtualLV(parent, lds, ToolLib.getAvailableVLVName(parent), true) == null)
							fail(parent);
					}
				});
		} else if (op.equals("MergePartitions")) {
			// Runs without run() and the progress window, so it reloads the tree itself
			// afterwards; each failing drive shows the error.
			ArrayList lds = selected(LogicalDrive.class, 1);
			for (int i = 0; i < lds.size(); i++)
				if (!ToolLib.mergeUnusedLDPartition(parent, (LogicalDrive) lds.get(i)))
					fail(parent);
			initValue();
		} else if (op.equals("ExpandPool")) {
			final long size = ToolLib.getVirtualLVExpandableSize(parent, pool);
			// A size of 0 or less leaves nothing to expand.
			if (size <= 0)
				error(parent, "createVirtualPartError_SizeNotAvailable");
			else
				run(parent, "partitionPane_Msg_Working", new Runnable() {
					public void run() {
						if (!ToolLib.expandVirtualLV(parent, pool, size))
							fail(parent);
					}
				});
		} else if (op.equals("DeletePool")) {
			if (ToolLib.canObjectDelete(parent, pool) && confirm())
				run(parent, "partitionPane_Msg_Working", new Runnable() {
					public void run() {
						// The three steps run in order and the first failure skips the rest: the
						// pool's partitions, then the objects belonging to it, then the pool
						// itself.
						if (!ToolLib.delVirtualLVPartitions(parent, pool) || !ToolLib.delPoolBelongObjProcess(parent, pool)
								|| !ToolLib.delPoolProcess(parent, pool))
							fail(parent);
					}
				});
		} else if (op.equals("CreateVolume")) {
			if (!ToolLib.canCreateVV(parent)) {
				error(parent, "message_addPoolFailed_License_Expired");
				return;
			}
			final String name = JOptionPane.showInputDialog(parent, parent.getProperty("message_InputPartitionName"));
			// Cancelling either prompt returns, and the size prompt isn't shown after a cancelled
			// name.
			String size = name == null ? null : JOptionPane.showInputDialog(parent, parent.getProperty("partitionPane_Msg_InputSize"));
			// The trimmed size is passed as both checked sizes, and it is parsed only after the
			// check passes.
			if (size == null || !ToolLib.checkCreateVirtualPartitionCondition(parent, pool, size.trim(), size.trim()))
				return;
			final long mb = Long.parseLong(size.trim());
			run(parent, "message_createVV", new Runnable() {
				public void run() {
					try {
						// mb goes in as both sizes; an exception is logged and reported as a
						// failure.
						ToolLib.createVV(parent, dev, pool, mb, mb, name, "", true, false);
					} catch (Exception e) {
						Tool.printDebugMsg("create volume ", e);
						fail(parent);
					}
				}
			});
		} else if (op.equals("DeleteVolume")) {
			if (ToolLib.checkDeleteVirtualPartitionCondition(parent, vv) && confirm())
				run(parent, "partitionPane_Msg_Working", new Runnable() {
					public void run() {
						ToolLib.deleteVV(parent, vv, true);
					}
				});
		} else if (op.equals("TakeSnapshot")) {
			ArrayList basList = new ArrayList();
			// Depth 2 makes a selected image count as its volume.
			ArrayList vvs = selected(BAT.class, 2);
			for (int i = 0; i < vvs.size(); i++) {
				BAS ss = dev.getBASForSnapshotByVVUid(((BAT) vvs.get(i)).getBATUid());
				// Volumes without such a BAS are skipped; if none has one, the user is asked to
				// select a partition.
				if (ss != null)
					basList.add(ss);
			}
			if (basList.isEmpty())
				error(parent, "message_selectAPartition");
			else
				ToolLib.takeSnapshot(parent, basList);
		} else if (op.equals("Assign")) {
			// The tree is reread after the assign dialog is shown.
			parent.getAssignVolumeDialog().setVisible(true);
			initValue();
		}
	}

	boolean confirm() {
		// Only Yes confirms; closing the box counts as no.
		return parent.msg.showConfirmDialog(parent.getProperty("partitionPane_Msg_ConfirmDelete"),
				parent.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	static void error(MainFrame parent, String key) {
		parent.msg.showMessageDialog(parent.getProperty(key), parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	}

	static void fail(MainFrame parent) {
		// The progress window is hidden before the error box, and hiding it also makes the
		// listeners reread the device.
		parent.getProgressMessage().setVisible(false);
		error(parent, "partitionPane_Msg_Failed");
	}

	/** runs the job in a worker behind the progress window, which hides when it ends */
	static void run(final MainFrame parent, String msgKey, final Runnable job) {
		// The window gets its text first, then the worker starts and the window is shown.
		parent.showProgressMessage(parent.getProperty(msgKey), 0);
		new SwingWorker() {
			public Object construct() {
				try {
					job.run();
				} finally {
					// Runs in finally, so the window hides even when the job throws and the panes
					// reread after every outcome.
					parent.getProgressMessage().setVisible(false);
				}
				return this;
			}
		}.start();
		parent.getProgressMessage().setVisible(true);
	}
}
