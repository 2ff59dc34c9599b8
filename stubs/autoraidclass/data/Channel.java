/*
 * Stand-in for the device client library's channel record (autoraidclass.data.Channel): a host or
 * network channel of the stand-in device, as read from its data file.
 */
package autoraidclass.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import tool.Tool;

public class Channel implements Serializable {
	/** SCSI ids of controller slot A and slot B, by id */
	public LinkedHashMap<Integer, SCSIID> pscsiid = new LinkedHashMap<Integer, SCSIID>();
	public LinkedHashMap<Integer, SCSIID> sscsiid = new LinkedHashMap<Integer, SCSIID>();
	public int number;
	public boolean host;
	public boolean iscsi;
	public boolean management;
	public int iscsiGroup = -1;
	public int maxLun = 32;
	/** the channel's IPv4 addresses on slot A and slot B ("" = none) */
	public String ipA = "";
	public String ipB = "";

	public int getPhysicalChannelNumber() {
		return number;
	}

	public int getLogicalChannelNumber() {
		return number;
	}

	public int getIscsiGroupIdx() {
		return iscsiGroup;
	}

	public int getMaxSupportLun() {
		return maxLun;
	}

	public boolean isManagementPort() {
		return management;
	}

	/** Address types of slot A and slot B: 1 for a static IPv4 address, 0 for none. */
	public int[] getV6ChannelType() {
		return new int[] { ipA.isEmpty() ? 0 : 1, ipB.isEmpty() ? 0 : 1 };
	}

	public byte[][] getV6IPEntry(ArrayList types) {
		return new byte[][] { entry(ipA), entry(ipB) };
	}

	/** The slot A address; types receives its address type. */
	public byte[] getIPEntry(ArrayList types) {
		if (!ipA.isEmpty())
			types.add(1);
		return entry(ipA);
	}

	/** The addresses of an entry, by slot: A, B, and the redundant A and B (the same here). */
	public String[] getIPStringArray(byte[] entry) {
		return new String[] { ipA, ipB, ipA, ipB };
	}

	public String getIPString(byte[] entry) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < entry.length; i++)
			s.append(i == 0 ? "" : ".").append(entry[i] & 0xFF);
		return s.toString();
	}

	private static byte[] entry(String ip) {
		return ip.isEmpty() ? null : Tool.getIpByte(ip);
	}
}
