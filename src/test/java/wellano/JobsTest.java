package wellano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wellano.Fixture.rule;

import java.util.ArrayList;
import java.util.Arrays;

import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import ndmp.DataServer;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.junit.After;
import org.junit.Test;

/** The jobs of the schedule service on the stand-in device. */
public class JobsTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own Fixture, state
	 * folder and log.
	 */
	Fixture f;

	public JobsTest() throws Exception {
		f = new Fixture();
	}

	/** the service's jobs end in this test's state folder, not in the next test's */
	@After
	public void jobsEnd() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Job "))
				t.join();
	}

	@Test
	public void takeSnapshotLabelsAndPrunesByCount() throws Exception {
		BAS set = f.set(f.volume());
		// Group 7 pairs a create rule with a type-3 rule whose last argument is 2; three runs
		// leave two active images, and the kept image is labelled with the group and the rule
		// name.
		Schedule s = f.store(ScheduleThread.TYPE_TAKESI, set.uid, 7, rule(0, 0, 0));
		f.store(ScheduleThread.TYPE_TAKESI, set.uid, 7, rule(3, 0, 2));
		for (int i = 0; i < 3; i++)
			f.run(s);
		ArrayList<BAT> active = new ArrayList<BAT>();
		for (BAT b : f.get(set).getBelongBAT())
			if (b.isActive())
				active.add(b);
		assertEquals(2, active.size());
		assertEquals("7", active.get(1).labels[0]);
		assertEquals("r0", active.get(1).labels[1]);
		assertTrue(f.log.toString().contains("code 1: ") && f.log.toString().contains("code 2: "));
	}

	@Test
	public void syncThenSplitAtOnce() throws Exception {
		SMP p = f.pair();
		Schedule s = f.store(ScheduleThread.TYPE_STARTSYNC, p.srcSms + "+" + p.uid, 8, rule(0, 0, 0));
		f.store("THENSPLIT", p.srcSms + "+" + p.uid, 8, rule(0, 0, 0));
		f.run(s);
		p = f.get(p);
		assertTrue(p.mode == SMP.MODE_MIRROR && p.split && p.syncStart != 0);
		assertTrue(f.log.toString().contains("code 6: "));
	}

	@Test
	public void splitThenSyncAfterTheWait() throws Exception {
		SMP p = f.pair(), q = f.pair();
		Schedule s = f.store(ScheduleThread.TYPE_STARTSPLIT, p.srcSms + "+" + p.uid, 14, rule(0, 0, 0));
		f.store(ScheduleThread.TYPE_STARTSPLIT, q.srcSms + "+" + q.uid, 14, rule(0, 0, 0));
		// Both split schedules of group 14 run from one trigger: two "code 5: " lines come before
		// the "code 4: " line, and after it neither pair is split and both are syncing again.
		f.store("THENSYNC", p.srcSms + "+" + p.uid, 14, rule(0, 0, 1));
		f.run(s);
		String log = f.log.toString();
		assertEquals(2, log.split("code 5: ").length - 1);
		assertTrue(log.lastIndexOf("code 5: ") < log.indexOf("code 4: "));
		for (SMP x : new SMP[] { f.get(p), f.get(q) })
			assertTrue(!x.split && x.splitTime != 0 && x.syncIsInProgress());
	}

	@Test
	public void volumeCopyOfTwoPairsLocksOnce() throws Exception {
		SMP p = f.pair(), q = f.pair();
		Schedule s = f.store(ScheduleThread.TYPE_VOLCOPY, p.srcSms + "+" + p.uid, 9, rule(0, 0, 0));
		f.store(ScheduleThread.TYPE_VOLCOPY, q.srcSms + "+" + q.uid, 9, rule(0, 0, 0));
		f.run(s);
		for (SMP x : new SMP[] { f.get(p), f.get(q) })
			assertTrue(x.isVolumeCopy() && x.syncIsInProgress());
		assertTrue(f.log.toString().contains("code 8: ") && !f.log.toString().contains("Lock Failed"));
		assertTrue(f.server.scheduleThread.lockVols.isEmpty());
	}

	@Test(timeout = 20000)
	public void aScheduleDueWhileAJobWaitsRunsOnTime() throws Exception {
		SMP p = f.pair();
		BAS set = f.set(f.volume());
		long at = System.currentTimeMillis() + 1500;
		// The split falls due in 1.5 s (a rule's last argument is its start) and its group then
		// waits before resyncing, while a snapshot of another group falls due a second later; a
		// snapshot image while syncStart is still 0 shows that it did not queue behind the waiting
		// job.
		f.store(ScheduleThread.TYPE_STARTSPLIT, p.srcSms + "+" + p.uid, 15, new Rule("split", 0, 0, 0, 0, 0, at));
		f.store("THENSYNC", p.srcSms + "+" + p.uid, 15, rule(0, 0, 6));
		f.store(ScheduleThread.TYPE_TAKESI, set.uid, 16, new Rule("snap", 0, 0, 0, 0, 0, at + 1000));
		f.server.scheduleThread.start();
		while (f.get(set).getActivedBATCount() == 0)
			Thread.sleep(100);
		assertEquals("the snapshot waited for the split job's sync", 0, f.get(p).syncStart);
		f.server.scheduleThread.interrupt();
	}

	@Test(timeout = 20000)
	public void snapshotsDueAtOnceOnOneDeviceEachLeaveTheirImage() throws Exception {
		ArrayList<BAS> sets = new ArrayList<BAS>();
		long at = System.currentTimeMillis() + 1500;
		// Eight sets, each in its own group, all due at once; every set must reach exactly one
		// active image, and an extra image keeps the loop running into the timeout.
		for (int i = 0; i < 8; i++) {
			sets.add(f.set(f.volume()));
			f.store(ScheduleThread.TYPE_TAKESI, sets.get(i).uid, 20 + i, new Rule("snap", 0, 0, 0, 0, 0, at));
		}
		f.server.scheduleThread.start();
		for (BAS set : sets)
			while (f.get(set).getActivedBATCount() != 1)
				Thread.sleep(100);
		f.server.scheduleThread.interrupt();
	}

	@Test
	public void asyncMirrorWithSnapshotsPrunedByCount() throws Exception {
		SMP p = f.pair();
		BAS src = f.dev.createAndGetBASForAsync(p.getSrcSMS().mediaUid, 0, 32, false, false);
		BAS dst = f.dev.createAndGetBASForAsync(p.getDestSMS().mediaUid, 0, 32, false, false);
		BAS snaps = f.set(f.dev.getBATObject(p.getDestSMS().mediaUid));
		f.dev.update(p, o -> ((SMP) o).mode = SMP.MODE_ASYNC);
		p.setAttribute(dataServiceCode.virtualObjAttribute[11], src.getBASIdString());
		p.setAttribute(dataServiceCode.virtualObjAttribute[15], dst.getBASIdString());
		// The async target is written "srcSms+smpUid+-1+snapshot set"; the attributes set above
		// name the async sets of the two ends.
		String pwd = p.srcSms + "+" + p.uid + "+-1+" + snaps.uid;
		Schedule s = f.store(ScheduleThread.TYPE_STARTSYNCASNAP, pwd, 10, rule(0, 0, 0));
		f.store(ScheduleThread.TYPE_STARTSYNCASNAP, pwd, 10, rule(3, 0, 2));
		for (int i = 0; i < 3; i++) {
			f.run(s);
			// Ends the sync in the model after each run, so the next run does not meet a pair that
			// is still syncing.
			f.dev.update(p, o -> ((SMP) o).syncEnd = 1);
		}
		p = f.get(p);
		assertTrue(p.isAsyncVolPair());
		assertTrue(f.get(p.getSrcBATForAsync()).isActive() && f.get(p.getTargetBATForAsync()).isActive());
		assertEquals(dst.uid, p.getTargetBATForAsync().basUid);
		assertEquals(2, f.get(snaps).getActivedBATCount());
		assertTrue(f.log.toString().contains("code 9: ") && f.log.toString().contains("code 2: "));
	}

	@Test
	public void migration() throws Exception {
		f.dev.setSASExtend(f.sas.uid, 0, 0x2A3B4C02, 0, 0, 0, 0, 102400);
		f.run(f.store(ScheduleThread.TYPE_SASMIGRATE, f.sas.uid, 11, rule(0, 0, 0), rule(3, 0, 5)));
		assertEquals("5", f.get(f.sas).attr("MigratePriority"));
		assertTrue(f.log.toString().contains("code 10: "));
		BAT vol = f.volume();
		BAS set = f.set(vol);
		f.run(f.store(ScheduleThread.TYPE_BATTIERMIGRATE, f.sas.uid + "+" + vol.basUid + "+" + set.uid, 12, rule(0, 0, 0)));
		assertEquals(2, f.get(set).tierValues.get("LocalPriority").size());
		BAT tiered = f.volume();
		// Marks the volume as tiered in the pool and gives it a set with an image, so the
		// pool-wide tier job reaches it but not a volume set up afterwards.
		tiered.setAttribute(dataServiceCode.virtualObjAttribute[6], f.sas.getSASIdString());
		BAS tieredSet = f.set(tiered);
		f.dev.createAndGetBAT(tieredSet.uid, 0);
		f.run(f.store(ScheduleThread.TYPE_SASTIERMIGRATE, f.sas.uid, 13, rule(0, 0, 0)));
		assertEquals(2, f.get(tieredSet).tierValues.get("LocalPriority").size());
		assertEquals(null, f.get(f.set(f.volume())).tierValues.get("LocalPriority"));
	}

	@Test
	public void backupSnapshotOfVssAndAgent() throws Exception {
		for (int i = 0; i < 2; i++) {
			SnapshotHandle h = new SnapshotHandle(f.server);
			// Taken twice, with a close between, both give the same path; the backup agent gives
			// none.
			assertEquals("S:\\data{0,1,C}", h.makeSnapshot("vss_C:", "C:\\data"));
			assertTrue(h.snapshot_time > 0);
			h.close();
		}
		SnapshotHandle h = new SnapshotHandle(f.server);
		assertEquals(null, h.makeSnapshot("backupagent", "C:\\data"));
		h.close();
	}

	@Test
	public void failuresEndInEventsAndTheNextScheduleRuns() throws Exception {
		SMP p = f.pair();
		f.dev.syncExistingSMP(0, p.srcSms, p.uid);
		BAS set = f.set(f.volume());
		long at = System.currentTimeMillis() + 1500;
		Rule once = new Rule("once", 0, 0, 0, 0, 0, at);
		// Failures come first: a snapshot of set 999, which does not exist, a sync of a pair that
		// is already syncing, and a snapshot whose target auth id no longer names device "1";
		// group 3's good snapshot comes after them.
		f.store(ScheduleThread.TYPE_TAKESI, 999, 1, once);
		f.store(ScheduleThread.TYPE_STARTSYNC, p.srcSms + "+" + p.uid, 2, once);
		Schedule lost = Fixture.schedule(ScheduleThread.TYPE_TAKESI, set.uid, 4, once);
		lost.targetAuth.id = "localhost/lost/7";
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(lost)));
		f.store(ScheduleThread.TYPE_TAKESI, set.uid, 3, once);
		f.server.scheduleThread.start();
		String log = "";
		// Polls for about 10 s until the failure lines and the good image appear; exactly one
		// image then proves the good schedule ran once despite the failures.
		for (int i = 0; i < 100 && !(log.contains("failed") && log.contains("code 7: ")
				&& log.contains("objInterfaceIdCode not acceptable") && f.get(set).getActivedBATCount() > 0); i++) {
			Thread.sleep(100);
			log = f.log.toString();
		}
		f.server.scheduleThread.interrupt();
		assertEquals(1, f.get(set).getActivedBATCount());
		assertTrue(log.contains("failed") && log.contains("code 7: ") && log.contains("objInterfaceIdCode not acceptable"));
	}
}
