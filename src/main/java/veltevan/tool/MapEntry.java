/*
 * Holds one host LUN mapping to create, built through four chained constructors. The
 * seven-argument constructor sets the fields every mapping has and marks the entry a wildcard. The
 * two constructors that take strName add the name and clear the wildcard flag. The older-filter
 * forms reuse lun as the host LUN and add hstLunId and hostPortId.
 */
package veltevan.tool;

/** A host LUN map to make for a volume: channel, id, LUN, host LUN and the host filter. */
public class MapEntry implements Cloneable {
	public int channel;
	public int scsiID;
	public int lun;
	public int actualLun;
	public int filterType;
	public int accessMode;
	public int priority;
	public String strName = "";
	public String hostID;
	public String IDMask;
	public boolean isWildCard;
	public int hstLunId;
	public int hostPortId;
	public int lmeInstanceId;

	/** a filtered map with a host LUN */
	public MapEntry(int channel, int scsiID, int lun, int actualLun, String strName, String hostID, String IDMask,
			int lmeInstanceId) {
		// Delegating first lets this constructor clear isWildCard after the seven-argument one has
		// set it. In the other order every named entry would stay a wildcard.
		this(channel, scsiID, lun, actualLun, hostID, IDMask, lmeInstanceId);
		this.strName = strName;
		isWildCard = false;
	}

	/** a filtered map of the older filter, by host LUN id and host port */
	public MapEntry(int channel, int scsiID, int lun, String strName, String hostID, String IDMask, int hstLunId,
			int hostPortId, int lmeInstanceId) {
		this(channel, scsiID, lun, hostID, IDMask, hstLunId, hostPortId, lmeInstanceId);
		this.strName = strName;
		isWildCard = false;
	}

	/** a map for every host of the older filter */
	public MapEntry(int channel, int scsiID, int lun, String hostID, String IDMask, int hstLunId, int hostPortId,
			int lmeInstanceId) {
		// The older filter has no separate host LUN, so lun fills both lun and actualLun.
		this(channel, scsiID, lun, lun, hostID, IDMask, lmeInstanceId);
		this.hstLunId = hstLunId;
		this.hostPortId = hostPortId;
	}

	/** a map for every host with a host LUN */
	public MapEntry(int channel, int scsiID, int lun, int actualLun, String hostID, String IDMask, int lmeInstanceId) {
		this.channel = channel;
		this.scsiID = scsiID;
		this.lun = lun;
		this.actualLun = actualLun;
		this.hostID = hostID;
		this.IDMask = IDMask;
		this.lmeInstanceId = lmeInstanceId;
		isWildCard = true;
	}

	public Object clone() {
		try {
			// Every field is a primitive or an immutable String, so the shallow copy from
			// Object.clone shares nothing that can change. The catch is never reached because the
			// class implements Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public String toString() {
		return "MapEntry ch " + channel + " id " + scsiID + " lun " + lun + " hlun " + actualLun + " host " + hostID
				+ " mask " + IDMask + " name " + strName + (isWildCard ? " wildcard" : "");
	}
}
