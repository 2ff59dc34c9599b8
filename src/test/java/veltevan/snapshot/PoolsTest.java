/*
 * Tests pool, volume and snapshot operations of ToolLib on one device, checking the device's
 * objects and the partition pane's tree. start makes a pool on LD4 that most tests add volumes to
 * and leave standing, while the LD2 tests create and remove their own pools. shown reloads the
 * pane before searching, so it sees the device as it is now. Dialog answers are queued with
 * TestClient.answer before the call that raises the dialogs, and the returned list gathers the
 * message texts in order.
 */
package veltevan.snapshot;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.SAS;
import veltevan.MainFrame;
import veltevan.TestClient;
import veltevan.tool.ToolLib;

/** Pools, volumes and snapshots through ToolLib as the partition pane starts them (issue 7). */
public class PoolsTest {
	/**
	 * LD4 carries the shared pool, LD1 and LD3 make the two-drive pool, and LD2 is used by the
	 * tests that build and delete their own pools.
	 */
	static final int LD1 = 0x2A3B4C01, LD2 = 0x2A3B4C02, LD3 = 0x2A3B4C03, LD4 = 0x2A3B4C04;
	static MainFrame mf;
	static Device d;
	static SAS pool;

	@BeforeClass
	public static void start() throws Exception {
		mf = client("127.0.2.1/pools/1");
		d = mf.getCurrentDevice().realDevice;
		// a pool on one drive, as the pane makes it
		assertTrue(ToolLib.createSASofVirtualLD(d.getLDObject(LD4)));
		// createSASofVirtualLD returns only a boolean, so the new pool is found through LD4's
		// member object and its SAS uid.
		pool = d.getSASObject(d.getSASMeObjectByLDID(LD4).getSASUid());
	}

	/**
	 * Walks the whole tree in depth-first order through getNextNode, matching only nodes whose
	 * user object is a DSObject with that uid; returns false when none matches.
	 */
	static boolean shown(long uid) {
		mf.partitionPane.initValue();
		for (DefaultMutableTreeNode n = mf.partitionPane.root; n != null; n = n.getNextNode())
			if (n.getUserObject() instanceof DSObject && ((DSObject) n.getUserObject()).uid == uid)
				return true;
		return false;
	}

	@Test
	public void createPoolOfTwoDrives() throws Exception {
		SAS sas = ToolLib.createVirtualLV(mf, new ArrayList(Arrays.asList(d.getLDObject(LD1), d.getLDObject(LD3))),
				ToolLib.getAvailableVLVName(mf), true);
		assertEquals("LV0", sas.getName());
		// The two drives give a pool of 409600, and LD3 is then expected to hold two partitions.
		assertEquals(409600, sas.getPoolSize());
		assertEquals(2, d.getLDObject(LD3).getPartitionCount());
		// Both the new pool and the shared pool from start must appear in the reloaded tree.
		assertTrue(shown(sas.uid) && shown(pool.uid));
		assertTrue(pool.getThreshold().levType.length > 0);
	}

	@Test
	public void expandDeleteAndMerge() throws Exception {
		final SAS p = pool(d, LD2, 102400);
		// A pool of 102400 on LD2 reports 102400 as expandable, and expanding by that much gives
		// 204800.
		assertEquals(102400, ToolLib.getVirtualLVExpandableSize(mf, p));
		assertTrue(ToolLib.expandVirtualLV(mf, p, 102400));
		assertEquals(204800, d.getSASObject(p.uid).getPoolSize());
		volume(d, p, 1024, "gone");
		assertTrue(ToolLib.canObjectDelete(mf, p));
		// The three deletion steps run in this order and short-circuit: partitions, then the
		// pool's member objects, then the pool; a false from one skips the rest and fails the
		// assertion.
		assertTrue(ToolLib.delVirtualLVPartitions(mf, p) && ToolLib.delPoolBelongObjProcess(mf, p) && ToolLib.delPoolProcess(mf, p));
		assertNull(d.getSASObject(p.uid));
		// Once LD2's first partition no longer belongs to a pool, mergeUnusedLDPartition can join
		// the drive back into one partition.
		assertFalse(d.isSASPartition(LD2, 0));
		assertTrue(ToolLib.mergeUnusedLDPartition(mf, d.getLDObject(LD2)));
		assertEquals(1, d.getLDObject(LD2).getPartitionCount());
	}

	@Test
	public void createAndDeleteVolume() throws Exception {
		// most of the pool's free space
		String mb = String.valueOf(d.getSASObject(pool.uid).getPoolAvailableSize() * 9 / 10);
		// One YES answer is queued, for the warning about space allocated for data services, which
		// is then the only message.
		List<String> msgs = TestClient.answer(JOptionPane.YES_OPTION);
		assertTrue(ToolLib.checkCreateVirtualPartitionCondition(mf, pool, mb, mb));
		BAT vv = ToolLib.createVV(mf, d, pool, Long.parseLong(mb), Long.parseLong(mb), "vol1", "", true, false);
		assertEquals(Arrays.asList(mf.getProperty("message_warningSpaceAllocatedForDataService")), msgs);
		assertEquals("vol1", vv.getName());
		assertTrue(vv.isVirtualVolume() && shown(vv.uid));
		BAS ss = d.getBASForSnapshotByVVUid(vv.uid);
		// The new volume comes with a snapshot set holding one inactive BAT.
		assertEquals(1, ss.getNonActBAT().size());
		assertTrue(ToolLib.checkDeleteVirtualPartitionCondition(mf, d.getBATObject(vv.uid)));
		assertTrue(ToolLib.deleteVV(mf, d.getBATObject(vv.uid), true));
		assertNull(d.getBATObject(vv.uid));
		// Deleting the volume also removes its snapshot set.
		assertNull(d.getBASObject(ss.uid));
	}

	@Test
	public void takeSnapshotBehindTheLicenceCheck() throws Exception {
		BAT vv = volume(d, pool, 1024, "snap");
		BAS ss = d.getBASForSnapshotByVVUid(vv.uid);
		// what takeSnapshot runs once canCreateSI lets it
		assertTrue(ToolLib.isOwnPoolWithThreshold(mf, ss) && ToolLib.checkSICount(mf, vv.uid));
		// The volume uid is passed as its low and high 32-bit halves; element 1 of the returned
		// Vector is the key unlockVolume must be given back.
		Vector lock = ToolLib.lockVolume(mf, d.getAgent(), ss.uid, (int) vv.uid, (int) (vv.uid >> 32));
		// The image is made while the volume is locked, and setBASActive returns the uid of the
		// new image.
		long si = d.setBASActive(pool.uid, ss.uid, 0, 0);
		ToolLib.unlockVolume(mf, d.getAgent(), ss.uid, (int) vv.uid, (int) (vv.uid >> 32), (byte[]) lock.get(1));
		ToolLib.createSI(d.getBASObject(ss.uid));
		assertTrue(d.getBATObject(si).isActive() && shown(si));
		// After the image is taken, the set again holds one inactive BAT.
		assertEquals(1, d.getBASObject(ss.uid).getNonActBAT().size());
	}

	@Test
	public void refusalsChangeNothing() throws Exception {
		BAT vv = volume(d, pool, 1024, "busy");
		BAT mapped = volume(d, pool, 1024, "mapped");
		// A LUN filter on mapped makes deleting it fail with message_PartMapped.
		d.addSnapshotLunFilter(0, 0, 9, 0, 0, mapped.uid, "", "", "", 0);
		// vv gets a snapshot image, so deleting vv and deleting the pool are both refused.
		image(d, vv, 5);
		// The object count taken here is compared at the end, so none of the refused calls may add
		// or remove objects.
		int objects = d.all(DSObject.class).size();
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// The licence-bound checks and takeSnapshot together add only one message, the first in
		// the expected list; expandVirtualLV adds none.
		assertFalse(ToolLib.canCreateVirtualLV(mf) || ToolLib.canCreateVV(mf) || ToolLib.canCreateSI(mf));
		ToolLib.takeSnapshot(mf, new ArrayList(Arrays.asList(d.getBASForSnapshotByVVUid(vv.uid))));
		// 100 is below the minimum part size, shown as 10 GB in the message, and "ten" cannot be
		// read as a size.
		assertFalse(ToolLib.checkCreateVirtualPartitionCondition(mf, pool, "100", "100"));
		assertFalse(ToolLib.checkCreateVirtualPartitionCondition(mf, pool, "ten", "ten"));
		assertFalse(ToolLib.checkDeleteVirtualPartitionCondition(mf, null));
		assertFalse(ToolLib.checkDeleteVirtualPartitionCondition(mf, mapped));
		assertFalse(ToolLib.checkDeleteVirtualPartitionCondition(mf, vv));
		assertFalse(ToolLib.canObjectDelete(mf, pool));
		assertFalse(ToolLib.expandVirtualLV(mf, pool, 1024));
		// The messages follow the call order, with #MinPartSize# and #ID# filled in as the code
		// under test fills them.
		assertEquals(Arrays.asList(mf.getProperty("message_addPoolFailed_License_Expired"),
				mf.getProperty("VirtualWizard_PartlessThanMinPartSize").replaceAll("#MinPartSize#", "10 GB"),
				mf.getProperty("createVirtualPartError_InvalidSizeValue"), mf.getProperty("message_selectAPartition"),
				mf.getProperty("message_PartMapped"), mf.getProperty("message_PartHasSnapshot"),
				mf.getProperty("configExistLvPanel_Msg_Error_DeleteLV_HasSI").replaceAll("#ID#", pool.getSASIdString())), msgs);
		assertEquals(objects, d.all(DSObject.class).size());
	}

	@Test
	public void setWithSnapshotImagesIsNotDeleted() throws Exception {
		BAT vv = volume(d, pool, 1024, "imaged");
		image(d, vv, 5);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		assertFalse(ToolLib.canObjectDelete(mf, d.getBASForSnapshotByVVUid(vv.uid)));
		// The refusal is one message made of two texts, joined by a blank line and ending in a
		// newline.
		assertEquals(Arrays.asList(mf.getProperty("message_CannotDeleteSS") + "\n\n" + mf.getProperty("message_CannotDeleteVolHasSI") + "\n"), msgs);
	}

	/** the media id of the logical drive's partition */
	static long partition(int ld, int idx) {
		// The partition tag goes in the high 32 bits and the drive id in the low 32, masked so a
		// negative int is not sign-extended; tag 1 on drive 5 gives 0x0000000100000005.
		return ((long) d.getLDObject(ld).partIdx2partTag(idx) << 32) | (ld & 0xFFFFFFFFL);
	}

	@Test
	public void createPoolWithADriveAssignedElsewhere() throws Exception {
		// another subsystem holds the drive that would expand the pool
		d.setMediaExtendedHostInfo(partition(LD1, 0), 2, null, null);
		// The finally block removes the assignment and any pool the call left on LD2, so later
		// tests find both drives free even if the assertion fails.
		try {
			// With LD1's partition held elsewhere, createVirtualLV must return null instead of a
			// pool.
			assertNull(ToolLib.createVirtualLV(mf, new ArrayList(Arrays.asList(d.getLDObject(LD2), d.getLDObject(LD1))), "LVA", false));
		} finally {
			d.unSetMediaExtendedHostInfo(partition(LD1, 0));
			if (d.isSASPartition(LD2, 0))
				d.deleteObject(d.getSASObject(d.getSASMeObjectByLDID(partition(LD2, 0)).getSASUid()));
		}
	}

	@Test
	public void deleteVolumeOfARemovedPool() throws Exception {
		SAS gone = pool(d, LD2, 204800);
		BAT vv = volume(d, gone, 1024, "orphan");
		// another program removes the pool
		d.deleteObject(gone);
		// deleteVV still succeeds and removes the volume when its pool no longer exists.
		assertTrue(ToolLib.deleteVV(mf, d.getBATObject(vv.uid), true));
		assertNull(d.getBATObject(vv.uid));
	}
}
