/*
 * Tests remote assignment of a volume from AssignVolumeDialog, and the flush settings of the host
 * LUN panel, against a client that is started once for the class with two devices. Each test makes
 * its own volume in the shared pool. choose selects that volume in the dialog's tree and fills in
 * the device id and IP, and the test then drives the button or the handler directly.
 * TestClient.answer supplies the replies to the option panes, and ended runs after every test. The
 * assertions read the device model back to check what was stored, or that nothing changed.
 */
package veltevan.dialog;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.SAS;
import veltevan.MainFrame;
import veltevan.TestClient;

/** Remote assignment from AssignVolumeDialog and the flush settings of the host LUN panel (issue 8). */
public class RemoteAssignTest {
	/**
	 * These are set once in start and shared, so volumes made by earlier tests stay in the pool
	 * for later ones.
	 */
	static MainFrame mf;
	static Device d;
	static SAS pool;
	static AssignVolumeDialog dlg;

	@BeforeClass
	public static void start() throws Exception {
		mf = client("127.0.4.1/local/1", "127.0.4.2/remote/2");
		d = mf.getCurrentDevice().realDevice;
		pool = pool(d, 0x2A3B4C01, 102400);
		dlg = mf.getAssignVolumeDialog();
	}

	@After
	public void end() throws Exception {
		ended();
	}

	/** selects the volume in the dialog's pane and enters the device id and the IP */
	static void choose(BAT vv, String id, String ip) {
		// The earlier selection is cleared first, so the click below acts on this volume only.
		dlg.lvPartPane.unSelectLdLv();
		JTree tree = (JTree) TestClient.find(dlg.lvPartPane, JTree.class);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Walks every node in preorder and selects the one whose BAT has the same uid; if none
		// matches, the selection stays cleared.
		for (DefaultMutableTreeNode n = root; n != null; n = n.getNextNode())
			if (n.getUserObject() instanceof BAT && ((BAT) n.getUserObject()).uid == vv.uid)
				tree.setSelectionPath(new TreePath(n.getPath()));
		// A synthetic single click on the tree makes the pane take up the current selection as the
		// chosen volume.
		dlg.lvPartPane.MouseOnPartition(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false));
		dlg.textFieldRemoteDiskAddDeviceID.setSelectedItem(id);
		// The IP list is emptied before the add, so a null ip leaves the dialog with no target IP
		// at all.
		dlg.listModelRemoteDiskAddDeviceIP.removeAllElements();
		if (ip != null)
			dlg.listModelRemoteDiskAddDeviceIP.addElement(ip);
	}

	@Test
	public void assignThenUnassign() throws Exception {
		final BAT vv = volume(d, pool, 1024, "a");
		choose(vv, "2", "192.0.2.30");
		List<String> msgs = TestClient.answer(JOptionPane.YES_OPTION);
		// behind the licence check that keeps the button disabled
		assertFalse(dlg.butRemoteDiskAssignorUnassignDevice.isEnabled());
		// The button is disabled, yet the test expects click to run the assign action, since a
		// message must follow.
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		// answer replies YES to the single success pane.
		until(() -> msgs.size() == 1);
		ended();
		assertEquals(mf.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignSuccess"), msgs.get(0));
		assertEquals(2, d.getMeHostInfo(vv.uid).getHI_subsystemUid());
		// A second Device opened on the remote side must find the volume by its uid, so the
		// assignment is checked from both ends.
		assertNotNull(new Device("127.0.4.2", 58632, 2, 2, (byte) 8, false, true).getRemoteMeByAffId(vv.uid));
		assertEquals(mf.getProperty("maintainLdPanel_LdViewPanel_UnassignRemoteDeviceButton"),
				dlg.butRemoteDiskAssignorUnassignDevice.getText());
		// The same button now unassigns, as the text checked just above shows.
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		// The unassign adds two more messages, and the third message overall must be the unassign
		// success.
		until(() -> msgs.size() == 3);
		assertEquals(mf.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDUnassignSuccess"), msgs.get(2));
		assertFalse(d.isVVAssignedRemote(vv.uid));
	}

	@Test
	public void unnamedVolumeAsksAgainAfterALongNameAndCancelAssignsNothing() throws Exception {
		// An empty name makes the assign ask for a name before it goes on.
		final BAT vv = volume(d, pool, 1024, "");
		choose(vv, "2", "192.0.2.30");
		// The answer has seventeen characters, one more than the limit named in the exceed-16
		// message, so it is refused and the name is asked for again.
		final List<String> msgs = TestClient.answer("seventeen-chars-x");
		final Throwable[] thrown = new Throwable[1];
		// The click runs on its own thread because the name prompt holds it up; any throwable is
		// kept so it can be asserted after the thread ends.
		final Thread t = new Thread(() -> {
			try {
				click(dlg.butRemoteDiskAssignorUnassignDevice);
			} catch (Throwable x) {
				thrown[0] = x;
			}
		});
		t.start();
		// After the first ask and the too-long warning, the answerer is replaced so that the
		// repeated ask is cancelled with null.
		until(() -> msgs.size() >= 2);
		// the next ask is cancelled
		List<String> more = TestClient.answer(null);
		until(() -> !t.isAlive());
		TestClient.stop();
		assertNull(thrown[0]);
		List<String> all = new ArrayList<String>(msgs);
		all.addAll(more);
		String ask = mf.getProperty("message_InputPartitionName");
		// The order must be ask, warning, ask, and the last message is also the ask; the volume
		// then keeps its empty name and has no remote assignment.
		assertEquals(Arrays.asList(ask, mf.getProperty("partitionPanel_setPartitionNameExceed16") + ".", ask), all.subList(0, 3));
		assertEquals(ask, all.get(all.size() - 1));
		assertFalse(d.isVVAssignedRemote(vv.uid));
		assertEquals("", d.getBATObject(vv.uid).getName());
	}

	@Test
	public void openingTheDialogLeavesNothingToAssignOrUnassign() throws Exception {
		BAT vv = volume(d, pool, 1024, "o");
		// Host info with subsystem value 2, the value the assign test reads back, makes the volume
		// look assigned, so the button is enabled before the dialog opens.
		d.setMediaExtendedHostInfo(vv.uid, 2, null, null);
		choose(vv, "", null);
		assertTrue(dlg.butRemoteDiskAssignorUnassignDevice.isEnabled());
		// The dialog is opened on the event thread and awaited, and the empty invokeAndWait below
		// lets the opening's queued work finish before the checks.
		SwingUtilities.invokeLater(() -> dlg.setVisible(true));
		until(() -> dlg.isShowing());
		try {
			SwingUtilities.invokeAndWait(() -> {});
			assertNull(dlg.lvPartPane.getSelectedVV());
			assertFalse(dlg.butRemoteDiskAssignorUnassignDevice.isEnabled());
		} finally {
			// Hidden in finally so that a failed check does not leave the dialog open for the next
			// test.
			SwingUtilities.invokeAndWait(() -> dlg.setVisible(false));
		}
	}

	/** from now on closes each dialog of the class that opens, after the action on it */
	static void onOpen(final Class<? extends JDialog> type, final Consumer<JDialog> action) {
		// Each call adds a listener that stays installed for the rest of the run; the action runs
		// 200 ms after the dialog opens, on the event thread, and the dialog is hidden right after
		// it.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && type.isInstance(e.getSource()))
				new Timer(200, a -> {
					action.accept((JDialog) e.getSource());
					((JDialog) e.getSource()).setVisible(false);
				}) {{ setRepeats(false); start(); }};
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	@Test
	public void addAndDeleteTargetIPs() throws Exception {
		choose(volume(d, pool, 1024, "i"), "2", null);
		// Selecting the first listed IP and clearing flagCancel makes the dialog read as confirmed
		// with that choice.
		onOpen(SelectIPDialog.class, w -> {
			((SelectIPDialog) w).list.setSelectionInterval(0, 0);
			((SelectIPDialog) w).flagCancel = false;
		});
		// The handler is called directly with a null event, and the test waits because the IP
		// arrives only after the listener's delayed close.
		dlg.handler.butAddIP(null);
		until(() -> dlg.listModelRemoteDiskAddDeviceIP.size() == 1);
		assertEquals("192.0.2.20", dlg.listModelRemoteDiskAddDeviceIP.get(0));
		// With device id 9 the add goes through DialogInput instead of SelectIPDialog, as the
		// handler registered next expects; the size is checked without waiting.
		dlg.textFieldRemoteDiskAddDeviceID.setSelectedItem("9");
		onOpen(DialogInput.class, w -> {
			((DialogInput) w).field.setText("192.0.2.77");
			((DialogInput) w).flagCancel = false;
		});
		dlg.handler.butAddIP(null);
		assertEquals(2, dlg.listModelRemoteDiskAddDeviceIP.size());
		// YES answers the delete confirmation.
		TestClient.answer(JOptionPane.YES_OPTION);
		dlg.listRemoteDiskAddDeviceIP.setSelectedIndex(0);
		dlg.handler.butDeleteIP(null);
		// Deleting index 0 removes the picked IP, so only the typed one remains.
		assertEquals(Arrays.asList("192.0.2.77"), Arrays.asList(dlg.listModelRemoteDiskAddDeviceIP.toArray()));
	}

	@Test
	public void assignRefusalsChangeNothing() throws Exception {
		BAT vv = volume(d, pool, 1024, "r");
		BAT mapped = volume(d, pool, 1024, "m");
		// A LUN filter on the second volume maps it, so assigning that volume is refused as
		// mapped.
		d.addSnapshotLunFilter(0, 0, 7, 0, 0, mapped.uid, "", "", "", 0);
		// The object count taken before the refusals is compared at the end, to show that none of
		// them created anything.
		int objects = d.all(DSObject.class).size();
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// Four refusals in turn, each giving one message: no device id, no IP, a non-numeric id
		// (which repeats the device-id-first message), and a mapped volume.
		choose(vv, "", "192.0.2.30");
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		choose(vv, "2", null);
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		choose(vv, "two", "192.0.2.30");
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		choose(mapped, "2", "192.0.2.30");
		click(dlg.butRemoteDiskAssignorUnassignDevice);
		String first = mf.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst");
		assertEquals(Arrays.asList(first, mf.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputIPFirst"), first,
				mf.getProperty("message_mappedCannotAssign")), msgs);
		assertEquals(objects, d.all(DSObject.class).size());
		assertFalse(d.isVVAssignedRemote(vv.uid) || d.isVVAssignedRemote(mapped.uid));
	}

	@Test
	public void addAndEditFlushSettings() throws Exception {
		BAT vv = volume(d, pool, 1024, "f");
		FlushInformationDialog info = mf.hostlunpanel.getFlushInformationDialog();
		FlushEditionDialog edit = info.flushEditionDialog;
		info.initValue(vv);
		edit.initValue(vv, FlushEditionDialog.TYPE_ADD);
		edit.getJTextFieldIP().setText("192.0.2.40");
		edit.getJTextFieldDisk().setText("D:");
		edit.jButtonOK.doClick();
		// Each entry is stored as IP, OS and disk joined by commas, with Windows filled in by the
		// edit dialog.
		assertEquals("192.0.2.40,Windows,D:", d.getBATObject(vv.uid).getFlushInformationAttribute());
		info.initValue(d.getBATObject(vv.uid));
		// Selecting row 0 gives TYPE_EDIT the entry to load, which the IP read back next confirms.
		info.getJTable().setRowSelectionInterval(0, 0);
		edit.initValue(d.getBATObject(vv.uid), FlushEditionDialog.TYPE_EDIT);
		assertEquals("192.0.2.40", edit.getJTextFieldIP().getText());
		edit.getJTextFieldDisk().setText("E:");
		edit.jButtonOK.doClick();
		assertEquals("192.0.2.40,Windows,E:", d.getBATObject(vv.uid).getFlushInformationAttribute());
		// a repeated entry and an invalid IP store nothing
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// The same IP and disk as the stored entry make a repeat, and the IP set after it has an
		// octet above 255; each is refused with one message and the stored attribute stays the
		// same.
		edit.initValue(d.getBATObject(vv.uid), FlushEditionDialog.TYPE_ADD);
		edit.getJTextFieldIP().setText("192.0.2.40");
		edit.getJTextFieldDisk().setText("E:");
		edit.jButtonOK.doClick();
		edit.getJTextFieldIP().setText("192.0.2.400");
		edit.jButtonOK.doClick();
		assertEquals(Arrays.asList(mf.getProperty("message_flushDataAlreadyExists"), mf.getProperty("addIPAddrInvalid")), msgs);
		assertEquals("192.0.2.40,Windows,E:", d.getBATObject(vv.uid).getFlushInformationAttribute());
	}
}
