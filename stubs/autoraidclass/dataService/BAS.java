/*
 * Stand-in for the device client library's BAT set (autoraidclass.dataService.BAS) of the stand-in
 * device: a volume's own set, a volume's snapshot set (its media id is the volume's), a container
 * set (attribute 23 names the volume), or a set for an async pair.
 */
package autoraidclass.dataService;

import java.util.ArrayList;
import java.util.HashMap;

import autoraidclass.AgentException;
import autoraidclass.EIException;

public class BAS extends DSObject {
	public static final int KIND_PLAIN = 0, KIND_ASYNC = 1, KIND_ASYNC_TAKE_SI = 2;

	public ArrayList<BackupSchedule> backups = new ArrayList<BackupSchedule>();
	public long sasUid;
	public long affMediaId;
	public int kind;
	public int maxBAT;
	public long minVVSize;
	public boolean preallocate;
	/** tiering values by attribute key */
	public HashMap<String, ArrayList> tierValues = new HashMap<String, ArrayList>();

	public long getBASUid() {
		return uid;
	}

	public String getBASIdString() {
		return idString(uid);
	}

	public long getSASUid() {
		return sasUid;
	}

	public long getAffLogicalMediaId() {
		return affMediaId;
	}

	public int getLdLvId() {
		return (int) affMediaId;
	}

	public int getPartitionTag() {
		return (int) (affMediaId >>> 32);
	}

	public SAS getOwnSAS() {
		return device.getSASObject(sasUid);
	}

	public BAT getOwnVirtualVolume() {
		return device.getBATObject(affMediaId);
	}

	public ArrayList<BAT> getBelongBAT() {
		return select(device.all(BAT.class), b -> b.basUid == uid);
	}

	public ArrayList<BAT> getNonActBAT() {
		return select(getBelongBAT(), b -> !b.isActive());
	}

	public int getActivedBATCount() {
		return getBelongBAT().size() - getNonActBAT().size();
	}

	public int getMaximumNumOfBAT() {
		return maxBAT;
	}

	public int getGlobalMaxActBATCount() {
		return device.maxActivatedImages();
	}

	public long getMinVirtualVolSize() {
		return minVVSize;
	}

	public void setMinVirtualVolumeSize(long size, BAT vv) throws AgentException, EIException {
		device.update(this, o -> ((BAS) o).minVVSize = size);
	}

	public ArrayList<BAT> getBelongSI() {
		return isBASForVirtualSnapshot() ? getBelongBAT() : new ArrayList<BAT>();
	}

	public int getCreateDeletState() {
		return 1;
	}

	/** 9 when the pool is offline */
	public int getCodeOfCanDoOp(int op) {
		SAS sas = getOwnSAS();
		return sas == null || !sas.isOnline() ? 9 : 0;
	}

	public boolean isBASForVirtualSnapshot() {
		return kind == KIND_PLAIN && affMediaId != 0;
	}

	public boolean isBASForVirtualVolume() {
		return kind == KIND_PLAIN && affMediaId == 0 && attr(dataServiceCode.virtualObjAttribute[23]).isEmpty();
	}

	public boolean isBATOpInProgress() {
		return false;
	}

	public void setPreallocate(boolean preallocate) throws AgentException, EIException {
		device.update(this, o -> ((BAS) o).preallocate = preallocate);
	}

	public void delMe() throws AgentException, EIException {
		device.deleteObject(this);
	}
}
