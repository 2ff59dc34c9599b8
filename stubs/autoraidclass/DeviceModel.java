/*
 * The model of one stand-in device: everything the stand-in Device reads and changes. It is kept
 * as device-<ip>.ser in the state folder (Device.stateFolder()), read when a device is opened and
 * written after each change, so every Device for that IP, in any process, works on the same
 * device. A new device starts from the data file device.txt beside this class.
 */
package autoraidclass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import autoraidclass.data.Channel;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.SCSIID;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.ExtendedHostInfo;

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
		return m;
	}
}
