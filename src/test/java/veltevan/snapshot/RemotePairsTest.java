/*
 * Tests remote volume pairs between the client's device d1 and a second device d2, mostly by
 * clicking the buttons of the remote-replication pane. newPair builds a fresh pair whose volumes
 * carry a shared number, and held reads the pair again from d2 so each test can compare d2's view
 * with now(p). broken gives a pair whose target volume and container are no longer assigned, which
 * the recovery tests start from. end runs ended after every test, so work a test starts cannot
 * spill into the next one.
 */
package veltevan.snapshot;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import veltevan.MainFrame;
import veltevan.TestClient;
import veltevan.tool.ToolLib;

/** Remote volume pairs from the remote-replication pane, on two stand-in devices (issue 14). */
public class RemotePairsTest {
	static MainFrame mf;
	/**
	 * d2 is a separate Device object on the second address given to client, used to read and
	 * change that device directly.
	 */
	static Device d1, d2;
	static SAS p1, p2;
	/**
	 * Numbers the volume names of each pair, so s1 pairs with t1, s2 with t2, and so on.
	 */
	static int n;

	@BeforeClass
	public static void start() throws Exception {
		mf = client("127.0.5.1/one/1", "127.0.5.2/two/2");
		d1 = mf.getCurrentDevice().realDevice;
		d2 = new Device("127.0.5.2", 58632, 2, 2, (byte) 8, false, true);
		p1 = pool(d1, 0x2A3B4C01, 102400);
		p2 = pool(d2, 0x2A3B4C01, 102400);
	}

	@After
	public void end() throws Exception {
		ended();
	}

	static SMP newPair() throws Exception {
		n++;
		return remotePair(mf, volume(d1, p1, 1024, "s" + n), volume(d2, p2, 1024, "t" + n));
	}

	/** the pair as the second device holds it, or null */
	static SMP held(SMP p) {
		// initAllSMSAndSMP runs first so the lookup sees pair changes made since d2 was built.
		d2.initAllSMSAndSMP();
		return d2.getSMPObject(p.uid);
	}

	/** selects the pair in the remote-replication pane and starts the operation; returns the messages */
	static List<String> op(SMP p, String op, Object answer) throws Exception {
		// The answer is queued before the click so the first dialog gets it, and the button is
		// found by its label; op "Sync" looks up volumeCopyMirrorPane_but_Sync.
		VolumePairsTest.select(mf.remoteReplicationPane, p);
		List<String> msgs = TestClient.answer(answer);
		click(button(mf.remoteReplicationPane, mf.getProperty("volumeCopyMirrorPane_but_" + op)));
		return msgs;
	}

	@Test
	public void syncAndAsyncStopAtTheLicence() throws Exception {
		SMP p = newPair();
		// Both ends' states are joined so one comparison at the end shows that neither changed.
		String before = state(p) + state(held(p));
		List<String> msgs = op(p, "Sync", JOptionPane.YES_OPTION);
		// The wait keeps the Sync refusal in msgs before Async starts and gathers its own messages
		// in async.
		until(() -> msgs.size() == 1);
		List<String> async = op(p, "Async", JOptionPane.YES_OPTION);
		until(() -> async.contains(mf.getProperty("message_addPoolFailed_License_Single")));
		// ended runs before the progress dialog is checked, so all work started by the clicks is
		// over.
		ended();
		assertFalse(mf.getProgressMessage().isShowing());
		assertEquals(mf.getProperty("message_addPoolFailed_License_Single"), msgs.get(0));
		assertEquals(before, state(p) + state(held(p)));
	}

	@Test
	public void switchSwapsTheEndsOnBothDevices() throws Exception {
		SMP p = newPair();
		long src = p.srcSms, dst = p.dstSms;
		List<String> msgs = op(p, "Switch", JOptionPane.OK_OPTION);
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_switchComplete"), msgs.get(0));
		// On d2 the ends are swapped, while the client side reads the new target as 0 and the old
		// source as the new target.
		assertEquals(dst + " " + src, held(p).srcSms + " " + held(p).dstSms);
		assertEquals("0 " + src, now(p).srcSms + " " + now(p).dstSms);
		VolumePairsTest.select(mf.remoteReplicationPane, p);
		// After the switch, row 3, column 1 of the target table shows the old source volume's
		// name.
		assertEquals("s" + n, mf.remoteReplicationPane.defaultTableModelTarget.getValueAt(3, 1));
	}

	@Test
	public void deleteRemovesThePairOnBothDevices() throws Exception {
		SMP p = newPair();
		long target = p.getDestSMS().mediaUid;
		List<String> msgs = op(p, "Delete", JOptionPane.YES_OPTION);
		// Two messages are awaited, and the second is the success text with #VP_ID# replaced by
		// the pair's name.
		until(() -> msgs.size() == 2);
		assertEquals(mf.getProperty("message_delVolPairSuccess").replaceAll("#VP_ID#", p.getName()), msgs.get(1));
		assertNull(now(p));
		assertNull(held(p));
		assertNull(d2.getSMSObject(p.dstSms));
		assertNull(d1.getSMSObject(p.srcSms));
		assertFalse(d2.isVVAssignedRemote(target));
	}

	/** the pair with its target volume and container no longer assigned to the source's device */
	static SMP broken() throws Exception {
		SMP p = newPair();
		long target = p.getDestSMS().mediaUid;
		// The target volume and the container from getBelongBATForCreateSAS both lose their host
		// info, so the client side reads dstSms 0 while d2 still holds the pair whole.
		d2.unSetMediaExtendedHostInfo(target);
		d2.unSetMediaExtendedHostInfo(d2.getBATObject(target).getBelongBATForCreateSAS().uid);
		assertEquals(0, now(p).dstSms);
		assertEquals(p.dstSms, held(p).dstSms);
		return p;
	}

	@Test
	public void brokenPairsAreRecovered() throws Exception {
		SMP p = broken();
		List<String> msgs = op(p, "Switch", JOptionPane.OK_OPTION);
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_switchComplete"), msgs.get(0));
		// Switching a broken pair still swaps its ends on d2.
		assertEquals(p.dstSms + " " + p.srcSms, held(p).srcSms + " " + held(p).dstSms);
		// behind the licence check of Sync
		SMP q = broken();
		// Called directly, because the Sync button stops at the licence check before it reaches
		// the recovery.
		ToolLib.checkAndReassignBrokenPair(now(q), d2);
		assertEquals(q.dstSms, now(q).dstSms);
		assertEquals("2", now(q).attr(dataServiceCode.virtualObjAttribute[21]));
	}

	@Test
	public void sizeCheckOfAPairNamingNoDeviceUsesNoEarlierLogin() throws Exception {
		final List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// the broken pair's source grows within its target on the second device
		final SMP p = now(broken());
		// The check runs on the event thread through onEdt; growing the source by 1024 within its
		// target passes without a message.
		assertTrue(ScheduleFixture.onEdt(() -> ToolLib.checkBATRemoteDevicePairSize(mf, p, 1024)));
		assertEquals(0, msgs.size());
		// a local pair whose target end is gone names no device to log in to
		SMP q = pair(mf, volume(d1, p1, 1024, "s" + ++n), volume(d1, p1, 1024, "t" + n));
		d1.deleteObject(d1.getSMSObject(q.dstSms));
		final SMP read = now(q);
		assertFalse(ScheduleFixture.onEdt(() -> ToolLib.checkBATRemoteDevicePairSize(mf, read, 1024)));
		// With the target end deleted, the check returns false and its only message is "Connection
		// Fail".
		assertEquals(Arrays.asList("Connection Fail"), msgs);
	}

	@Test
	public void brokenPairWhoseSourceIsAssignedElsewhereIsSwitched() throws Exception {
		SMP p = broken();
		// the source volume and its container are assigned to a third subsystem
		long source = p.getSrcSMS().mediaUid;
		// Both the source volume and its container are assigned to subsystem 3 before the switch.
		for (long media : new long[] { source, d1.getBATObject(source).getBelongBATForCreateSAS().uid })
			d1.setMediaExtendedHostInfo(media, 3, null, null);
		List<String> msgs = op(p, "Switch", JOptionPane.OK_OPTION);
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_switchComplete"), msgs.get(0));
		assertEquals(p.dstSms + " " + p.srcSms, held(p).srcSms + " " + held(p).dstSms);
	}

	@Test
	public void brokenPairWithoutItsTargetVolumeStaysBroken() throws Exception {
		SMP p = broken();
		// the target volume is removed on its device
		d2.deleteObject(d2.getBATObject(p.getDestSMS().mediaUid));
		// Without a target volume on d2, reassignment leaves the client side's dstSms at 0.
		ToolLib.checkAndReassignBrokenPair(now(p), d2);
		assertEquals(0, now(p).dstSms);
	}

	@Test
	public void asyncStopsAtATargetItCannotReach() throws Exception {
		// a pair to a device the client was not started with, after a local pair in the batch
		Device d3 = new Device("127.0.5.3", 58632, 3, 3, (byte) 8, false, true);
		SMP far = remotePair(mf, volume(d1, p1, 1024, "f"), volume(d3, pool(d3, 0x2A3B4C01, 102400), 1024, "g"));
		SMP local = synced(pair(mf, volume(d1, p1, 1024, "l"), volume(d1, p1, 1024, "m")), SMP.MODE_MIRROR, true);
		String before = state(local);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// The local pair comes first in the batch; async stops at the far pair, and the local
		// pair's state must stay as it was.
		ToolLib.async(mf, new ArrayList(Arrays.asList(now(local), now(far))));
		until(() -> msgs.size() == 1);
		assertEquals(mf.getProperty("message_CannotAsyncNotConnectedTarget"), msgs.get(0));
		assertEquals(before, state(local));
	}
}
