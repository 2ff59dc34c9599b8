package veltevan.tool;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.BackupSchedule;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SASMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.snapshot.SnapshotCmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import veltevan.DummyBAS;
import veltevan.DummySAS;
import veltevan.MainFrame;

import tool.SwingWorker;
import tool.Tool;

/**
 * Static helpers for pool, volume and snapshot operations. The delete helpers remove dependent
 * objects before the object that owns them.
 */
public class ToolLib {
    /**
     * Returns the size by which the pool's virtual volumes can grow. For each logical drive this
     * is the total of the partitions after its last SAS partition, and the result is the smallest
     * such total across all drives. For example, tails of 150 and 120 give 120. The result is 0
     * for a null pool or a pool with no drives.
     */
    public static long getVirtualLVExpandableSize(MainFrame parent,
            SAS pool) {
        if (pool==null) {
            return 0;
        }

        Device d = pool.device;
        long size = -1;
        long tmpSize = 0;
        for (LogicalDrive lld : (ArrayList<LogicalDrive>) pool.getBelongLds()) {
            // One offline drive, a RAID level 1 drive, or a drive whose last partition is a SAS
            // partition makes the whole pool non-expandable.
            if (lld.isOffLine()) {
                return 0;
            }
            if (lld.getRaidLevel() == 1) {
                return 0;
            }
            if( d.isSASPartition(lld.getLogicalDriveID(),lld.getPartitionCount()-1)) {
                return 0;
            }
            // Stays at MAX_VALUE when the drive has no SAS partition. The sum below is then 0,
            // which forces the pool result to 0.
            int startLdLvId = Integer.MAX_VALUE;
            for (int i=0; i<lld.getPartitionCount(); i++) {
                if(d.isSASPartition(lld.getLogicalDriveID(),i)) {
                    startLdLvId = i+1;
                }
            }

            tmpSize = 0;
            // Example: 4 partitions with SAS partitions at 0 and 1 give a start of 2, so
            // partitions 2 and 3 are summed.
            for (int i=startLdLvId; i<lld.getPartitionCount(); i++) {
                tmpSize += d.getSizeByLdLvId(lld.getLogicalDriveID(), i);
            }
            
            // -1 marks "no drive seen yet", so the first drive's total is taken as is.
            if (size == -1) {
                size = tmpSize;
            } else {
                if (tmpSize < size) {
                    size = tmpSize;
                }
            }
        }

        if (size < 0) {
            size = 0;
        }

        return size;
    }
    
    /**
     * Deletes every virtual volume of the pool. The first exception stops the loop and returns
     * false, and volumes already deleted stay deleted.
     */
    public static boolean delVirtualLVPartitions(MainFrame parent,SAS expandSAS) {
        if (expandSAS==null) {
            return false;
        }
        
        ArrayList belongVVs = expandSAS.getBelongVirtualVol();
        try {
            for (Iterator itr = belongVVs.iterator(); itr.hasNext();) {
                BAT bat = (BAT)itr.next();
                deleteVV(parent,bat, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Removes everything that depends on the pool (pairs, SMS objects, BATs, BASs, SASs) so the
     * pool itself can be deleted afterwards. Most per-object failures are ignored. An exception
     * outside those guards aborts the remaining steps and yields false.
     */
    public static boolean delPoolBelongObjProcess(MainFrame parent,SAS deletePool) {
        boolean delSuccess = true;
        Device device = deletePool.device;
        try {
            // Refresh the real and dummy object sets first so the lists below match the device. A
            // failed refresh is only printed, and cleanup goes on with the lists as they are.
            device.initAllSASAndBASAndBAT();
            
            parent.getCurrentDevice().initDummySAS();
            parent.getCurrentDevice().initDummyBAS();
            parent.getCurrentDevice().initDummyBAT();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            for (Iterator itr = deletePool.getBelongSMP().iterator(); itr.hasNext();) {
                SMP toDelSMP = (SMP) itr.next();
                BAT srcVM = null;
                BAT dstVM = null;
                if (toDelSMP.sourceSMS != null) {
                    srcVM = device.getBATObject(toDelSMP.sourceSMS.getAffLogicalMediaId());
                }

                if (toDelSMP.destinationSMS != null) {
                    dstVM = device.getBATObject(toDelSMP.destinationSMS.getAffLogicalMediaId());
                }

                // A pair is kept only when both SMS ends exist, the pair attribute is non-empty,
                // and both ends resolve to virtual snapshot, virtual volume or async BATs. Every
                // other pair is deleted.
                if (toDelSMP.sourceSMS != null && toDelSMP.destinationSMS != null
                        && toDelSMP.getVirtualPairAttribute() != null && toDelSMP.getVirtualPairAttribute().length() != 0
                        && srcVM != null && dstVM != null && (srcVM == null || srcVM.isVirtualSnapshot()
                        || srcVM.isVirtualVolume() || srcVM.isBATForAsync()) 
                        && (dstVM == null || dstVM.isVirtualSnapshot()
                        || dstVM.isVirtualVolume() || dstVM.isBATForAsync())) {
                    // virtual pairs are kept here
                } else {
                    try {
                        delSMPProcess(parent,toDelSMP);
                    } catch (Exception e) {
                        // ignor
                    }
                }
            }

            for (Iterator itr = deletePool.getBelongSMS().iterator(); itr.hasNext();) {
                SMS sms = (SMS) itr.next();
                // Deletes SMS objects left without a valid SAS, media, or pair, or whose mount
                // failed.
                if (sms.getSASUid() == 0 || sms.isMountFailed() || sms.getAffLogicalMediaId() == 0 || sms.getSMP() == null) {
                    try {
                        sms.delMe();
                    } catch (Exception e) {
                        // ignor
                    }
                }
            }

            // Copies are taken up front so the loops below walk fixed lists while objects are
            // being deleted.
            ArrayList bats = new ArrayList(deletePool.getBelongBAT());
            ArrayList bass = new ArrayList(deletePool.getBelongSAS());

            ArrayList smps = new ArrayList(deletePool.getBelongSMP());
            for (Iterator itr = smps.iterator(); itr.hasNext();) {
                SMP smp = (SMP) itr.next();
                if (smp == null) {
                    continue;
                }
                try {
                    delSMPProcess(parent,smp);
                } catch (Exception e) {
                    // ignor
                }

                // The SMS ends are read after the pair is deleted and are deleted afterwards.
                // Either end may be null.
                SMS sourceSMS = smp.sourceSMS;
                SMS destSMS = smp.destinationSMS;
                if (sourceSMS != null) {
                    try {
                        sourceSMS.delMe();
                    } catch (Exception e) {
                        // ignor
                    }
                }

                if (destSMS != null) {
                    try {
                        destSMS.delMe();
                    } catch (Exception e) {
                        // ignor
                    }
                }
            }

            for (Iterator iTATr = bass.iterator(); iTATr.hasNext();) {
                SAS sas = (SAS) iTATr.next();
                BAT bat = null;
                BAS bas = null;
                BAT vv = null;
                // The BAT owned by the pool is handled here only when it is not a virtual volume.
                if ((bat = deletePool.getOwnBATBySASMe()) != null && !bat.isVirtualVolume()) {
                    bas = bat.getOwnBAS();
                    vv = bat.getOwnVirtualVol();
                    ArrayList mes = (ArrayList) deletePool.device.dataManager.getEIObjects(42);
                    for (Iterator itr = mes.iterator(); itr.hasNext();) {
                        MediaExtentId me = (MediaExtentId) itr.next();
                        // Host info is cleared from media extents of a remotely assigned BAT or
                        // its virtual volume before that BAT is deleted.
                        if (deletePool.device.isVVAssignedRemote(bat.getBATUid()) && me.getMediaExtentVolumeId() == bat.getBATUid()) {
                            deletePool.device.unSetMediaExtendedHostInfo(me.source);
                        }

                        if (vv != null && deletePool.device.isVVAssignedRemote(vv.getBATUid()) && me.getMediaExtentVolumeId() == vv.getBATUid()) {
                            deletePool.device.unSetMediaExtendedHostInfo(me.source);
                        }
                    }
                    delBATProcess(parent,bat);
                    // A BAS that serves a virtual volume is not deleted here.
                    if (bas != null && !bas.isBASForVirtualVolume()) {
                        delBASProcess(parent,bas);
                    }
                }
                sas.delMe();
            }
            // preprocess, until now, there is no SMP, no SMS, LV
            // below we need to delete all the VLV in bats
            for (Iterator itr = bats.iterator(); itr.hasNext();) {
                BAT bat = (BAT) itr.next();
                BAS bas = bat.getOwnBAS();
                ArrayList bass1 = bat.getBelongBASs();
                Tool.printDebugMsg("belongbas " + bass1);
                // Virtual snapshot, virtual volume and async BATs are left alone in this pass.
                if (bat.isVirtualSnapshot() || bat.isVirtualVolume() || bat.isBATForAsync()) {
                    continue; // should not treated
                }

                // A plain volume with its own BAS: unassign its remote host, then delete the BAT.
                if (bas != null && !bat.isVirtualVolumeByBASMediaId()) {
                    // a normal VV
                    // 1. do the process, unset remote for the VV
                    if (bat.device.isVVAssignedRemote(bat.getBATUid())) {
                        unAssignVV(parent,null,bat.device, bat.getBATUid(), true, false);
                    }
                    // 2. delete BAT
                    delBATProcess(parent,bat);
                } else {
                    // 1. delete sub BATs
                    for (Iterator subitr = bass1.iterator(); subitr.hasNext();) {
                        BAS subbas = (BAS) subitr.next();
                        ArrayList batBelong = new ArrayList(subbas.getBelongBAT());
                        Tool.printDebugMsg("batBelong BAS " + batBelong);
                        for (Iterator itr2 = batBelong.iterator(); itr2.hasNext();) {
                            BAT subbat = (BAT) itr2.next();
                            delBATProcess(parent,subbat);
                        }
                        delBASProcess(parent,subbas);
                    }

                    // 2. unset remote for the VV
                    if (bat.device.isVVAssignedRemote(bat.getBATUid())) {
                        unAssignVV(parent,null,bat.device, bat.getBATUid(), true, false);
                    }

                    // 3. delete BAT
                    delBATProcess(parent,bat);

                }
            }

            // preporcess, until now ,there is no VV
            ArrayList baslist = new ArrayList(deletePool.getBelongBAS());
            for (Iterator itr = baslist.iterator(); itr.hasNext();) {
                BAS bas = (BAS) itr.next();
                ArrayList bats1 = new ArrayList(bas.getBelongBAT());
                Tool.printDebugMsg("bats belong bas "+bats1);
                delBASProcess(parent,bas);
            }
        } catch (Exception e) {
            delSuccess = false;
            Tool.printDebugMsg("Garbage collection fail", e);
            e.printStackTrace();
            
        }

        int ret = SAS.STATUS_OK;
        // Only STATUS_HAS_VOLUMES turns the result into false. Other non-OK statuses leave it
        // unchanged.
        if ((deletePool != null) && !((ret = deletePool.canDoOp(SAS.OP_DELETE)) == SAS.STATUS_OK)) {
            if (ret == SAS.STATUS_HAS_VOLUMES) {
                Tool.printDebugMsg("Del Pool belong BASs " + deletePool.getBelongBAS());
                Tool.printDebugMsg("Del Pool belong VVs " + deletePool.getBelongBASforVirtualVol());
                Tool.printDebugMsg("Del Pool belong SMSs " + deletePool.getBelongSMS());
                delSuccess = false;
            }
        }

        return delSuccess;
    }
    
    /**
     * Deletes the pool's BATs and BASs, then the pool, then unassigns the logical drives that
     * backed it. Agent and EI failures on single BATs or BASs are printed and skipped. Any
     * exception from the pool stage returns false.
     */
    public static boolean delPoolProcess(MainFrame parent,SAS deletePool) {
        boolean isSucc = true;
        Device device = deletePool.device;

        ArrayList bats = null;
        ArrayList bass = null;
        int times = 0;

        bats = (ArrayList) deletePool.getBelongBAT();
        for (Iterator itr = bats.iterator(); itr.hasNext();) {
            BAT bat = (BAT) itr.next();
            try {
                delBATProcess(parent,bat);
            } catch (AgentException e) {
                e.printStackTrace();
            } catch (EIException e) {
                e.printStackTrace();
            }
        }

        bass = (ArrayList) deletePool.getBelongBAS();
        for (Iterator itr = bass.iterator(); itr.hasNext();) {
            BAS bas = (BAS) itr.next();
            try {
                delBASProcess(parent,bas);
            } catch (AgentException e) {
                e.printStackTrace();
            } catch (EIException e) {
                e.printStackTrace();
            }
        }

        try {
            // Drives are gathered from the pool's media extents before the pool is deleted, and
            // each drive is listed once. The unassign pass below works only from this list.
            ArrayList mes = deletePool.getBelongMediaExtent();
            ArrayList lds = new ArrayList();
            for (Iterator itr = mes.iterator(); itr.hasNext();) {
                SASMediaExtent me = (SASMediaExtent) itr.next();
                LogicalDrive ld = device.getLDObject(me.getLdLvId());
                if (!lds.contains(ld)) {
                    lds.add(ld);
                }
            }

            Tool.printDebugMsg("me list " + mes);
            Tool.printDebugMsg("lds " + lds);
            Tool.printDebugMsg("bas list " + deletePool.getBelongBAS());
            Tool.printDebugMsg("bat list " + deletePool.getBelongBAT());
            Tool.printDebugMsg("sms list " + deletePool.getBelongSMS());
            Tool.printDebugMsg("smp list " + deletePool.getBelongSMP());
            deletePool.delMe();
            while (times<5) {
                boolean isGoodState = true;
                boolean isLDBusy = true;
                boolean isPartitionDeleted = true;
                boolean isEmptyPFVirtualLD = true;
                int maxRetryMELists = 0;
                int maxDelMERetryCnt = 0;
                for (int idx = 0; idx < lds.size(); idx++) {
                    LogicalDrive ld = (LogicalDrive) lds.get(idx);
                    if (ld == null) {
                        continue;
                    }
                    Tool.printDebugMsg(ld.device.uid + " Un-assign LD " + ld.getIdString());
                    // -1 unassigns every media extent of the drive rather than one partition.
                    unAssignLd(parent,ld, -1);
                }
                try {
                    // Waits 1.5 s after each unassign pass.
                    Thread.sleep(1500);
                } catch (Exception e) {
                }

                ++times;
                if (isGoodState && isLDBusy && isEmptyPFVirtualLD) {
                    return true;
                }
            }

        } catch (Exception e) {
            Tool.printDebugMsg("Del Pool fail or Pool already deleted", e);
            return false;
        }

        return isSucc;
    }
    
    /**
     * With unassignAid -1, host info is cleared on every media extent of the drive. Otherwise only
     * the first extent whose partition tag matches that aid is cleared. Per-extent failures are
     * logged and the loop goes on.
     */
    public static void unAssignLd(MainFrame parent,LogicalDrive ld, int unassignAid) throws AgentException, EIException {
        Device device = ld.device;
        // Refreshed first so the extent list read below is current.
        device.initAllMediaExtentId();
        int ldid = ld.getLogicalDriveID();

        int ldlv = 0;
        if (unassignAid != -1) {
            ldlv = device.getPartitionTag(ldid, unassignAid);
        }
        // Type 42 objects are read as MediaExtentId. The list is copied before iterating.
        ArrayList allMEs = new ArrayList(device.dataManager.getEIObjects(42));
        for (Iterator itr = allMEs.iterator(); itr.hasNext();) {
            MediaExtentId me = (MediaExtentId) itr.next();
            try {
               if (me.getLdLvId() == ldid) {
                   if (unassignAid == -1)
                       device.unSetMediaExtendedHostInfo(me.source);
                   else {
                        if (ldlv != me.getPartitionTag()) {
                            continue;
                       }
                       device.unSetMediaExtendedHostInfo(me.source);
                       break;
                   }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Tool.printDebugMsg("Unassign LD ", e);
            }
        }
    }
    
    /**
     * Takes a snapshot of every BAS in the list as one batch. All checks run first on the calling
     * thread, and any failed check aborts the whole batch before anything is changed. The work
     * then runs in a SwingWorker.
     */
    public static void takeSnapshot(final MainFrame parent, final ArrayList basList) {
        boolean prompt = false;
        for (int i = 0; i < basList.size(); i++) {
            // The flush confirmation is asked once if any BAS is reached through an out-of-band
            // agent.
            if (!((BAS) basList.get(i)).device.getAgent().inband) {
                prompt = true;
            }
        }
        if (prompt) {
            int rc = JOptionPane.showConfirmDialog(parent, parent.getProperty("message_confirmFlushVolume"), parent.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (rc != JOptionPane.YES_OPTION) {
                return;
            }
        }
        
        if (!canCreateSI(parent)) {
            JOptionPane.showMessageDialog(parent, parent.getProperty("message_addPoolFailed_License_Expired"), parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        boolean poolSizeEmpty = false;
        for (int i = 0; i < basList.size(); i++) {
            //check threshold
            if (!isOwnPoolWithThreshold(parent,(BAS)basList.get(i)))
                return;
                
            DummyBAS basj = (DummyBAS) parent.getCurrentDevice().getBAS(((BAS) basList.get(i)).getBASUid());

            int rc = -1;
            int rc2 = 0;
            int bcount = ((BAS) basList.get(i)).getBelongBAT().size();
            long tempUid = -1l;
            DummySAS tempSas = (DummySAS) parent.getCurrentDevice().getSAS(((BAS) basList.get(i)).getSASUid());
            // Code 5 from the SAS is reported with the media extent failure message.
            if (tempSas.getCodeOfCanDoOp("takeSnapshot") == 5) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateMEFail"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Remembered so that a failure message can point at the pool's available size.
            if (tempSas != null && tempSas.getRealSAS().getPoolAvailableSize() == 0) {
                poolSizeEmpty = true;
            }

            rc2 = ((BAS) basList.get(i)).getCodeOfCanDoOp(2);
            if (!checkSICount(parent,((BAS)basList.get(i)).getAffLogicalMediaId()))
                return;
            
            // Code 9 from the BAS is reported with the SAS offline message.
            if (rc2 == 9) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("message_createBATSASOffline"), parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            rc = basj.getCodeOfCanDoOp("takeSnapshot");

            ((BAS) basList.get(i)).getMaximumNumOfBAT();
            
            // Code 8 is shown with the rollback message and code 5 with the snapshot failure
            // message.
            if (rc == 8) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("SplitMirror_RollbackCannotTakeSnapshot"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            } else if (rc == 5) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateSSFail"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        final boolean fAvaliableSizeNotEnough = poolSizeEmpty;
        int taskSize = basList.size();

        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 0);
        
        new SwingWorker() {

            @Override
            public Object construct() {
                parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 20);
                try {
                    if (basList.size() > 0) {
                        // needCreateNewSI[i] records whether another SI still fits once this
                        // snapshot uses one. It is acted on after activation.
                        boolean[] needCreateNewSI = new boolean[basList.size()];
                        for (int i = 0; i < basList.size(); i++) {
                            BAS tempBAS = (BAS) basList.get(i);
                            needCreateNewSI[i] = false;
                            try {
                                tempBAS.device.refreshEIObjectData(tempBAS);
                            } catch (Exception e) {
                            }
                            int actCount = tempBAS.getActivedBATCount();
                            int totalCount = tempBAS.getBelongBAT().size();
                            // With no inactive BAT and room left, an SI is created now. Example: a
                            // maximum of 3 and 2 existing BATs creates one, and 2 + 1 <= 3 marks
                            // another for later.
                            if (tempBAS.getNonActBAT().size() == 0 && totalCount < tempBAS.getMaximumNumOfBAT()) {
                                try {
                                    ToolLib.createSI(tempBAS);
                                    needCreateNewSI[i] = totalCount + 1 <= tempBAS.getMaximumNumOfBAT();
                                } catch (Exception ex) {
                                    Tool.printDebugMsg("create SI failed ", ex);
                                }
                            } else if (tempBAS.getNonActBAT().size() > 0) {
                                needCreateNewSI[i] = totalCount + 1 <= tempBAS.getMaximumNumOfBAT();
                            }
                        }
                        // purge policies, then flush and lock the source volumes
                        boolean fActTaskDone = true;
                        String fDetails = "";
                        boolean bDetails = false;
                        int[] purgePolicyUidOfSI = new int[basList.size()];
                        byte[][] tokens = new byte[basList.size()][];
                        long[] res = new long[basList.size()];
                        
                        int j;
                        for (j = 0; j < basList.size(); j++) {
                            BAS bas = (BAS) basList.get(j);
                            
                            // On product level 2, a prune-only schedule is installed when the BAS
                            // has none. The uid of its first schedule is passed to activation. On
                            // other levels the uid stays 0.
                            if (parent.getCurrentDevice().getProductLevel() == 2) {
                                try {
                                    if (parent.getCurrentDevice().realDevice.getBackupSchedule(bas).size() == 0) {
                                        BackupSchedule bs = BackupSchedule.createEmpty();
                                        bs.setPruneOnly(4233600, 0);

                                        bas.backups.clear();
                                        bas.backups.add(bs);
                                        System.out.println("Set purge policy ...");
                                        parent.getCurrentDevice().realDevice.setBackupSchedule(bas);
                                    }
                                    purgePolicyUidOfSI[j] = ((BackupSchedule) parent.getCurrentDevice().realDevice.getBackupSchedule(bas).get(0)).uid;
                                } catch (Exception ex) {
                                    Tool.printDebugMsg("can't get purgeId!!! ", ex);
                                }
                            }
                        }
                        
                        // Source volumes are locked only for an inband agent. Each lock yields a
                        // result code, a token for the matching unlock, and a details text.
                        if (parent.getCurrentDevice().realDevice.getAgent().inband) {
                            for (j = 0; j < basList.size(); j++) {
                                BAS bas = (BAS) basList.get(j);
                                Agent agent = parent.getCurrentDevice().realDevice.getAgent();
                                SnapshotCmd snapshotCmd = new SnapshotCmd(agent);
                                BAT baloney = bas.getOwnVirtualVolume();
                                // The 64-bit BAT uid is passed as low and high 32-bit halves.
                                // Example: 0x0000000500000007 gives 7 and 5.
                                Vector result = ToolLib.lockVolume(parent, agent, bas.getBASUid(), (int) (baloney.getBATUid() & ~(0xFFFFFFFFl << 32)), (int) (baloney.getBATUid() >> 32));
                                res[j] = Long.parseLong(result.get(0).toString());
                                // A -1 result from any volume turns the final message into a
                                // failure.
                                if (res[j] == -1) {
                                    fActTaskDone = false;
                                }
                                tokens[j] = (byte[]) result.get(1);

                                // Only the first non-empty details text is kept. It is shown only
                                // if at least one of the locked volumes is mapped.
                                if (fDetails.length() == 0) {
                                    fDetails = result.get(2).toString();
                                }

                                if (fDetails.length() != 0) {
                                    if (baloney.isMapped()) {
                                        bDetails = true;
                                    }
                                }
                            }
                        }
                        
                        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 50);
                        for (int i = 0; i < basList.size(); i++) {
                            BAS bas = (BAS) basList.get(i);
                            try {
                                System.out.println("Take a snapshot of source volume...");
                                // An activation failure stops the batch at this BAS. BASs earlier
                                // in the list are already active.
                                parent.getCurrentDevice().realDevice.setBASActive(bas.getSASUid(), bas.getBASUid(), 0, purgePolicyUidOfSI[i]);
                            } catch (Exception ex) {
                                Tool.printDebugMsg("act bas failed ", ex);
                                parent.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateSIFail"), parent.getProperty("notificationDialogTitle_Error"), JOptionPane.ERROR_MESSAGE);
                                return this;
                            }

                            try {
                                // A notification failure is only logged and does not affect the
                                // result.
                                parent.notifyOperation(
                                        114L,
                                        10L,
                                        bas.device.uid,
                                        37L,
                                        18L,
                                        bas.getBASUid(),
                                        0,
                                        0);

                            } catch (Exception exception) {
                                Tool.printDebugMsg("notification exception ", exception);
                            }
                            
                        }
                        
                        // Each volume is unlocked with the token from its own lock. Unlock errors
                        // are ignored.
                        if (parent.getCurrentDevice().realDevice.getAgent().inband) {
                            for (int i = 0; i < basList.size(); i++) {
                                BAS bas = (BAS) basList.get(i);
                                BAT baloney = bas.getOwnVirtualVolume();
                                try {
                                    Agent agent = parent.getCurrentDevice().realDevice.getAgent();
                                    ToolLib.unlockVolume(parent, agent, bas.getBASUid(), (int) (baloney.getBATUid() & ~(0xFFFFFFFFl << 32)), (int) (baloney.getBATUid() >> 32), tokens[i]);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 80);

                        // Replenishes the SI that this snapshot used, where one still fits.
                        for (int i = 0; i < basList.size(); i++) {
                            BAS tempBAS = (BAS) basList.get(i);
                            if (needCreateNewSI[i]) {
                                try {
                                    ToolLib.createSI(tempBAS);
                                } catch (Exception ex) {
                                    Tool.printDebugMsg("create SI failed ", ex);
                                }
                            }
                        }
                        
                        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 99);
                        parent.getProgressMessage().setVisible(false);
                        
                        if (fActTaskDone) {
                            JOptionPane.showMessageDialog(parent, parent.getProperty("message_takeSnapshotSuccess")
                                    + (bDetails ? " " + fDetails : ""),
                                    parent.getProperty("message_title_information"), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            String message = parent.getProperty("message_takeSnapshotFailed");
                            // The pool-size hint replaces the details whenever any pool had no
                            // available size.
                            message += (fAvaliableSizeNotEnough ? (" " + parent.getProperty("message_checkPoolAvailableSize")) : (bDetails ? " " + fDetails : ""));
                            JOptionPane.showMessageDialog(parent, message, parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception ee) {
                } finally {
                    // The progress dialog is hidden on every path, including after the exceptions
                    // that the empty catch swallows.
                    parent.getProgressMessage().setVisible(false);
                }
                return this;
            }
        }.start();
        parent.getProgressMessage().setVisible(true);
    }
}
