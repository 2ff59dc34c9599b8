/*
 * Stand-in for the device client library's volume pair (autoraidclass.dataService.SMP): a pair of
 * the stand-in device from a source SMS to a destination SMS, which a copy, a sync (mirror) or an
 * async start turns into a copy, mirror or async pair. A sync or copy runs Device.SYNC_SECONDS.
 * Times are device seconds.
 */
package autoraidclass.dataService;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;

public class SMP extends DSObject {
	public static final int MODE_NONE = 0, MODE_COPY = 1, MODE_MIRROR = 2, MODE_ASYNC = 3;

	public transient SMS sourceSMS;
	public transient SMS destinationSMS;
	public transient SMS remoteSrcSMS;
	public transient SMS remoteDstSMS;
	public String name = "";
	public long srcSms;
	public long dstSms;
	/** uid of the device that holds the destination, 0 when it is this device */
	public int dstSubsystemUid;
	public int mode;
	public long createTime;
	public long syncStart;
	public long syncEnd;
	/** the end of the sync before the current one */
	public long lastComplete;
	public boolean split;
	public long splitTime;
	public boolean paused;
	public long pauseTime;
	public boolean deleting;

	public long getSMPUid() {
		return uid;
	}

	public String getSMPIdString() {
		return idString(uid);
	}

	public String getName() {
		return name;
	}

	public String getSMPType() {
		if (sourceSMS == null && destinationSMS == null)
			return "";
		return dstSubsystemUid != 0 && dstSubsystemUid != device.uid ? "Volume_Pair_Remote" : "Volume_Pair_Local";
	}

	public long getSrcSMSUid() {
		return srcSms;
	}

	public long getDstSMSUid() {
		return dstSms;
	}

	public int getDstSMSSubsytemUid() {
		return dstSubsystemUid;
	}

	public String getDstSMSSubsystemUidAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[21]);
	}

	public SMS getSrcSMS() {
		return sourceSMS;
	}

	public SMS getDestSMS() {
		return destinationSMS;
	}

	public String getSrcSMSIdString() {
		return idString(srcSms);
	}

	public String getDstSMSIdString() {
		return idString(dstSms);
	}

	public long getSASUid() {
		return sourceSMS == null ? 0 : sourceSMS.sasUid;
	}

	public String getSASIdString() {
		return idString(getSASUid());
	}

	public SAS getOwnSAS() {
		return device.getSASObject(getSASUid());
	}

	public boolean isVolumeCopy() {
		return mode == MODE_COPY;
	}

	public boolean isVolumeMirror() {
		return mode == MODE_MIRROR || mode == MODE_ASYNC;
	}

	public boolean isAsyncVolPair() {
		return mode == MODE_ASYNC;
	}

	public boolean isVolSplit() {
		return split;
	}

	public boolean syncComplete() {
		return mode != MODE_NONE && !split && !paused && syncEnd != 0 && device.now() >= syncEnd;
	}

	public boolean syncIsInProgress() {
		return !paused && !split && syncStart != 0 && device.now() < syncEnd;
	}

	public boolean syncIsPaused() {
		return paused;
	}

	public boolean disableUpdateTracking() {
		return mode == MODE_COPY;
	}

	public boolean isSrcMapped() {
		return sourceSMS != null && device.isMediaMapped(sourceSMS.mediaUid);
	}

	public boolean isOpInProgress() {
		return mode == MODE_COPY && syncIsInProgress();
	}

	public boolean isDeleting() {
		return deleting;
	}

	public int getCompletePercentage() {
		return getSyncCompletePercentage();
	}

	/** 0 while a copy or sync runs, 1 once it has ended */
	public int getOpStatus() {
		return syncIsInProgress() ? 0 : 1;
	}

	public int getSyncCompletePercentage() {
		long at = paused ? pauseTime : device.now();
		if (syncStart == 0 || at >= syncEnd)
			return 100;
		return (int) ((at - syncStart) * 100 / Device.SYNC_SECONDS);
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getSyncCompleteTime() {
		if (paused)
			return pauseTime;
		return syncEnd != 0 && device.now() >= syncEnd ? syncEnd : lastComplete;
	}

	public long getSyncCommenceTime() {
		return syncStart;
	}

	public long getSplitTime() {
		return splitTime;
	}

	/** -1 when the pair was never switched; otherwise the syncs since the last role switch */
	public int getRoleSwitchSyncTimes() {
		String v = attr(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey());
		return v.isEmpty() ? -1 : Integer.parseInt(v);
	}

	public String getVirtualPairAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[9]);
	}

	public String getTargetBASForAsyncAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[15]);
	}

	public String getTargetBATForAsyncAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[19]);
	}

	public String getSourceBASForAsyncAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[11]);
	}

	public String getSourceBATForAsyncAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[18]);
	}

	public String getTargetBASForTakeSIAttribute() {
		return attr(dataServiceCode.virtualObjAttribute[16]);
	}

	public BAS getSrcBASForAsync() {
		return (BAS) device.findHex(getSourceBASForAsyncAttribute());
	}

	public BAT getSrcBATForAsync() {
		return (BAT) device.findHex(getSourceBATForAsyncAttribute());
	}

	public BAS getTargetBASForAsync() {
		return (BAS) device.findHex(getTargetBASForAsyncAttribute());
	}

	public BAT getTargetBATForAsync() {
		return (BAT) device.findHex(getTargetBATForAsyncAttribute());
	}

	public BAS getTargetBASForTakeSI() {
		return (BAS) device.findHex(getTargetBASForTakeSIAttribute());
	}

	/**
	 * 0 when the operation may run. "splitOff": 15 unless a mirror is in sync. "reSync" and
	 * "reAsync": 8 destination mapped, 12 an async schedule is set, 15 not split yet, 18 switched
	 * and synced since. "switch": 9 sync not complete, 10 source mapped, 11 not split.
	 */
	public int canDoOp(String op) {
		boolean dstMapped = destinationSMS != null && device.isMediaMapped(destinationSMS.mediaUid);
		if (op.equals("splitOff"))
			return isVolumeMirror() && !split && !syncIsInProgress() ? 0 : 15;
		if (op.equals("reSync"))
			return getRoleSwitchSyncTimes() > 0 ? 18 : 0;
		if (op.equals("reAsync")) {
			if (dstMapped)
				return 8;
			if (!getVirtualPairAttribute().isEmpty() && !attr(dataServiceCode.virtualObjAttribute[20]).isEmpty())
				return 12;
			if (mode == MODE_MIRROR && !split)
				return 15;
			return getRoleSwitchSyncTimes() > 0 ? 18 : 0;
		}
		if (op.equals("switch")) {
			if (lastComplete == 0 && !syncComplete())
				return 9;
			if (isSrcMapped())
				return 10;
			if (!split)
				return 11;
		}
		return 0;
	}

	public void splitOff() throws AgentException, EIException {
		device.splitOffSMP(0L, srcSms, uid);
	}

	public void splitOff(boolean force) throws AgentException, EIException {
		splitOff();
	}

	public void pauseSync() throws AgentException, EIException {
		device.update(this, o -> {
			SMP p = (SMP) o;
			p.paused = true;
			p.pauseTime = device.now();
		});
	}

	/** creates the source side's async set and image (flags[0], flags[1]) and names them in attributes 11 and 18 */
	public void createBasBatForAsync(boolean[] flags) throws AgentException, EIException {
		if (!flags[0] || sourceSMS == null)
			return;
		BAS bas = device.createAndGetBASForAsync(sourceSMS.mediaUid, 9, device.getMaxBATPerBAS(), false, false);
		setAttribute(dataServiceCode.virtualObjAttribute[11], bas.getBASIdString());
		if (flags[1])
			setAttribute(dataServiceCode.virtualObjAttribute[18],
					device.createAndGetBATForAsync(sourceSMS.mediaUid, bas, true).getBATIdString());
	}

	public void reAsync(BAT srcAsyncBat, Object options, boolean start) throws AgentException, EIException {
		device.asyncExistingSMP(0L, srcSms, uid, srcAsyncBat.uid);
	}

	public void initAttribute() {
		device.refreshEIObjectData(this);
	}

	/** op 6: sync again */
	public void setOp(int op) throws AgentException, EIException {
		if (op == 6)
			device.syncExistingSMP(0L, srcSms, uid);
	}

	public void startCopy() throws AgentException, EIException {
		device.startCopySMP(0L, srcSms, uid);
	}

	public void switchSrcTarget() throws AgentException, EIException {
		device.update(this, o -> {
			SMP p = (SMP) o;
			long s = p.srcSms;
			p.srcSms = p.dstSms;
			p.dstSms = s;
		});
		device.attach(this);
	}

	public void delMe() throws AgentException, EIException {
		device.deleteObject(this);
	}
}
