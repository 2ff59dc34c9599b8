package veltevan.tool;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.dataServiceCode;
import autoraidclass.snapshot.SnapshotCmd;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import veltevan.MainFrame;
import veltevan.snapshot.VCVMDatabase;

import tool.SwingWorker;
import tool.Tool;

/**
 * Helpers for the volume-mirror re-async flow. The work runs in a SwingWorker, so the caller gets
 * control back before any subsystem command has run.
 */
public class ToolLib {
    
    /**
     * Asks the user to confirm, then re-syncs every SMP in smpList as one batch. Each entry is
     * cast to SMP. A No on any prompt ends the call before the worker starts, so nothing is
     * changed.
     */
    public static void async(MainFrame mf,ArrayList smpList){
        boolean warnFlush = false;
        for(SMP smp:(ArrayList<SMP>) smpList){
            // An out-of-band agent cannot flush the source volume from here, so one such SMP is
            // enough to raise the single flush warning after the loop.
            if(!smp.device.getAgent().inband)
                warnFlush = true;
            
            // The switched-sync confirmation is shown only for pairs whose role-switch sync count
            // is zero. The first No abandons the whole batch, not just that pair.
            if((smp.getRoleSwitchSyncTimes() == 0) &&
                    (JOptionPane.showConfirmDialog(mf
                    ,mf.getProperty("message_ConfirmVPSwitchedSync").replaceAll("#VP_ID#", smp.getName())
                    ,mf.getProperty("message_title_warning")
                    ,JOptionPane.YES_NO_OPTION
                    ,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION))
                return;
        }
        if(warnFlush){
            if(JOptionPane.showConfirmDialog(mf
                    ,mf.getProperty("message_confirmFlushVolume")
                    ,mf.getProperty("message_title_warning")
                    ,JOptionPane.YES_NO_OPTION
                    ,JOptionPane.WARNING_MESSAGE)
                    !=JOptionPane.YES_OPTION)
            return;
        }
        
        // The progress steps are 30, 60, 90 and 99. They mark validation, per-pair preparation,
        // activation and the final report.
        mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 30);
        // The first loop only checks the pairs. Any failed check shows a dialog and returns before
        // a single pair is paused or gets new BAS/BAT objects, so a batch is never half-started by
        // a check.
        new SwingWorker(){
            public Object construct(){
                 // Remote subsystems are keyed by the uid as a string. The first device seen for a
                 // uid is kept and initialised, and later logins to the same uid reuse it. These
                 // are the devices closed in the finally block.
                 HashMap<String, Device> deviceMgrList = new HashMap<String, Device>();
                 boolean poolspaceNotEnoughSign =  false;
                for (Object obj : smpList) {
                    SMP smp = (SMP) obj;
                    // Only async pairs or split-off pairs can take part. A volume copy, or a pair
                    // that is neither, rejects the whole selection.
                    if ((smp.isVolumeCopy()) || (!smp.isVolumeCopy() && !smp.isAsyncVolPair() && !smp.isVolSplit())) {
                        mf.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(mf, mf.getProperty("message_SelectMultiLunAsyncOrSplitOffSync"),
                                mf.getProperty("message_title_information"), JOptionPane.INFORMATION_MESSAGE);
                        return this;
                    }
                    long targetBAT = 0;
                    long srcBAT = 0;
                    if (smp.destinationSMS != null) {
                        targetBAT = smp.destinationSMS.getAffLogicalMediaId();
                    }
                    if (smp.sourceSMS != null) {
                        srcBAT = smp.sourceSMS.getAffLogicalMediaId();
                    }
                    smp.device.getBATObject(targetBAT);
                    BAT srcBATObject = smp.device.getBATObject(srcBAT);
                    SAS srcSAS = srcBATObject.getOwnSAS();
                    // An empty source pool does not stop the run. It only adds the pool-size hint
                    // if starting the sync later fails.
                    if (srcSAS != null && srcSAS.getPoolAvailableSize() == 0) {
                        poolspaceNotEnoughSign = true;
                    }
                    String opMsg = "";
                    // Only these result codes have a message and block the run. Any other code
                    // lets the pair through.
                    switch (smp.canDoOp("reAsync")) {
                        case 4:
                            opMsg = mf.getProperty("message_SrcShutdownCannotSync");
                            break;
                        case 5:
                            opMsg = mf.getProperty("message_TargetShutdownCannotSync");
                            break;
                        case 8:
                            opMsg = mf.getProperty("message_DestSMSMapped");
                            break;
                        case 12:
                            opMsg = mf.getProperty("message_ScheduledSync");
                            break;
                        case 15:
                            opMsg = mf.getProperty("message_NotSplitYetCannotAsync");
                            break;
                        case 18:
                            opMsg = mf.getProperty("message_SwitchedWantToSyncAgain");
                            break;
                        default:
                            break;
                    }
                    if (!opMsg.equals("")) {
                        mf.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(mf, opMsg,
                                mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                        return this;
                    }
                    //remote target: log in to its subsystem and check the target side first
                    if (isSMPwithRemoteMe(mf, smp)) {
                        String[] remoteArgs = getArgsByUid(mf, smp.getDstSMSSubsytemUid());
                        try {
                            LoginRemote remote = new LoginRemote(mf, remoteArgs[0],
                                    Integer.valueOf(remoteArgs[2]), remoteArgs[1], true);
                            Tool.printDebugMsg("deviceMgrList " + remote.deviceMgrList);
                            // An empty device list means the login reached no target subsystem.
                            if (remote.deviceMgrList.size() == 0) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_CannotAsyncNotConnectedTarget"),
                                        mf.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                                return this;
                            }
                            for (Device remoteDevice : (Collection<Device>) remote.deviceMgrList.values()) {
                                if (!deviceMgrList.containsKey(String.valueOf(remoteDevice.uid))) {
                                    deviceMgrList.put(String.valueOf(remoteDevice.uid), remoteDevice);
                                    remoteDevice.initAllData();
                                }
                            }
                            Device targetDevice = deviceMgrList.get(smp.getDstSMSSubsystemUidAttribute());
                            BAT dstBATObject = targetDevice.getBATObject(targetBAT);
                            if (dstBATObject != null && dstBATObject.isMapped()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf, mf.getProperty("message_DestSMSMapped"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            if (dstBATObject != null && dstBATObject.getOwnSAS().isLDLVShutdown()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_TargetShutdownCannotSync"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            // The source may not be larger than the destination. Equal sizes are
                            // allowed.
                            if (srcBATObject != null && dstBATObject != null
                                    && srcBATObject.getSize() > dstBATObject.getSize()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_SrcSMSSizeTooLarge"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            boolean licenseFailed = false;
                            // A target on a different subsystem is checked under the
                            // cross-subsystem license rule. The error message also depends on
                            // which rule failed.
                            if (!canCreateAsyncVM(mf, targetDevice, smp.device.uid != targetDevice.uid)) {
                                licenseFailed = true;
                            }
                            if (licenseFailed) {
                                JOptionPane.showMessageDialog(mf,
                                        smp.device.uid != targetDevice.uid
                                        ? mf.getProperty("message_addPoolFailed_License_Single")
                                        : mf.getProperty("message_addPoolFailed_License_Expired"),
                                        mf.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                                return this;
                            }
                            // The async count limit is checked only for a mirror that is not yet
                            // an async pair. An existing async pair already counts toward it.
                            if (smp.isVolumeMirror() && !smp.isAsyncVolPair() && !checkAsyncCount(mf,
                                    VCVMDatabase.getSrcIDInPool(), smp.device.uid != targetDevice.uid)) {
                                return this;
                            }
                            if (isSMPwithRemoteMe(mf, smp)) {
                                checkAndReassignBrokenPair(smp, targetDevice);
                            }
                            // A broken pair that could not be reassigned is left with no
                            // destination SMS and cannot be re-synced.
                            if (smp.destinationSMS == null) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_brokenPairNotRecovered"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                        } catch (Exception e) {
                            Tool.printDebugMsg("Async Exception ", e);
                        }
                    }
                }
                mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 60);
                boolean warnFlush = false;
                boolean hasMapped = false;
                String warnMsg = "";
                try {
                    // These arrays run parallel to smpList. Index i always refers to the i-th SMP
                    // in the preparation, activation, unlock and cleanup loops.
                    byte lockData[][] = new
                            byte[smpList.size()][];
                    long newBaaId[] = new
                            long[smpList.size()];
                    boolean removeDstBas[] = new
                            boolean[smpList.size()];
                    SnapshotCmd deviceBASBATID[] = new
                            SnapshotCmd[smpList.size()];
                    BAS dstBAS[] = new
                            BAS[smpList.size()];
                    BAT dstBAT[] = new
                            BAT[smpList.size()];
                    String BASID[] = new
                            String[smpList.size()];
                    String BATID[] = new
                            String[smpList.size()];
                    BAS takeSIBASIDBefore[] = new
                            BAS[smpList.size()];
                    ArrayList lockKeyUnique = new ArrayList();
                    for (int i = 0; i < smpList.size(); i++) {
                        SMP smp = (SMP) smpList.get(i);
                        newBaaId[i] = -1;
                        // With no source BAS yet, the old target BAS/BAT is not removed in the
                        // final cleanup loop.
                        removeDstBas[i] = ((smp.getSrcBASForAsync() == null)?true:false);
                        Tool.printDebugMsg("Smp device:" + smp.device.uid);
                        //remote device
                        Device targetDeivce = smp.device;
                        if (isSMPwithRemoteMe(mf,smp)) {
                            targetDeivce = deviceMgrList.get(
                                    smp.getDstSMSSubsystemUidAttribute());
                            Tool.printDebugMsg("targetDevice device:" + targetDeivce);
                        }
                        long targetBAT = 0;
                        long srcBAT = 0;
                        if (smp.destinationSMS != null) {
                            targetBAT = smp.destinationSMS.getAffLogicalMediaId();
                        }
                        if (smp.sourceSMS != null) {
                            srcBAT = smp.sourceSMS.getAffLogicalMediaId();
                        }
                        SMS belongTargetSMS = null;
                        // A pair without a local destination SMS falls back to its remote
                        // destination SMS for the media id of the new BAS/BAT.
                        belongTargetSMS = (smp.destinationSMS == null) ? smp.remoteDstSMS : smp.destinationSMS;
                        dstBAT[i] = smp.getTargetBATForAsync();
                        takeSIBASIDBefore[i] = smp.getTargetBASForTakeSI();

                        //get all bas and bat
                        BAT targetMediaBAT = null;
                        if (targetDeivce != null) {
                            Tool.printDebugMsg("dstMediaID " + Long.toHexString(targetBAT).toUpperCase());
                            targetMediaBAT = targetDeivce.getBATObject(targetBAT);
                            Tool.printDebugMsg("Device " + targetDeivce.uid + ",BATs " + new ArrayList(targetDeivce.dataManager.getEIObjects(23)));
                            // A BAT found through the target media takes precedence over the one
                            // taken from the SMP.
                            dstBAT[i] = targetMediaBAT.getBelongBATForVolPairAsync();
                        }

                        Tool.printDebugMsg("Src device " + smp.device.uid);
                        Tool.printDebugMsg("Target device " + targetDeivce.uid);
                        
                        dstBAS[i] = smp.getTargetBASForAsync();
                        // The target BAS follows the chosen BAT, so the two always belong
                        // together.
                        if(dstBAT[i] != null)
                            dstBAS[i] = dstBAT[i].getOwnBAS();
                        //BAS of a virtual snapshot on the target, if there is one
                        ArrayList tempBASList = targetMediaBAT.getBelongBASForVirtualSnapshot();
                        // If the target media has a virtual-snapshot BAS, the first one replaces
                        // the BAS recorded for taking the SI.
                        if(tempBASList.size() != 0)
                            takeSIBASIDBefore[i] = (BAS) tempBASList.get(0);

                        BASID[i] = null;
                        BATID[i] = null;
                        //before creating the new BAS/BAT, delete the old BAT records on the target side
                        if (dstBAS[i] != null) {
                            ArrayList<BAT> batList = dstBAS[i].getBelongBAT();
                            Tool.printDebugMsg("Target BATList " + batList);
                            for (BAT bat : batList) {
                                // Only BATs that are active or have an activation time are
                                // deleted. A failed delete is logged and does not stop
                                // preparation.
                                if (bat.isActive() || (bat.getActActualTime() > 0)) {
                                    try {
                                        delBATProcess(mf,bat);
                                    } catch (Exception de) {
                                        Tool.printDebugMsg("Del target side bat ", de);
                                    }
                                }
                            }
                        }
                        try {
                            // A new BAS is created only when no target BAS was found. A new BAT is
                            // always created under whichever BAS is in use.
                            if (dstBAS[i] == null) {
                                dstBAS[i] = targetDeivce.createAndGetBASForAsync(
                                        belongTargetSMS.getAffLogicalMediaId(),
                                        9,
                                        targetDeivce.getMaxBATPerBAS(),
                                        false,
                                        false);
                                BASID[i] = dstBAS[i].getBASIdString();
                                Tool.printDebugMsg("targetBAS_Async complete " + BASID[i]);
                                if (BASID[i] != null && BASID[i].length() != 0) {
                                    smp.setAttribute(dataServiceCode.virtualObjAttribute[15], BASID[i]);
                                }
                            }
                            if (dstBAS[i] != null) {
                                dstBAT[i] = targetDeivce.createAndGetBATForAsync(
                                        belongTargetSMS.getAffLogicalMediaId(),
                                        dstBAS[i],
                                        true);
                                BATID[i] = dstBAT[i].getBATIdString();
                                Tool.printDebugMsg("targetBAT_Async complete " + BATID[i]);
                                if (BATID[i] != null && BATID[i].length() != 0) {
                                    smp.setAttribute(dataServiceCode.virtualObjAttribute[19], BATID[i]);
                                }
                            }
                            if (takeSIBASIDBefore[i] != null) {
                                smp.setAttribute(dataServiceCode.virtualObjAttribute[16], takeSIBASIDBefore[i].getBASIdString());
                            }
                        } catch (Exception ce) {
                            Tool.printDebugMsg("Create bas bat for async ", ce);
                        }
                    
                        //set sync pause
                        Tool.printDebugMsg("Set sync pause ");
                        // The sync is paused before its async BAS/BAT is built, and stays paused
                        // until reAsync in the activation loop.
                        smp.pauseSync();
                        //make new bas and bat for async
                        if (removeDstBas[i]) {
                            smp.createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
                        } else {
                            smp.createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
                        }

                        //flush: lock each source volume only once
                        Vector lockResult = null;
                        if(smp.device.getAgent().inband){
                            try{
                                Agent agent = smp.device.getAgent();
                                // The key is agent, source SMS uid, LD/LV id and partition tag, so
                                // pairs sharing one source volume lock it only once.
                                String key = "" + agent + "//" + smp.getSrcSMSUid()+ "/" + smp.sourceSMS.getLdLvId() + "/" + smp.sourceSMS.getPartitionTag();
                                    if(!lockKeyUnique.contains(key)){
                                        lockKeyUnique.add(key);
                                        System.err.println("Push unique key " + key + " to list to lockVolume, " +
                                                "and prevent multi-lock.");
                                        lockResult = lockVolume(mf,agent,smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag());
                                    } else {
                                        // A repeat key gets a result with status 0, no lock data
                                        // and no message. It never sets the flush warning, and its
                                        // lockData entry stays null.
                                        lockResult = new Vector();
                                        lockResult.add(Integer.valueOf(0));
                                        lockResult.add(null);
                                        lockResult.add("");
                                    }

                                    // Status -1 means the flush or lock failed. The run continues,
                                    // but the final report becomes a failure.
                                    if(Long.parseLong(lockResult.get(0).toString()) == -1){
                                        warnFlush = true;
                                    }
                                    lockData[i] = (byte[])lockResult.get(1);
                                    // Only the first non-empty lock message is kept, and it is
                                    // shown only when a mapped source BAT is found.
                                    if(warnMsg.length() == 0){
                                        warnMsg = lockResult.get(2).toString();
                                    }
                                    if(warnMsg.length() != 0){
                                        BAT cbat = null;
                                        if(smp.sourceSMS != null){
                                        cbat = mf.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
                                            if(cbat != null && cbat.isMapped()){
                                                hasMapped = true;
                                            }
                                        
                                        }
                                    }

                            } catch (Exception e){
                                Tool.printDebugMsg("Flush failed ",e);
                            }
                        }
                    } //for
                    
                    //active in a loop
                    mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 90);
                    
                    // Activation starts only after every pair is prepared and flushed. The source
                    // volumes stay locked through this loop.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp2 = (SMP) smpList.get(k);
                        BAS srcBASForAsync = smp2.getSrcBASForAsync();
                        // The returned value is looked up as the id of the new BAT. A value of -1
                        // means no BAT came out, and that pair is not re-synced.
                        newBaaId[k] = srcBASForAsync.device.setBASActive(
                                srcBASForAsync.getSASUid(),
                                srcBASForAsync.getBASUid(),
                                0, 0);
                        BAT newBAT = srcBASForAsync.device.getBATObject(newBaaId[k]);
                        if(newBAT != null){
                            smp2.setAttribute(dataServiceCode.virtualObjAttribute[18], newBAT.getBATIdString());
                        }
                        // The attributes are reloaded after the new BAT id is stored, so the next
                        // line reads the new source BAT.
                        smp2.initAttribute();
                        try{
                            Tool.printDebugMsg("Src BAT for Async " + smp2.getSrcBATForAsync());
                            Tool.printDebugMsg("SAS " + smp2.getSASIdString() + ",src " + smp2.getSrcSMSIdString() + ",smp " + smp2.getSMPIdString());
                            if (newBaaId[k] != -1) {
                                smp2.reAsync(smp2.getSrcBATForAsync(), null, true);
                            }
                            if (!removeDstBas[k]) {
                                Device targetDeivce = smp2.device;
                                if (isSMPwithRemoteMe(mf,smp2)) {
                                    targetDeivce = deviceMgrList.get(
                                            smp2.getDstSMSSubsystemUidAttribute());
                                    Tool.printDebugMsg("targetDevice device:" + targetDeivce);
                                }
                            }
                        }catch(Exception e){
                            Tool.printDebugMsg("Async command fail ", e);
                        }
                        
                    }
                    // Unlocking waits until every pair has been activated. Each pair passes the
                    // lock data it got, which is null for a repeated volume, and unlock errors are
                    // ignored.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp3 = (SMP) smpList.get(k);    
                        Vector lockResult = null;
                        if(smp3.device.getAgent().inband){
                            try{
                                    unlockVolume(mf,smp3.device.getAgent(),smp3.getSrcSMSUid(), smp3.sourceSMS.getLdLvId(), smp3.sourceSMS.getPartitionTag(), lockData[k]);
                            } catch (Exception e){
                            }
                        }
                    }
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp4 = (SMP) smpList.get(k);
                        Device targetDeivce = smp4.device;
                        if (isSMPwithRemoteMe(mf,smp4)) {
                            targetDeivce = deviceMgrList.get(
                                    smp4.getDstSMSSubsystemUidAttribute());
                        }
                        try {
                            // Old BAS/BAT objects are removed only for pairs that already had a
                            // source BAS before this run.
                            if (!removeDstBas[k]) {
                                deleteOldBasBatForAsync(mf,smp4,targetDeivce);
                            }
                        } catch (Exception de) {
                            Tool.printDebugMsg("Del old bas bat for async ", de);
                        }

                        try {
                            smp4.setAttribute(dataServiceCode.virtualObjAttribute[9],"VolMirror Async:"+smp4.getSMPIdString());
                        }catch(Exception e) {
                            Tool.printDebugMsg("SMP attribute ", e);
                        }
                    }
                    mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 99);
                    mf.getProgressMessage().setVisible(false);
                    // The flag here is the lock-failure flag set in the preparation loop, not the
                    // confirmation flag from before the worker. If pool space ran out, that hint
                    // replaces the lock message.
                    if(!warnFlush){
                        JOptionPane.showMessageDialog(mf,
                            mf.getProperty("message_asyncSuccess")+(hasMapped ? " " + warnMsg : ""),
                            mf.getProperty("message_title_information"),
                            JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(mf
                        ,mf.getProperty("message_StartSyncFailed")+(poolspaceNotEnoughSign ? " "+mf.getProperty("message_checkPoolAvailableSize") : hasMapped ? " " + warnMsg : "")
                        ,mf.getProperty("message_title_error")
                        ,JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    Tool.printDebugMsg("Re-async failed ",ex);
                    mf.getProgressMessage().setVisible(false);
                    JOptionPane.showMessageDialog(mf
                            ,mf.getProperty("message_StartSyncFailed")
                            ,mf.getProperty("message_title_error")
                            ,JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Every remote subsystem logged into during validation is closed here, whether
                    // the run succeeded or not. The SMP tables are then refreshed.
                    for (Device dev : deviceMgrList.values()) {
                        try {
                            dev.close();
                        } catch (AgentException ex) {
                            ex.printStackTrace();
                        }
                    }
                    mf.volumeCopyMirrorPane.getDefaultTableModelSMP().fireTableDataChanged();
                    mf.remoteReplicationPane.getDefaultTableModelSMP().fireTableDataChanged();
                    mf.getProgressMessage().setVisible(false);
                }
                return this;
            }
            
        }.start();
        // The progress dialog is shown after the worker has been started.
        mf.getProgressMessage().setVisible(true);
    }

}
