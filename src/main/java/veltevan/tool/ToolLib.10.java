package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.data.SnapVol;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SASMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.dataServiceCode;
import autoraidclass.snapshot.SnapshotCmd;
import java.util.ArrayList;
import java.util.Iterator;
import veltevan.MainFrame;
import tool.Tool;

public class ToolLib {

    /**
     * Assigns a partition of a logical drive on dst to src and, when the two devices differ,
     * waits for the matching remote media extent to show up on src.
     */
    public static Object assignLdToRemote(Device src, Device dst, LogicalDrive ld, int partIdx)
    throws AgentException, EIException
    {
        // Returns null on any early exit, failed host info command or polling time-out. Returns a
        // RemoteMediaExtent when src and dst have different uids, and the logical drive itself
        // when they share one, so callers must check the runtime type.
        MediaExtentId meId = null;
        Object retObj = null;
        long ldId;
        int partTag;
        if (src == null || dst == null || ld == null)
            return retObj;

        if(!src.supportMediaExtentAccess || !dst.supportMediaExtentAccess)
            return retObj;

        ldId = ld.getLogicalDriveID();
        partTag = dst.getPartitionTag(ldId, partIdx);

        //We should refresh data in Target side device.
        dst.initAllMediaExtentId();
        //Check the subsystem ids in ME_HOST_INFO before assigning
        ArrayList meIds = new ArrayList(dst.dataManager.getEIObjects(42));
        // The list is a copy, so changes the data manager makes to its own collection during the
        // loop do not affect the iteration.
        for (Iterator iter = meIds.iterator(); iter.hasNext();)
        {
            meId = (MediaExtentId)iter.next();
            // For a matching extent that passes canDoOp(1), foreign hosts are checked first and
            // the old host info is cleared, so the host info set below replaces the earlier
            // entries.
            if (meId.getLdLvId() == ldId &&
                meId.getPartitionTag() == partTag &&
                meId.canDoOp(1) != 0)
            {

                ArrayList meHosts = new ArrayList(meId.getMeHostInfo());
                for (Iterator iter1 = meHosts.iterator(); iter1.hasNext();)
                {
                    ExtendedHostInfo meHost = (ExtendedHostInfo)iter1.next();
                    //Host info of a subsystem other than src, just return
                    if ( meHost.getHI_subsystemUid() != src.uid)
                        return retObj;
                }
                try
                {
                    // A failed unset is only logged, and the assignment below still runs.
                    dst.unSetMediaExtendedHostInfo(meId.source);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // Runs for the first extent that matches the drive and partition tag, whether or
                // not canDoOp passed. The break stops after that one extent.
                if (ldId == meId.getLdLvId() &&
                    partTag == meId.getPartitionTag()
                    )
                {
                    // iSCSI devices also get the host channel IP addresses of src, while other
                    // transports pass none.
                    if (dst.isISCSI())
                        dst.setMediaExtendedHostInfo(meId.source, src.uid,src.getHostChlIpAddress(), null);
                    else
                    {

                        dst.setMediaExtendedHostInfo(meId.source, src.uid, (byte[][])null, null);
                    }
                    break;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Any failure while setting host info ends the call with null, before polling
                // starts.
                return retObj;
            }
        }

        //Wait for the remote media extent by polling with a maximum time.
        //Only the mutli-subsystem environment, polling is necessary
        if (src.uid != dst.uid)
        {
            // Polls every 500 ms against a 90000 ms budget: at most 180 polls, about 90 s.
            int st = 500;
            int time = 90000;
            int wait = st;
            RemoteMediaExtent newRemoteMe = null;
            RemoteMediaExtent retRemoteMe = null;
            while(true)
            {
                try
                {
                    Thread.sleep(st);
                    src.initRemoteMediaExtents();
                    ArrayList remoteMes = new ArrayList(src.dataManager.getEIObjects(41));
                    Tool.printDebugMsg("Polling Src " + src.uid + ", MEDIA_EXTENT=" + remoteMes);
                    if (remoteMes == null || remoteMes.size() == 0)
                    {
                        time = time - wait;
                        continue;
                    }

                    boolean foundFlag = false;
                    for (Iterator iter = remoteMes.iterator(); iter.hasNext();)
                    {
                        newRemoteMe = (RemoteMediaExtent)iter.next();
                        // Matches the extent of dst whose logical volume id equals this drive's
                        // id, at partition index 0.
                        if (newRemoteMe.getDeviceUid() == dst.uid &&
                            newRemoteMe.getLogicalVolumeID() == ld.getLogicalDriveID() &&
                            newRemoteMe.getPartIdx() == 0
                            )
                        {

                            retRemoteMe = newRemoteMe;
                            foundFlag = true;
                            Tool.printDebugMsg("Scan success ! RemoteMe: " + retRemoteMe);
                            break;
                        }
                    }

                    if (foundFlag)
                        break;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Decrementing in finally charges a failed poll the same as a successful one,
                    // so repeated exceptions still end the loop.
                    time = time - wait;
                    if (time <= 0)
                    {
                        break;
                    }
                }
            }
            Tool.printDebugMsg("Scan Remote Me Finished, Remote Mes: " + src.dataManager.getEIObjects(41));

            if (retRemoteMe == null)
            {
                Tool.printDebugMsg("Scan time-out ! RemoteMe id: " + ld.getLogicalDriveID());
                return retObj;
            }

            return retRemoteMe;
        }

        // With a single subsystem nothing appears remotely, so the drive itself is returned.
        return ld;

    }

    /**
     * Assigns the VV (BAT) of origDevice, together with the BAT its SAS was created from,
     * to postDevice and polls until the SAS and the remote media extents are online.
     */
    public static int assignVVToRemote(Device postDevice, Device origDevice, long vvbatID, long sasUid)
    {
        // Returns -1 only when the SAS on postDevice is missing or offline after polling. Every
        // other path returns 0, including the early exits and failed host info commands.
        int ret = 0;
        if (postDevice == null || origDevice == null)
            return ret;
        RemoteMediaExtent rVV = null;
        RemoteMediaExtent rBAT = null;
        MediaExtentId meId = null;
        BAT tmpBat = null;

        Tool.printDebugMsg("Device " + origDevice.uid + " assign to " + postDevice.uid);
        tmpBat = origDevice.getBATObject(vvbatID);
        if (tmpBat == null || postDevice.uid == origDevice.uid)
            return ret;

        if (postDevice.supportMediaExtentAccess && origDevice.supportMediaExtentAccess
            && !origDevice.isVVAssignedRemote(tmpBat.getBATUid()))
        {
            try
            {
                origDevice.initAllMediaExtentId();
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("Init All MediaExtentId fail ", e);
            }

            //Try to assign VV
            ArrayList meIds = origDevice.dataManager.getEIObjects(42);

            BAT batForCreateSAS = null;
            long sasBatID = 0;
            SAS sas = null;
            long realSASUid = 0;
            long smsUid = 0;

            // Both the VV's own extent and the extent of the BAT its SAS was created from are
            // assigned, because the polling below needs both to appear on postDevice.
            batForCreateSAS = tmpBat.getBelongBATForCreateSAS();

            Tool.printDebugMsg("batForCreateSAS " + batForCreateSAS);

            sasBatID = batForCreateSAS.getBATUid();
            sas = tmpBat.getBelongSAS();
            ArrayList sasObjs = new ArrayList(tmpBat.device.dataManager.getEIObjects(20));
            Tool.printDebugMsg("SASs " + sasObjs);

            Tool.printDebugMsg("belongSAS " + sas);

            // A non-zero sasUid from the caller overrides the SAS found from the BAT. When neither
            // is available the uid stays 0.
            if ( sasUid != 0 )
                realSASUid = sasUid;
            else
                realSASUid = sas == null ? 0 : sas.getSASUid();

            ArrayList SMSList = null;
            SMS smsObj = null;
            if (sas != null) {
                SMSList = sas.getBelongSMS();
                // Only the first SMS of the SAS is tracked. smsUid stays 0 when there is none,
                // which selects the second stop condition below.
                if (SMSList.size() > 0) {
                    smsObj = (SMS)SMSList.get(0);
                    if(smsObj != null)
                        smsUid = smsObj.getSMSUid();
                }
            }


            Tool.printDebugMsg("SAS created by BAT " + Long.toHexString(realSASUid).toUpperCase());
            for (Iterator iter = meIds.iterator(); iter.hasNext();)
            {
                meId = (MediaExtentId)iter.next();
                Tool.printDebugMsg("meId.getSubsystemUid() " + meId.getSubsystemUid());
                Tool.printDebugMsg("meId.getMediaExtentVolumeId() " + meId.getMediaExtentVolumeId());

                if (meId.getMediaExtentVolumeId() == tmpBat.getBATUid() ||
                    (meId.getMediaExtentVolumeId() == batForCreateSAS.getBATUid())
                    )
                {

                    // Failures are only logged so the other extent still gets assigned, and the
                    // polling decides the result.
                    try
                    {
                        if (origDevice.isISCSI())
                        {
                            origDevice.setMediaExtendedHostInfo(meId.source, postDevice.uid, postDevice.getHostChlIpAddress(), null);
                        }
                        else
                        {
                            origDevice.setMediaExtendedHostInfo(meId.source, postDevice.uid, (byte[][])null, null);
                        }
                        Tool.printDebugMsg("Set Media Extent host info command successfully .");
                    }
                    catch(Exception e)
                    {
                        Tool.printDebugMsg("Assign VV failed ", e);
                    }

                }
            }

            //Polling the online status of the SAS and remote MediaExtent
            //Maximum wait time is five minutes
            int st = 10000;
            // Steps of 10000 ms against 300000 ms: at most 30 refresh rounds, about five minutes.
            int time = 300000;
            int wait = st;
            // The SAS and SMS found on origDevice are dropped so the stop test only passes on
            // objects re-read from postDevice.
            sas = null;
            smsObj = null;
            rVV = null;
            rBAT = null;


            // The stop test runs before each refresh. rVV and rBAT are assigned inside it, and
            // rBAT is only looked up once rVV exists. When the VV has an SMS, that SMS must also
            // have mount state 1.
            while(true)
            {
                //Stop once the SAS is online and both remote media extents are visible
                if (
                     (
                       sas != null
                       && sas.isOnline() && smsUid != 0
                       && smsObj != null
                       && smsObj.getMountState() == 1
                       && (rVV = postDevice.getRemoteMeByAffId(vvbatID)) != null
                       && (rBAT = postDevice.getRemoteMeByAffId(sasBatID)) != null
                     )
                    ||
                     (
                       sas != null
                       && sas.isOnline() && smsUid == 0
                       && (rVV = postDevice.getRemoteMeByAffId(vvbatID)) != null
                       && (rBAT = postDevice.getRemoteMeByAffId(sasBatID)) != null
                     )
                   )
                {
                    break;
                }

                try
                {
                    try
                    {
                        Thread.sleep(st);
                    }
                    catch(Exception e)
                    {
                    }
                    // SASs, SMSs and remote extents are refreshed before the lookups so the next
                    // stop test sees this round's state.
                    postDevice.initAllSASs();
                    postDevice.initAllSMS();
                    postDevice.initRemoteMediaExtents();

                    Tool.printDebugMsg("SAS created by BAT " + realSASUid);
                    sas = postDevice.getSASObject(realSASUid);
                    smsObj = postDevice.getSMSObject(smsUid);
                    if(smsObj!=null){
                        Tool.printDebugMsg("Device " + postDevice.uid +
                                           ", Polling SMS " + smsObj +
                                           ", status " + smsObj.getStatus() + ", MountState " +
                                           smsObj.getMountStateString());
                    }

                    Tool.printDebugMsg("Device " + postDevice.uid + ", Polling SAS " + sas +
                                       ", time " + time);

                    time = time - wait;
                }
                catch(Exception e)
                {
                    Tool.printDebugMsg("Device " + postDevice.uid + ", Polling SAS ", e);
                    time = time - wait;
                }

                if (time <= 0)
                    break;
            }

            Tool.printDebugMsg("Device: " + origDevice.uid + ", MEDIA_EXTENT_IDENTIFIER " + new ArrayList(origDevice.dataManager.getEIObjects(42)));
            Tool.printDebugMsg("Device: " + origDevice.uid + ", MEDIA_EXTENT_HOST_INFO " + new ArrayList(origDevice.dataManager.getEIObjects(43)));
            Tool.printDebugMsg("Device: " + postDevice.uid + ", MEDIA_EXTENT " + new ArrayList(postDevice.dataManager.getEIObjects(41)));

            // The result depends on the SAS alone: a time-out with the SAS online but a remote
            // extent still missing returns 0.
            if (sas == null || (sas != null && !sas.isOnline()))
            {
                try
                {
                    // Debug is triggered only through an in-band agent, and only for snapshot
                    // volumes that postDevice knows as a logical drive, BAS or BAT.
                    if (postDevice.getAgent().inband)
                    {
                        SnapshotCmd sc = new SnapshotCmd(postDevice.getAgent());
                        ArrayList vols = sc.getVols();

                        for(int i = 0; i < vols.size(); i++)
                        {
                            SnapVol tmpVol = (SnapVol)vols.get(i);
                            if(postDevice.getLDObject(tmpVol.getLdLvId()) != null)
                            {
                                sc.triggerDbg(tmpVol.getPhysicalDiskNum());
                            }
                            else if(postDevice.getBASObject(tmpVol.getUId()) != null)
                            {
                                sc.triggerDbg(tmpVol.getPhysicalDiskNum());
                            }
                            else if(postDevice.getBATObject(tmpVol.getUId()) != null)
                            {
                                sc.triggerDbg(tmpVol.getPhysicalDiskNum());
                            }
                        }

                    }

                }
                catch(Exception e)
                {
                    Tool.printDebugMsg("Debug trigger ", e);
                }

                ret = -1;
            }

            Tool.printDebugMsg("ret " + ret + ", sas " + sas + ", rVV " + rVV + ", rBAT " + rBAT);

            return ret;
        }

        return ret;
    }

    /**
     * Removes the remote assignment of a VV and of the BAT its SAS was created from,
     * optionally polling the SAS and SMP state and, for a mirror, the master side.
     */
    public static int unAssignVV(MainFrame mainFrame, Device device, Device origDevice, long vvbatID, boolean waitSASOffline, boolean isMirror)
    {
        // Result codes: 0 for success or nothing assigned, -1 for a missing BAT or a failed
        // un-assign, -2 for a SAS not online after polling, -3 for an SMP still holding both SMS
        // ids, -4 for a mirror without a master device, -5 for a master SAS still present, -6 for
        // remote disks still present. Later failures overwrite ret, and retStr collects every
        // message.
        int ret = 0;

        if (origDevice.isVVAssignedRemote(vvbatID) == false)
            return ret;
        MediaExtentId postMeId = null;
        BAT tmpBat = null;

        if (isMirror && device == null)
        {
            Tool.printDebugMsg("Master Device not specified ");
            return -4;
        }

        long smpId = 0;
        // smpId stays 0 without a device or without an SMS and SMP for the VV, which reduces the
        // SMP part of the polling below to a null check.
        if(device != null)
        {
            SMS vvSMS = device.getSMSByBATUid(vvbatID);
            if ( vvSMS != null)
            {
                SMP vvSMP = vvSMS.getSMP();

                if ( vvSMP != null )
                    smpId = vvSMP.getSMPUid();
            }
        }

        Tool.printDebugMsg("SMP ID: " + Long.toHexString(smpId).toUpperCase());

        String retStr = "";
        long vvBatUid = vvbatID;
        // Steps of 20000 ms against 300000 ms. The loops stop only on time < 0, so a count of
        // exactly 0 still sleeps once more: up to 16 rounds, 320 s.
        int time = 300000, st=20000;
        int wait = st;

        tmpBat = origDevice.getBATObject(vvBatUid);
        BAT batForCreateSAS = tmpBat == null ? null : tmpBat.getBelongBATForCreateSAS();

        Tool.printDebugMsg("vv for un-assign " + tmpBat);
        Tool.printDebugMsg("bat for un-assign " + batForCreateSAS);

        if(tmpBat == null){
            return -1;
        }

        long sasCreatedByVV = 0;
        // Only needed for the mirror polling. It stays 0 when the master has no SAS extent for the
        // source BAT.
        if( isMirror && device != null && batForCreateSAS != null)
        {
            SASMediaExtent sasME = device.getSASMeObjectByMedaID(batForCreateSAS.getBATUid());
            Tool.printDebugMsg("Device: " + device.uid +
                               ", me " + sasME);

            if(sasME == null)
                sasCreatedByVV = 0;
            else
                sasCreatedByVV = sasME.getSASUid();
        }
        Tool.printDebugMsg("sasCreatedByVV " + Long.toHexString(sasCreatedByVV).toUpperCase());

        if(origDevice.supportMediaExtentAccess && origDevice.isVVAssignedRemote(tmpBat.getBATUid()))
        {

            try
            {
                origDevice.initAllMediaExtentId();
                Tool.printDebugMsg("Device: " + origDevice.uid +
                                   ", Remote Media Extent " + new ArrayList(device.dataManager.getEIObjects(41)));
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("Init All MediaExtentId fail ", e);
            }

            try
            {
                device.initRemoteMediaExtents();
                Tool.printDebugMsg("Device: " + device.uid +
                                   ", Remote Media Extent " + new ArrayList(device.dataManager.getEIObjects(41)));
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("Init All RemoteDisk fail ", e);
            }


            //Un-assign BAT
            ArrayList meIds = origDevice.dataManager.getEIObjects(42);


            Tool.printDebugMsg("batForCreateSAS " + batForCreateSAS);

            long batForCreateSASUid = 0;
            if(batForCreateSAS != null)
                batForCreateSASUid = batForCreateSAS.getBATUid();

            if(origDevice.isVVAssignedRemote(tmpBat.getBATUid()) == true)
            {
                for (Iterator iter = meIds.iterator(); iter.hasNext();)
                {
                    postMeId = (MediaExtentId)iter.next();
                    Tool.printDebugMsg("meId.getSubsystemUid() " + postMeId.getSubsystemUid());
                    Tool.printDebugMsg("meId.getMediaExtentVolumeId() " + postMeId.getMediaExtentVolumeId());
                    // Host info is cleared on both the VV's extent and the SAS-source BAT's
                    // extent. A failure is recorded and the loop continues with the remaining
                    // extents.
                    if (postMeId.getMediaExtentVolumeId() == tmpBat.getBATUid() ||
                        (batForCreateSAS != null && (postMeId.getMediaExtentVolumeId() == batForCreateSAS.getBATUid()))
                       )
                    {
                        Tool.printDebugMsg("Un-assign VV " + postMeId);
                        try
                        {
                            origDevice.unSetMediaExtendedHostInfo(postMeId.source);
                        }
                        catch(Exception e)
                        {
                            Tool.printDebugMsg("Un Assign fail ", e);
                            ret = -1;
                            retStr = retStr + "Un-assign fail ";
                        }
                    }
                }
            }

            // Despite the flag name, this loop waits until the SAS of the BAT is online again and,
            // when an SMP exists, until it has lost its source or destination SMS id.
            if(waitSASOffline == true)
            {
                SAS sas = null;
                SMP rSmp = null;

                //Polling the status of SAS and SMP
                while(true)
                {
                    if( (sas != null && sas.isOnline() &&
                          (
                            (smpId == 0 && rSmp == null ) ||
                            (smpId != 0 && rSmp != null &&
                              (rSmp.getDstSMSUid() == 0 || rSmp.getSrcSMSUid() == 0)
                            )
                          )
                        )
                        || time < 0
                      )
                    {
                        break;
                    }

                    try
                    {
                        try
                        {
                            Thread.sleep(st);
                        }
                        catch(Exception e)
                        {
                        }
                        origDevice.initAllSASs();
                        sas = tmpBat.getBelongSAS();

                        if (smpId == 0)
                            rSmp = null;
                        else
                        {
                            origDevice.initAllSMSAndSMP();
                            rSmp = origDevice.getSMPObject(smpId);
                        }
                        Tool.printDebugMsg("Polling SAS " + sas +
                                           ", SMP " + rSmp +
                                           ", time " + time);

                        time = time - wait;
                    }
                    catch(Exception e)
                    {
                        Tool.printDebugMsg("Polling SAS ", e);
                        time = time - wait;
                    }
                }
                //END polling the status of SAS and SMP

                if (sas == null || (sas != null && !sas.isOnline()))
                {
                    ret = -2;
                    retStr = retStr + "Un-assign and polling SAS fail ";
                }
                if (rSmp != null && rSmp.getDstSMSUid() != 0 && rSmp.getSrcSMSUid() != 0)
                {
                    ret = -3;
                    retStr = retStr + "Un-assign and polling origin SMP fail ";
                }
            }

            // Runs independently of waitSASOffline. The time budget is reset, but the step stays
            // 20000 ms.
            if(isMirror)
            {
                time = 300000;
                RemoteMediaExtent remoteVV = null;
                RemoteMediaExtent remoteASS = null;
                SAS targetSAS = null;


                while(true)
                {
                    // Done when the master SAS and both remote extents are gone. This test runs
                    // once before any refresh, and the second lookup only happens once the first
                    // one returns null.
                    if((targetSAS == null
                        && (remoteVV = device.getRemoteMeByAffId(vvbatID)) == null
                        && (remoteASS = device.getRemoteMeByAffId(batForCreateSASUid)) == null)
                       || time < 0)
                    {
                        // On time-out, -6 overrides -5 when both the SAS and a remote extent
                        // remain.
                        if(targetSAS != null)
                        {
                            ret = -5;
                            retStr = retStr + "Un-assign and polling SAS fail ";
                        }
                        if(remoteVV != null || remoteASS != null)
                        {
                            ret = -6;
                            retStr = retStr + "Un-assign and polling remote disk fail ";
                        }

                        break;
                    }

                    try
                    {
                        try
                        {
                            Thread.sleep(st);
                        }
                        catch(Exception e)
                        {
                        }

                        device.initAllSASs();
                        device.initRemoteMediaExtents();
                        targetSAS = device.getSASObject(sasCreatedByVV);
                        Tool.printDebugMsg("Polling Master SAS " + targetSAS +
                                           ", time " + time);
                        Tool.printDebugMsg("Remote Media Extent " +
                                           new ArrayList(device.dataManager.getEIObjects(41)));
                        time = time - wait;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        time = time - wait;
                    }
                } //end while
            }

            Tool.printDebugMsg("unassign fail " + ret + ", retStr " + retStr);
        }

        return ret;
    }

    /**
    * Used for a broken pair: assigns the target VV of the post device to the original device
    * of the SMP and waits until the SMP gets its destination SMS.
    */
    public static void checkAndReassignBrokenPair(SMP smp, Device post) throws AgentException, EIException{

        // Nothing to do when the SMP already has a destination SMS, when post is null, or when
        // post is the SMP's own device.
        if(smp.destinationSMS != null || post == null || smp.device.uid == post.uid)
            return;

        Device orig = smp.device;
        SMP postSmp = post.getSMPObject(smp.getSMPUid() );
            if(postSmp == null)
                return;

        // The VV is the BAT behind the destination SMS of post's copy of the SMP.
        SMS targetSMS = postSmp.getDestSMS();
        BAT vv = null;
        if(targetSMS != null){
            vv = post.getBATObject(targetSMS.getAffLogicalMediaId());
        }
        vv.getOwnSAS();

        // Both devices must allow media extent access. In the call below post is the origin and
        // orig the receiver: the VV lives on post and is assigned to orig, with the SAS uid of
        // post's SMP.
        if( !(post.supportMediaExtentAccess && orig.supportMediaExtentAccess))
            return;

        //Re-assign
        assignVVToRemote(orig, post, vv.getBATUid(), postSmp.getSASUid());

        //Wait for this VV assignment to this Master Side finished
        int time = 300000, st = 10000;
        int wait = st;
        // Steps of 10000 ms against 300000 ms: at most 30 rounds. The SMP is re-read before each
        // sleep, and the finally block charges time even when the update fails.
        while(time > 0)
        {
            try
            {
                orig.updateSMP(smp);
                Tool.printDebugMsg("srcDevice: " + orig.uid +
                                   ",SMP: " + new ArrayList(orig.dataManager.getEIObjects(32)));
                Tool.printDebugMsg("smp targetSMS " + smp.getDstSMSIdString());
                Thread.sleep(st);
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("update SMP ", e);
            }
            finally
            {
                time = time - wait;
            }

            if (smp.getDstSMSUid() != 0)
                break;
        }
        Tool.printDebugMsg("Polling SMP " + smp);
        if(orig.uid != post.uid)
        {
            // Set whenever this point is reached, whether or not the polling saw a destination
            // SMS.
            smp.setAttribute(dataServiceCode.virtualObjAttribute[21],
                            String.valueOf(post.uid));
        }
    }



    /*
     * Used for a broken pair: un-assigns the source VV and assigns it the other way round,
     * so that the target side becomes the source side and the source side becomes the
     * target side, then waits for the SMP on the post device to get both SMS ids.
     */
    public static int reverseAssignBrokenPair(MainFrame mainFrame, SMP smp, Device post)
    {
        // Returns 0 when nothing is done, or when the SMP on post ends up with both SMS ids. A
        // failed poll replaces the result of assignVVToRemote with -1.
        int ret = 0;
        if (smp.destinationSMS != null || post == null)
            return 0;
        long dstSMSSubsystemId = smp.getDstSMSSubsytemUid();
        Device orig = smp.device;
        SMP postSmp = post.getSMPObject(smp.getSMPUid());

        // The VV behind the source SMS is un-assigned from orig first, and is only assigned to
        // post when that call returns 0.
        if(postSmp != null)
        {
            smp.device.getBATObject(smp.sourceSMS.getAffLogicalMediaId());

            //Cross assign
            if (unAssignVV(mainFrame,null,orig, smp.sourceSMS.getAffLogicalMediaId(),true,true) == 0)
                ret = assignVVToRemote(post, orig, smp.sourceSMS.getAffLogicalMediaId(), 0);

            //Wait for this VV assignment to this Master Side finished
            int time = 300000, st = 10000;
            // At most 30 rounds of 10 s. The stop test runs before each update, so an SMP that
            // already has both ids causes no wait.
            int wait = st;
            while(true)
            {
                if (postSmp != null && postSmp.getSrcSMSUid() != 0 &&
                    postSmp.getDstSMSUid() != 0)
                    break;

                try
                {

                    try
                    {
                        Thread.sleep(st);
                    }
                    catch(Exception e)
                    {
                    }
                    post.updateSMP(postSmp);
                    Tool.printDebugMsg("Polling SMP " + postSmp +
                                       ", time " + time);

                    time = time - wait;
                }
                catch(Exception e)
                {
                    Tool.printDebugMsg("Polling SMP ", e);
                    time = time - wait;
                }

                if (time <= 0)
                    break;
            }

            if (!(postSmp != null && postSmp.getSrcSMSUid() != 0 &&
                postSmp.getDstSMSUid() != 0))
            {
                Tool.printDebugMsg("Target side SMP polling fail " + postSmp);
                ret = -1;
            }
        }

        return ret;
    }

    /*
     * Expands the SAS with a remote media extent or with a partition of a logical drive
     * and waits while the new element completes and the SAS is not online.
     */
    private static SAS expandPoolByLdOrRemoteMediaExtent(SAS s, LogicalDrive ld,
                                                        int partIdx,
                                                        RemoteMediaExtent remoteMe)
    {
        // Returns null on any exception, including a SAS still offline after waiting. Returns s
        // unchanged when neither a remote extent nor a partition index of 0 or more is given.
        try
        {
            SAS tmp = s;
            Device dev = tmp.device;
            SASMediaExtent me = null;

            //Wait until the expansion completes and the SAS is online
            int time = 180000, st=1000;

            // A remote extent takes precedence over the logical drive.
            if (remoteMe != null)
                me = dev.setSASExtendFromRemoteMe(s.getSASUid(),
                                              remoteMe.getLogicalVolumeID(),
                                              remoteMe.getPartIdx(),
                                              0,//No offset
                                              remoteMe.getCapacity());
            else if (ld != null && partIdx >= 0)
            {
                // Row partIdx of partitionData supplies the size in column 1, and the extent is
                // added at offset 0.
                long size = ld.partitionData[partIdx][1];
                long start = ld.partitionData[partIdx][0];
                Tool.printDebugMsg("[Debug] ToolLib.expandPoolByLdOrRemoteMediaExtent(): partag="
                                   + ld.partIdx2partTag(partIdx) + ",mesize=" + size + ",ldID="
                                   + ld.getLogicalDriveID());
                me = dev.setSASExtend(s.getSASUid(),
                                 0, //No offset
                                 ld.getLogicalDriveID(),
                                 ld.partIdx2partTag(partIdx),
                                 0, //No offset
                                 0,
                                 0,//last part 0
                                 size);

            }

            if (me != null && me.isOnline())
            {
                // Loops while the element is still being created. Each round waits 1 s, refreshes
                // the element, then waits for the SAS to be online in 30 s steps.
                while((me.getCreateDeleteState() == 0 &&
                       me.getCompletePercentage() < 100)
                  )
                {
                    Thread.sleep(st);
                    me.refreshData();
                    while(true)
                    {
                        Tool.printDebugMsg("Polling SAS if online, timeout" + time);
                        s.refreshData();
                        if (s.isOnline())
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep(30000);
                            // The 180000 ms budget is shared by all rounds, allowing six 30 s
                            // waits in total. Once it is spent, a SAS that is still offline fails
                            // after one more 30 s wait.
                            time = time - 30000;
                        }
                        catch(Exception e)
                        {
                        }
                        if (time <= 0)
                            break;
                    }

                    if(s.isOnline() == false)
                        throw new Exception("Add element fail");
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Tool.printDebugMsg("Add Pool element fail ", e);
            return null;
        }

        return s;
    }
}
