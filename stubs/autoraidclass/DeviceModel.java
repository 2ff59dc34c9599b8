/*
 * The model of one stand-in device: everything the stand-in Device reads and changes. It is kept
 * as device-<ip>.ser in the state folder (Device.stateFolder()), read when a device is opened and
 * written after each change (one Device at a time, Device.step()), so every Device for that IP,
 * in any process, works on the same device. A new device starts from the data file device.txt
 * beside this class.
 */
package autoraidclass;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import autoraidclass.data.Channel;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.SCSIID;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SASMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;

public class DeviceModel implements Serializable {
	/** a host LUN map of a volume or logical drive partition (media) */
	public static class LunMap implements Serializable {
		public int channel, scsiId, lun, hostLun;
		public long media;
		public boolean wildcard;
		public String hostId;
	}

	public int uid;
	public String name = "";
	public long nextId = 0x100;
	public int nextTag = 1;
	public int nextVlv = 1;
	public ArrayList<LogicalDrive> lds = new ArrayList<LogicalDrive>();
	public ArrayList<Channel> channels = new ArrayList<Channel>();
	public ArrayList<String> initiators = new ArrayList<String>();
	public ArrayList<DSObject> objects = new ArrayList<DSObject>();
	public ArrayList<ExtendedHostInfo> hostInfos = new ArrayList<ExtendedHostInfo>();
	public ArrayList<LunMap> lunMaps = new ArrayList<LunMap>();
	public HashMap<String, String> global = new HashMap<String, String>();
	public int delPercent = 100;

	static File file(String ip) {
		return new File(Device.stateFolder(), "device-" + ip + ".ser");
	}

	/** the stored model of the device at ip, or null when there is none */
	static DeviceModel read(File f) {
		if (!f.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return (DeviceModel) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	void write(File f) {
		File tmp = new File(f.getPath() + "." + ProcessHandle.current().pid() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		} catch (Exception e) {
			throw new IllegalStateException("device model not written: " + e, e);
		}
		tmp.renameTo(f);
	}

	/**
	 * A new device from the data file. Lines are "key=value": uid, name, global.KEY, initiator,
	 * ld (id,size MB,raid level) and channel (number,host|network,iscsi|fc,ipA,ipB,slot A ids,slot
	 * B ids, with ids split by ':').
	 */
	static DeviceModel create(int uid) {
		DeviceModel m = new DeviceModel();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				DeviceModel.class.getResourceAsStream("/device.txt"), "UTF-8"))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String key = line.substring(0, line.indexOf('='));
				String value = line.substring(line.indexOf('=') + 1);
				String[] f = value.split(",", -1);
				if (key.equals("uid"))
					m.uid = Integer.parseInt(value);
				else if (key.equals("name"))
					m.name = value;
				else if (key.startsWith("global."))
					m.global.put(key.substring(7), value);
				else if (key.equals("initiator"))
					m.initiators.add(value);
				else if (key.equals("ld"))
					m.lds.add(new LogicalDrive(Integer.parseInt(f[0], 16), Long.parseLong(f[1]), Integer.parseInt(f[2])));
				else if (key.equals("channel")) {
					Channel c = new Channel();
					c.number = Integer.parseInt(f[0]);
					c.host = f[1].equals("host");
					c.management = f[1].equals("management");
					c.iscsi = f[2].equals("iscsi");
					c.ipA = f[3];
					c.ipB = f[4];
					for (String id : f[5].split(":"))
						if (!id.isEmpty())
							c.pscsiid.put(Integer.parseInt(id), new SCSIID(Integer.parseInt(id)));
					for (String id : f[6].split(":"))
						if (!id.isEmpty())
							c.sscsiid.put(Integer.parseInt(id), new SCSIID(Integer.parseInt(id)));
					m.channels.add(c);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in device data file unreadable: " + e, e);
		}
		if (uid != 0)
			m.uid = uid;
		// object uids of different devices differ, as a device's objects seen on another keep theirs
		m.nextId += (long) m.uid << 24;
		return m;
	}

	/** the attribute that marks an object another device assigned here, with that device's uid */
	static final String IMPORTED = "ImportedFrom";

	/**
	 * What the devices do among themselves, brought up to date after a change of self (the others
	 * are written when they change). A device holds, under the same uids, the source container of
	 * a container BAT that another device assigned to it, made of that remote extent, with the pair
	 * ends of the assigned volumes in it. A remote pair is held in full by the device that holds
	 * both its ends, with only its destination end by a device that holds that one, and with only
	 * its source end while no device holds both. Each holder names the device of the other volume.
	 */
	static void link(DeviceModel self, LinkedHashMap<File, DeviceModel> peers) {
		if (peers.isEmpty())
			return;
		ArrayList<DeviceModel> all = new ArrayList<DeviceModel>(peers.values());
		all.add(0, self);
		HashSet<DeviceModel> changed = new HashSet<DeviceModel>();
		for (DeviceModel x : all) {
			ArrayList<DSObject> want = new ArrayList<DSObject>();
			for (DeviceModel o : all)
				for (DSObject source : o.objects) {
					if (o == x || !(source instanceof SAS) || ((SAS) source).containerBasUid == 0)
						continue;
					SAS sas = (SAS) source;
					BAT c = null;
					for (DSObject b : o.objects)
						if (c == null && b instanceof BAT && ((BAT) b).basUid == sas.containerBasUid)
							c = (BAT) b;
					if (c == null || !o.assigned(c.uid, x.uid))
						continue;
					String from = String.valueOf(o.uid);
					SAS i = new SAS();
					i.uid = sas.uid;
					i.vlvId = sas.vlvId;
					i.name = sas.name;
					SASMediaExtent e = new SASMediaExtent();
					e.uid = c.uid;
					e.sasUid = sas.uid;
					e.mediaUid = c.uid;
					e.size = c.size;
					e.remoteDeviceUid = o.uid;
					i.attrs.put(IMPORTED, from);
					e.attrs.put(IMPORTED, from);
					want.add(i);
					want.add(e);
					for (DSObject s : o.objects)
						if (s instanceof SMS && ((SMS) s).sasUid == sas.uid && o.assigned(((SMS) s).mediaUid, x.uid)) {
							DSObject end = copy(s);
							end.attrs.put(IMPORTED, from);
							want.add(end);
							i.name = ((BAT) get(o.objects, ((SMS) s).mediaUid)).name;
						}
				}
			ArrayList<DSObject> had = DSObject.select(x.objects, o -> o.attrs.containsKey(IMPORTED));
			if (!Arrays.equals(bytes(had), bytes(want))) {
				x.objects.removeAll(had);
				x.objects.addAll(want);
				changed.add(x);
			}
		}
		HashSet<Long> pairs = new HashSet<Long>();
		for (DeviceModel x : all)
			for (DSObject o : x.objects)
				if (o instanceof SMP && ((SMP) o).dstSubsystemUid != 0)
					pairs.add(o.uid);
		for (long uid : pairs) {
			SMP full = null, proto = null;
			long src = 0, dst = 0;
			for (DeviceModel x : all) {
				SMP p = (SMP) get(x.objects, uid);
				if (p != null && p.srcSms != 0 && p.dstSms != 0 && full == null)
					full = p;
				if (p != null && (proto == null || p.srcSms != 0 && proto.srcSms == 0))
					proto = p;
				src = p == null || src != 0 ? src : p.srcSms;
				dst = p == null || dst != 0 ? dst : p.dstSms;
			}
			if (full != null) {
				proto = full;
				src = full.srcSms;
				dst = full.dstSms;
			}
			boolean anyFull = false;
			for (DeviceModel x : all)
				anyFull |= src != 0 && dst != 0 && get(x.objects, src) != null && get(x.objects, dst) != null;
			for (DeviceModel x : all) {
				boolean s = src != 0 && get(x.objects, src) != null, d = dst != 0 && get(x.objects, dst) != null;
				SMP want = null, cur = (SMP) get(x.objects, uid);
				if (d || s && !anyFull) {
					want = copy(proto);
					want.srcSms = s ? src : 0;
					want.dstSms = d ? dst : 0;
					want.dstSubsystemUid = owner(all, s ? dst : src);
				}
				if (!Arrays.equals(bytes(cur), bytes(want))) {
					x.objects.remove(cur);
					if (want != null)
						x.objects.add(want);
					changed.add(x);
				}
			}
		}
		peers.forEach((f, p) -> {
			if (changed.contains(p))
				p.write(f);
		});
	}

	/** whether the device assigned its media to the device with the uid */
	boolean assigned(long media, int subsystemUid) {
		for (ExtendedHostInfo hi : hostInfos)
			if (hi.mediaUid == media && hi.subsystemUid == subsystemUid)
				return true;
		return false;
	}

	static DSObject get(ArrayList<DSObject> objects, long uid) {
		for (DSObject o : objects)
			if (o.uid == uid)
				return o;
		return null;
	}

	/** the uid of the device that holds the volume of the pair end, or 0 */
	static int owner(ArrayList<DeviceModel> all, long smsUid) {
		for (DeviceModel x : all) {
			DSObject sms = get(x.objects, smsUid);
			if (sms instanceof SMS)
				for (DeviceModel o : all)
					if (get(o.objects, ((SMS) sms).mediaUid) instanceof BAT)
						return o.uid;
		}
		return 0;
	}

	static byte[] bytes(Object o) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	static <T> T copy(T o) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes(o)))) {
			return (T) in.readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
