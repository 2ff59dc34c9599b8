/*
 * Stand-in for the device client library's storage subsystem (autoraidclass.Device). It sends
 * nothing over a network: every call reads or changes the DeviceModel of the device at its IP,
 * which is kept in the state folder (system property veltevan.state, by default veltevan-state
 * under the temporary folder) so that every Device for that IP, in any process, sees the same
 * device; each change, from reading the model to writing it, is one step (step()) that holds
 * every other Device, in any process, off. The *_raw calls return records with the byte offsets
 * of wellano.SnapshotHandle (little-endian: SnapshotHandle reads a BAS record's ld id and tag at
 * 28 and 32 also as one media id at 28). The stand-in has no licence key: dummyKeyType is 0 and
 * the licence tables are empty.
 */
package autoraidclass;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import autoraidclass.DeviceModel.LunMap;
import autoraidclass.data.Channel;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.BackupSchedule;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SASMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.dataServiceCode;
import autoraidclass.snapshot.SnapshotException;
import tool.Tool;

public class Device {
	/** seconds from the Unix epoch to the device's time base (2000-01-01) */
	public static final long BASETIME = 946684800L;
	public static int[][] maxSectionCount = { { 0 }, { 0 }, { 0 } };
	/** how long a sync, a copy or a pool migration runs on the stand-in, in seconds */
	public static final int SYNC_SECONDS = 3;
	/** how long a pool migrates after it is expanded, in seconds */
	public static final int MIGRATE_SECONDS = 60;

	public int uid;
	public int deviceID;
	public DataManager dataManager = new DataManager(this);
	public SimpleDateFormat DATE_FMT = new SimpleDateFormat("EEE, MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
	public int dummyKeyType = 0;
	public boolean isSupportNewFilter = true;
	public boolean supportMediaExtentAccess = true;
	public boolean supportSnapshot = true;
	public int objInterfaceIdCode;

	final String ip;
	final File file;
	DeviceModel m;
	long stamp;
	final Agent agent;

	public static File stateFolder() {
		File f = new File(System.getProperty("veltevan.state",
				new File(System.getProperty("java.io.tmpdir"), "veltevan-state").getPath()));
		f.mkdirs();
		return f;
	}

	public Device(String ip, int port, int uid, int deviceID, byte type, boolean secure, boolean dataService) {
		this.ip = ip;
		this.file = DeviceModel.file(ip);
		this.agent = new Agent(ip, port, type, secure);
		try (Step s = step()) {
			if (m == null) {
				m = DeviceModel.create(uid);
				save();
			}
		}
		this.uid = uid != 0 ? uid : m.uid;
		this.deviceID = this.uid;
	}

	// ---- the model -------------------------------------------------------------------------

	private long stamp() {
		try {
			return Files.getLastModifiedTime(file.toPath()).toMillis() * 1000 + file.length();
		} catch (Exception e) {
			return 0;
		}
	}

	/** one change of the devices, from reading them to storing them; it ends on close */
	interface Step extends AutoCloseable {
		void close();
	}

	private static final ReentrantLock STEP = new ReentrantLock();
	/** the lock file of the state folder; it holds the count of the changes stored there */
	private static FileChannel stepLock;
	/** the count of changes when this Device last read or stored the model in a step */
	private long seen = -1;

	/**
	 * Begins a change: until it ends, no other Device, of this program or of another on the state
	 * folder, changes a device. It reads the model again when a change has been stored since this
	 * Device last read or stored it.
	 */
	Step step() {
		STEP.lock();
		try {
			if (STEP.getHoldCount() == 1) {
				stepLock = FileChannel.open(new File(stateFolder(), "devices.lock").toPath(), StandardOpenOption.CREATE,
						StandardOpenOption.READ, StandardOpenOption.WRITE);
				stepLock.lock();
			}
			long n = changes();
			if (n != seen) {
				stamp = -1;
				reload();
				seen = n;
			}
		} catch (IOException e) {
			end();
			throw new UncheckedIOException("devices not locked: " + e, e);
		}
		return Device::end;
	}

	private static long changes() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(8);
		stepLock.read(b, 0);
		return b.position() == 8 ? b.getLong(0) : 0;
	}

	private static void end() {
		try {
			if (STEP.getHoldCount() == 1 && stepLock != null)
				stepLock.close();
		} catch (IOException e) {
		} finally {
			STEP.unlock();
		}
	}

	/** reads the model again when another Device has changed it */
	synchronized void reload() {
		if (stamp() == stamp)
			return;
		DeviceModel n = DeviceModel.read(file);
		if (n != null) {
			m = n;
			attachAll();
		}
		stamp = stamp();
	}

	/**
	 * stores the model, after bringing the devices' links (DeviceModel.link) up to date; the
	 * objects are attached again, so a pair's record has the ends its change names
	 */
	synchronized void save() {
		DeviceModel.link(m, peers());
		attachAll();
		m.write(file);
		stamp = stamp();
		try {
			seen = changes() + 1;
			stepLock.write(ByteBuffer.allocate(8).putLong(0, seen), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("devices not counted: " + e, e);
		}
	}

	private void attachAll() {
		for (LogicalDrive ld : m.lds)
			ld.device = this;
		for (ExtendedHostInfo hi : m.hostInfos)
			hi.device = this;
		for (DSObject o : m.objects)
			o.device = this;
		for (SMP p : all(SMP.class))
			attach(p);
	}

	/** sets the pair's end fields from its SMS uids */
	public void attach(SMP p) {
		p.sourceSMS = getSMSObject(p.srcSms);
		p.destinationSMS = getSMSObject(p.dstSms);
	}

	/** the device's time in seconds from BASETIME */
	public long now() {
		return System.currentTimeMillis() / 1000 - BASETIME;
	}

	public <T extends DSObject> ArrayList<T> all(Class<T> c) {
		ArrayList<T> l = new ArrayList<T>();
		for (DSObject o : m.objects)
			if (c.isInstance(o))
				l.add(c.cast(o));
		return l;
	}

	public DSObject find(long uid) {
		for (DSObject o : m.objects)
			if (o.uid == uid)
				return o;
		return null;
	}

	/** the object whose uid is given in hex, or null */
	public DSObject findHex(String id) {
		return id == null || id.isEmpty() ? null : find(Long.parseLong(id, 16));
	}

	private <T extends DSObject> T find(Class<T> c, long uid) {
		DSObject o = find(uid);
		return c.isInstance(o) ? c.cast(o) : null;
	}

	/**
	 * Applies a change to the object's record in the model, after reading any change made by
	 * another Device, and stores the model. The caller's copy gets the change too.
	 */
	public void update(DSObject obj, Consumer<DSObject> change) throws EIException {
		try (Step s = step()) {
			DSObject cur = find(obj.uid);
			if (cur == null)
				throw new EIException(2, obj + " does not exist");
			change.accept(cur);
			if (cur != obj)
				change.accept(obj);
			save();
		}
	}

	private <T extends DSObject> T add(T o) {
		try (Step s = step()) {
			if (o.uid == 0)
				o.uid = m.nextId++;
			o.device = this;
			m.objects.add(o);
			save();
			return o;
		}
	}

	public void setObjectAttribute(DSObject obj, String key, String value) throws EIException {
		update(obj, o -> o.attrs.put(key, value));
	}

	/** removes the object, and a volume's host LUN maps and host infos or a pool's members with it */
	public void deleteObject(DSObject obj) throws EIException {
		try (Step s = step()) {
			DSObject cur = find(obj.uid);
			if (cur == null)
				throw new EIException(2, obj + " does not exist");
			// a remote pair, or what another device assigned here, is one object on both devices
			if (cur instanceof SMP && ((SMP) cur).dstSubsystemUid != 0 || cur.attrs.containsKey(DeviceModel.IMPORTED))
				peers().forEach((f, p) -> {
					if (p.objects.removeIf(o -> o.uid == obj.uid))
						p.write(f);
				});
			m.objects.removeIf(o -> o.uid == obj.uid || o instanceof SASMediaExtent && ((SASMediaExtent) o).sasUid == obj.uid);
			m.lunMaps.removeIf(l -> l.media == obj.uid);
			m.hostInfos.removeIf(h -> h.mediaUid == obj.uid);
			save();
		}
	}

	public ArrayList<ExtendedHostInfo> hostInfos() {
		return m.hostInfos;
	}

	public boolean isMediaMapped(long media) {
		return !getLunMaps(media).isEmpty();
	}

	/** the host LUN maps of the volume or partition */
	public ArrayList<LunMap> getLunMaps(long media) {
		return DSObject.select(m.lunMaps, map -> map.media == media);
	}

	public int maxActivatedImages() {
		return Integer.parseInt(m.global.get(dataServiceCode.GlobalAttribute[1]));
	}

	/** the size of a volume of another device that is assigned to this one, or 0 */
	public long remoteMediaSize(long media) {
		RemoteMediaExtent r = getRemoteMeByAffId(media);
		return r == null ? 0 : r.getCapacity();
	}

	/** the other stand-in devices, by the models in the state folder and their files */
	LinkedHashMap<File, DeviceModel> peers() {
		LinkedHashMap<File, DeviceModel> l = new LinkedHashMap<File, DeviceModel>();
		File[] files = stateFolder().listFiles((d, n) -> n.startsWith("device-") && n.endsWith(".ser"));
		for (File f : files == null ? new File[0] : files) {
			DeviceModel p = f.equals(file) ? null : DeviceModel.read(f);
			if (p != null && p.uid != m.uid)
				l.put(f, p);
		}
		return l;
	}

	private long allocBATUid(SAS sas) {
		return ((long) m.nextTag++ << 32) | (sas.vlvId & 0xFFFFFFFFL);
	}

	// ---- session -----------------------------------------------------------------------------

	public Agent getAgent() {
		return agent;
	}

	/** the device answers (code 1) only when asked for its own uid, else the code stays 0 */
	public void initObjInterfaceIdentifierCode() {
		objInterfaceIdCode = uid == m.uid ? 1 : 0;
	}

	public void close() throws AgentException {
	}

	public void forceClose() {
	}

	public void initAllData() {
		reload();
	}

	public void initAllChannels() {
		reload();
	}

	public void initControllerPagesData(int[][] pages) {
		reload();
	}

	public void initAllMediaExtentId() {
		reload();
	}

	public void initAllSASAndBASAndBAT() {
		reload();
	}

	public void initAllSASs() {
		reload();
	}

	public void initAllSMS() {
		reload();
	}

	public void initAllSMSAndSMP() {
		reload();
	}

	public void initRemoteMediaExtents() {
		reload();
	}

	public void refreshAllSASs() {
		reload();
	}

	public void refreshSMSAndSMP() {
		reload();
	}

	/** reads the object again: the caller's copy gets the model's state */
	public void refreshEIObjectData(DSObject obj) {
		reload();
		DSObject cur = find(obj.uid);
		if (cur == null || cur == obj)
			return;
		try {
			for (Class<?> c = cur.getClass(); c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
						f.setAccessible(true);
						f.set(obj, f.get(cur));
					}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (obj instanceof SMP)
			attach((SMP) obj);
	}

	public void updateBAS(BAS bas, boolean all) {
		refreshEIObjectData(bas);
	}

	public void updateBAT(BAT bat, boolean all) {
		refreshEIObjectData(bat);
	}

	public void updateSAS(SAS sas, boolean all) {
		refreshEIObjectData(sas);
	}

	public void updateSMP(SMP smp, boolean all) {
		refreshEIObjectData(smp);
	}

	public void updateSMP(SMP smp) {
		refreshEIObjectData(smp);
	}

	public LogicalDrive updateLogicalDriveData(LogicalDrive ld) {
		reload();
		return getLDObject(ld.getId());
	}

	public void updatePartitionData(LogicalDrive ld, int id) throws AgentException, EIException {
		reload();
	}

	// ---- capabilities and licence ------------------------------------------------------------

	public boolean isSupportNewLicenseType() {
		return true;
	}

	public int[] getVirtualVolumeInfo() {
		return new int[] { 0, 0 };
	}

	public int[] getSnapshotInfo() {
		return new int[] { 0, 65535 };
	}

	public int getSnapshotProductLevel() {
		return 0;
	}

	public int[] getVolCopyInfo() {
		return new int[] { 0, 65535 };
	}

	public int[] getRemoteReplicationInfo() {
		return new int[] { 0, 65535 };
	}

	public boolean isVolCopySupport() {
		return true;
	}

	public boolean isVolCopySupported_EI() {
		return true;
	}

	public boolean isVolMirrorSupport() {
		return true;
	}

	public boolean isRemoteSyncSupport() {
		return true;
	}

	public boolean isRemoteAsyncSupport() {
		return true;
	}

	public boolean isSnapshotSchedulingSupported() throws AgentException, EIException {
		return true;
	}

	public boolean supportFilter() {
		return true;
	}

	public boolean supportNewIPStruc() {
		return false;
	}

	public boolean supportRedundantIP() {
		return false;
	}

	public boolean isRedundantEnabled() {
		return false;
	}

	public boolean isISCSI() {
		for (Channel c : getHostChannel())
			if (c.iscsi)
				return true;
		return false;
	}

	public int getMaxBATPerBAS() {
		return 32;
	}

	public int getMaxSnapshotImagesInAPool() {
		return 1024;
	}

	public int getMaxVolumeInAPool() {
		return 128;
	}

	public int maxSnapshotCountPerPool() {
		return 1024;
	}

	public int maxSnapshotCountPerVolume() {
		return 32;
	}

	public int maxVolCopyCountPerPool() {
		return 64;
	}

	public int maxVolCopyCountPerVolume() {
		return 4;
	}

	public int maxVolMirrorCountPerPool() {
		return 64;
	}

	public int maxVolMirrorCountPerVolume() {
		return 4;
	}

	public int maxRemoteSyncPairCountPerPool() {
		return 64;
	}

	public int maxRemoteSyncPairCountPerVolume() {
		return 4;
	}

	public int maxRemoteAsyncPairCountPerPool() {
		return 64;
	}

	public int maxRemoteAsyncPairCountPerVolume() {
		return 4;
	}

	/** the largest volume a set may hold, in MB */
	public long getBATMaxSize(long basUid, long reserved) {
		return 268435456L;
	}

	/** the container a volume needs for a pair: a tenth of it, at least 1 GB */
	public long getVVContainerReqSize(BAT vv) {
		return Math.max(1024, vv.getSize() / 10);
	}

	public int getMaxVLvIndex() {
		int max = 0;
		for (SAS s : all(SAS.class)) {
			String v = s.attr(dataServiceCode.EonstorDSAttribute.VLvIndex.getAttributeKey());
			if (!v.isEmpty())
				max = Math.max(max, Integer.parseInt(v));
		}
		return max;
	}

	public List getTime() {
		Vector v = new Vector();
		v.add(System.currentTimeMillis() / 1000);
		return v;
	}

	// ---- lookups -----------------------------------------------------------------------------

	public BAT getBATObject(long uid) {
		return find(BAT.class, uid);
	}

	public BAS getBASObject(long uid) {
		return find(BAS.class, uid);
	}

	public SAS getSASObject(long uid) {
		return find(SAS.class, uid);
	}

	public SMS getSMSObject(long uid) {
		return find(SMS.class, uid);
	}

	public SMP getSMPObject(long uid) {
		return find(SMP.class, uid);
	}

	public SMS getSMSByBATUid(long batUid) {
		for (SMS s : all(SMS.class))
			if (s.mediaUid == batUid)
				return s;
		return null;
	}

	public ArrayList<SMP> getSMPsBySrcBATUid(long batUid) {
		return DSObject.select(all(SMP.class), p -> p.sourceSMS != null && p.sourceSMS.mediaUid == batUid);
	}

	public ArrayList<SMP> getSMPsByDstBATUid(long batUid) {
		return DSObject.select(all(SMP.class), p -> p.destinationSMS != null && p.destinationSMS.mediaUid == batUid);
	}

	public BAT getVirtualSnapshotObject(long mediaId) {
		BAT b = getBATObject(mediaId);
		return b != null && b.isVirtualSnapshot() ? b : null;
	}

	public BAS getBASForSnapshotByVVUid(long vvUid) {
		for (BAS b : all(BAS.class))
			if (b.affMediaId == vvUid && b.isBASForVirtualSnapshot())
				return b;
		return null;
	}

	public BAS getBASForAsyncByBATUid(long mediaId) {
		for (BAS b : all(BAS.class))
			if (b.affMediaId == mediaId && b.kind == BAS.KIND_ASYNC)
				return b;
		return null;
	}

	public LogicalDrive getLDObject(int id) {
		for (LogicalDrive ld : m.lds)
			if (ld.getId() == id)
				return ld;
		return null;
	}

	public long getSizeByLdLvId(int ldId, int partIdx) {
		LogicalDrive ld = getLDObject(ldId);
		return ld == null || partIdx >= ld.getPartitionCount() ? 0 : ld.partitionData[partIdx][1];
	}

	public int getPartitionTag(long ldId, int partIdx) throws AgentException, EIException {
		LogicalDrive ld = getLDObject((int) ldId);
		if (ld == null || partIdx >= ld.getPartitionCount())
			throw new EIException(2, "no partition " + partIdx + " on LD " + Long.toHexString(ldId));
		return ld.partIdx2partTag(partIdx);
	}

	/** the pool member on the logical drive partition or remote extent with this media id */
	public SASMediaExtent getSASMeObjectByLDID(long mediaId) {
		return getSASMeObjectByMedaID(mediaId);
	}

	public SASMediaExtent getSASMeObjectByMedaID(long mediaId) {
		for (SASMediaExtent me : all(SASMediaExtent.class))
			if (me.mediaUid == mediaId)
				return me;
		return null;
	}

	public boolean isSASPartition(int ldId, int partIdx) {
		LogicalDrive ld = getLDObject(ldId);
		if (ld == null || partIdx >= ld.getPartitionCount())
			return false;
		return getSASMeObjectByMedaID(((long) ld.partIdx2partTag(partIdx) << 32) | (ldId & 0xFFFFFFFFL)) != null;
	}

	/** the extents of other devices that are assigned to this one; the media id is the same on both */
	public ArrayList<RemoteMediaExtent> remoteMediaExtents() {
		ArrayList<RemoteMediaExtent> l = new ArrayList<RemoteMediaExtent>();
		for (DeviceModel p : peers().values())
			for (ExtendedHostInfo hi : p.hostInfos)
				if (hi.subsystemUid == m.uid) {
					long size = 0;
					for (DSObject o : p.objects)
						if (o.uid == hi.mediaUid && o instanceof BAT)
							size = ((BAT) o).getSize();
					for (LogicalDrive ld : p.lds)
						for (int i = 0; i < ld.getPartitionCount(); i++)
							if ((((long) ld.partIdx2partTag(i) << 32) | (ld.getId() & 0xFFFFFFFFL)) == hi.mediaUid)
								size = ld.partitionData[i][1];
					l.add(new RemoteMediaExtent(this, p.uid, hi.mediaUid, 0, size));
				}
		return l;
	}

	public RemoteMediaExtent getRemoteMeByAffId(long mediaId) {
		for (RemoteMediaExtent r : remoteMediaExtents())
			if (r.getDataServiceVolumeID() == mediaId)
				return r;
		return null;
	}

	/** every volume, pair container and logical drive partition of the device, as media extents */
	public ArrayList<MediaExtentId> mediaExtentIds() {
		ArrayList<MediaExtentId> l = new ArrayList<MediaExtentId>();
		for (LogicalDrive ld : m.lds)
			for (int i = 0; i < ld.getPartitionCount(); i++)
				l.add(new MediaExtentId(this, ((long) ld.partIdx2partTag(i) << 32) | (ld.getId() & 0xFFFFFFFFL)));
		for (BAT b : all(BAT.class))
			if (b.isVirtualVolume() || b.getOwnBAS() != null && !b.getOwnBAS().attr(dataServiceCode.virtualObjAttribute[23]).isEmpty())
				l.add(new MediaExtentId(this, b.uid));
		return l;
	}

	public Channel[] getHostChannel() {
		ArrayList<Channel> l = new ArrayList<Channel>();
		for (Channel c : m.channels)
			if (c.host)
				l.add(c);
		return l.toArray(new Channel[0]);
	}

	public Channel[] getNetworkChannel() {
		ArrayList<Channel> l = new ArrayList<Channel>();
		for (Channel c : m.channels)
			if (!c.host)
				l.add(c);
		return l.toArray(new Channel[0]);
	}

	/** the addresses of the iSCSI host channels, for assigning a volume to another subsystem */
	public byte[][] getHostChlIpAddress() {
		ArrayList<byte[]> l = new ArrayList<byte[]>();
		for (Channel c : getHostChannel())
			if (c.iscsi && !c.ipA.isEmpty())
				l.add(Tool.getIpByte(c.ipA));
		return l.toArray(new byte[0][]);
	}

	// ---- logical drives and pools ------------------------------------------------------------

	/** splits partition partIdx of the logical drive so that it keeps size MB; the rest is a new partition after it */
	public void splitPartition(int ldId, int partIdx, long size) throws EIException {
		try (Step s = step()) {
			LogicalDrive ld = getLDObject(ldId);
			if (ld == null || partIdx >= ld.getPartitionCount() || size <= 0 || size >= ld.partitionData[partIdx][1])
				throw new EIException(2, "partition " + partIdx + " can't be split at " + size);
			int n = ld.getPartitionCount();
			long[][] data = new long[n + 1][];
			int[] tags = new int[n + 1];
			for (int i = 0, j = 0; i < n; i++, j++) {
				data[j] = ld.partitionData[i].clone();
				tags[j] = ld.partitionTags[i];
				if (i == partIdx) {
					data[j + 1] = new long[] { data[j][0] + size, data[j][1] - size };
					data[j][1] = size;
					tags[++j] = ld.nextTag++;
				}
			}
			ld.partitionData = data;
			ld.partitionTags = tags;
			save();
		}
	}

	/** merges partition partIdx into the one before it */
	public void mergePartition(int ldId, int partIdx) throws EIException {
		try (Step s = step()) {
			LogicalDrive ld = getLDObject(ldId);
			if (ld == null || partIdx <= 0 || partIdx >= ld.getPartitionCount() || isSASPartition(ldId, partIdx))
				throw new EIException(2, "partition " + partIdx + " can't be merged");
			int n = ld.getPartitionCount();
			long[][] data = new long[n - 1][];
			int[] tags = new int[n - 1];
			for (int i = 0, j = 0; i < n; i++) {
				if (i == partIdx) {
					data[j - 1][1] += ld.partitionData[i][1];
					continue;
				}
				data[j] = ld.partitionData[i].clone();
				tags[j++] = ld.partitionTags[i];
			}
			ld.partitionData = data;
			ld.partitionTags = tags;
			save();
		}
	}

	public boolean IsLdLvMapped(int ldId) {
		for (LunMap l : m.lunMaps)
			if ((int) l.media == ldId)
				return true;
		return false;
	}

	/**
	 * A pool on a logical drive partition (ldOrSasUid = LD id, basOrPartIdx = partition index),
	 * or a source container made from a container set (ldOrSasUid = the pool, basOrPartIdx = the
	 * set).
	 */
	public SAS createAndGetSAS(long reserved0, long reserved1, long ldOrSasUid, long basOrPartIdx, long reserved2,
			long size, int reserved3, int sections, String name) throws AgentException, EIException {
		try (Step s = step()) {
			SAS sas = new SAS();
			sas.name = name;
			sas.vlvId = 0x40000000L | ((m.uid & 0xFF) << 16) | m.nextVlv++;
			if (getSASObject(ldOrSasUid) != null) {
				BAS bas = getBASObject(basOrPartIdx);
				if (bas == null)
					throw new EIException(2, "no container set " + Long.toHexString(basOrPartIdx));
				sas.containerBasUid = bas.uid;
				sas.containerSize = size;
				return add(sas);
			}
			LogicalDrive ld = getLDObject((int) ldOrSasUid);
			if (ld == null || basOrPartIdx >= ld.getPartitionCount() || isSASPartition(ld.getId(), (int) basOrPartIdx))
				throw new EIException(2, "no free partition " + basOrPartIdx + " on LD " + Long.toHexString(ldOrSasUid));
			add(sas);
			setSASExtend(sas.uid, 0, ld.getId(), ld.partIdx2partTag((int) basOrPartIdx), 0, 0, 0, size);
			return getSASObject(sas.uid);
		}
	}

	/** adds a logical drive partition (by its tag) to the pool */
	public SASMediaExtent setSASExtend(long sasUid, int reserved0, int ldId, int partTag, int reserved1,
			int reserved2, int reserved3, long size) throws AgentException, EIException {
		return extendPool(sasUid, ((long) partTag << 32) | (ldId & 0xFFFFFFFFL), size, 0);
	}

	/** adds a remote extent (by its ld/lv id) to the pool */
	public SASMediaExtent setSASExtendFromRemoteMe(long sasUid, int lvId, int partIdx, int reserved, long capacity)
			throws AgentException, EIException {
		for (RemoteMediaExtent r : remoteMediaExtents())
			if (r.getLogicalVolumeID() == lvId && r.getPartIdx() == partIdx)
				return extendPool(sasUid, r.getDataServiceVolumeID(), capacity, r.getDeviceUid());
		throw new EIException(2, "no remote extent " + Integer.toHexString(lvId));
	}

	private SASMediaExtent extendPool(long sasUid, long media, long size, int remoteDevice) throws EIException {
		try (Step s = step()) {
			SAS sas = getSASObject(sasUid);
			if (sas == null)
				throw new EIException(2, "no pool " + Long.toHexString(sasUid));
			if (!sas.getBelongMediaExtent().isEmpty())
				sas.attrs.put("MigrateEnd", String.valueOf(now() + MIGRATE_SECONDS));
			SASMediaExtent me = new SASMediaExtent();
			me.sasUid = sasUid;
			me.mediaUid = media;
			me.size = size;
			me.remoteDeviceUid = remoteDevice;
			return add(me);
		}
	}

	public void setSpaceThreadHold(SAS sas) throws AgentException, EIException {
		update(sas, o -> ((SAS) o).spaceThres = sas.spaceThres);
	}

	// ---- sets, volumes, images ---------------------------------------------------------------

	/** a set in the pool; low and high are the halves of the uid of the volume it serves (0 for a volume's own set) */
	public BAS createAndGetBAS(long sasUid, int low, int high, int round, int maxBAT) throws AgentException, EIException {
		return newBAS(sasUid, ((long) high << 32) | (low & 0xFFFFFFFFL), BAS.KIND_PLAIN, maxBAT);
	}

	public BAS createAndGetBASForAsync(long affMediaId, int round, int maxBAT, boolean reserved0, boolean reserved1) throws AgentException, EIException {
		return newBAS(poolOfMedia(affMediaId), affMediaId, BAS.KIND_ASYNC, maxBAT);
	}

	public BAS createAndGetBASForAsyncTakeSI(long sasUid, long srcSmsUid, long batUid, int round, int maxBAT, boolean reserved)
			throws AgentException, EIException {
		return newBAS(sasUid, batUid, BAS.KIND_ASYNC_TAKE_SI, maxBAT);
	}

	private long poolOfMedia(long media) throws EIException {
		BAT bat = getBATObject(media);
		if (bat != null)
			return bat.getSASUid();
		SMS sms = getSMSByBATUid(media);
		if (sms != null)
			return sms.sasUid;
		throw new EIException(2, "no volume " + Long.toHexString(media));
	}

	private BAS newBAS(long sasUid, long aff, int kind, int maxBAT) throws EIException {
		try (Step s = step()) {
			if (getSASObject(sasUid) == null)
				throw new EIException(2, "no pool " + Long.toHexString(sasUid));
			BAS bas = new BAS();
			bas.sasUid = sasUid;
			bas.affMediaId = aff;
			bas.kind = kind;
			bas.maxBAT = maxBAT;
			return add(bas);
		}
	}

	/** an empty image in the set: a volume's size for a snapshot set, else the given size */
	public BAT createAndGetBAT(long basUid, int reserved, long size, String name) throws AgentException, EIException {
		try (Step s = step()) {
			BAS bas = getBASObject(basUid);
			if (bas == null)
				throw new EIException(2, "no set " + Long.toHexString(basUid));
			if (bas.getBelongBAT().size() >= bas.maxBAT)
				throw new EIException(3, "set " + bas.getBASIdString() + " is full");
			if (size > bas.getOwnSAS().getPoolAvailableSize())
				throw new EIException(4, "pool " + bas.getOwnSAS().getSASIdString() + " has no room for " + size + " MB");
			BAT bat = new BAT();
			bat.uid = allocBATUid(bas.getOwnSAS());
			bat.basUid = basUid;
			bat.size = size;
			bat.name = name;
			return add(bat);
		}
	}

	/** an image: it holds no data when it is made, so it takes no space of the pool */
	public BAT createAndGetBAT(long basUid, int reserved) throws AgentException, EIException {
		return createAndGetBAT(basUid, reserved, 0, "");
	}

	public BAT createAndGetBAT(long basUid, long reserved0, long reserved1) throws AgentException, EIException {
		return createAndGetBAT(basUid, 0);
	}

	public BAT createAndGetBATForAsync(long affMediaId, BAS bas, boolean empty) throws AgentException, EIException {
		return createAndGetBAT(bas.getBASUid(), 0);
	}

	/** activates the set's first empty image and returns its uid, or -1 when it has none */
	public long setBASActive(long sasUid, long basUid, long reserved, int purgeId)
			throws AgentException, EIException, IOException {
		try (Step s = step()) {
			BAS bas = getBASObject(basUid);
			if (bas == null)
				throw new EIException(2, "no set " + Long.toHexString(basUid));
			for (BAT b : bas.getBelongBAT())
				if (!b.isActive()) {
					b.actTime = now();
					save();
					return b.uid;
				}
			return -1;
		}
	}

	public void deleteMultipleObjects(long sasUid, long basUid, int objType, ArrayList uids, ArrayList idStrings,
			boolean queued) throws AgentException, EIException {
		try (Step s = step()) {
			m.delPercent = 0;
			for (Object uid : uids) {
				BAT bat = getBATObject(Long.parseLong(uid.toString()));
				if (bat != null)
					deleteObject(bat);
			}
			m.delPercent = 100;
			save();
		}
	}

	public int getDelMultiplePercentComplete() {
		reload();
		return m.delPercent;
	}

	public void setDelMultiplePercentComplete(int percent) {
		m.delPercent = percent;
	}

	public void delAllBasBatForAsyncByMediaId(long mediaId) throws AgentException, EIException {
		for (BAS b : all(BAS.class))
			if (b.affMediaId == mediaId && b.kind == BAS.KIND_ASYNC) {
				for (BAT t : b.getBelongBAT())
					deleteObject(t);
				deleteObject(b);
			}
	}

	public List getBackupSchedule(BAS bas) {
		return getBASObject(bas.uid).backups;
	}

	public void setBackupSchedule(BAS bas) throws AgentException, EIException {
		ArrayList<BackupSchedule> backups = new ArrayList<BackupSchedule>(bas.backups);
		int next = 1;
		for (BackupSchedule b : backups)
			next = Math.max(next, b.uid + 1);
		for (BackupSchedule b : backups)
			if (b.uid == 0)
				b.uid = next++;
		update(bas, o -> ((BAS) o).backups = backups);
	}

	// ---- pair ends and pairs -----------------------------------------------------------------

	public SMS createAndGetSMS(long sasUid, long batUid, int reserved0, int reserved1, int reserved2) throws AgentException, EIException {
		try (Step s = step()) {
			if (getSASObject(sasUid) == null)
				throw new EIException(2, "no pool " + Long.toHexString(sasUid));
			if (getBATObject(batUid) == null && getRemoteMeByAffId(batUid) == null)
				throw new EIException(2, "no volume " + Long.toHexString(batUid));
			SMS sms = new SMS();
			sms.sasUid = sasUid;
			sms.mediaUid = batUid;
			return add(sms);
		}
	}

	public SMP createAndGetSMP(long srcSmsUid, long dstSmsUid, String name) throws AgentException, EIException {
		try (Step s = step()) {
			SMS src = getSMSObject(srcSmsUid), dst = getSMSObject(dstSmsUid);
			if (src == null || dst == null)
				throw new EIException(2, "no pair ends " + Long.toHexString(srcSmsUid) + "/" + Long.toHexString(dstSmsUid));
			if (src.getSize() > dst.getSize())
				throw new EIException(5, "target is smaller than the source");
			SMP smp = new SMP();
			smp.name = name;
			smp.srcSms = srcSmsUid;
			smp.dstSms = dstSmsUid;
			RemoteMediaExtent r = getRemoteMeByAffId(dst.mediaUid);
			smp.dstSubsystemUid = r == null ? 0 : r.getDeviceUid();
			smp.createTime = now();
			add(smp);
			attach(smp);
			return smp;
		}
	}

	private SMP pair(long srcSmsUid, long smpUid) throws EIException {
		SMP smp = getSMPObject(smpUid);
		if (smp == null || smp.srcSms != srcSmsUid)
			throw new EIException(2, "no pair " + Long.toHexString(smpUid) + " from " + Long.toHexString(srcSmsUid));
		return smp;
	}

	/** starts a sync of the pair in the given mode; it runs SYNC_SECONDS */
	private void startSync(long srcSmsUid, long smpUid, int mode, boolean thenSplit) throws EIException {
		try (Step s = step()) {
			SMP smp = pair(srcSmsUid, smpUid);
			if (smp.syncIsInProgress())
				throw new EIException(1, "pair " + smp.getSMPIdString() + " is syncing");
			if (smp.dstSms == 0)
				throw new EIException(2, "pair " + smp.getSMPIdString() + " is broken");
			long now = now();
			if (smp.syncEnd != 0 && now >= smp.syncEnd)
				smp.lastComplete = smp.syncEnd;
			smp.mode = mode;
			smp.syncStart = now;
			smp.syncEnd = now + SYNC_SECONDS;
			smp.paused = false;
			smp.split = thenSplit;
			smp.splitTime = thenSplit ? smp.syncEnd : smp.splitTime;
			int times = smp.getRoleSwitchSyncTimes();
			if (times >= 0)
				smp.attrs.put(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), String.valueOf(times + 1));
			save();
		}
	}

	public void syncExistingSMP(long reserved, long srcSmsUid, long smpUid) throws AgentException, EIException {
		startSync(srcSmsUid, smpUid, SMP.MODE_MIRROR, false);
	}

	public void startSyncSplitExistingSMP(long reserved, long srcSmsUid, long smpUid) throws AgentException, EIException {
		startSync(srcSmsUid, smpUid, SMP.MODE_MIRROR, true);
	}

	public void startCopySMP(long reserved, long srcSmsUid, long smpUid) throws AgentException, EIException {
		startSync(srcSmsUid, smpUid, SMP.MODE_COPY, false);
	}

	/** starts the async replication of the pair from the given source async image */
	public void asyncExistingSMP(long reserved, long srcSmsUid, long smpUid, long srcAsyncBatUid) throws AgentException, EIException {
		if (getBATObject(srcAsyncBatUid) == null)
			throw new EIException(2, "no async image " + Long.toHexString(srcAsyncBatUid));
		startSync(srcSmsUid, smpUid, SMP.MODE_ASYNC, false);
	}

	public void splitOffSMP(long reserved, long srcSmsUid, long smpUid) throws AgentException, EIException {
		try (Step s = step()) {
			SMP smp = pair(srcSmsUid, smpUid);
			smp.split = true;
			smp.splitTime = now();
			if (smp.syncEnd > smp.splitTime)
				smp.syncEnd = smp.splitTime;
			save();
		}
	}

	public boolean isSrcSMSObject(long smsUid) {
		for (SMP p : all(SMP.class))
			if (p.srcSms == smsUid)
				return true;
		return false;
	}

	// ---- host LUN maps -----------------------------------------------------------------------

	public boolean isBATMapped(BAT bat) {
		return isMediaMapped(bat.getBATUid());
	}

	/** 1 when the channel, id and lun carry a map for every host */
	public int isSimpleMapped(int ch, int scsiId, int lun) {
		return 0;
	}

	public int isWildCardMapped(int ch, int scsiId, int lun) {
		for (LunMap l : m.lunMaps)
			if (l.channel == ch && l.scsiId == scsiId && l.lun == lun && l.wildcard)
				return 1;
		return 0;
	}

	public int isFilterMapped(int ch, int scsiId, int lun) {
		for (LunMap l : m.lunMaps)
			if (l.channel == ch && l.scsiId == scsiId && l.lun == lun && !l.wildcard)
				return 1;
		return 0;
	}

	/** free unless a map on the channel and id gives the host the lun or the host lun already */
	public boolean isMapAvailable(int ch, int scsiId, int lun, int hostLun, String hostId) {
		for (LunMap l : m.lunMaps)
			if (l.channel == ch && l.scsiId == scsiId && (l.lun == lun || l.hostLun == hostLun)
					&& (l.wildcard || l.hostId.equals(hostId)))
				return false;
		return true;
	}

	public ArrayList getAvailableHLunNumVec(int ch, int scsiId, int lun, int autoHlun, String hostId) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		int max = 32;
		for (Channel c : getHostChannel())
			if (c.getLogicalChannelNumber() == ch)
				max = c.getMaxSupportLun();
		for (int h = 0; h < max; h++)
			if (isMapAvailable(ch, scsiId, lun, h, hostId))
				l.add(h);
		if (l.isEmpty())
			l.add(-1);
		return l;
	}

	public int getAvailableHLunNum(int ch, int scsiId, int lun, int type, String hostId) {
		return (Integer) getAvailableHLunNumVec(ch, scsiId, lun, 0, hostId).get(0);
	}

	private void addLunMap(int ch, int scsiId, int lun, int hostLun, long media, String hostId,
			boolean wildcard) throws EIException {
		try (Step s = step()) {
			if (!isMapAvailable(ch, scsiId, lun, hostLun, hostId))
				throw new EIException(2, "channel " + ch + " id " + scsiId + " lun " + lun + " is taken");
			LunMap l = new LunMap();
			l.channel = ch;
			l.scsiId = scsiId;
			l.lun = lun;
			l.hostLun = hostLun;
			l.media = media;
			l.hostId = hostId;
			l.wildcard = wildcard;
			m.lunMaps.add(l);
			save();
		}
	}

	public void addSnapshotLunFilterNew(int ch, int scsiId, int lun, int actualLun, int filterType, int accessMode,
			long batUid, String idMask, String hostId, String name, int priority) throws AgentException, EIException {
		addLunMap(ch, scsiId, lun, actualLun, batUid, hostId, true);
	}

	public void addSnapshotLunFilter_maskNew(int ch, int scsiId, int lun, int actualLun, int filterType, int accessMode,
			long batUid, String idMask, String hostId, String name, int priority) throws AgentException, EIException {
		addLunMap(ch, scsiId, lun, actualLun, batUid, hostId, false);
	}

	public void addSnapshotLunFilter(int ch, int scsiId, int lun, int filterType, int accessMode, long batUid,
			String idMask, String hostId, String name, int priority) throws AgentException, EIException {
		addLunMap(ch, scsiId, lun, lun, batUid, hostId, true);
	}

	public void addSnapshotLunFilter_mask(int ch, int scsiId, int lun, int filterType, int accessMode, long batUid,
			String idMask, String hostId, String name, int priority) throws AgentException, EIException {
		addLunMap(ch, scsiId, lun, lun, batUid, hostId, false);
	}

	/** the host disks of the device: one per mapped volume, numbered in map order */
	public ArrayList<long[]> hostDisks() {
		reload();
		ArrayList<long[]> l = new ArrayList<long[]>();
		for (LunMap map : m.lunMaps) {
			boolean seen = false;
			for (long[] d : l)
				seen |= d[0] == map.media;
			if (!seen)
				l.add(new long[] { map.media, l.size() + 1 });
		}
		return l;
	}

	// ---- assignment to other subsystems --------------------------------------------------------

	public boolean isVVAssignedRemote(long batUid) {
		return getMeHostInfo(batUid) != null;
	}

	public ExtendedHostInfo getMeHostInfo(long batUid) {
		for (ExtendedHostInfo hi : m.hostInfos)
			if (hi.mediaUid == batUid)
				return hi;
		return null;
	}

	/** assigns the extent (its media id) to the subsystem */
	public void setMediaExtendedHostInfo(Long source, int subsystemUid, byte[][] ips, Object reserved)
			throws AgentException, EIException {
		try (Step s = step()) {
			ExtendedHostInfo hi = new ExtendedHostInfo(source, subsystemUid, ips);
			hi.device = this;
			m.hostInfos.removeIf(h -> h.mediaUid == source && h.subsystemUid == subsystemUid);
			m.hostInfos.add(hi);
			save();
		}
	}

	public void unSetMediaExtendedHostInfo(Long source) throws AgentException, EIException {
		try (Step s = step()) {
			m.hostInfos.removeIf(h -> h.mediaUid == source);
			save();
		}
	}

	// ---- raw records for the schedule service ------------------------------------------------

	private byte[] basRecord(BAS bas) {
		byte[] r = new byte[40];
		Tool.putLong(r, 0, 8, bas.sasUid);
		Tool.putLong(r, 20, 8, bas.uid);
		Tool.putLong(r, 28, 4, bas.getLdLvId());
		Tool.putLong(r, 32, 4, bas.getPartitionTag());
		return r;
	}

	private byte[] batRecord(BAT bat) {
		byte[] r = new byte[48];
		Tool.putLong(r, 0, 8, bat.getSASUid());
		Tool.putLong(r, 8, 8, bat.basUid);
		Tool.putLong(r, 16, 8, bat.uid);
		Tool.putLong(r, 40, 4, bat.actTime);
		return r;
	}

	private BAS rawBAS(long basUid) throws EIException {
		reload();
		BAS bas = getBASObject(basUid);
		if (bas == null)
			throw new EIException(2, "no set " + Long.toHexString(basUid));
		return bas;
	}

	private BAT rawBAT(long basUid, long batUid) throws EIException {
		BAT bat = getBATObject(batUid);
		if (bat == null || bat.basUid != basUid)
			throw new EIException(2, "no image " + Long.toHexString(batUid) + " in set " + Long.toHexString(basUid));
		return bat;
	}

	public byte[] getSASData_raw(long sasUid) throws AgentException, EIException {
		reload();
		SAS sas = getSASObject(sasUid);
		if (sas == null)
			throw new EIException(2, "no pool " + Long.toHexString(sasUid));
		byte[] r = new byte[24];
		Tool.putLong(r, 0, 8, sas.uid);
		Tool.putLong(r, 8, 8, sas.getPoolSize());
		return r;
	}

	public byte[] getBASData_raw(long sasUid, long basUid) throws AgentException, EIException, IOException {
		return basRecord(rawBAS(basUid));
	}

	/** the set's record, with no tiering status block (offset 18 is 0) */
	public byte[] GatherBAS_raw(long sasUid, long basUid) throws AgentException, EIException {
		return basRecord(rawBAS(basUid));
	}

	public ArrayList GatherBATs_raw(long sasUid) throws AgentException, EIException {
		reload();
		ArrayList l = new ArrayList();
		for (BAT b : all(BAT.class))
			if (b.getSASUid() == sasUid)
				l.add(batRecord(b));
		return l;
	}

	public ArrayList GatherBATs_raw(long sasUid, long basUid) throws AgentException, EIException, IOException {
		ArrayList l = new ArrayList();
		for (BAT b : rawBAS(basUid).getBelongBAT())
			l.add(batRecord(b));
		return l;
	}

	public byte[] getBATData_raw(long sasUid, long basUid, long batUid) throws AgentException, EIException {
		rawBAS(basUid);
		return batRecord(rawBAT(basUid, batUid));
	}

	public byte[] createAndGetBAT_raw(long basUid, long reserved) throws AgentException, EIException, IOException {
		return batRecord(createAndGetBAT(rawBAS(basUid).uid, 0));
	}

	public void deleteBAT_raw(byte[] batRecord) throws AgentException, EIException {
		BAT bat = getBATObject(Tool.getLong(batRecord, 16, 8));
		if (bat == null)
			throw new EIException(2, "no image " + Long.toHexString(Tool.getLong(batRecord, 16, 8)));
		deleteObject(bat);
	}

	public String getBATLabel_raw(long sasUid, long basUid, long batUid, boolean primary) throws AgentException, EIException {
		rawBAS(basUid);
		return rawBAT(basUid, batUid).labels[primary ? 0 : 1];
	}

	public void setBATLabel_raw(long sasUid, long basUid, long batUid, boolean primary, String label)
			throws AgentException, EIException {
		rawBAS(basUid);
		update(rawBAT(basUid, batUid), o -> ((BAT) o).labels[primary ? 0 : 1] = label);
	}

	public String getObjectAttri_raw(int objType, long sasUid, long basUid, long batUid, String key)
			throws AgentException, EIException {
		DSObject o = objType == 17 ? rawBAS(basUid) : rawBAT(basUid, batUid);
		return o.attr(key);
	}

	public String getSMPLabel_raw(long sasUid, long smpUid, long srcSmsUid, String key) throws AgentException, EIException {
		reload();
		return pair(srcSmsUid, smpUid).attr(key);
	}

	/** the set's first purge policy id, or -1 */
	public int getBASPurgeID_raw(long sasUid, long basUid) throws AgentException, EIException {
		BAS bas = rawBAS(basUid);
		return bas.backups.isEmpty() ? -1 : bas.backups.get(0).uid;
	}

	public void setBackupSchedule_raw(long sasUid, long basUid, BackupSchedule schedule) throws AgentException, EIException {
		BAS bas = rawBAS(basUid);
		bas.backups.add(schedule);
		setBackupSchedule(bas);
	}

	/** the pool migrates for MIGRATE_SECONDS after it is expanded */
	public boolean isSASInMigrating_raw(long sasUid) throws AgentException, EIException {
		getSASData_raw(sasUid);
		String end = getSASObject(sasUid).attr("MigrateEnd");
		return !end.isEmpty() && now() < Long.parseLong(end);
	}

	public void setSASMigratePriority_raw(long sasUid, int priority) throws AgentException, EIException {
		getSASData_raw(sasUid);
		setObjectAttribute(getSASObject(sasUid), "MigratePriority", String.valueOf(priority));
	}

	/**
	 * Element 0 is the set's list for the key: one ratio per tier (member of the pool) as stored,
	 * or, before any is stored, each member's share of the pool in percent (optimal distribution)
	 * or 100 (maximum space).
	 */
	public Vector getTierValues_raw(int objType, long sasUid, long basUid, long batUid, String key)
			throws AgentException, EIException {
		BAS bas = rawBAS(basUid);
		ArrayList l = bas.tierValues.get(key);
		if (l == null) {
			l = new ArrayList();
			SAS sas = bas.getOwnSAS();
			boolean max = key.startsWith(dataServiceCode.TieringAttribute.VV_MAX_TIER_SPACE.TieringAttribute());
			for (SASMediaExtent me : sas.getBelongMediaExtent())
				l.add(String.valueOf(max ? 100 : me.size * 100 / Math.max(1, sas.getPoolSize())));
		}
		Vector v = new Vector();
		v.add(l);
		return v;
	}

	private boolean setTier(long basUid, String key, ArrayList values) {
		try {
			update(rawBAS(basUid), o -> ((BAS) o).tierValues.put(key, new ArrayList(values)));
			return true;
		} catch (EIException e) {
			return false;
		}
	}

	public boolean setTierLocalPriority_raw(long sasUid, long basUid, ArrayList values) {
		return setTier(basUid, "LocalPriority", values);
	}

	public boolean setTierMaximumOccupiedSpace_raw(long sasUid, long basUid, ArrayList values) {
		return setTier(basUid, dataServiceCode.TieringAttribute.VV_MAX_TIER_SPACE.TieringAttribute(), values);
	}

	public boolean setTierOptimalDistributionForMigrate_raw(long sasUid, long basUid, ArrayList values) {
		return setTier(basUid, dataServiceCode.TieringAttribute.VV_OPTIMAL_DISTRIBUTION.TieringAttribute() + "."
				+ Tool.getObjectIdString(basUid, 8), values);
	}

	/** the pair's record after a 24-byte header: ids, mode and sync flags at the offsets SnapshotHandle reads */
	public void getSMPData(long reserved, long smsUid, long smpUid, byte[] out)
			throws AgentException, SnapshotException, EIException {
		reload();
		SMP p = pair(smsUid, smpUid);
		Tool.putLong(out, 24, 8, p.getSASUid());
		Tool.putLong(out, 24 + 8, 8, p.srcSms);
		Tool.putLong(out, 24 + 16, 8, p.dstSms);
		Tool.putLong(out, 24 + 24, 8, p.uid);
		Tool.putLong(out, 24 + 34, 2, (p.isAsyncVolPair() ? 1 : 0) | (p.syncIsInProgress() ? 4 : 0));
		Tool.putLong(out, 24 + 44, 4, p.syncIsInProgress() ? 0 : 1);
		Tool.putLong(out, 24 + 52, 4, p.getSyncCompleteTime());
	}

	public void getSMSData(long reserved, long smsUid, byte[] out) throws AgentException, EIException {
		reload();
		SMS s = getSMSObject(smsUid);
		if (s == null)
			throw new EIException(2, "no pair end " + Long.toHexString(smsUid));
		Tool.putLong(out, 0, 8, s.sasUid);
		Tool.putLong(out, 20, 8, s.uid);
		Tool.putLong(out, 52, 4, s.getLdLvId());
		Tool.putLong(out, 56, 4, s.getPartitionTag());
	}
}
