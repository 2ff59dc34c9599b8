package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.dataServiceCode;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

import ndmp.data.Schedule;
import veltevan.MainFrame;
import tool.Tool;

public class ToolLib {
    /**
     * Creates a BAS in aDstSC and a BAT of aVVSize inside it, then sets the minimum size and the
     * comment. Returns the BAT, or null if the size exceeds the licensed maximum or the BAT could
     * not be created. Errors show as dialogs only when aIsCmdByLine is true; otherwise they
     * surface only as null.
     */
    public static BAT createVV(MainFrame aUI, Device aDevice, SAS aDstSC, long aVVSize, long aMinVVSize, String aVVName, String aComment, boolean aIsCmdByLine, boolean preallocate) throws AgentException, EIException {
        int type = 0;
        int tmpCreateBASCounts = 1;
        boolean doIncVong = false;
        boolean doIncBVong = false;
        BAS[] tmpBASs = new BAS[2];
        BAT[] tmpBATs = new BAT[2];
        for (int i = 0; i < tmpCreateBASCounts; i++) {
            try {
                tmpBASs[i] = aDevice.createAndGetBAS(aDstSC.getSASUid(), type, 0, 9, aDevice.getMaxBATPerBAS());
                if (aIsCmdByLine) {
                    aUI.showProgressMessage(aUI.getProperty("message_createVV"), 50);
                }
                // Polls once a second until the BAS leaves create/delete state 0.
                while (tmpBASs[i].getCreateDeletState() == 0) {
                    Thread.sleep(1000);
                    aDevice.updateBAS(tmpBASs[i], doIncBVong);
                }
                // A failed pre-allocation setting is only logged, and creation goes on.
                try {
                    tmpBASs[i].setPreallocate(preallocate);
                } catch (Exception e) {
                    Tool.printDebugMsg("bas " + (tmpBASs[i].getBASIdString() + " set pre-alloc failed "), e);
                }
                if (i == 0) {
                    tmpBASs[i].setAttribute(dataServiceCode.virtualObjAttribute[4], aDstSC.getSASIdString());
                } else if (i == 1) {
                    tmpBASs[i].setAttribute(dataServiceCode.virtualObjAttribute[23], tmpBATs[0].getBATIdString());
                }
            } catch (Exception ex) {
                if (aIsCmdByLine) {
                    aUI.getProgressMessage().setVisible(false);
                }
                // status 1: the device is busy with another operation
                if (ex instanceof EIException && ((EIException) ex).status == 1) {
                    if (aIsCmdByLine) {
                        JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    if (aIsCmdByLine) {
                        JOptionPane.showMessageDialog(aUI, aUI.getProperty("installationWizard_msg_createLDFail"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    }
                    if (tmpBASs == null) {
                        return null;
                    }
                }
            }
            if (i == 0) {
                try {
                    // The licensed maximum is only known once the BAS exists, so an oversize
                    // request must remove that BAS again before returning null.
                    long aLicVvMaxSize = aDevice.getBATMaxSize(tmpBASs[i].getBASUid(), 0L);
                    if (aLicVvMaxSize < aVVSize) {
                        if (aIsCmdByLine) {
                            JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_VVSizeTooLarge").replaceAll("#AVAILABLE#", Tool.getSizeUnitString(aLicVvMaxSize)), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                        }
                        // The BAS is removed only while no BAT belongs to it.
                        if (tmpBASs[i].getBelongBAT().size() == 0) {
                            // retry the delete while the device reports an operation in progress
                            boolean tmpNeedRetry = false;
                            do {
                                tmpNeedRetry = false;
                                try {
                                    tmpBASs[i].delMe();
                                } catch (EIException exx) {
                                    exx.printStackTrace();
                                    if (exx.status == 1) {
                                        tmpNeedRetry = true;
                                        Thread.sleep(250L);
                                    } else {
                                        throw exx;
                                    }
                                }
                            } while (tmpNeedRetry);
                        }
                        return null;
                    }
                } catch (Exception e) {
                }
            }
            try {
                if (i == 0) {
                    tmpBATs[i] = aDevice.createAndGetBAT(tmpBASs[i].getBASUid(), 0, aVVSize, aVVName);
                    if (aIsCmdByLine) {
                        aUI.showProgressMessage(aUI.getProperty("message_createVV"), 85);
                    }
                } else if (i == 1) {
                    tmpBATs[i] = aDevice.createAndGetBAT(tmpBASs[i].getBASUid(), 0, aDevice.getVVContainerReqSize(tmpBATs[0]), "");
                }
                while (tmpBATs[i].isCreatingOrDeleting()) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    aDevice.updateBAT(tmpBATs[i], doIncVong);
                }
                // The last argument is tmpCreateBASCounts - 1 - i. With one BAS and i = 0 it is 1
                // - 1 - 0 = 0, the same value createSMS passes.
                aDevice.setBASActive(tmpBASs[i].getSASUid(), tmpBASs[i].getBASUid(), 0, tmpCreateBASCounts - 1 - i);
                if (i == 0) {
                    tmpBATs[i].setAttribute(dataServiceCode.virtualObjAttribute[6], aDstSC.getSASIdString());
                    // The partition index is one past the SAS's current maximum, e.g. a maximum of
                    // 3 stores "4".
                    tmpBATs[i].setAttribute(dataServiceCode.EonstorDSAttribute.VLvPartitionIndex.getAttributeKey(), String.valueOf(aDstSC.getCurrentMaxPartitionAttribute() + 1));
                }
                if (aIsCmdByLine) {
                    aUI.showProgressMessage(aUI.getProperty("message_createVV"), 90);
                }
            } catch (Exception ex) {
                if (ex instanceof EIException && ((EIException) ex).status == 1) {
                    if (aIsCmdByLine) {
                        JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    }
                } else if (aIsCmdByLine) {
                    JOptionPane.showMessageDialog(aUI, aUI.getProperty("installationWizard_msg_createLDFail"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // createSSOfSI runs only when the BAT exists.
        if (tmpBATs[0] != null) {
            createSSOfSI(aUI, aDstSC.device, aDstSC, tmpBATs[0]);
        }
        if (aIsCmdByLine) {
            aUI.showProgressMessage(aUI.getProperty("message_createVV"), 95);
        }
        try {
            // Any failure here, including a BAS that was never created, is reported and not
            // rethrown, so the method still reaches its return.
            tmpBASs[0].setMinVirtualVolumeSize(aMinVVSize, tmpBATs[0]);
            if (aIsCmdByLine) {
                aUI.showProgressMessage(aUI.getProperty("message_createVV"), 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (aIsCmdByLine) {
                JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_setMinVirtualVolSizeFail"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        if (tmpBATs[0] != null) {
            try {
                tmpBATs[0].setComment(aComment);
                if (aIsCmdByLine) {
                    aUI.showProgressMessage(aUI.getProperty("message_createVV"), 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (aIsCmdByLine) {
                    JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_setVirtualVolDescFail"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // Fixed two-second pause before returning; an interrupt is ignored.
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        return tmpBATs[0];
    }

    public static SMS getSMSByMediaID(Device aDevice, long aTgtMediaID) {
        SMS sms = aDevice.getSMSByBATUid(aTgtMediaID);
        return sms;
    }

    /**
     * Returns the first schedule whose uid equals the last element of scheduleName parsed as a
     * long, or null. The parse happens per schedule, so an empty list returns null. Otherwise a
     * non-numeric last element throws NumberFormatException.
     */
    public static Schedule getSchedule(ArrayList agentSchedules, String[] scheduleName) {
        Schedule tmpSchedule = null;
        for (Iterator it = agentSchedules.iterator(); it.hasNext(); ) {
            Schedule schedule = (Schedule) it.next();
            if (schedule.uid == Long.valueOf(scheduleName[scheduleName.length - 1]).longValue()) {
                tmpSchedule = (Schedule) schedule;
                break;
            }
        }
        return tmpSchedule;
    }

    /**
     * Makes sure aBAT has an SMS. When aBAT has no container BAT, it first creates the container
     * BAS, BAT and SAS. Returns the SMS uid, or the code of the step that failed: -1 BAS, -2 BAT,
     * -3 SAS, -4 SMS. Status 1 shows a busy dialog and carries on instead of returning.
     */
    public static long createSMS(MainFrame aUI, BAT aBAT) {
        int tmpBASDecideType = 0;
        int tmpBASExactlyRound = 9;
        BAT aSVVBAT = aBAT.getBelongBATForCreateSAS();
        Tool.printDebugMsg("bat for create sas " + aSVVBAT);
        Device device = aBAT.device;
        if (aSVVBAT == null) {
            Tool.printDebugMsg("BATs " + new ArrayList(device.dataManager.getEIObjects(23)));
        }
        SMS newlyCreateSMS = null;
        BAS aDstBAS = null;
        // An existing SAS is reused only together with an existing container BAT. Otherwise it
        // stays null so one is created below.
        SAS aDstSC = aSVVBAT == null ? null : aBAT.getBelongSAS();
        BAT newBAT = aSVVBAT;
        if (aSVVBAT == null) {
            try {
                Tool.printDebugMsg("Create BAS ");
                aDstBAS = device.createAndGetBAS(aBAT.getSASUid(), tmpBASDecideType, 0, tmpBASExactlyRound, device
                        .getMaxBATPerBAS());
                Tool.printDebugMsg("Polling create BAS for VV , bas " + aDstBAS);
                while (aDstBAS.getCreateDeletState() == 0) {
                    Thread.sleep(1000);
                    device.updateBAS(aDstBAS, false);
                    Tool.printDebugMsg("Polling create BAS for VV , bas " + aDstBAS);
                }
                aDstBAS.setAttribute(dataServiceCode.virtualObjAttribute[23], aBAT.getBATIdString());
            } catch (Exception ex) {
                Tool.printDebugMsg("Create BAS fail ", ex);
                // The progress message is hidden unconditionally, so aUI must not be null here.
                aUI.getProgressMessage().setVisible(false);
                if (ex instanceof EIException) {
                    EIException eiEx = (EIException) ex;
                    if (eiEx.status == 1) {
                        JOptionPane
                                .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), 0);
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
            try {
                aDstBAS.setPreallocate(false);
            } catch (Exception e) {
                Tool.printDebugMsg("bas " + (aDstBAS.getBASIdString() + " set pre-alloc failed "), e);
            }
            Tool.printDebugMsg("Create BAT ");
            Tool.printDebugMsg("Create BAT, bas " + aDstBAS.getBASIdString());
            long aBATSize = device.getVVContainerReqSize(aBAT);
            try {
                newBAT = device.createAndGetBAT(aDstBAS.getBASUid(), 0, aBATSize, "");
                Tool.printDebugMsg("VV operation status " + newBAT);
                while (newBAT.isCreatingOrDeleting()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device.updateBAT(newBAT, false);
                    Tool.printDebugMsg("VV operation status " + newBAT);
                }
                device.setBASActive(aDstBAS.getSASUid(), aDstBAS.getBASUid(), 0, 0);
            } catch (Exception ex) {
                Tool.printDebugMsg("Create BAT fail ", ex);
                if (ex instanceof EIException) {
                    EIException eiEx = (EIException) ex;
                    if (eiEx.status == 1) {
                        JOptionPane
                                .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"),
                                        JOptionPane.ERROR_MESSAGE);
                    } else {
                        return -2;
                    }
                } else {
                    return -2;
                }
            }
        }
        try {
            if (newBAT != null) {
                Tool.printDebugMsg("belongBAT.getSASUid() " + Long.toHexString(newBAT.getSASUid()) + ", belongBAT.getBASUid() " + Long
                        .toHexString(newBAT.getBASUid()) + ", belongBAT.getBATUid() " + Long.toHexString(newBAT.getBATUid()));
                Tool.printDebugMsg("belong SAS (SC for Pair) " + aDstSC);
                Tool.printDebugMsg(
                        "vv " + aBAT.getBATIdString() + ", size " + aBAT.getSize() + ", bat " + newBAT.getBATIdString() + ", size " + newBAT
                                .getSize());
                if (aDstSC == null) {
                    aDstSC = createSCByVV(device, 0, newBAT.getSASUid(), newBAT.getBASUid(), 0, newBAT.getSize(), "");
                    Tool.printDebugMsg("Create Src SAS OK " + aDstSC);
                }
            }
        } catch (Exception ex) {
            Tool.printDebugMsg("Create SAS fail ", ex);
            if (ex instanceof EIException) {
                EIException eiEx = (EIException) ex;
                if (eiEx.status != 1) {
                    return -3;
                }
                JOptionPane
                        .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), 0);
            } else {
                return -3;
            }
        }
        try {
            // An SMS already bound to aBAT is reused rather than created twice.
            if ((newlyCreateSMS = device.getSMSByBATUid(aBAT.getBATUid())) == null) {
                newlyCreateSMS = device.createAndGetSMS(aDstSC.getSASUid(), aBAT.getBATUid(), 0, 0, 0);
                while (newlyCreateSMS.getCreateDeletState() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device.refreshEIObjectData(newlyCreateSMS);
                    Tool.printDebugMsg("Polling SMS " + newlyCreateSMS + ", " + "CreateDeletState " + newlyCreateSMS.getCreateDeletState());
                }
            }
        } catch (Exception ex) {
            Tool.printDebugMsg("Create SMS fail ", ex);
            if (ex instanceof EIException) {
                EIException eiEx = (EIException) ex;
                if (eiEx.status == 1) {
                    JOptionPane
                            .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"),
                                    JOptionPane.ERROR_MESSAGE);
                } else {
                    return -4;
                }
            } else {
                return -4;
            }
        }
        try {
            // Reloads the device's SMS list before the lookup below. A reload failure is only
            // logged, and the lookup then decides the result.
            device.initAllSMS();
        } catch (Exception e1) {
            Tool.printDebugMsg("initAllSMS failed ", e1);
        }
        if (device.getSMSObject(newlyCreateSMS.getSMSUid()) == null) {
            Tool.printDebugMsg("Create SMS fail and not found sms ");
            return -4;
        }
        return newlyCreateSMS.getSMSUid();
    }

    /**
     * The device uid and BAS uid are read before the delete, so the notification can carry them
     * after the BAT is gone. Retries without limit every 250 ms while the status is 1; any other
     * EIException propagates.
     */
    public static void delBATProcess(MainFrame aUI, BAT aSrcBAT) throws AgentException, EIException {
        int deviceUid = aSrcBAT.device.uid;
        long bvObjSrcUid = aSrcBAT.getBASUid();
        // retry the delete while the device reports an operation in progress
        boolean needRetry = false;
        do {
            needRetry = false;
            try {
                aSrcBAT.delMe();
            } catch (EIException exx) {
                if (exx.status == 1) {
                    needRetry = true;
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    throw exx;
                }
            }
        } while (needRetry);
        // Any exception while refreshing ends the wait. The refresh comes before the check, so the
        // state is read at least once.
        do {
            try {
                aSrcBAT.device.updateBAT(aSrcBAT, false);
                Thread.sleep(250L);
            } catch (Exception e) {
                break;
            }
        } while (aSrcBAT.isCreatingOrDeleting());
        // Notification failures are only logged. BAT deletions send 18 with the BAS uid, BAS
        // deletions 17 with the SAS uid, SMP deletions 34 with the source SMS uid.
        try {
            aUI.notifyOperation(114L, 10L, deviceUid, 162L, 18L, bvObjSrcUid, 0L, 0L);
        } catch (Exception ex) {
            Tool.printDebugMsg("notification exception ", ex);
        }
    }

    /**
     * Same retry as delBATProcess, but returns as soon as the delete is accepted, without waiting
     * for it to finish.
     */
    public static void delBASProcess(MainFrame aUI, BAS aSrcBAS) throws EIException, AgentException {
        int deviceUid = aSrcBAS.device.uid;
        long bvObjSrcUid = aSrcBAS.getSASUid();
        // retry the delete while the device reports an operation in progress
        boolean needRetry = false;
        do {
            needRetry = false;
            try {
                aSrcBAS.delMe();
            } catch (EIException exx) {
                if (exx.status == 1) {
                    needRetry = true;
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    throw exx;
                }
            }
        } while (needRetry);
        try {
            aUI.notifyOperation(114L, 10L, deviceUid, 162L, 17L, bvObjSrcUid, 0L, 0L);
        } catch (Exception ex) {
            Tool.printDebugMsg("notifycation exception ", ex);
        }
    }

    /**
     * The delete is not retried and its exceptions propagate. The device uid comes from the UI's
     * current device, not from aSMP.
     */
    public static void delSMPProcess(MainFrame aUI, SMP aSMP) throws AgentException, EIException {
        int deviceUid = aUI.getCurrentDevice().realDevice.uid;
        long objectUidShowInListPane = aSMP.getSrcSMSUid();
        aSMP.delMe();
        do {
            try {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                aSMP.device.updateSMP(aSMP, false);
                // Stops at 100 percent, at op status 1 or 2, on any refresh exception, or once no
                // operation is in progress.
                if (aSMP.getCompletePercentage() == 100 || aSMP.getOpStatus() == 1 || aSMP.getOpStatus() == 2) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        } while (aSMP.isOpInProgress());
        try {
            aUI.notifyOperation(114L, 10L, deviceUid, 162L, 34L, objectUidShowInListPane, 0L, 0L);
        } catch (Exception ex) {
            Tool.printDebugMsg("Exception ex ", ex);
        }
    }

    /**
     * Removes a VV and everything attached to it, in dependency order. First go the SMSs, BATs and
     * BASs of the SAS it belongs to, then that SAS. Next come the VV's pairs and SMSs, then its
     * BATs and BASs, then the VV itself, then its own BAS and finally its schedules. The first
     * exception stops the removal and returns false, and steps already done stay done. Dialogs
     * appear only when aIsCmdByLine is true.
     */
    public static boolean deleteVV(MainFrame aUI, BAT aVV, boolean aIsCmdByLine) {
        if (aVV == null) {
            return false;
        }
        MainFrame ui = aUI;
        BAT vv = aVV;
        SAS aSC = vv.getOwnSAS();
        aSC.getBelongMediaExtent();
        boolean isFinalVV = aSC != null && aSC.getBelongVirtualVol().size() == 1;
        ArrayList smsOfVV = vv.getSMSList();
        ArrayList tgtSnaps = vv.getVolPairs();
        boolean isInbandRemoval = vv.device.getAgent().inband;
        BAS vvObj = vv.getOwnBAS();
        SAS vvSC = vv.getBelongSAS();
        BAT vvMedia = vv.getBelongBATForCreateSAS();
        BAS vvContainer = vv.getBelongBASForCreateSAS();
        // Schedules are collected before anything is deleted, because the lookup walks the VV's
        // BASs, which are removed below.
        ArrayList schedules = getVVSchedule(ui, vv.getBATUid());
        try {
            if (vvSC != null && vvSC.getBelongSMS().size() != 0) {
                ArrayList vvIgnoreSMSs = vvSC.getBelongSMS();
                for (Iterator<SMS> itvv = vvIgnoreSMSs.iterator(); itvv.hasNext(); ) {
                    SMS vvSMS = itvv.next();
                    vvSMS.delMe();
                }
            }
            if (vvSC != null && vvSC.getBelongBAT().size() != 0) {
                ArrayList vvbats = vvSC.getBelongBAT();
                for (Iterator<BAT> itvv = vvbats.iterator(); itvv.hasNext(); ) {
                    BAT bat = itvv.next();
                    delBATProcess(aUI, bat);
                }
            }
            if (vvSC != null && vvSC.getBelongBAS().size() != 0) {
                ArrayList vvBASs = vvSC.getBelongBAS();
                for (Iterator<BAS> itvv = vvBASs.iterator(); itvv.hasNext(); ) {
                    BAS vvBAS = itvv.next();
                    delBASProcess(ui, vvBAS);
                }
            }
            if (vvSC != null) {
                vvSC.delMe();
            }
            // A failing pair or SMS here is only printed, so the rest of the list is still tried.
            for (Iterator itVv = tgtSnaps.iterator(); itVv.hasNext(); ) {
                SMP targetSnap = (SMP) itVv.next();
                try {
                    delSMPProcess(aUI, targetSnap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (Iterator itVv = smsOfVV.iterator(); itVv.hasNext(); ) {
                SMS sms = (SMS) itVv.next();
                try {
                    sms.delMe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ArrayList<BAS> vvBASs = vv.getBelongBASsForVV();
            ArrayList<SMS> vvSMSs = vv.getBelongSMSsForVV();
            ArrayList<BAT> vvBATs = vv.getBelongBATs();
            if (vvMedia != null) {
                vvBATs.add(vvMedia);
            }
            for (Iterator<BAT> itvv = vvBATs.iterator(); itvv.hasNext(); ) {
                BAT bat = itvv.next();
                delBATProcess(aUI, bat);
            }
            if (vvContainer != null) {
                vvBASs.add(vvContainer);
            }
            for (Iterator<BAS> itvv = vvBASs.iterator(); itvv.hasNext(); ) {
                BAS bas = itvv.next();
                delBASProcess(ui, bas);
            }
            // Unlike the loop above, an SMS failure here aborts the whole removal.
            for (Iterator<SMS> itvv = vvSMSs.iterator(); itvv.hasNext(); ) {
                SMS sms = itvv.next();
                try {
                    sms.delMe();
                } catch (AgentException exx) {
                    throw exx;
                } catch (EIException exx) {
                    throw exx;
                }
            }
            // retry the delete while the device reports an operation in progress
            boolean needRetry = false;
            do {
                needRetry = false;
                try {
                    vv.delMe();
                } catch (EIException exx) {
                    exx.printStackTrace();
                    if (exx.status == 1) {
                        needRetry = true;
                        Thread.sleep(250L);
                    } else {
                        throw exx;
                    }
                }
            } while (needRetry);
            // Waits until the VV is no longer creating or deleting. Any exception during the
            // refresh ends the wait instead of failing the removal.
            do {
                try {
                    vv.device.updateBAT(vv, false);
                    Thread.sleep(250L);
                    if (aIsCmdByLine) {
                        ui.showProgressMessage(
                                ui.getProperty("message_deletingVVWithID").replaceAll("#VVID#",
                                        vv.getName().length() == 0 ? "" : "\"" + vv.getName() + "\""), vv.getCompletePercentage());
                    }
                } catch (Exception e) {
                    break;
                }
            } while (vv.isCreatingOrDeleting());
            // A failure here is only printed, since the VV itself is already gone.
            if (vvObj != null) {
                try {
                    vvObj.delMe();
                } catch (AgentException exx) {
                    exx.printStackTrace();
                } catch (EIException exx) {
                    exx.printStackTrace();
                }
            }
            // Schedule cleanup depends on the UI's current device being inband, not on vv.device.
            if (ui.getCurrentDevice().realDevice.getAgent().inband) {
                if (schedules.size() != 0) {
                    delSchedules(ui, schedules);
                    ui.scheduleAgentPane.refresh();
                }
            }
        } catch (Exception e1) {
            if (aIsCmdByLine) {
                JOptionPane.showMessageDialog(ui, ui.getProperty("message_deleteVVFailed"), ui.getProperty("message_title_error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the schedules whose target password refers to this VV. The list is empty if the VV
     * is not found, its agent is not inband, or it has no BASs. A non-numeric password throws
     * NumberFormatException.
     */
    public static ArrayList getVVSchedule(MainFrame aUI, long aVVUid) {
        ArrayList scheduleList = new ArrayList();
        BAT selectedVV = aUI.getCurrentDevice().realDevice.getBATObject(aVVUid);
        if (selectedVV != null) {
            if (selectedVV != null) {
                if (!selectedVV.device.getAgent().inband) {
                    return scheduleList;
                }
            }
            String[] scheduleNames = null;
            long vvWithPartUid = 0;
            if (selectedVV.getBelongBASs().size() == 0) {
                return scheduleList;
            }
            // The plain form is matched against the first belonging BAS, the "+" form against the
            // VV's own BAS; e.g. "7+123" matches only when the own BAS uid is 123.
            vvWithPartUid = ((BAS) selectedVV.getBelongBASs().get(0)).getBASUid();
            BAS tVVObj = selectedVV.getOwnBAS();
            // the schedule target password holds either a BAS uid or "<x>+<BAS uid>"
            for (Iterator it = aUI.getCurrentDevice().schedules.iterator(); it.hasNext(); ) {
                Schedule schedule = (Schedule) it.next();
                if (schedule.targetAuth.pwd.indexOf("+") == -1) {
                    if (Long.valueOf(schedule.targetAuth.pwd).longValue() == vvWithPartUid) {
                        scheduleList.add(schedule);
                    }
                } else {
                    scheduleNames = schedule.targetAuth.pwd.split("[+]");
                    if (scheduleNames != null && scheduleNames.length > 1 && tVVObj != null) {
                        if (Long.valueOf(scheduleNames[1]).longValue() == tVVObj.getBASUid()) {
                            scheduleList.add(schedule);
                        }
                    }
                }
            }
        }
        return scheduleList;
    }

    /**
     * Only the "+" form is considered, and its second field is compared with the SMP uid itself;
     * e.g. "7+42" matches SMP uid 42.
     */
    public static ArrayList getSMPSchedule(MainFrame aUI, long aSMPUid) {
        ArrayList scheduleList = new ArrayList();
        SMP selectedVV = aUI.getCurrentDevice().realDevice.getSMPObject(aSMPUid);
        if (selectedVV != null) {
            if (selectedVV != null) {
                if (!selectedVV.device.getAgent().inband) {
                    return scheduleList;
                }
            }
            String[] scheduleNames = null;
            long vvWithPartUid = 0;
            for (Iterator it = aUI.getCurrentDevice().schedules.iterator(); it.hasNext(); ) {
                Schedule schedule = (Schedule) it.next();
                if (schedule.targetAuth.pwd.indexOf("+") != -1) {
                    scheduleNames = schedule.targetAuth.pwd.split("[+]");
                    vvWithPartUid = Long.valueOf(scheduleNames[1]).longValue();
                    if (vvWithPartUid == aSMPUid) {
                        scheduleList.add(schedule);
                    }
                }
            }
        }
        return scheduleList;
    }
}
