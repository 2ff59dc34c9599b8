package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.data.Channel;
import autoraidclass.data.SCSIID;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.dataServiceCode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import ndmp.data.Schedule;
import veltevan.DummyBAT;
import veltevan.DummySMS;
import veltevan.MainFrame;
import tool.Tool;

import xdr.XdrException;

public class ToolLib {
	private static ArrayList<Channel> channels = null;
	private static HashMap<Channel, ArrayList<Integer>> hashSlotAChannelToSCSIIDList = null;
	private static HashMap<Channel, ArrayList<Integer>> hashSlotBChannelToSCSIIDList = null;
	private static HashMap<Channel, ArrayList<Integer>> hashChannelToLunList = null;
	
	
	public static String getSMPType(MainFrame mf,SMP smp){
		try{
			// Either end missing yields the lost-volume-set label before any copy or mirror test.
			if(smp.sourceSMS==null||smp.destinationSMS==null)
				return mf.getProperty("NotAvailible")+mf.getProperty("RemoteReplication_Summary_TypeLostVolumeSet");
			if(smp.isVolumeCopy()){
				if(smp.sourceSMS == null)
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
				if(smp.sourceSMS.getPartitionIndex()!=-1)
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
				else{
					try{
						if(mf.getCurrentDevice().getBAT(smp.sourceSMS.getAffLogicalMediaId())!=null){
							DummyBAT dsbat = mf.getCurrentDevice().getBAT(smp.sourceSMS.getAffLogicalMediaId());
							// Rollback is reported only when the source volume's own BAS sits on
							// the same LD/LV and partition tag as the destination SMS; any other
							// match, or any exception on the way, falls back to the volume-copy
							// label.
							if(dsbat.getOwnBAS().getRealBAS().getLdLvId()==smp.destinationSMS.getLdLvId()&&dsbat.getOwnBAS().getRealBAS().getPartitionTag()==smp.destinationSMS.getPartitionTag()){
								return mf.getProperty("volumeCopyMirrorPane_table_Rollback");
							}
						}
						return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
					}catch(Exception er){
						return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
					}
				}
			}else
			{
				// Only a completed, running, paused or split sync reads as a mirror; any other
				// state is reported as not available.
				if(smp.syncComplete()||smp.syncIsInProgress()||smp.syncIsPaused()||smp.isVolSplit())
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Mirror");
				else
					return mf.getProperty("NotAvailible");
			}
		}catch(Exception ee){
			return mf.getProperty("NotAvailible");
		}
	}
	public static String getSMPMapped(MainFrame mf,SMP smp){
		if(smp.isSrcMapped())
			return mf.getProperty("volumeCopyMirrorPane_table_Yes");
		else
			return mf.getProperty("volumeCopyMirrorPane_table_No");
	}
	
	public static ArrayList getSMPList(MainFrame mf,long mediaID){
		ArrayList result=new ArrayList();
		ArrayList<SMP> smpl=new ArrayList<SMP>(mf.getCurrentDevice().realDevice.dataManager.getEIObjects(32));
		for(SMP smp:smpl){
			// && binds tighter than ||, so each null test guards only its own comparison. A pair
			// matching on several ends is added once, and the result keeps getEIObjects order.
			if(smp.sourceSMS!=null&&smp.sourceSMS.getAffLogicalMediaId()==mediaID||
					smp.destinationSMS!=null&&smp.destinationSMS.getAffLogicalMediaId()==mediaID||
					smp.remoteSrcSMS!=null&&smp.remoteSrcSMS.getAffLogicalMediaId()==mediaID||
					smp.remoteDstSMS!=null&&smp.remoteDstSMS.getAffLogicalMediaId()==mediaID
					)
				if(!result.contains(smp))
				result.add(smp);
		}
		return result;
	}
	
	public static boolean isSMPOneToMany(SMP smp){
		// The count includes smp itself, so true means at least one other pair shares its source
		// volume. A null source gives false.
		int count = 0;
		if(smp.sourceSMS != null) {
			long mediaID = smp.sourceSMS.getAffLogicalMediaId();
			ArrayList<SMP> smpl=new ArrayList<SMP>(smp.device.dataManager.getEIObjects(32));
			for(SMP smp1:smpl){
				if(smp1.sourceSMS != null && smp1.sourceSMS.getAffLogicalMediaId()==mediaID){
					count += 1;
				}
			}
		}
		if(count > 1) return true;
		else return false;
	}
	
	public static boolean isSMPSrcorDestMapped(MainFrame mf,SMP smp){
		DummySMS ssrc = null;
		DummySMS sdest = null;
		mf.getCurrentDevice().initDummySMS();
		for(DummySMS dsms : (Collection<DummySMS>) mf.getCurrentDevice().SMSs.values()){
			// The match uses reference equality, so only the exact SMS instances held by smp are
			// found. initDummySMS runs first so the SMSs map is read after it.
			if(dsms.getRealSMS() == smp.sourceSMS){
				ssrc = dsms;
			}
			if(dsms.getRealSMS() == smp.destinationSMS){
				sdest = dsms;
			}
		}
		if((ssrc!=null && ssrc.getLunMap().size()>0)||(sdest!=null && sdest.getLunMap().size()>0)){
			return true;
		}
		else return false;
	}
	
	public static String getSrcSMSMapped(SMP smp){
		String strMapped = null;
		BAT bat = null;
		// A non-zero uid is taken to mean sourceSMS is set. Unlike getSMPMapped, this returns the
		// literal "Yes"/"No", not a localized label.
		if(smp.getSrcSMSUid() != 0){
			bat = smp.device.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
			if(bat != null && bat.isMapped()){
				strMapped = "Yes";
			}else{
				strMapped = "No";	
			}		
		}else{
			strMapped = "No";	
		}
		return strMapped;
	}
	
	public static String getDestSMSMapped(SMP smp){
		String strMapped = null;
		BAT bat = null;
		if(smp.getDstSMSUid() != 0){
			bat = smp.device.getBATObject(smp.destinationSMS.getAffLogicalMediaId());
			if(bat != null && bat.isMapped()){
				strMapped = "Yes";
			}else{
				strMapped = "No";	
			}		
		}else{
			strMapped = "No";	
		}
		return strMapped;
	}
	
	public static boolean isSMPwithRemoteMe(MainFrame mf,SMP smp){
		Tool.printDebugMsg("smp "+smp.getName()+", "+smp.getSMPIdString()+", SMPType "+smp.getSMPType());
		if(!smp.getSMPType().equalsIgnoreCase("") && smp.getSMPType().equalsIgnoreCase("Volume_Pair_Local") )
			return false;
		if(!smp.getSMPType().equalsIgnoreCase("") && smp.getSMPType().equalsIgnoreCase("Volume_Pair_Remote") )
			return true;
		// no pair type set: remote unless both ends are local disks
		boolean srcRmtMe=true,destRmtMe=true;
		Tool.printDebugMsg("smp.sourceSMS "+smp.sourceSMS + ", smp.destinationSMS "+smp.destinationSMS);
		Tool.printDebugMsg("RemoteDisks "+new ArrayList(smp.device.dataManager.getEIObjects(41)));
		if(smp.destinationSMS!=null&&ToolLib.getRemoteDisk(mf, smp.destinationSMS)!=null)
			destRmtMe=false;
		else if(smp.destinationSMS==null)destRmtMe=false;
		if(smp.sourceSMS!=null&&ToolLib.getRemoteDisk(mf, smp.sourceSMS)!=null)
			srcRmtMe=false;
		else if(smp.sourceSMS==null)srcRmtMe=false;
		Tool.printDebugMsg("isSourceLocal "+srcRmtMe+", isTargetLocal "+destRmtMe);
		if(srcRmtMe&&destRmtMe)
			return false;
		return true;
	}
	
	public static boolean isSrcSMSBAT(MainFrame mf,SMP smp){
		boolean hasSrc=false;
		try{
			if(mf.getCurrentDevice().getBAT(smp.sourceSMS.getAffLogicalMediaId())==null)
				return false;
			hasSrc=true;
		}catch(Exception e){
			return false;
		}
		return hasSrc;
	}
	
	public static boolean isSasHasSameLdLv(SAS src,SAS dst){
		ArrayList l1 = src.getLdLvInfo();
		ArrayList l2 = dst.getLdLvInfo();
 		for(int i=0;i<l1.size();i++){
			// Only the first element of each LdLvInfo vector is compared. Any shared value gives
			// true, and an empty list on either side gives false.
			int newv = ((Integer)(((Vector)l1.get(i)).get(0))).intValue();
			for(int j=0;j<l2.size();j++){
				int tnew  = ((Integer)(((Vector)l2.get(j)).get(0))).intValue();
				if(tnew == newv){
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isRollBack(MainFrame mf,SMP smp){
		Device myDevice = smp.device;
		BAT srcMediaID_BATObject=null;
		if(smp.sourceSMS!=null)
			srcMediaID_BATObject=myDevice.getVirtualSnapshotObject(smp.sourceSMS.getAffLogicalMediaId());
		// Needs destinationSMS to be non-null whenever the source has a virtual snapshot object.
		if(srcMediaID_BATObject==null)
			return false;
		long myBATID = smp.destinationSMS.getAffLogicalMediaId();
		if(srcMediaID_BATObject.getOwnVirtualVol().getBATUid()==myBATID)
			return true;
		return false;
	}
	
	public static boolean isSMSRemoteMe(MainFrame mf,SMS sms){
		if(sms==null)
			return false;
		boolean hasSrc=false;
		
		if(sms.getSMP() != null && !sms.getSMP().getSMPType().equalsIgnoreCase("") && sms.getSMP().getSMPType().equalsIgnoreCase("Volume_Pair_Local") )
			return false;
		if(sms.getSMP() != null && !sms.getSMP().getSMPType().equalsIgnoreCase("") && sms.getSMP().getSMPType().equalsIgnoreCase("Volume_Pair_Remote") )
			return true;
		
		// With no pair type, the SMS counts as remote only when no local BAT, LD or LV is found
		// for it.
		if(mf.getCurrentDevice().realDevice.getBATObject(sms.getAffLogicalMediaId())!=null)
			hasSrc=true;
		if(mf.getCurrentDevice().getLd(sms.getLdLvId())!=null)
			hasSrc=true;
		if(mf.getCurrentDevice().getLv(sms.getLdLvId())!=null)
			hasSrc=true;
		
		return !hasSrc;
	}
	
	public static boolean isVolumeCopySche(Schedule s){
		if(s.bu_type.equals("VOLUMECOPY"))
			return true;	
		return false;
	}
	
	public static boolean isVMMainSche(Schedule s){
		if(s.bu_type.equals("STARTSYNC") || s.bu_type.equals("STARTSPLIT")
				||s.bu_type.equals("STARTASYNC")||s.bu_type.equals("STARTASYNCSNAP"))
			return true;	
		return false;
	}
	
	public static boolean isTakeSISche(MainFrame mf,Schedule s){
		long bas_uid = 0;
		// A pwd without '+' is read whole as a BAS uid; with a '+' the lookup uses uid 0.
		if(s.targetAuth.pwd.indexOf("+")==-1)
			bas_uid = Long.valueOf(s.targetAuth.pwd).longValue();
		BAS bas = (BAS)mf.getCurrentDevice().realDevice.getBASObject(bas_uid);
		if(bas !=null)
			return true;
		else
			return false;
	}
	
	public static boolean isAsyncSche(Schedule s){
		if(s.bu_type.indexOf("ASYNC")!=-1&&s.bu_type.indexOf("ASYNC")!=-1)
			return true;
		return false;
	}
	
	public static boolean hasAsyncSchedule(MainFrame mf,SMP smp){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			long bas_uid = 0;
			if(isAsyncSche(s)){
				// The SMP uid is the field after the first '+' in pwd, e.g. "12+345" gives 345.
				if(Long.valueOf(s.targetAuth.pwd.split("[+]")[1]).longValue() == smp.getSMPUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	public static boolean hasVolCopySchedule(MainFrame mf,SMP smp){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			long bas_uid = 0;
			if(isVolumeCopySche(s)){
				if(Long.valueOf(s.targetAuth.pwd.split("[+]")[1]).longValue() == smp.getSMPUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	public static boolean hasTakeSISche(MainFrame mf,BAS bas){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			long bas_uid = 0;
			if(isTakeSISche(mf,s))
			{	
				if(Long.valueOf(s.targetAuth.pwd).longValue() == bas.getBASUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	public static boolean isOwnPoolWithThreshold(MainFrame mf,Object obj){
		
		boolean status = true;
		if(obj == null)
			return status;
		SAS own_sas=null;
		if(obj instanceof BAT)
			own_sas = ((BAT)obj).getOwnSAS();
		if(obj instanceof BAS)
			own_sas = ((BAS)obj).getOwnSAS();
		if(obj instanceof BAT)
			own_sas = ((BAT)obj).getOwnSAS();
		if(obj instanceof SMS)
			own_sas = ((SMS)obj).getOwnSAS();
		if(obj instanceof SMP)
			own_sas = ((SMP)obj).getOwnSAS();
		if(own_sas!=null)
		{
			// Refreshes the SAS's stored threshold as a side effect. A missing or empty threshold
			// shows a modal warning before returning false. Null and types not listed return true.
			own_sas.spaceThres = own_sas.getThreshold();
			if(own_sas.spaceThres == null || own_sas.spaceThres.levType.length==0)
				status = false;
		}
		if(status == false)
			JOptionPane.showMessageDialog(mf, mf.getProperty("message_warningPoolThresholdNotSet"), mf.getProperty("message_warningPoolThresholdTitle"), JOptionPane.WARNING_MESSAGE);
		return status;		
	}
	
	public static void delSchedules(MainFrame mf,ArrayList sls){
		try
		{
			ArrayList needDel = new ArrayList();
			ArrayList asyncSMPList=new ArrayList();
			Iterator iter1 = sls.iterator();
			while(iter1.hasNext()){
				Schedule s = (Schedule)iter1.next();
				needDel.add(s);
				// Every device schedule in the same group as a selected one is queued, including
				// the selected one again. The SMP list, however, gathers the SMP of every async
				// schedule on the device, not only the deleted ones.
				Iterator iter = mf.getCurrentDevice().schedules.iterator();
				while(iter.hasNext()){
					Schedule tmpS = (Schedule)iter.next();
					if(tmpS.group == s.group)
						needDel.add(tmpS);
					if(isAsyncSche(tmpS))
					{
						long smpID=Long.valueOf(tmpS.targetAuth.pwd.split("[+]")[1]);
						SMP tmpSMP=mf.getCurrentDevice().realDevice.getSMPObject(smpID);
						if(tmpSMP!=null&&!asyncSMPList.contains(tmpSMP))
							asyncSMPList.add(tmpSMP);
					}
				
				}
			}
			Tool.printDebugMsg("Device: "+mf.getCurrentDevice().realDevice.uid+" Delete schedule");
			// A failed delete is only logged; the schedule refresh and the SMP attribute clearing
			// below still run.
			try {
				mf.getCurrentDevice().dataServer.IFT_SCHEDULE_DEL(needDel);
			} catch(Exception e) {
				Tool.printDebugMsg("del schedules " , e);
			}
			Tool.printDebugMsg("Device: "+mf.getCurrentDevice().realDevice.uid+" Delete schedule complete");
			mf.getCurrentDevice().updateSchedules();
			Iterator iterSMP=asyncSMPList.iterator();
			while(iterSMP.hasNext()){
				try {
					SMP tmpSMP=(SMP)iterSMP.next();
					tmpSMP.setAttribute(dataServiceCode.virtualObjAttribute[20], "");
				} catch(Exception e) {
					Tool.printDebugMsg("Set SMP attribute " , e);
				}
			}
		}catch(XdrException o){
			Tool.printDebugMsg("Delete Schedule Fail " , o);
		}
	}

	public static Vector getColRemoteDisk(MainFrame mf){
		Vector columnHeader = new Vector();
		columnHeader.add(" ");
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeDeviceUID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeLogicalVolumeID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMePartName"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeCapacity"));
		return columnHeader;
	}
	
	public static Vector getColRemoteMEID(MainFrame mf){
		Vector columnHeader = new Vector();
		columnHeader.add(" ");
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeLogicalDriveID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMePartIdx"));
		return columnHeader;
	}
	
	public static String[] getArgsByUid(MainFrame mf,int uid){
		String []sSource = mf.desk.getArgAll();
		try{
			// Fields are split on '/' and the third is the device uid, e.g. "a/b/7" matches uid 7.
			// A parse error on any entry ends the whole search with null.
			for(int i=0;i<sSource.length;i++){
				String[] temp = sSource[i].split("[/]");
				if(Integer.valueOf(temp[2]).intValue() == uid){
					return temp;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			
		}
			return null;
	}
	
	public static Device loginAndGetRemoteDevice(MainFrame mf,int uid){
		String[] remoteLoginInfo = getArgsByUid(mf, uid);
		
		if(remoteLoginInfo==null)return null;
		
		Map deviceMgrList=null;
		Device device=null;
		try{
			LoginRemote loginRemote = new LoginRemote(mf,remoteLoginInfo[0],Integer.valueOf(remoteLoginInfo[2]),remoteLoginInfo[1],true);
			deviceMgrList=loginRemote.deviceMgrList;
			Iterator iter = deviceMgrList.values().iterator();
			while(iter.hasNext()){
				device=(Device)iter.next();
				// Only the matching device gets initAllData. It is left open for the caller, while
				// the finally block closes the rest even when login fails.
				if(device.uid==uid){
					device.initAllData();
					break;
				}
			}
		}catch(Exception e){
			Tool.printDebugMsg("Login and get data failed " , e);
			return null;
		}finally{
			// close every logged-in device except the requested one
			if(deviceMgrList!=null){
				Iterator d_iter = deviceMgrList.values().iterator();
				while(d_iter.hasNext()){
					Device _device=(Device)d_iter.next();
					if(_device.uid!=uid)
						try {
							_device.close();
						} catch (AgentException ee) {
							ee.printStackTrace();
						}
						
				}
			}
		}
		return device;
	}
		
	public static ArrayList<ArrayList<MapEntry>> getMapSet(MainFrame mf, Device device, int mapSetType)
	{
		return getMapSet(mf, device, mapSetType, false, "0000000000000000", "0000000000000000", "", 0, true, 0, 0);
	}
	
	private static ArrayList<Channel> getMapChannels()
	{
		// These caches are static and shared by all callers. Each is created on first use, and
		// this class never resets it.
		if(channels == null)
		{
			channels = new ArrayList<Channel>();
		}
		return channels;
	}
	
	private static HashMap<Channel, ArrayList<Integer>> getHashSlotAChannelToSCSIIDList()
	{
		if(hashSlotAChannelToSCSIIDList == null)
		{
			hashSlotAChannelToSCSIIDList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashSlotAChannelToSCSIIDList;
	}
	
	private static HashMap<Channel, ArrayList<Integer>> getHashSlotBChannelToSCSIIDList()
	{
		if(hashSlotBChannelToSCSIIDList == null)
		{
			hashSlotBChannelToSCSIIDList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashSlotBChannelToSCSIIDList;
	}
	
	private static HashMap<Channel, ArrayList<Integer>> getHashChannelToLunList()
	{
		if(hashChannelToLunList == null)
		{
			hashChannelToLunList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashChannelToLunList;
	}
	
	public static boolean isChlMcsGrpMaster(Device realDevice,int chl) {
		boolean result=false;
		Channel matchCh=null;
		// Master means the lowest physical channel number among channels sharing the iSCSI group
		// index. For example, if channels 1 and 3 share group 2, only 1 is master. A channel with
		// a negative group index is never master.
		Channel chls[]=realDevice.getHostChannel();
		for(int i=0;i<chls.length;i++){
			if(chls[i].getPhysicalChannelNumber()==chl&&chls[i].getIscsiGroupIdx()>=0){
				matchCh=chls[i];
				break;
			}
		}
		if(matchCh!=null){
			result=true;
			for(int i=0;i<chls.length;i++){
				if(matchCh!=null&&chls[i].getIscsiGroupIdx()==matchCh.getIscsiGroupIdx()&&chls[i].getPhysicalChannelNumber()<chl)
					result=false;
			}
		}
		return result;
	}
	
	public static void mapSetProcess(Device currentDevice,BAT lBAT,ArrayList<MapEntry> mapEntryArray){
		Tool.printDebugMsg("mapSetProcess "+lBAT);
		Iterator<MapEntry> iterMapEntry = mapEntryArray.iterator();
		while(iterMapEntry.hasNext())
		{
			try
			{
				MapEntry mapEntry = (MapEntry)iterMapEntry.next();
				System.out.println(mapEntry.toString());
				// isSupportNewFilter picks the variants that also take actualLun. Wildcard entries
				// use addSnapshotLunFilter*, the rest use the _mask form. Each entry is tried on
				// its own, so one failure does not stop the rest.
				if(currentDevice.isSupportNewFilter)
				{
					if(mapEntry.isWildCard)
						currentDevice.addSnapshotLunFilterNew(mapEntry.channel, mapEntry.scsiID, mapEntry.lun, mapEntry.actualLun,mapEntry.filterType, mapEntry.accessMode,  lBAT.getBATUid(), mapEntry.IDMask, mapEntry.hostID,mapEntry.strName,mapEntry.priority);
					else
						currentDevice.addSnapshotLunFilter_maskNew(mapEntry.channel, mapEntry.scsiID, mapEntry.lun, mapEntry.actualLun,mapEntry.filterType, mapEntry.accessMode,  lBAT.getBATUid(), mapEntry.IDMask, mapEntry.hostID,mapEntry.strName,mapEntry.priority);
				}
				else
				{
					if(mapEntry.isWildCard)
						currentDevice.addSnapshotLunFilter(mapEntry.channel, mapEntry.scsiID, mapEntry.lun,mapEntry.filterType, mapEntry.accessMode,  lBAT.getBATUid(), mapEntry.IDMask, mapEntry.hostID,mapEntry.strName,mapEntry.priority);
					else
						currentDevice.addSnapshotLunFilter_mask(mapEntry.channel, mapEntry.scsiID, mapEntry.lun,mapEntry.filterType, mapEntry.accessMode,  lBAT.getBATUid(), mapEntry.IDMask, mapEntry.hostID,mapEntry.strName,mapEntry.priority);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static ArrayList<Integer> getScsiIdListForSlotA(Channel ch)
	{
		ArrayList<Integer> scsiIdList = new ArrayList<Integer>();
		// pscsiid feeds slot A and sscsiid feeds slot B. The ids come back sorted ascending, e.g.
		// {3,0,1} gives [0,1,3].
		SCSIID aScsiIdArray[] = new SCSIID[ch.pscsiid.size()];
		SCSIID bScsiIdArray[] = new SCSIID[ch.sscsiid.size()];
		ch.pscsiid.values().toArray(aScsiIdArray);
		ch.sscsiid.values().toArray(bScsiIdArray);

		int aScsiID[] = new int[aScsiIdArray.length];
		for(int i=0; i<aScsiIdArray.length; i++)
		{
			aScsiID[i] = aScsiIdArray[i].scsiid;
		}
		Arrays.sort(aScsiID);
		for(int i=0; i<aScsiID.length; i++)
		{
			scsiIdList.add(new Integer(aScsiID[i]));
		}
		
		return scsiIdList;
	}
	
	public static ArrayList<Integer> getScsiIdListForSlotB(Channel ch)
	{
		ArrayList<Integer> scsiIdList = new ArrayList<Integer>();
		SCSIID aScsiIdArray[] = new SCSIID[ch.pscsiid.size()];
		SCSIID bScsiIdArray[] = new SCSIID[ch.sscsiid.size()];
		ch.pscsiid.values().toArray(aScsiIdArray);
		ch.sscsiid.values().toArray(bScsiIdArray);
		
		int bScsiID[] = new int[bScsiIdArray.length];
		for(int i=0; i<bScsiIdArray.length; i++)
		{
			bScsiID[i] = bScsiIdArray[i].scsiid;
		}
		Arrays.sort(bScsiID);
		for(int i=0; i<bScsiID.length; i++)
		{
			scsiIdList.add(new Integer(bScsiID[i]));
		}

		return scsiIdList;
	}
	
	public static ArrayList<Integer> getLunListForChannel(Channel ch)
	{
		int maxLun = 0;
		int minLun = 0;			
		ArrayList<Integer> lunList = new ArrayList<Integer>();
		
		minLun = 0;
		// LUNs run from 0 to max-1, e.g. a max of 32 gives 0..31. A max of 0 or less gives an
		// empty list.
		maxLun = ch.getMaxSupportLun() - 1;
		for(int i=minLun; i<=maxLun; i++)
		{
			lunList.add(new Integer(i));
		}
		
		return lunList;
	}
	
}
