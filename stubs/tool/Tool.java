/*
 * Stand-in for the vendor's shared helper library (tool.Tool): debug logging, little-endian field
 * access on raw device records, and display formats.
 */
package tool;

import org.apache.log4j.Logger;

public class Tool {
	static Logger log = Logger.getLogger("tool");

	public static void printDebugMsg(String msg) {
		log.debug(msg);
	}

	public static void printDebugMsg(Throwable e) {
		log.debug("", e);
	}

	public static void printDebugMsg(String msg, Throwable e) {
		log.debug(msg, e);
	}

	public static long getLong(byte[] data, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (data[off + i] & 0xFF);
		return v;
	}

	public static int getInt(byte[] data, int off, int len) {
		return (int) getLong(data, off, len);
	}

	/** Writes value into len bytes at off, the inverse of getLong. */
	public static void putLong(byte[] data, int off, int len, long value) {
		for (int i = 0; i < len; i++, value >>>= 8)
			data[off + i] = (byte) value;
	}

	public static byte[] getByte(byte[] src, int off, int len) {
		byte[] b = new byte[len];
		System.arraycopy(src, off, b, 0, len);
		return b;
	}

	/** Bits fromBit to toBit of value, both inclusive. */
	public static int getBitValue(int value, int fromBit, int toBit) {
		return (value >>> fromBit) & (int) ((1L << (toBit - fromBit + 1)) - 1);
	}

	public static String getObjectIdString(long id, int byteLen) {
		String s = Long.toHexString(id).toUpperCase();
		while (s.length() < byteLen * 2)
			s = "0" + s;
		return s;
	}

	/** A size in MB with the largest unit that keeps it at 1 or more. */
	public static String getSizeUnitString(long size) {
		String[] units = { "MB", "GB", "TB", "PB" };
		double v = size;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return (v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.2f", v)) + " " + units[u];
	}

	public static byte[] getIpByte(String ip) {
		String[] parts = ip.trim().split("[.]");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}
}
