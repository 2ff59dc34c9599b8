/*
 * Stand-in for the device client library's pool (autoraidclass.dataService.SAS): a pool of the
 * stand-in device made of logical drive partitions or remote extents, or a source container made
 * from a volume's container BAS. Sizes are in MB.
 */
package autoraidclass.dataService;

import java.util.ArrayList;
import java.util.Vector;

import autoraidclass.AgentException;
import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;

public class SAS extends DSObject {
	public static final int STATUS_OK = 0, STATUS_HAS_VOLUMES = 1;
	public static final int OP_DELETE = 1;

	public SpaceThresholdDes spaceThres;
	public String name = "";
	public long vlvId;
	/** for a source container, the container BAS it was made from; 0 for a pool */
	public long containerBasUid;
	public long containerSize;
	public int dataSection;
	public int ldSection;

	public long getSASUid() {
		return uid;
	}

	public String getSASIdString() {
		return idString(uid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws AgentException, EIException {
		device.update(this, o -> ((SAS) o).name = name);
	}

	public long getVLvId() {
		return vlvId;
	}

	public String getVLvPartName() {
		return name;
	}

	public String getStatus() {
		return "Online";
	}

	public boolean isOnline() {
		return true;
	}

	public boolean isPool() {
		return containerBasUid == 0;
	}

	public boolean isLDLVShutdown() {
		return false;
	}

	public int getCreateDeleteState() {
		return 1;
	}

	public void refreshData() {
	}

	public int canDoOp(int op) {
		return op == OP_DELETE && !getBelongVirtualVol().isEmpty() ? STATUS_HAS_VOLUMES : STATUS_OK;
	}

	public SpaceThresholdDes getThreshold() {
		return spaceThres;
	}

	/** one Vector per member logical drive: {ld id, partition tag} */
	public ArrayList getLdLvInfo() {
		ArrayList l = new ArrayList();
		for (SASMediaExtent me : getBelongMediaExtent()) {
			Vector v = new Vector();
			v.add(me.getLdLvId());
			v.add((int) (me.mediaUid >>> 32));
			l.add(v);
		}
		return l;
	}

	public ArrayList<BAT> getBelongVirtualVol() {
		return select(getBelongBAT(), b -> b.isVirtualVolume());
	}

	public ArrayList<SMP> getBelongSMP() {
		return select(device.all(SMP.class), p -> p.getSASUid() == uid);
	}

	public ArrayList<SMS> getBelongSMS() {
		return select(device.all(SMS.class), s -> s.sasUid == uid);
	}

	public ArrayList<BAT> getBelongBAT() {
		return select(device.all(BAT.class), b -> b.getSASUid() == uid);
	}

	public ArrayList<BAS> getBelongBAS() {
		return select(device.all(BAS.class), b -> b.sasUid == uid);
	}

	/** the source containers made from volumes of this pool */
	public ArrayList<SAS> getBelongSAS() {
		ArrayList<SAS> l = new ArrayList<SAS>();
		for (SAS s : device.all(SAS.class)) {
			BAS bas = (BAS) device.find(s.containerBasUid);
			if (bas != null && bas.sasUid == uid)
				l.add(s);
		}
		return l;
	}

	public ArrayList<BAS> getBelongBASforVirtualVol() {
		return select(getBelongBAS(), b -> b.isBASForVirtualVolume());
	}

	public ArrayList<LogicalDrive> getBelongLds() {
		ArrayList<LogicalDrive> l = new ArrayList<LogicalDrive>();
		for (SASMediaExtent me : getBelongMediaExtent()) {
			LogicalDrive ld = device.getLDObject(me.getLdLvId());
			if (ld != null && !l.contains(ld))
				l.add(ld);
		}
		return l;
	}

	public ArrayList<SASMediaExtent> getBelongMediaExtent() {
		return select(device.all(SASMediaExtent.class), me -> me.sasUid == uid);
	}

	/** for a source container, the container BAT it was made from */
	public BAT getOwnBATBySASMe() {
		for (BAT b : device.all(BAT.class))
			if (containerBasUid != 0 && b.basUid == containerBasUid)
				return b;
		return null;
	}

	public ArrayList<BAT> getVirtualPartitionVV() {
		return getBelongVirtualVol();
	}

	public int getCurrentMaxPartitionAttribute() {
		int max = 0;
		for (BAT b : getBelongVirtualVol()) {
			String v = b.attr(dataServiceCode.EonstorDSAttribute.VLvPartitionIndex.getAttributeKey());
			if (!v.isEmpty())
				max = Math.max(max, Integer.parseInt(v));
		}
		return max;
	}

	public long getPoolSize() {
		long size = containerSize;
		for (SASMediaExtent me : getBelongMediaExtent())
			size += me.size;
		return size;
	}

	public long getPoolAvailableSize() {
		return Math.max(0, getPoolSize() - getPoolAllCreatedVVSize() - getDataServiceUsedSize());
	}

	public long getPoolFreePartitionSize(long unit) {
		return getPoolAvailableSize() / unit * unit;
	}

	public long getPoolAllCreatedVVSize() {
		long size = 0;
		for (BAT b : getBelongVirtualVol())
			size += b.size;
		return size;
	}

	/** space taken by snapshot images, containers and async images */
	public long getDataServiceUsedSize() {
		long size = 0;
		for (BAT b : getBelongBAT())
			if (!b.isVirtualVolume())
				size += b.size;
		return size;
	}

	public int getPoolUsedPercentage() {
		long size = getPoolSize();
		return size == 0 ? 100 : (int) ((size - getPoolAvailableSize()) * 100 / size);
	}

	/** marks the pool as for virtual use only, by the given id */
	public void setVirtualAttribute(String value) throws AgentException, EIException {
		setAttribute("VirtualUse", value);
	}

	public void setDistributeDataSection(int section) throws AgentException, EIException {
		device.update(this, o -> ((SAS) o).dataSection = section);
	}

	public void setDistributeLDSection(int section) throws AgentException, EIException {
		device.update(this, o -> ((SAS) o).ldSection = section);
	}

	public void delMe() throws AgentException, EIException {
		device.deleteObject(this);
	}
}
