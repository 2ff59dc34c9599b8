/*
 * Prepares the client for tests. client starts it against named devices in a fresh state folder.
 * The static builders create pools, volumes, images and pairs directly on Device objects and then
 * set their fields through update. now, state, click, button, ended and until read results back,
 * drive the Swing interface and wait for it. The builders return objects as the device holds them,
 * so calls chain, as main shows.
 */
package veltevan;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SpaceThresholdDes;
import autoraidclass.dataService.dataServiceCode;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import veltevan.tool.ToolLib;

/** Test helper: a client on stand-in devices in a new state folder, and device state built through the Device API. */
public class DeviceState {
	/** starts the client on the devices ("agentIP/name/uid") in a new state folder */
	public static MainFrame client(String... devices) throws Exception {
		// The property is set before TestClient.start, so each call gets a new empty temporary
		// folder and nothing carries over from an earlier run.
		System.setProperty("veltevan.state", Files.createTempDirectory("panes").toString());
		return TestClient.start(devices);
	}

	/**
	 * For a try of the client and the service: fills the stand-in device localhost in the state
	 * folder (system property veltevan.state) with a pool, three volumes, a snapshot image, a mirror
	 * pair and an async pair, and a remote pair to a volume of the device 127.0.0.2 (uid 2), and
	 * stores a sync of the mirror pair and a snapshot of the first volume, each every minute: all
	 * built behind the licence checks.
	 */
	public static void main(String[] args) throws Exception {
		Device d = new Device("localhost", 58632, 1, 1, (byte) 8, false, true);
		SAS p = pool(d, 0x2A3B4C01, 102400);
		BAT data = volume(d, p, 10240, "Data");
		image(d, data, 60);
		// The Data volume is the source of both the mirror pair and the async pair; the remote
		// pair uses a fourth volume, Replica.
		SMP mirror = synced(pair(null, data, volume(d, p, 10240, "Mirror")), SMP.MODE_MIRROR, false);
		synced(pair(null, data, volume(d, p, 10240, "Async")), SMP.MODE_ASYNC, false);
		Device r = new Device("127.0.0.2", 58632, 2, 2, (byte) 8, false, true);
		remotePair(null, volume(d, p, 10240, "Replica"), volume(r, pool(r, 0x2A3B4C01, 102400), 10240, "Remote"));
		long now = System.currentTimeMillis();
		// The sync pwd joins the pair's source SMS and the pair uid with "+", and the snapshot pwd
		// is the uid of the volume's snapshot BAS. Groups now and now + 1 make each schedule the
		// only member of its group, so the scheduler starts each one on its own.
		Schedule sync = new Schedule(new ArrayList(Arrays.asList(new Rule("Sync Mirror", 2, 0, 1, 0, 0, now))), "", "", "",
				"STARTSYNC", null, null, new AuthData("1", mirror.srcSms + "+" + mirror.uid), false);
		Schedule snap = new Schedule(new ArrayList(Arrays.asList(new Rule("Snapshot Data", 2, 0, 1, 0, 0, now))), "", "", "",
				"TAKESI", null, null, new AuthData("1", String.valueOf(d.getBASForSnapshotByVVUid(data.uid).uid)), false);
		sync.group = now;
		snap.group = now + 1;
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(sync, snap)));
	}

	/** a pool with a space threshold on the first partition of the logical drive, split to size MB when it is larger */
	public static SAS pool(Device d, int ld, long size) throws Exception {
		// The pool takes the first partition. It is split off at size only when the logical drive
		// is larger; a drive of that size or smaller is used whole.
		if (size < d.getLDObject(ld).getSize())
			d.splitPartition(ld, 0, size);
		SAS sas = d.createAndGetSAS(0, 0, ld, 0, 0, size, 0, 0, "P" + Integer.toHexString(ld));
		sas.spaceThres = new SpaceThresholdDes(9);
		sas.spaceThres.createNew(70, 1, 1, 0);
		d.setSpaceThreadHold(sas);
		return sas;
	}

	/** a volume of size MB in the pool, with its snapshot set and an empty image in it */
	public static BAT volume(Device d, SAS pool, long size, String name) throws Exception {
		BAS own = d.createAndGetBAS(pool.uid, 0, 0, 9, 32);
		BAT vv = d.createAndGetBAT(own.uid, 0, size, name);
		d.setBASActive(pool.uid, own.uid, 0, 0);
		// The second BAS is bound to the volume by its uid, passed as the low and high 32-bit
		// halves, and receives an empty BAT. This gives the volume its snapshot set with one empty
		// image.
		d.createAndGetBAT(d.createAndGetBAS(pool.uid, (int) vv.uid, (int) (vv.uid >>> 32), 9, 32).uid, 0);
		// The volume is read back from the device so the caller gets it as stored after
		// activation, not the object that creation returned.
		return d.getBATObject(vv.uid);
	}

	/** a snapshot image of the volume, taken secondsAgo seconds ago */
	public static BAT image(Device d, BAT vv, final long secondsAgo) throws Exception {
		final Device dev = d;
		// Activating the volume's snapshot BAS returns the new image's uid. Its activation time is
		// then set to the device clock minus secondsAgo (60 gives an image a minute old), and a
		// new empty BAT is added to the same set.
		BAT si = d.getBATObject(d.setBASActive(vv.getSASUid(), d.getBASForSnapshotByVVUid(vv.uid).uid, 0, 0));
		d.update(si, o -> ((BAT) o).actTime = dev.now() - secondsAgo);
		d.createAndGetBAT(si.basUid, 0);
		return si;
	}

	/** a pair from src to dst, their ends made as the client makes them */
	public static SMP pair(MainFrame mf, BAT src, BAT dst) throws Exception {
		return src.device.createAndGetSMP(ToolLib.createSMS(mf, src), ToolLib.createSMS(mf, dst), "Pair " + src.getName());
	}

	/**
	 * A split mirror pair from src to dst, a volume of another device, as another program leaves it:
	 * dst and its container are assigned to the device of src, and the pair names the device of
	 * dst in its DstSubsystemUid attribute.
	 */
	public static SMP remotePair(MainFrame mf, BAT src, BAT dst) throws Exception {
		// The destination's SMS is created before its media are reassigned. Both the volume and
		// the container that getBelongBATForCreateSAS returns are then assigned to the source
		// device.
		long dstSms = ToolLib.createSMS(mf, dst);
		for (long media : new long[] { dst.uid, dst.device.getBATObject(dst.uid).getBelongBATForCreateSAS().uid })
			dst.device.setMediaExtendedHostInfo(media, src.device.uid, null, null);
		SMP p = src.device.createAndGetSMP(ToolLib.createSMS(mf, src), dstSms, "Pair " + src.getName());
		p.setAttribute(dataServiceCode.virtualObjAttribute[21], String.valueOf(dst.device.uid));
		return synced(p, SMP.MODE_MIRROR, true);
	}

	/** puts the pair in the mode with its last sync ended a second ago, split or not */
	public static SMP synced(SMP smp, final int mode, final boolean split) throws Exception {
		// All times use the device's clock: the sync ran from five seconds before now to one
		// second before. splitTime is now when the pair is split and 0 otherwise.
		final long now = smp.device.now();
		smp.device.update(smp, o -> {
			SMP p = (SMP) o;
			p.mode = mode;
			p.syncStart = now - 5;
			p.syncEnd = now - 1;
			p.lastComplete = now - 1;
			p.split = split;
			p.splitTime = split ? now : 0;
		});
		return smp;
	}

	/** the pair as the device has it now, or null */
	public static SMP now(SMP smp) {
		// Reloading every SMS and SMP first makes the lookup return the pair as the device holds
		// it now, so a test sees what an operation changed.
		smp.device.initAllSMSAndSMP();
		return smp.device.getSMPObject(smp.uid);
	}

	/** what an operation on the pair would change */
	public static String state(SMP smp) {
		SMP p = now(smp);
		// Joins mode, split, both SMS ids, sync start and paused into one string, so one equality
		// check compares the state before and after an operation.
		return p.mode + " " + p.split + " " + p.srcSms + " " + p.dstSms + " " + p.syncStart + " " + p.paused;
	}

	/** runs the button's listeners, also when the button is disabled */
	public static void click(AbstractButton b) {
		// Calling the listeners directly bypasses the button's model, so a disabled button still
		// acts.
		for (ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
	}

	/** the button with the text in the container, or null */
	public static AbstractButton button(Container c, String text) {
		// Searches depth first in component order and returns the first match; text must not be
		// null.
		for (Component k : c.getComponents()) {
			AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ? (AbstractButton) k
					: k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * waits until the client's operations have ended: their workers are done, and so is the refresh
	 * of the panes that follows the workers' hiding the progress window
	 */
	public static void ended() throws Exception {
		// Waits until no thread named SwingWorker, DelSmpThread or DeleteMultipleBATThread is
		// left. It then waits for an empty task on the event thread, which runs only after the
		// refresh events queued before it.
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().matches("SwingWorker|DelSmpThread|DeleteMultipleBATThread")));
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** waits up to a minute for the condition; it may read the model while a worker changes it */
	public static void until(Callable<Boolean> c) throws Exception {
		// Polls every 100 ms for up to 60 seconds. A RuntimeException from the condition counts as
		// not yet, so a read that meets a model mid-change is retried. A condition still false at
		// the end fails with "timed out".
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100))
			try {
				if (c.call())
					return;
			} catch (RuntimeException e) {
			}
		throw new AssertionError("timed out");
	}
}
