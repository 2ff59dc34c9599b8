package veltevan.tool;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.snapshot.DBFlushException;
import autoraidclass.snapshot.SnapshotCmd;
import autoraidclass.snapshot.SnapshotException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import veltevan.MainFrame;

import tool.Tool;

public class ToolLib {

    // Flush and lock the source volume; returns status, lock handle and error message
    static public Vector lockVolume(MainFrame frame, Agent agent, BAT srcBAT, String srcName) {
        // Result layout is [Long status, byte[] lock handle or null, String message]. status
        // becomes -1 only when the volume is mapped and the flush throws. For an unmapped volume,
        // errors leave status 0 and an empty message.
        Vector rc = new Vector();
        byte[] lockfd = null;
        long status = 0;
        String errMsg = "";

        SnapshotCmd sc = new SnapshotCmd(agent);

        boolean isMounted = srcBAT.isMapped();
        try {
            Tool.printDebugMsg("Flush source volume....");
            lockfd = sc.lockVol(srcName, -1, -1, 1);
            // A null handle without an exception keeps status 0, so callers must also test the
            // handle.
            if (lockfd == null) {
                errMsg = frame.getProperty("message_flushFailSpecifyVolRawDisk");
            }
        } catch (SnapshotException e) {
            Tool.printDebugMsg("Flush failed ", e);
            // A status other than 65531 to 65534 still sets status -1, but the message stays
            // empty.
            if (isMounted) {

                if (e.status == 65534) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("message_flush_filterError");
                } else if (e.status == 65533) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_flushFail");
                } else if (e.status == 65532) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_fsLocked");
                } else if (e.status == 65531) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_flushTimeout");
                }

                status = -1;	// isMounted
            }
        } catch (DBFlushException dre) {
            Tool.printDebugMsg("Flush failed ", dre);
            if (isMounted) {
                errMsg = dre.getErrorStr();
                status = -1;	// isMounted
            }
        } catch (Exception e) {
            Tool.printDebugMsg("lockVolume ", e);
            if (e instanceof AgentException) {
                if (isMounted) {
                    errMsg = frame.getProperty("configSnapshot_flushFail");
                    status = -1;	// isMounted
                }
            } else {
                // For any error other than an agent error, the handle is dropped whether or not
                // the volume is mapped.
                lockfd = null;
                if (isMounted) {
                    errMsg = frame.getProperty("message_sourceVolNotMounted");
                }
            }
        }

        rc.add(Long.valueOf(status));
        rc.add(lockfd);
        rc.add(errMsg);
        return rc;
    }

    // Flush and lock the host LUN of a BAS; returns status, lock handle and error message
    static public Vector lockVolume(MainFrame frame, Agent agent, long basID, int lun_lo, int lun_hi) {
        Vector rc = new Vector();
        byte[] lockfd = null;
        long status = 0;
        String errMsg = "";

        SnapshotCmd sc = new SnapshotCmd(agent);

        // The BAT key packs lun_hi into the upper 32 bits and lun_lo into the lower 32; the cast
        // to long must come before the shift, or the int shift would lose lun_hi. Example: lun_hi
        // 1 and lun_lo 5 give 0x100000005, that is 4294967301.
        BAT srcBAT = frame.getCurrentDevice().realDevice.getBATObject(((long) lun_hi << 32) | lun_lo);
        boolean isMounted = srcBAT.isMapped();

        try {
            Tool.printDebugMsg("Flush source volume....");

            // EI bas could be in BAS or in SMS objects
            // check BAS first, if not found then look into SMS
            if ((frame.getCurrentDevice().realDevice.getBASObject(basID) != null) ||
                    (frame.getCurrentDevice().realDevice.getSMSObject(basID) != null)) {
                    // If basID is found in neither BAS nor SMS, no lock is attempted and the
                    // handle stays null, which falls through to the flush-failure message below.
                    lockfd = sc.lockHostLunByBAS(basID, lun_lo, lun_hi, 1);
            }
            if (lockfd == null) {
                errMsg = frame.getProperty("message_flushFailSpecifyVolRawDisk");
            }
        } catch (SnapshotException e) {
            Tool.printDebugMsg("Flush failed ", e);
            if (isMounted) {

                if (e.status == 65534) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("message_flush_filterError");
                } else if (e.status == 65533) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_flushFail");
                } else if (e.status == 65532) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_fsLocked");
                } else if (e.status == 65531) {
                    errMsg = "IP: " + agent.ip + " " + frame.getProperty("configSnapshot_flushTimeout");
                }

                status = -1;	// isMounted
            }
        } catch (DBFlushException dre) {
            Tool.printDebugMsg("Flush failed ", dre);
            if (isMounted) {
                errMsg = dre.getErrorStr();
                status = -1;	// isMounted
            }
        } catch (Exception e) {
            Tool.printDebugMsg("lockVolume ", e);
            if (e instanceof AgentException) {
                if (isMounted) {
                    errMsg = frame.getProperty("message_flushFail");
                    status = -1;	// isMounted
                }
            } else {
                lockfd = null;
                if (isMounted) {
                    errMsg = frame.getProperty("message_sourceVolNotMounted");
                }
            }
        }

        rc.add(Long.valueOf(status));
        rc.add(lockfd);
        rc.add(errMsg);
        return rc;
    }

    /**
     * Only agent, snapshot and DB-flush errors reach the caller. Any other exception is logged and
     * dropped.
     */
    static public void unlockVolume(MainFrame frame, Agent agent, BAT srcBAT, int lockType, byte[] fd) throws Exception {
        try {
            SnapshotCmd sc = new SnapshotCmd(agent);
            Tool.printDebugMsg("Unlock volume ...");
            // Splits the BAT uid back into the low and high 32-bit halves in the reverse of the
            // packing in lockVolume. Example: uid 4294967301 gives low 5 and high 1.
            sc.unLockHostLunByDisk((int) (srcBAT.getBATUid() & 0xFFFFFFFFL), (int) (srcBAT.getBATUid() >> 32), lockType, fd);
        } catch (Exception e) {
            Tool.printDebugMsg("Unlock volume ", e);
            if (e instanceof AgentException || e instanceof SnapshotException || e instanceof DBFlushException) {
                throw e;
            } else {	// other errors are ignored
            }
        }
    }

    static public void unlockVolume(MainFrame frame, Agent agent, long basID, int lun_lo, int lun_hi, byte[] fd) throws Exception {
        try {
            SnapshotCmd sc = new SnapshotCmd(agent);
            Tool.printDebugMsg("Unlock volume ...");
            // An unknown basID skips the unlock silently.
            if ((frame.getCurrentDevice().realDevice.getBASObject(basID) != null) ||
                    (frame.getCurrentDevice().realDevice.getSMSObject(basID) != null)) {
                sc.unLockHostLunByBAS(basID, lun_lo, lun_hi, fd);
            }
        } catch (Exception e) {
            Tool.printDebugMsg("Unlock volume ", e);
            if (e instanceof AgentException || e instanceof SnapshotException || e instanceof DBFlushException) {
                throw e;
            } else {	// other errors are ignored
            }
        }
    }

    /**
     * The limit counts as hit once 16 objects exist, not only beyond 16.
     */
    static public boolean checkSpecMaxLD(MainFrame frame) {
        return frame.getCurrentDevice().realDevice.dataManager.getEIObjects(12).size() >= 16;
    }

    // Count the pools and check against the maximum
    static public boolean checkSpecMaxVLv(MainFrame frame) {
        // Only SAS entries marked as pools count toward the limit of 16.
        ArrayList list = frame.getCurrentDevice().realDevice.dataManager.getEIObjects(20);
        int count = 0;
        for (int k = 0; k < list.size(); k++) {
            SAS sas = (SAS) list.get(k);
            if (sas.isPool()) {
                count++;
            }
        }
        return count >= 16;
    }

    static public boolean checkSpecMaxVLvPartition(MainFrame frame, SAS sas) {
        // True once the pool already holds 128 virtual partitions.
        return sas.getVirtualPartitionVV().size() >= 128;
    }

    static public boolean checkSpecMaxSystemPartition(MainFrame frame) {
        // True once 1024 virtual volumes exist across the system.
        return getSystemPartitionCount(frame) >= 1024;
    }

    // Number of virtual volumes in the system
    static public int getSystemPartitionCount(MainFrame frame) {
        ArrayList list = frame.getCurrentDevice().realDevice.dataManager.getEIObjects(23);
        int count = 0;
        for (int k = 0; k < list.size(); k++) {
            BAT bat = (BAT) list.get(k);
            if (bat.isVirtualVolume()) {
                count++;
            }
        }
        return count;
    }

    public static class InitDeviceSwingWorker extends javax.swing.SwingWorker {

        MainFrame parent;
        HashMap deviceList = new HashMap();
        String[][] args = null;
        static final String inProgress = "process";

        public InitDeviceSwingWorker(MainFrame p_parent, String[][] parm) {
            parent = p_parent;
            args = parm;
        }

        // Runs on a worker thread: logs in to each remote device once.
        public Object doInBackground() {
            for (int i = 0; i < args.length; i++) {
                Device device = null;
                // Each device key is logged in to only once. A failed login stores nothing, so a
                // later row with the same key tries again. A key that is not an integer throws
                // NumberFormatException and ends the worker.
                if (!deviceList.containsKey(args[i][2])) {
                    device = loginAndGetRemoteDevice(parent, Integer.valueOf(args[i][2]).intValue());
                }
                if (device != null) {		// keep the device object
                    deviceList.put(args[i][2], device);
                }
            }

            Tool.printDebugMsg("InitDeviceSwingWorker deviceList " + deviceList);
            // The map from key to Device is the worker's result. done() does nothing, so callers
            // read it through get().
            return deviceList;
        }

        // Called on the event thread after doInBackground returns.
        protected void done() {

        }
    }

    static public class DelSmpThread extends java.lang.Thread {

        SMP smp;
        MainFrame mainframe;
        Device remoteDev;

        public DelSmpThread(MainFrame mainframe, SMP smp) {
            super("DelSmpThread");
            this.mainframe = mainframe;
            this.smp = smp;
        }

        public void setRemoteDev(Device dev) {
            this.remoteDev = dev;
        }

        public void run() {
            try {
                SMS srcSMS = smp.getSrcSMS();
                SMS destSMS = smp.getDestSMS();
                BAS srcBAS = null;

                BAT rbBAT = smp.device.getBATObject(destSMS.getAffLogicalMediaId());
                if (rbBAT.getBelongBASForVirtualSnapshot().size() != 0) {
                    srcBAS = (BAS) rbBAT.getBelongBASForVirtualSnapshot().get(0);		// get the BAS belong to rbBAT as source of BAS rollback
                }
                Tool.printDebugMsg("Rollback del " + smp + ", CompletePercentage " + smp.getCompletePercentage() + ", OpStatus " + smp.getOpStatus() + ", syncComplete " + smp.syncComplete());
                smp.device.updateSMP(smp, false);
                Tool.printDebugMsg("Rollback " + smp + " " + smp.getCompletePercentage() + " " + smp.getOpStatus());
                Tool.printDebugMsg("isDeleting " + smp.isDeleting());
                // The pair state is refreshed first so that a pair already being deleted is left
                // alone and its SMS objects are not deleted a second time.
                if (smp.isDeleting()) 
                	return;

                // delete the pair and wait until the deletion finishes
                smp.delMe();

                // Polls every 500 ms with no time limit. It stops when the pair reports 100
                // percent, when opStatus is 1 or 2, when a refresh throws, or when the operation
                // is no longer in progress.
                do {
                    try {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        smp.device.updateSMP(smp, false);
                        Tool.printDebugMsg("Del rollback " + smp + ",percentage " + smp.getCompletePercentage() + ", opStatus " + smp.getOpStatus());
                        if (smp.getCompletePercentage() == 100 || smp.getOpStatus() == 1 || smp.getOpStatus() == 2) {
                            break;
                        }

                    } catch (Exception e) {
                        Tool.printDebugMsg("Del rollback ", e);
                        break;
                    }
                } while (smp.isOpInProgress());

                Tool.printDebugMsg("Rollback del " + destSMS + "Dev " + (remoteDev == null ? destSMS.device : remoteDev));
                // The destination SMS is removed before the source. It is removed on remoteDev
                // when setRemoteDev was called before start, otherwise on its own device.
                delSMSProcess(mainframe, destSMS, remoteDev == null ? destSMS.device : remoteDev);
                Tool.printDebugMsg("Rollback del " + srcSMS + "Dev " + srcSMS.device);
                delSMSProcess(mainframe, srcSMS, srcSMS.device);

            } catch (Exception e) {
                // Any failure, including an NPE when the destination has no BAT, ends the thread
                // with only a stack trace, so the remaining SMS deletions are skipped.
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true only when every check passes or the user accepts each warning shown. Checks run
     * in order: volume count in the pool, size range, free space, capacity warnings, then the
     * partition limits.
     */
    public static boolean checkCreateVirtualPartitionCondition(MainFrame frame, SAS sas, String part_length, String vv_space) {
        if (sas.getBelongVirtualVol().size() >= sas.device.getMaxVolumeInAPool()) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_ExceedMaxVV"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // validate the partition size entry
        try {
            long partsize = Long.parseLong(part_length);
            long vvsize = Long.parseLong(vv_space);

            // Size limits are 10240 to 268435456 in the units the size strings use. Non-numeric
            // input goes to the catch below and reports an invalid size.
            if (partsize < 10240L) {
                JOptionPane.showMessageDialog(frame, 
                		frame.getProperty("VirtualWizard_PartlessThanMinPartSize").
                		replaceAll("#MinPartSize#", Tool.getSizeUnitString(10240L)),
                		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            if (partsize > 268435456L) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("VirtualWizard_PartlargerThanMaxPartSize").
                		replaceAll("#MaxPartSize#", Tool.getSizeUnitString(268435456L)),
                		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // vv_space is compared with the pool's free partition space, so part_length and
            // vv_space are checked separately.
            if (vvsize > sas.getPoolFreePartitionSize(1024L)) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_SizeNotAvailable"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (partsize <= 0) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_InvalidSizeValue"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (sas.getPoolAllCreatedVVSize() + vvsize > sas.getPoolSize() * 0.7) {
                int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceAllocatedForDataService"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                // Only an explicit No cancels. Closing the dialog counts as going ahead.
                if (ret == JOptionPane.NO_OPTION) {
                    return false;
                }
            } else if (sas.getDataServiceUsedSize() > sas.getPoolSize() * 0.3) {
                int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceUsedForDataService"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.NO_OPTION) {
                    return false;
                }
            } else if (sas.getPoolAvailableSize() - vvsize < sas.getPoolSize() * 0.1) {
                int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceAllocatedForDataService"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.NO_OPTION) {
                    return false;
                }
            }

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_InvalidSizeValue"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

		// Check how many partitions the pool has - if number exceeds, show error
        if (checkSpecMaxVLvPartition(frame, sas)) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("VirtualWizard_exceedSpecMaxLVPart"), 
            		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Check the number of partitions in the whole system
        if (checkSpecMaxSystemPartition(frame)) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("VirtualWizard_exceedSpecMaxSystemPart"), 
            		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    public static boolean checkDeleteVirtualPartitionCondition(MainFrame frame, BAT partBAT) {
    	// In a while loop, do only once
    	while (true) {
	        if (partBAT == null) {
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_selectAPartition"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        }

	        if (partBAT.isTargetVolumeOfVP()) {
	        	JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartMirrorTarget"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	        
	        // Codes not listed here let the deletion proceed.
	        switch (partBAT.getCodeOfCanDoOp(1)) {
	        case 2:
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartMapped"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        case 5:
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartHasSnapshot"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        case 6:
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartRollbackInProgress"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        case 17:
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartMirrorSource"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        case 23:
	            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartAssignedRemote"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	        break;
    	}

        return true;
    }

    /**
     * part_length is the amount to add, not the new size. A zero amount skips every size check,
     * but the remote, rollback and pair checks still run.
     */
    public static boolean checkExpandVirtualPartitionCondition(MainFrame frame, BAT partBAT, String part_length, String vv_space) {
        long partsize = 0, vvsize = 0;

        if (partBAT == null) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("message_selectAPartition"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        SAS sas = partBAT.getOwnSAS();

        if (sas.getBelongVirtualVol().size() >= sas.device.getMaxVolumeInAPool()) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_ExceedMaxVV"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // validate the partition size entry
        try {
            partsize = Long.parseLong(part_length);
            vvsize = Long.parseLong(vv_space);

            if (partsize != 0) {
                // The maximum applies to the increment alone, not to the resulting size.
                if (partsize > 268435456L) {
                    JOptionPane.showMessageDialog(frame, 
                    		frame.getProperty("VirtualWizard_PartlargerThanMaxPartSize").
                    		replaceAll("#MaxPartSize#", Tool.getSizeUnitString(268435456L)),
                    		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                long hasUsedVVSize = partBAT.getOwnBAS().getMinVirtualVolSize();
                // Only the growth beyond the volume's current minimum virtual size must fit in the
                // pool's free space.
                if (vvsize - hasUsedVVSize > sas.getPoolFreePartitionSize(1024L)) {
                    JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_SizeNotAvailable"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (partsize < 0) {
                    JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_InvalidSizeValue"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (sas.getPoolAllCreatedVVSize() + vvsize > sas.getPoolSize() * 0.7) {
                    int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceAllocatedForDataServiceExpand"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.NO_OPTION) {
                        return false;
                    }
                } else if (sas.getDataServiceUsedSize() > sas.getPoolSize() * 0.3) {
                    int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceUsedForDataService"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.NO_OPTION) {
                        return false;
                    }
                } else if (sas.getPoolAvailableSize() - vvsize < sas.getPoolSize() * 0.1) {
                    int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceAllocatedForDataServiceExpand"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
                    if (ret == JOptionPane.NO_OPTION) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_InvalidSizeValue"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (partBAT.isVVAssignedRemote()) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("message_PartAssignedRemote"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (partBAT.vvRollbackInProgress()) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("message_rollBackInProgress"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // check volume copy and mirror pairs against the expanded size
        long finalsize = partBAT.getSize() + partsize ;
        ArrayList pairs = partBAT.getVolPairs();
        SMP curr_pair = null;
        for (int k = 0; k < pairs.size(); k++) {
            curr_pair = (SMP) pairs.get(k);
            // A copy in progress or an unsplit mirror blocks the expand whether this volume is the
            // source or the destination of the pair.
            if (curr_pair.isVolumeCopy() && curr_pair.isOpInProgress()) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("message_volume_copy_in_progress"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (curr_pair.isVolumeMirror() && !curr_pair.isVolSplit()) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("message_not_split"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Only pairs where this volume is the source are size-checked. A null local
            // destination means the pair's destination is on a remote device, and that check is
            // delegated.
            if (curr_pair.sourceSMS.getAffLogicalMediaId() == partBAT.getBATUid()) {	// source vol
                if (curr_pair.destinationSMS != null) {		// local destination
                    if (finalsize > curr_pair.destinationSMS.getSize()) {
                        JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_SourceTooLarge"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else {	// destination on a remote device
                    if (!checkBATRemoteDevicePairSize(frame, curr_pair, finalsize)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // Waits until the device reports the multiple delete as complete
    static class DeleteMultipleBATThread extends Thread {

        MainFrame parent;
        Device device;

        DeleteMultipleBATThread(MainFrame parent, Device device) {
            super("DeleteMultipleBATThread");
            this.parent = parent;
            this.device = device;
            // The count is reset here so that 100 left over from an earlier delete does not end
            // the wait at once.
            this.device.setDelMultiplePercentComplete(0);
        }

        public void run() {

            int percent = 0;
            // Only an exact 100 ends the loop. There is no timeout, and interrupts are swallowed.
            while (percent != 100) {
                try {
                    sleep(1500);
                } catch (Exception e) {
                }
                percent = device.getDelMultiplePercentComplete();
            }
        }
    }
}
