/*
 * Stand-in for the host agent's snapshot commands (autoraidclass.snapshot.SnapshotCmd). The host
 * sees one disk for each mapped volume of the stand-in device at the agent's IP; flushing and
 * locking a disk is recorded, as are VSS shadow copies.
 */
package autoraidclass.snapshot;

import java.util.ArrayList;
import java.util.HashSet;

import autoraidclass.Agent;
import autoraidclass.Device;
import autoraidclass.data.SnapVol;
import autoraidclass.data.SnapVss;
import autoraidclass.dataService.BAT;

public class SnapshotCmd {
	/** the disks locked now, as "ip/disk" */
	static final HashSet<String> locked = new HashSet<String>();
	/** the shadow copies that exist now */
	static final ArrayList<SnapVss> shadows = new ArrayList<SnapVss>();

	final Agent agent;

	public SnapshotCmd(Agent agent) {
		this.agent = agent;
	}

	public ArrayList<SnapVol> getVols() {
		ArrayList<SnapVol> l = new ArrayList<SnapVol>();
		for (long[] d : new Device(agent.ip, 58632, 0, 0, (byte) 8, false, true).hostDisks())
			l.add(new SnapVol((int) d[0], (int) (d[0] >>> 32), (int) d[1], d[0]));
		return l;
	}

	public SnapVol[] getVols2() {
		return getVols().toArray(new SnapVol[0]);
	}

	private byte[] lock(int diskNum) throws SnapshotException {
		synchronized (locked) {
			if (!locked.add(agent.ip + "/" + diskNum)) {
				SnapshotException e = new SnapshotException("disk " + diskNum + " is locked");
				e.status = 65534;
				throw e;
			}
		}
		return new byte[] { 0, 0, (byte) (diskNum >> 8), (byte) diskNum };
	}

	private void unlock(int diskNum) {
		synchronized (locked) {
			locked.remove(agent.ip + "/" + diskNum);
		}
	}

	private int diskOf(long media) throws SnapshotException {
		for (SnapVol v : getVols())
			if (v.getUId() == media)
				return v.getPhysicalDiskNum();
		SnapshotException e = new SnapshotException("volume " + Long.toHexString(media) + " is not on this host");
		e.status = 65534;
		throw e;
	}

	/** flushes and locks the host disk of the volume with this name */
	public byte[] lockVol(String name, int ldLvId, int partTag, int type) throws SnapshotException, DBFlushException {
		Device d = new Device(agent.ip, 58632, 0, 0, (byte) 8, false, true);
		for (BAT b : d.all(BAT.class))
			if (b.getName().equals(name))
				return lock(diskOf(b.getBATUid()));
		SnapshotException e = new SnapshotException("no volume " + name);
		e.status = 65534;
		throw e;
	}

	public byte[] lockHostLunByBAS(long basId, int ldLvId, int partTag, int type) throws SnapshotException, DBFlushException {
		return lock(diskOf(((long) partTag << 32) | (ldLvId & 0xFFFFFFFFL)));
	}

	public void unLockHostLunByBAS(long basId, int ldLvId, int partTag, byte[] handle) throws SnapshotException, DBFlushException {
		unlock(((handle[2] & 0xFF) << 8) | (handle[3] & 0xFF));
	}

	public byte[] lockHostLunByDisk(int ldLvId, int partTag, int diskNum, int type) throws SnapshotException, DBFlushException {
		return lock(diskNum);
	}

	public void unLockHostLunByDisk(int ldLvId, int partTag, int diskNum, byte[] handle) throws SnapshotException, DBFlushException {
		unlock(diskNum);
	}

	public void triggerDbg(int diskNum) {
	}

	/** the host owns every disk it sees */
	public void checkCluster(int diskNum) throws SnapshotException {
	}

	/** a shadow copy of the host volume, exposed on the first free drive letter from S */
	public SnapVss vssCreateSnap(String volume, Object options) throws SnapshotException {
		synchronized (shadows) {
			char letter = 'S';
			for (SnapVss s : shadows)
				letter = (char) Math.max(letter, s.exposeName.charAt(0) + 1);
			SnapVss s = new SnapVss(volume, letter + ":\\", System.currentTimeMillis());
			shadows.add(s);
			return s;
		}
	}

	public void vssDelSnap(SnapVss snap) throws SnapshotException {
		synchronized (shadows) {
			shadows.remove(snap);
		}
	}

	public void close() {
	}
}
