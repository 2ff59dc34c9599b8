package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import veltevan.MainFrame;

import tool.SwingWorker;
import tool.Tool;

public class ToolLib {

    // Logs in to the remote devices named by the args rows and collects them by uid string
    public static class InitDeviceSwingWorker extends javax.swing.SwingWorker
    {
        MainFrame parent;
        HashMap deviceList = new HashMap<>();
        String[][] args = null;
        static final String inProgress = "process";

        public InitDeviceSwingWorker(MainFrame parent, String[][] args)
        {
            this.parent = parent;
            this.args = args;
        }

        @Override
        public Object doInBackground()
        {
            for (int i = 0; i < args.length; i++)
            {
                Device device = null;
                // Rows are keyed by their third column, so a uid that appears twice is logged in
                // once. A failed login (null) adds no entry, so the caller gets an empty map or
                // one without that key.
                if (!deviceList.containsKey(args[i][2]))
                    device = ToolLib.loginAndGetRemoteDevice(parent, Integer.valueOf(args[i][2]));
                if (device != null) deviceList.put(args[i][2], device);
            }
            Tool.printDebugMsg("InitDeviceSwingWorker deviceList " + deviceList);
            return deviceList;
        }

        @Override
        protected void done() {}
    }

    public static void delSMP(MainFrame mainframe, SMP smp)
    {
        Device device = smp.device;
        if (isSMPwithRemoteMe(mainframe, smp))
        {
            boolean hasRemoteDest = false;
            String[][] destArgs = new String[1][];
            int destDeviceUid = 0;
            boolean loginFailed = false;
            // A nonzero destination SMS uid takes priority over the subsystem uid. If
            // getRemoteDisk returns null, hasRemoteDest stays false and deletion runs locally
            // without asking.
            if (smp.getDstSMSUid() != 0L)
            {
                RemoteMediaExtent remoteDisk = getRemoteDisk(mainframe, smp.destinationSMS);
                destArgs = new String[1][];
                if (remoteDisk != null)
                {
                    destArgs[0] = getArgsByUid(mainframe, destDeviceUid = remoteDisk.getDeviceUid());
                    // Empty or null args mean the destination cannot be logged in to. The user is
                    // asked instead of the worker being started.
                    if (destArgs[0] == null || destArgs[0].length == 0) loginFailed = true;
                    hasRemoteDest = true;
                }
            }
            else if (smp.getDstSMSSubsytemUid() != 0)
            {
                destArgs[0] = getArgsByUid(mainframe, destDeviceUid = smp.getDstSMSSubsytemUid());
                if (destArgs[0] == null || destArgs[0].length == 0) loginFailed = true;
                hasRemoteDest = true;
            }
            if (hasRemoteDest)
            {
                if (!loginFailed)
                {
                    mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 10);
                    InitDeviceSwingWorker task = new InitDeviceSwingWorker(mainframe, destArgs);
                    mainframe.showProgressMessage(mainframe.getProperty("OpenDeviceInitialize"), 10);
                    task.addPropertyChangeListener(new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent event)
                        {
                            Tool.printDebugMsg("propertyChange evt.getPropertyName() " + event.getPropertyName());
                            if ("process".equals(event.getPropertyName()))
                            {
                                mainframe.showProgressMessage(mainframe.getProperty("OpenDeviceInitialize"),
                                        task.getProgress());
                            }
                            if ("state".equals(event.getPropertyName())
                                    && javax.swing.SwingWorker.StateValue.DONE == event.getNewValue())
                            {
                                // wait until the progress dialog has been shown before hiding it
                                while (!mainframe.getProgressMessage().isVisible())
                                {
                                    try
                                    {
                                        Thread.sleep(5L);
                                    } catch (Exception e) {}
                                }
                                mainframe.getProgressMessage().setVisible(false);
                            }
                        }
                    });
                    task.execute();
                    mainframe.getProgressMessage().setVisible(true);
                    try
                    {
                        HashMap map = (HashMap)task.get();
                        Tool.printDebugMsg("Delete SMP, Dest devList " + map);
                        // The key must match args[i][2] as text, so the third column of the row
                        // from getArgsByUid has to be the decimal form of destDeviceUid. The map
                        // holds at most one entry, because destArgs has one row.
                        if (map.size() > 0) device = (Device)map.get(String.valueOf(destDeviceUid));
                        else loginFailed = true;
                    } catch (Exception e) {
                        loginFailed = true;
                        Tool.printDebugMsg("init device list ", e);
                    }
                }
                // If the user confirms after a failed login, device stays smp.device. The pair is
                // then deleted only on the local side, and no remote SAS is removed.
                if (loginFailed && JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(mainframe,
                        mainframe.getProperty("volumeCopyMirrorPane_Msg_LoginDestFailed") + " "
                        + mainframe.getProperty("volumeCopyMirrorPane_Msg_ConfirmDeletePair"),
                        mainframe.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE))
                {
                    return;
                }
            }
        }
        Device targetDevice = device;
        // Schedules are looked up by SMP uid before the SMP is deleted.
        ArrayList scheduleMap = getSMPSchedule(mainframe, smp.getSMPUid());
        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 30);
        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Only a device reached through a remote login is force-closed at line 160. The
                // current local device stays open.
                boolean isLocalTarget = smp.device.uid == targetDevice.uid;
                try
                {
                    if (ToolLib.delSMPAndSMSProcess(mainframe, smp, targetDevice) == 0)
                    {
                        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 70);
                        // Schedules are removed only when the current device's agent is inband.
                        if (mainframe.getCurrentDevice().realDevice.getAgent().inband && scheduleMap.size() != 0)
                        {
                            ToolLib.delSchedules(mainframe, scheduleMap);
                            mainframe.scheduleAgentPane.refresh();
                        }
                        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 90);
                        if (targetDevice != null && !isLocalTarget) targetDevice.forceClose();
                        mainframe.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(null,
                                mainframe.getProperty("message_delVolPairSuccess").replaceAll("#VP_ID#", smp.getName()),
                                mainframe.getProperty("message_title_information"), JOptionPane.INFORMATION_MESSAGE);
                    }
                    else
                    {
                        mainframe.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(null, mainframe.getProperty("SplitMirror_DelSMPFailed"),
                                mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    Tool.printDebugMsg("Del SMP fail ", e);
                    mainframe.getProgressMessage().setVisible(false);
                    JOptionPane.showMessageDialog(null, mainframe.getProperty("SplitMirror_DelSMPFailed"),
                            mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    return this;
                } finally {
                    // Runs on every path, including the ones that already hid the message.
                    mainframe.getProgressMessage().setVisible(false);
                }
                return this;
            }
        }.start();
        // Shown after the worker starts. The worker's finally block hides it.
        mainframe.getProgressMessage().setVisible(true);
    }

    /**
     * Returns 0 on success. Otherwise it returns -1 if the SMP delete fails, -2 for the dst SMP,
     * -3 for the src SMS, -5 for the src SAS, -6 for the dst SMS, -7 if the dst SAS delete or
     * unassign throws, or a nonzero result from unAssignVV.
     */
    public static int delSMPAndSMSProcess(MainFrame frame, SMP smp, Device device)
    {
        boolean isRemote = device != null && smp.device.uid != device.uid;
        SMP dstSMP = null;
        // Falls back to the remote source SMS when the pair has no local one.
        SMS srcSMS = smp.sourceSMS == null ? smp.remoteSrcSMS : smp.sourceSMS;
        SMS dstSMS = smp.destinationSMS == null ? dstSMP == null ? null : dstSMP.remoteDstSMS : smp.destinationSMS;
        try
        {
            delSMPProcess(frame, smp);
        } catch (Exception e) {
            Tool.printDebugMsg("Del SMP fail ", e);
            return -1;
        }
        if (dstSMP != null)
        {
            try
            {
                delSMPProcess(frame, dstSMP);
            } catch (Exception e) {
                Tool.printDebugMsg("Del dst SMP fail ", e);
                return -2;
            }
        }
        if (srcSMS != null) Tool.printDebugMsg("tempSrcSMS " + srcSMS.getSMSIdString());
        Tool.printDebugMsg("smps 2 " + smp.device.dataManager.getEIObjects(32) + ", code "
                + smp.device.dataManager.getEIObjects(32).hashCode());
        if (srcSMS != null)
            Tool.printDebugMsg("SrcSMS is still Src ? " + smp.device.isSrcSMSObject(srcSMS.getSMSUid()));
        // Checked after the SMP is deleted, so the removed pair no longer counts. The source SMS
        // and its SAS go only when the device no longer reports the SMS as a source.
        if (srcSMS != null && !smp.device.isSrcSMSObject(srcSMS.getSMSUid()))
        {
            Tool.printDebugMsg("Del Src SMS " + srcSMS.getSMSIdString());
            // Read before delSMSProcess deletes the SMS.
            SAS ownSAS = srcSMS.getOwnSAS();
            try
            {
                if (delSMSProcess(frame, srcSMS, smp.device) != 0) return -3;
                if (ownSAS != null)
                {
                    Tool.printDebugMsg("Del Src SAS " + ownSAS.getSASIdString());
                    try
                    {
                        Tool.printDebugMsg("bas list " + ownSAS.getBelongBAS());
                        Tool.printDebugMsg("bat list " + ownSAS.getBelongBAT());
                        Tool.printDebugMsg("sms list " + ownSAS.getBelongSMS());
                        Tool.printDebugMsg("smp list " + ownSAS.getBelongSMP());
                        ownSAS.delMe();
                    } catch (Exception e) {
                        Tool.printDebugMsg("Del SAS fail ", e);
                        return -5;
                    }
                }
            } catch (Exception e) {
                Tool.printDebugMsg("Del SMS fail ", e);
                return -3;
            }
        }
        if (dstSMS != null)
        {
            Tool.printDebugMsg("Del Dst SMS " + dstSMS.getSMSIdString());
            // Both values are read before the SMS is deleted.
            long sasUid = dstSMS.getSASUid();
            long affLogicalMediaId = dstSMS.getAffLogicalMediaId();
            try
            {
                // The dst SMS is deleted on the given device, or on the local one when none is
                // given.
                if (delSMSProcess(frame, dstSMS, device == null ? smp.device : device) != 0) return -6;
                try
                {
                    // For a local pair nothing is unassigned and the dst SAS is kept.
                    if (!isRemote) return 0;
                    int result;
                    // The SAS on the remote device is deleted only after the volume has been
                    // unassigned. A nonzero unassign result is returned unchanged.
                    if ((result = unAssignVV(frame, smp.device, device, affLogicalMediaId, true, true)) == 0)
                    {
                        SAS sasObject = device.getSASObject(sasUid);
                        Tool.printDebugMsg("Del Src SAS " + sasObject);
                        if (sasObject != null)
                        {
                            Tool.printDebugMsg("bas list " + sasObject.getBelongBAS());
                            Tool.printDebugMsg("bat list " + sasObject.getBelongBAT());
                            Tool.printDebugMsg("sms list " + sasObject.getBelongSMS());
                            Tool.printDebugMsg("smp list " + sasObject.getBelongSMP());
                            Tool.printDebugMsg("Del Dst SAS " + sasObject.getSASIdString());
                            sasObject.delMe();
                        }
                        return 0;
                    }
                    return result;
                } catch (Exception e) {
                    Tool.printDebugMsg("Del SAS fail ", e);
                    return -7;
                }
            } catch (Exception e) {
                Tool.printDebugMsg("Del dest SMS fail ", e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Deletes the SMS and then its async BAS and BATs. It returns 0 whenever it returns at all,
     * and failures come out as exceptions from sms.delMe or the device lookup.
     */
    public static int delSMSProcess(MainFrame frame, SMS sms, Device device) throws AgentException, EIException
    {
        // Read before delMe, which deletes the SMS it comes from.
        long affLogicalMediaId = sms.getAffLogicalMediaId();
        sms.delMe();
        ArrayList batList = new ArrayList<>();
        ArrayList basList = new ArrayList<>();
        BAS basForAsync = device.getBASForAsyncByBATUid(affLogicalMediaId);
        Tool.printDebugMsg("delSMS, basForAsync " + basForAsync);
        if (basForAsync != null)
        {
            batList.addAll(basForAsync.getBelongBAT());
            basList.add(basForAsync);
        }
        for (BAT bat : (ArrayList<BAT>)batList)
        {
            boolean deleted = true;
            boolean retry;
            // retry the delete while the device answers with status 1
            do
            {
                retry = false;
                try
                {
                    bat.delMe();
                    deleted = true;
                } catch (EIException e) {
                    e.printStackTrace();
                    if (e.status == 1)
                    {
                        retry = true;
                        try
                        {
                            Thread.sleep(250L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else
                    {
                        Tool.printDebugMsg(e);
                        retry = false;
                        deleted = false;
                    }
                }
            } while (retry);
            if (deleted)
            {
                // wait until the BAT is no longer being created or deleted
                do
                {
                    try
                    {
                        bat.device.updateBAT(bat, false);
                        Thread.sleep(250L);
                    } catch (Exception e) {
                        break;
                    }
                } while (bat.isCreatingOrDeleting());
            }
        }
        for (BAS bas : (ArrayList<BAS>)basList)
        {
            ArrayList belongBAT = bas.getBelongBAT();
            Tool.printDebugMsg("Del sms check belong bat befor delBAS " + belongBAT);
            // The BAS is deleted only once no BAT belongs to it. A failure is only logged.
            if (belongBAT.size() == 0)
            {
                try
                {
                    bas.delMe();
                } catch (Exception e) {
                    Tool.printDebugMsg("del SMS, bat ", e);
                }
            }
        }
        // Removes whatever async BAS or BAT the device still has for the media.
        device.delAllBasBatForAsyncByMediaId(sms.getAffLogicalMediaId());
        return 0;
    }

    /**
     * Deletes every async BAS on mediaId except virtual snapshot ones, together with their BATs.
     * Each BAS is deleted even if one of its BATs could not be.
     */
    public static void delAllBasBatForAsync(Device device, long mediaId)
    {
        // The loop works on a copy, so it is not affected if delMe changes the device's list.
        ArrayList basList = new ArrayList<>(device.dataManager.getEIObjects(40));
        Tool.printDebugMsg("tmpBasList " + basList);
        BAT batObject = device.getBATObject(mediaId);
        Tool.printDebugMsg("basForSI " + batObject.getBelongBASForVirtualSnapshot());
        for (BAS bas : (ArrayList<BAS>)basList)
        {
            // Virtual snapshot BAS objects and those on other media are left alone.
            if (bas.isBASForVirtualSnapshot() || bas.getAffLogicalMediaId() != mediaId) continue;
            Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());
            Tool.printDebugMsg("bas.getBelongBAT() " + bas.getBelongBAT());
            for (BAT bat : (ArrayList<BAT>)bas.getBelongBAT())
            {
                Tool.printDebugMsg("Delet bat For Async " + bat.getBATIdString());
                boolean deleted = true;
                boolean retry;
                do
                {
                    retry = false;
                    try
                    {
                        bat.delMe();
                        deleted = true;
                    } catch (Exception e) {
                        Tool.printDebugMsg("Del bat fail ", e);
                        // Status 1 is retried every 250 ms without limit. Any other failure marks
                        // the BAT as not deleted.
                        if (e instanceof EIException && ((EIException)e).status == 1)
                        {
                            retry = true;
                            try
                            {
                                Thread.sleep(250L);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        else
                        {
                            Tool.printDebugMsg(e);
                            retry = false;
                            deleted = false;
                        }
                    }
                } while (retry);
                if (deleted)
                {
                    do
                    {
                        try
                        {
                            bat.device.updateBAT(bat, false);
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            break;
                        }
                    } while (bat.isCreatingOrDeleting());
                }
            }
            Tool.printDebugMsg("Delet bas For Async " + bas.getBASIdString());
            try
            {
                bas.delMe();
            } catch (Exception e) {
                Tool.printDebugMsg("Del bas fail ", e);
            }
        }
    }

    /**
     * The target side is handled only when a remote device is given, and there its BAS objects are
     * kept. On the source side they are deleted.
     */
    public static void deleteOldBasBatForAsync(MainFrame frame, SMP smp, Device device)
    {
        long srcMediaId = smp.getSrcSMS().getAffLogicalMediaId();
        long dstMediaId = smp.getDestSMS().getAffLogicalMediaId();
        if (device != null)
            deleteOldBasBatForAsync(device, smp.getTargetBASForAsyncAttribute(), dstMediaId, false);
        deleteOldBasBatForAsync(smp.device, smp.getSourceBASForAsyncAttribute(), srcMediaId, true);
    }

    // Deletes the BATs of every async BAS on the media except the one named keepBasId;
    // the BAS itself is deleted only when deleteBas is set
    public static void deleteOldBasBatForAsync(Device device, String keepBasId, long mediaId, boolean deleteBas)
    {
        Tool.printDebugMsg("BAS_Async " + keepBasId);
        ArrayList basList = new ArrayList<>(device.dataManager.getEIObjects(40));
        ArrayList batList = new ArrayList<>(device.dataManager.getEIObjects(37));
        Tool.printDebugMsg("basList " + basList);
        Tool.printDebugMsg("batList " + batList);
        for (BAS bas : (ArrayList<BAS>)basList)
        {
            // A null keepBasId matches no BAS, so every async BAS on the media is processed.
            if (bas.isBASForVirtualSnapshot()
                    || (bas.getAffLogicalMediaId() != mediaId || bas.getBASIdString().equals(keepBasId)))
                continue;
            for (BAT bat : (ArrayList<BAT>)bas.getBelongBAT())
            {
                Tool.printDebugMsg("Delet bat For Async " + bat.getBATIdString());
                boolean deleted = true;
                boolean retry;
                do
                {
                    retry = false;
                    try
                    {
                        bat.delMe();
                        deleted = true;
                    } catch (Exception e) {
                        Tool.printDebugMsg("Del bat fail ", e);
                        if (e instanceof EIException && ((EIException)e).status == 1)
                        {
                            retry = true;
                            try
                            {
                                Thread.sleep(250L);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        else
                        {
                            Tool.printDebugMsg(e);
                            retry = false;
                            deleted = false;
                        }
                    }
                } while (retry);
                if (deleted)
                {
                    do
                    {
                        try
                        {
                            bat.device.updateBAT(bat, false);
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            break;
                        }
                    } while (bat.isCreatingOrDeleting());
                }
            }
            Tool.printDebugMsg("Delet bas For Async " + bas.getBASIdString());
            // When deleteBas is false, the BAS stays behind with its BATs removed.
            if (deleteBas)
            {
                try
                {
                    bas.delMe();
                } catch (Exception e) {
                    Tool.printDebugMsg("Del bas fail ", e);
                }
            }
        }
    }

    /**
     * The destination media is cleaned only when a remote device is given. The source media is
     * always cleaned.
     */
    public static void delAllBasBatForAsync(MainFrame frame, SMP smp, Device device)
    {
        long srcMediaId = smp.getSrcSMS().getAffLogicalMediaId();
        long dstMediaId = smp.getDestSMS().getAffLogicalMediaId();
        if (device != null) delAllBasBatForAsync(device, dstMediaId);
        delAllBasBatForAsync(smp.device, srcMediaId);
    }

    // Returns "LV" followed by one more than the highest number used in an "LV<n>" name
    public static String getAvailableVLVName(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        long maxNumber = -1L;
        for (SAS sas : (ArrayList<SAS>)realDevice.dataManager.getEIObjects(33))
        {
            String name = sas.getName();
            if (name != null && name.toLowerCase().startsWith("lv"))
            {
                try
                {
                    // Trailing spaces are trimmed before parsing. A name with leading spaces fails
                    // the prefix test above.
                    long number = Long.parseLong(name.trim().substring(2));
                    if (number > maxNumber) maxNumber = number;
                } catch (NumberFormatException e) {}
            }
        }
        // Returns an empty name instead of overflowing past Long.MAX_VALUE.
        if (maxNumber == Long.MAX_VALUE) return "";
        return "LV" + Long.toString(maxNumber + 1L);
    }

    public static boolean canCreateVV(MainFrame frame)
    {
        return canCreateVirtualLV(frame);
    }

    /**
     * Requires the new license type, dummyKeyType 2 and a positive first entry in the virtual
     * volume info.
     */
    public static boolean canCreateVirtualLV(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        if (!frame.getCurrentDevice().realDevice.isSupportNewLicenseType()) return false;
        int[] virtualVolumeInfo = realDevice.getVirtualVolumeInfo();
        if (realDevice.dummyKeyType == 2 && virtualVolumeInfo[0] > 0) return true;
        return false;
    }

    public static boolean canCreateSI(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        boolean canCreate = true;
        if (realDevice.dummyKeyType == 2 && realDevice.supportSnapshot && realDevice.getSnapshotProductLevel() > 0)
        {
            int[] snapshotInfo = realDevice.getSnapshotInfo();
            // Either value in snapshotInfo[1] blocks creation, as does a first entry of zero or
            // less.
            if (snapshotInfo[0] <= 0 || snapshotInfo[1] == 65535 || snapshotInfo[1] == 65534) canCreate = false;
        }
        else
        {
            canCreate = false;
        }
        return canCreate;
    }

    /**
     * The local checks apply only when device is the current device and remote is false. Otherwise
     * sync or async remote replication must be allowed on both devices.
     */
    public static boolean canCreateVC(MainFrame frame, Device device, boolean remote)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        if (realDevice.uid == device.uid && !remote)
        {
            int[] volCopyInfo = realDevice.getVolCopyInfo();
            if (!realDevice.isSupportNewLicenseType()) return false;
            if (realDevice.dummyKeyType == 2 && realDevice.isVolCopySupport() && volCopyInfo[1] != 65535
                    && volCopyInfo[1] != 65534)
                return true;
        }
        else if (canCreateSyncRemoteReplication(frame, device) || canCreateAsyncRemoteReplication(frame, device))
        {
            return true;
        }
        return false;
    }

    /**
     * The remote case needs sync replication only.
     */
    public static boolean canCreateSyncVM(MainFrame frame, Device device, boolean remote)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        if (realDevice.uid == device.uid && !remote)
        {
            int[] volCopyInfo = realDevice.getVolCopyInfo();
            if (!realDevice.isSupportNewLicenseType()) return false;
            if (realDevice.dummyKeyType == 2 && realDevice.isVolMirrorSupport() && volCopyInfo[1] != 65535
                    && volCopyInfo[1] != 65534)
                return true;
        }
        else if (canCreateSyncRemoteReplication(frame, device))
        {
            return true;
        }
        return false;
    }

    /**
     * The remote case needs async replication only.
     */
    public static boolean canCreateAsyncVM(MainFrame frame, Device device, boolean remote)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        if (realDevice.uid == device.uid && !remote)
        {
            if (!realDevice.isSupportNewLicenseType()) return false;
            int[] volCopyInfo = realDevice.getVolCopyInfo();
            if (realDevice.dummyKeyType == 2 && realDevice.isVolMirrorSupport() && volCopyInfo[1] != 65535
                    && volCopyInfo[1] != 65534)
                return true;
        }
        else if (canCreateAsyncRemoteReplication(frame, device))
        {
            return true;
        }
        return false;
    }

    /**
     * Both the current device and the other device must allow it.
     */
    private static boolean canCreateSyncRemoteReplication(MainFrame frame, Device device)
    {
        return canCreateSyncRemoteReplication(frame.getCurrentDevice().realDevice)
                && canCreateSyncRemoteReplication(device);
    }

    public static boolean canCreateSyncRemoteReplication(Device device)
    {
        if (!device.isSupportNewLicenseType()) return false;
        int[] remoteReplicationInfo = device.getRemoteReplicationInfo();
        boolean canCreate = true;
        // Every condition must hold. Either value in remoteReplicationInfo[1] blocks creation.
        if (device.dummyKeyType != 2 || !device.isRemoteSyncSupport() || !device.supportMediaExtentAccess
                || remoteReplicationInfo[1] == 65535 || remoteReplicationInfo[1] == 65534)
            canCreate = false;
        return canCreate;
    }

    private static boolean canCreateAsyncRemoteReplication(MainFrame frame, Device device)
    {
        return canCreateAsyncRemoteReplication(frame.getCurrentDevice().realDevice)
                && canCreateAsyncRemoteReplication(device);
    }
}
