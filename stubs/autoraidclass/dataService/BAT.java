/*
 * Stand-in for the device client library's BAT (autoraidclass.dataService.BAT): a virtual volume,
 * a snapshot image, a container or an async image of the stand-in device, by the kind of its BAS.
 * Its uid packs a partition tag (high half) and the ld/lv id of its pool (low half). Sizes in MB,
 * times in device seconds (from Device.BASETIME), 0 = not activated.
 */
package autoraidclass.dataService;

import java.util.ArrayList;
import java.util.HashMap;

import autoraidclass.AgentException;
import autoraidclass.EIException;

public class BAT extends DSObject {
	public static String[] platform = { "Windows", "Linux", "Solaris", "AIX", "HP-UX", "Mac OS" };

	static final String FLUSH = "FlushInformation";

	public long basUid;
	public String name = "";
	public String comment = "";
	public long size;
	public long actTime;
	/** [0] the primary label (a schedule group in hex), [1] the secondary one */
	public String[] labels = { "", "" };

	public long getBATUid() {
		return uid;
	}

	public String getBATIdString() {
		return idString(uid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws AgentException, EIException {
		device.update(this, o -> ((BAT) o).name = name);
	}

	public void setComment(String comment) throws AgentException, EIException {
		device.update(this, o -> ((BAT) o).comment = comment);
	}

	public long getSize() {
		return size;
	}

	public long getVVSize() {
		return size;
	}

	public long getSASUid() {
		BAS bas = getOwnBAS();
		return bas == null ? 0 : bas.sasUid;
	}

	public long getBASUid() {
		return basUid;
	}

	public SAS getOwnSAS() {
		return device.getSASObject(getSASUid());
	}

	public BAS getOwnBAS() {
		return device.getBASObject(basUid);
	}

	/** for a snapshot image, the volume it was taken of */
	public BAT getOwnVirtualVol() {
		BAS bas = getOwnBAS();
		return bas == null ? null : device.getBATObject(bas.affMediaId);
	}

	/** the container set made for this volume (attribute 23 names it) */
	public BAS getBelongBASForCreateSAS() {
		for (BAS b : device.all(BAS.class))
			if (b.attr(dataServiceCode.virtualObjAttribute[23]).equals(getBATIdString()))
				return b;
		return null;
	}

	public BAT getBelongBATForCreateSAS() {
		BAS bas = getBelongBASForCreateSAS();
		return bas == null || bas.getBelongBAT().isEmpty() ? null : bas.getBelongBAT().get(0);
	}

	/** the source container made from this volume's container */
	public SAS getBelongSAS() {
		BAS bas = getBelongBASForCreateSAS();
		for (SAS s : device.all(SAS.class))
			if (bas != null && s.containerBasUid == bas.uid)
				return s;
		return null;
	}

	public BAT getBelongBATForVolPairAsync() {
		for (BAS b : getBelongBASs())
			if (b.kind == BAS.KIND_ASYNC && !b.getBelongBAT().isEmpty())
				return b.getBelongBAT().get(0);
		return null;
	}

	/** the snapshot images taken of the volume; an empty image waiting in its set is none yet */
	public ArrayList<BAT> getBelongVirtualSnapshot() {
		ArrayList<BAT> l = new ArrayList<BAT>();
		for (BAS b : getBelongBASForVirtualSnapshot())
			for (BAT t : b.getBelongBAT())
				if (t.isActive())
					l.add(t);
		return l;
	}

	public ArrayList<BAS> getBelongBASForVirtualSnapshot() {
		return select(getBelongBASs(), b -> b.isBASForVirtualSnapshot());
	}

	/** the snapshot and async sets of this volume */
	public ArrayList<BAS> getBelongBASs() {
		return select(device.all(BAS.class), b -> b.affMediaId == uid);
	}

	/** every set that goes with the volume: its snapshot, async and container sets */
	public ArrayList<BAS> getBelongBASsForVV() {
		ArrayList<BAS> l = getBelongBASs();
		if (getBelongBASForCreateSAS() != null)
			l.add(getBelongBASForCreateSAS());
		return l;
	}

	public ArrayList<SMS> getBelongSMSsForVV() {
		return getSMSList();
	}

	public ArrayList<BAT> getBelongBATs() {
		ArrayList<BAT> l = new ArrayList<BAT>();
		for (BAS b : getBelongBASsForVV())
			l.addAll(b.getBelongBAT());
		return l;
	}

	public ArrayList<SMS> getSMSList() {
		return select(device.all(SMS.class), s -> s.mediaUid == uid);
	}

	public ArrayList<SMP> getVolPairs() {
		ArrayList<SMP> l = new ArrayList<SMP>();
		for (SMS s : getSMSList())
			if (s.getSMP() != null && !l.contains(s.getSMP()))
				l.add(s.getSMP());
		return l;
	}

	public boolean isVirtualSnapshot() {
		BAS bas = getOwnBAS();
		return bas != null && (bas.isBASForVirtualSnapshot() || bas.kind == BAS.KIND_ASYNC_TAKE_SI);
	}

	public boolean isVirtualVolume() {
		BAS bas = getOwnBAS();
		return bas != null && bas.isBASForVirtualVolume();
	}

	public boolean isVirtualVolumeByBASMediaId() {
		return isVirtualVolume();
	}

	public boolean isBATForAsync() {
		BAS bas = getOwnBAS();
		return bas != null && bas.kind == BAS.KIND_ASYNC;
	}

	public boolean isMapped() {
		return device.isMediaMapped(uid);
	}

	public boolean isActive() {
		return actTime != 0;
	}

	public long getActActualTime() {
		return actTime;
	}

	public boolean isCreatingOrDeleting() {
		return false;
	}

	public int getOperationStatus() {
		return 0;
	}

	public HashMap getOperationStatusMap() {
		return new HashMap();
	}

	public int getOperationCompletionPercentage() {
		return 100;
	}

	public int getCompletePercentage() {
		return 100;
	}

	/**
	 * op 5 (map): 19 while the volume is the target of a mirror that is not split. op 1 (delete): 2
	 * mapped, 5 has snapshots, 6 rollback in progress, 17 source of a pair, 23 assigned to a remote
	 * subsystem. 0 otherwise.
	 */
	public int getCodeOfCanDoOp(int op) {
		if (op == 5) {
			for (SMP p : getVolPairs())
				if (p.getDestSMS() != null && p.getDestSMS().mediaUid == uid && p.isVolumeMirror() && !p.isVolSplit())
					return 19;
		} else if (op == 1) {
			if (isMapped())
				return 2;
			if (!getBelongVirtualSnapshot().isEmpty())
				return 5;
			if (vvRollbackInProgress())
				return 6;
			for (SMP p : getVolPairs())
				if (p.getSrcSMS() != null && p.getSrcSMS().mediaUid == uid)
					return 17;
			if (isVVAssignedRemote())
				return 23;
		}
		return 0;
	}

	/** a copy from one of this volume's snapshot images onto it is running */
	public boolean vvRollbackInProgress() {
		for (SMP p : getVolPairs()) {
			BAT src = p.getSrcSMS() == null ? null : device.getBATObject(p.getSrcSMS().mediaUid);
			if (p.isVolumeCopy() && p.syncIsInProgress() && src != null && src.isVirtualSnapshot()
					&& src.getOwnVirtualVol() != null && src.getOwnVirtualVol().uid == uid)
				return true;
		}
		return false;
	}

	public boolean isTargetVolumeOfVP() {
		for (SMP p : getVolPairs())
			if (p.getDestSMS() != null && p.getDestSMS().mediaUid == uid)
				return true;
		return false;
	}

	public boolean isVVAssignedRemote() {
		return device.isVVAssignedRemote(uid);
	}

	/** entries of "IP,platform,disk" */
	public String[] getFlushInformation() {
		String a = getFlushInformationAttribute();
		return a.isEmpty() ? new String[0] : a.split(";");
	}

	public String getFlushInformationAttribute() {
		return attr(FLUSH);
	}

	public void setFlushInformation(String[] entries) throws AgentException, EIException {
		setAttribute(FLUSH, String.join(";", entries));
	}

	public void delMe() throws AgentException, EIException {
		device.deleteObject(this);
	}
}
