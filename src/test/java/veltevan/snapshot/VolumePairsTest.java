/*
 * Tests ToolLib's volume pair operations on one device, calling them directly or through the
 * buttons of volumeCopyMirrorPane, and checks the pair's status texts, its state and the messages
 * raised. All tests share one pool built in start, and vol names each new volume from the counter
 * n. TestClient.answer queues dialog answers before an operation, and its list gathers the
 * messages, which until then waits for. end runs ended after each test, so work a test starts
 * cannot reach the next. select is also used by RemotePairsTest for the remote-replication pane.
 */
package veltevan.snapshot;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import veltevan.MainFrame;
import veltevan.TestClient;
import tool.Tool;
import veltevan.tool.ToolLib;

/** The pair operations of ToolLib as the pairs pane starts them (issue 6). */
public class VolumePairsTest {
	static MainFrame mf;
	static Device d;
	static SAS pool;
	/**
	 * Post-incremented in vol, so the first volume is v0, the next v1, and so on.
	 */
	static int n;

	@BeforeClass
	public static void start() throws Exception {
		mf = client("127.0.1.1/pairs/1");
		d = mf.getCurrentDevice().realDevice;
		pool = pool(d, 0x2A3B4C03, 102400);
	}

	@After
	public void end() throws Exception {
		ended();
	}

	static BAT vol() throws Exception {
		return volume(d, pool, 1024, "v" + n++);
	}

	static SMP newPair() throws Exception {
		return pair(mf, vol(), vol());
	}

	/**
	 * The pair is read again through now, so the text matches the device's current state rather
	 * than the state p was read in.
	 */
	String status(SMP p) {
		return ToolLib.getSMPStatusString(mf, now(p));
	}

	@Test
	public void textsOfEachState() throws Exception {
		SMP p = newPair();
		assertEquals(mf.getProperty("SplitMirror_SMPTable_StatusNotInit"), status(p));
		assertEquals(mf.getProperty("NotAvailible"), ToolLib.getSMPType(mf, p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_HasNotBeenInit"), ToolLib.getSMPSyncCommenceTime(mf, p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_NoSyncOpHasBeenInit"), ToolLib.getSMPSyncCompleteTime(mf, p));
		assertEquals("--", ToolLib.getSMPProgressString(p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_No"), ToolLib.getSMPMapped(mf, p));
		// synced moves the same pair through mirror, split, async and copy states, and the texts
		// are checked after each step.
		synced(p, SMP.MODE_MIRROR, false);
		assertEquals(mf.getProperty("SplitMirror_SMPTable_Mirror"), status(p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_Volume_Mirror"), ToolLib.getSMPType(mf, p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_NotSplit"), ToolLib.getSMPSplitTime(mf, p));
		synced(p, SMP.MODE_MIRROR, true);
		assertEquals(mf.getProperty("SplitMirror_SMPTable_Split"), status(p));
		// The split time is expected as day and month names of three letters, a two-digit day, a
		// time of eight digit or colon characters, then a four-digit year.
		assertTrue(ToolLib.getSMPSplitTime(mf, p).matches("\\w{3}, \\w{3} \\d\\d [\\d:]{8} \\d{4}"));
		synced(p, SMP.MODE_ASYNC, false);
		assertEquals(mf.getProperty("volMirrorPane_table_Async"), status(p));
		// Starting a sync makes the progress text end in " %", and pausing it makes the
		// complete-time text start with "Paused Time: ".
		d.syncExistingSMP(0, p.srcSms, p.uid);
		assertEquals(mf.getProperty("SplitMirror_SMPTable_Syncing"), status(p));
		assertTrue(ToolLib.getSMPProgressString(now(p)).endsWith(" %"));
		now(p).pauseSync();
		assertEquals(mf.getProperty("SplitMirror_SMPTable_Pause"), status(p));
		assertTrue(ToolLib.getSMPSyncCompleteTime(mf, now(p)).startsWith("Paused Time: "));
		d.startCopySMP(0, p.srcSms, p.uid);
		assertEquals(mf.getProperty("SplitMirror_SMPTable_Copying"), status(p));
		synced(p, SMP.MODE_COPY, false);
		assertEquals(mf.getProperty("SplitMirror_SMPTable_CopyCompleted"), status(p));
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy"), ToolLib.getSMPType(mf, now(p)));
		// the pane lists the local pair with these texts; the remote pane does not
		mf.volumeCopyMirrorPane.initValue();
		mf.remoteReplicationPane.initValue();
		// Column 2 holds the pair id and column 6 its status, and the remote pane lists no rows
		// for this local pair.
		List rows = mf.volumeCopyMirrorPane.getDefaultTableModelSMP().getDataVector();
		boolean listed = false;
		for (Object r : rows)
			listed |= ((List) r).get(2).equals(p.getSMPIdString())
					&& ((List) r).get(6).equals(mf.getProperty("SplitMirror_SMPTable_CopyCompleted"));
		assertTrue(listed);
		assertEquals(0, mf.remoteReplicationPane.getDefaultTableModelSMP().getRowCount());
	}

	@Test
	public void split() throws Exception {
		final SMP p = synced(newPair(), SMP.MODE_MIRROR, false);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		ToolLib.split(mf, now(p));
		// Waits for both the split flag and the single completion message, since the split
		// finishes after ToolLib.split returns.
		until(() -> now(p).isVolSplit() && msgs.size() == 1);
		assertEquals(mf.getProperty("message_volumePairSplitComplete"), msgs.get(0));
	}

	@Test
	public void syncStopsAtTheLicence() throws Exception {
		// A split mirror pair's sync is refused at the licence check, and its state must stay as
		// it was.
		SMP p = synced(newPair(), SMP.MODE_MIRROR, true);
		String before = state(p);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		ToolLib.sync(mf, now(p));
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_addPoolFailed_License_Expired"), msgs.get(0));
		assertEquals(before, state(p));
	}

	@Test
	public void asyncOfTwoPairs() throws Exception {
		final SMP p = synced(newPair(), SMP.MODE_MIRROR, true);
		final SMP q = synced(newPair(), SMP.MODE_MIRROR, true);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// Two pairs in one async call give one success message, and both then have their async
		// source and target BATs.
		ToolLib.async(mf, new ArrayList(Arrays.asList(now(p), now(q))));
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_asyncSuccess"), msgs.get(0));
		assertTrue(now(p).isAsyncVolPair() && now(q).isAsyncVolPair());
		assertNotNull(now(p).getSrcBATForAsync());
		assertNotNull(now(p).getTargetBATForAsync());
	}

	/** selects the pair's row in the pane, after the operations before and reading the pairs again */
	static void select(VolumeCopyMirrorPane pane, SMP p) throws Exception {
		// ended runs first so earlier operations are over before the table is read again; if no
		// row's column 2 matches, the selection is left as it was.
		ended();
		pane.initValue();
		for (int r = 0; r < pane.tableSMP.getRowCount(); r++)
			if (pane.defaultTableModelSMP.getValueAt(r, 2).equals(p.getSMPIdString()))
				pane.tableSMP.setRowSelectionInterval(r, r);
	}

	@Test
	public void roleSwitchFromThePane() throws Exception {
		final SMP p = synced(newPair(), SMP.MODE_MIRROR, true);
		final long src = p.srcSms, dst = p.dstSms;
		String srcName = d.getBATObject(p.getSrcSMS().mediaUid).getName(), dstName = d.getBATObject(p.getDestSMS().mediaUid).getName();
		select(mf.volumeCopyMirrorPane, p);
		// another program (the schedule service) changes the device meanwhile
		volume(new Device("127.0.1.1", 58632, 0, 0, (byte) 8, false, true), pool, 1024, "w" + n++);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		click(button(mf.volumeCopyMirrorPane, mf.getProperty("volumeCopyMirrorPane_but_Switch")));
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_switchComplete"), msgs.get(0));
		assertEquals(dst, now(p).srcSms);
		assertEquals(src, now(p).dstSms);
		// The switch swaps the source and target SMS and leaves getRoleSwitchSyncTimes at 0.
		assertEquals(0, now(p).getRoleSwitchSyncTimes());
		select(mf.volumeCopyMirrorPane, p);
		// Row 3, column 1 of the source and target detail tables shows the volume names, now
		// swapped.
		assertEquals(dstName, mf.volumeCopyMirrorPane.defaultTableModelSource.getValueAt(3, 1));
		assertEquals(srcName, mf.volumeCopyMirrorPane.defaultTableModelTarget.getValueAt(3, 1));
	}

	@Test
	public void rollbackThenDeleteTheRollbackPair() throws Exception {
		BAT v = vol();
		BAT older = image(d, v, 60), newer = image(d, v, 10);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// rollback returns 0 here, and the newer image named in the id and uid lists is then
		// deleted, which the wait below checks.
		assertEquals(0, ToolLib.rollback(mf, older, new ArrayList(Arrays.asList(newer.getBATIdString())),
				new ArrayList(Arrays.asList(newer.getBATUid()))));
		assertEquals(Arrays.asList(mf.getProperty("message_rollbackSuccess")), msgs);
		until(() -> d.getBATObject(newer.uid) == null);
		ended();
		// The rollback leaves a copy pair whose target is v, which ToolLib reports as a rollback
		// pair.
		final SMP rb = d.getSMPsByDstBATUid(v.uid).get(0);
		assertTrue(rb.isVolumeCopy() && ToolLib.isRollBack(mf, rb));
		mf.volumeCopyMirrorPane.initValue();
		assertEquals(mf.getProperty("volumeCopyMirrorPane_table_Rollback"), ToolLib.getSMPType(mf, rb));
		// The delete waits until the pair's sync is over, and DelSmpThread.run is called on this
		// thread, so deletion is done when it returns.
		until(() -> !now(rb).syncIsInProgress());
		new ToolLib.DelSmpThread(mf, now(rb)).run();
		assertNull(now(rb));
		assertNull(d.getSMSByBATUid(older.uid));
		// Neither the image nor the volume keeps an SMS once the rollback pair is deleted.
		assertNull(d.getSMSByBATUid(v.uid));
	}

	@Test
	public void deletePair() throws Exception {
		final SMP p = newPair();
		// The container is read before deletion, because it must be gone afterwards along with the
		// pair and both SMS.
		final SAS container = d.getBATObject(now(p).getSrcSMS().mediaUid).getBelongSAS();
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		ToolLib.delSMP(mf, now(p));
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_delVolPairSuccess").replaceAll("#VP_ID#", p.getName()), msgs.get(0));
		assertNull(now(p));
		assertNull(d.getSMSObject(p.srcSms));
		assertNull(d.getSMSObject(p.dstSms));
		assertNull(d.getSASObject(container.uid));
	}

	@Test
	public void refusalsChangeNothing() throws Exception {
		final List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// The answers are queued before the pairs are built, so all four refusals gather in msgs.
		SMP copy = synced(newPair(), SMP.MODE_COPY, false);
		SMP mirror = synced(newPair(), SMP.MODE_MIRROR, false);
		// second shares mirror's source, so that source has two targets and its role switch is
		// refused.
		SMP second = pair(mf, d.getBATObject(mirror.getSrcSMS().mediaUid), vol());
		SMP fresh = newPair();
		// fresh is split off without a finished sync, so its role switch is refused with
		// message_SyncNotComplete.
		d.splitOffSMP(0, fresh.srcSms, fresh.uid);
		String copyState = state(copy), mirrorState = state(mirror), secondState = state(second), freshState = state(fresh);
		ToolLib.sync(mf, now(copy));
		ToolLib.roleSwitch(mf, now(second));
		ToolLib.roleSwitch(mf, now(fresh));
		ToolLib.async(mf, new ArrayList(Arrays.asList(now(mirror))));
		until(() -> msgs.size() == 4);
		// The refusals in call order: syncing a copy pair, switching a source with several
		// targets, switching fresh, and async of a mirror pair not split.
		assertEquals(Arrays.asList(mf.getProperty("message_volumeCopySelectFirst"),
				mf.getProperty("message_CannotSwitchMultipleTarget"), mf.getProperty("message_SyncNotComplete"),
				mf.getProperty("message_SelectMultiLunAsyncOrSplitOffSync")), msgs);
		assertEquals(copyState, state(copy));
		assertEquals(mirrorState, state(mirror));
		assertEquals(secondState, state(second));
		assertEquals(freshState, state(fresh));
		// a pair that has its target needs no reassignment
		ToolLib.checkAndReassignBrokenPair(now(mirror), d);
		assertEquals(0, ToolLib.reverseAssignBrokenPair(mf, now(mirror), d));
		assertEquals(mirrorState, state(mirror));
	}

	/** locks the host disk of the pair's source as the split does; the lock's status (0 taken, -1 not) and key */
	static Vector lock(SMP p) {
		// The lock is keyed on the source SMS's LD/LV id and partition tag; element 0 is the
		// status and element 1 the key that unlock passes back.
		return ToolLib.lockVolume(mf, d.getAgent(), p.srcSms, p.getSrcSMS().getLdLvId(), p.getSrcSMS().getPartitionTag());
	}

	static void unlock(SMP p, Vector lock) throws Exception {
		ToolLib.unlockVolume(mf, d.getAgent(), p.srcSms, p.getSrcSMS().getLdLvId(), p.getSrcSMS().getPartitionTag(), (byte[]) lock.get(1));
	}

	/** a mirror pair in sync whose source is mapped to the host */
	static SMP mappedPair() throws Exception {
		SMP p = synced(newPair(), SMP.MODE_MIRROR, false);
		// The LUN filter maps the source to the host, and 20 + n gives each call its own value.
		d.addSnapshotLunFilter(0, 0, 20 + n, 0, 0, p.getSrcSMS().mediaUid, "", "", "", 0);
		return p;
	}

	@Test
	public void splitThatCannotRunSaysSoAndUnlocks() throws Exception {
		// the source is locked by another operation: the pair stays as it is
		final SMP p = mappedPair();
		// The source stays locked during the split, and unlock runs only after ended, so the split
		// meets the lock the whole time.
		Vector held = lock(p);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		ToolLib.split(mf, now(p));
		ended();
		unlock(p, held);
		assertEquals(1, msgs.size());
		// The message starts with the split-failed text and may carry more after it; the assertion
		// shows the full text when it fails.
		assertTrue(msgs.get(0), msgs.get(0).startsWith(mf.getProperty("message_volumePairSplitFailed")));
		assertFalse(now(p).isVolSplit());
		// another program deleted the pair after the pane read it: the split fails and unlocks
		final SMP q = mappedPair();
		SMP read = now(q);
		// A separate Device deletes the pair after it was read, so the split works on a pair the
		// device no longer has and gives the bare split-failed text.
		new Device("127.0.1.1", 58632, 0, 0, (byte) 8, false, true).deleteObject(read);
		ToolLib.split(mf, read);
		ended();
		assertEquals(Arrays.asList(msgs.get(0), mf.getProperty("message_volumePairSplitFailed")), msgs);
		// Locking again gives status 0, which shows the failed split released its lock.
		Vector again = lock(q);
		unlock(q, again);
		assertEquals(0L, again.get(0));
	}

	@Test
	public void detailOfAPairWhoseTargetIsGone() throws Exception {
		final SMP p = newPair();
		// another program deleted the target volume; the pair and its ends remain
		Device other = new Device("127.0.1.1", 58632, 0, 0, (byte) 8, false, true);
		other.deleteObject(other.getBATObject(p.getDestSMS().mediaUid));
		select(mf.volumeCopyMirrorPane, p);
		// Rows 1 and 2 of the target table still show the target SMS id and size, though the
		// target volume is deleted.
		assertEquals(p.getDestSMS().getSMSIdString(), mf.volumeCopyMirrorPane.defaultTableModelTarget.getValueAt(1, 1));
		assertEquals(Tool.getSizeUnitString(now(p).getDestSMS().getSize()), mf.volumeCopyMirrorPane.defaultTableModelTarget.getValueAt(2, 1));
		// The pair is removed at the end, leaving no pair without its target volume.
		d.deleteObject(now(p));
	}

	@Test
	public void asyncRefusesPairsWithoutTheirVolumes() throws Exception {
		// another program deleted the source volume of the pair
		final SMP noSource = synced(newPair(), SMP.MODE_MIRROR, true);
		d.deleteObject(d.getBATObject(noSource.getSrcSMS().mediaUid));
		final List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// invokeLater runs async on the event thread; the wait ends at a message or at the
		// progress dialog, and after ended the dialog must be closed with message_StartSyncFailed
		// as the only message.
		SwingUtilities.invokeLater(() -> ToolLib.async(mf, new ArrayList(Arrays.asList(now(noSource)))));
		until(() -> !msgs.isEmpty() || mf.getProgressMessage().isShowing());
		ended();
		assertFalse(mf.getProgressMessage().isShowing());
		assertEquals(Arrays.asList(mf.getProperty("message_StartSyncFailed")), msgs);
		// and the target volume of the second pair of a batch: the first is not started either
		SMP p = synced(newPair(), SMP.MODE_MIRROR, true);
		SMP noTarget = synced(newPair(), SMP.MODE_MIRROR, true);
		// The second pair in the batch has lost its target, so the batch is refused with
		// message_brokenPairNotRecovered and the first pair's state stays unchanged.
		d.deleteObject(d.getBATObject(noTarget.getDestSMS().mediaUid));
		String before = state(p);
		ToolLib.async(mf, new ArrayList(Arrays.asList(now(p), now(noTarget))));
		until(() -> msgs.size() == 2);
		assertEquals(mf.getProperty("message_brokenPairNotRecovered"), msgs.get(1));
		assertEquals(before, state(p));
	}
}
