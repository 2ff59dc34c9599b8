package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import veltevan.DummyDrive;
import veltevan.DummyLD;
import veltevan.MainFrame;
import tool.Tool;

public class ToolLib {

    /**
     * check if the device can create remote async replication
     */
    public static boolean canCreateAsyncRemoteReplication(Device dev)
    {
        // Requires the new license type, dummyKeyType 2, remote async support and media extent
        // access. getRemoteReplicationInfo must return at least two values, and a second value of
        // 65535 or 65534 rejects the device.
        if(!dev.isSupportNewLicenseType())
            return false;
        int array[] = dev.getRemoteReplicationInfo();
        if (dev.dummyKeyType != 2 ||
            !dev.isRemoteAsyncSupport() ||
            !dev.supportMediaExtentAccess ||
            array[1] == 65535 ||
            array[1] == 65534)
        {
            return false;
        }
        return true;
    }

    /**
     * check if a bat reach its limit of creating a snapshot image
     */
    public static boolean checkSICount(MainFrame mainframe, long batUid)
    {
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        // The loop runs over a copy of the returned collection.
        ArrayList batVec = new ArrayList(realDevice.dataManager.getEIObjects(0x17));
        BAT bat = realDevice.getBATObject(batUid);
        SAS sas = bat.getOwnSAS();
        int batCntPerBas = 0;
        int batCntPerSas = 0;
        int activeBatLimit = 0;
        int imageLimit = 0;
        int batLimitPerBas = realDevice.maxSnapshotCountPerVolume();
        int batLimitPerPool = realDevice.maxSnapshotCountPerPool();
        
        for(Iterator i = batVec.iterator(); i.hasNext();)
        {
            BAT bat2 = (BAT)i.next();
            BAT lv = bat2.getOwnVirtualVol();
            BAS bas2 = null;
            // Counts only virtual snapshots that are active or have an activation time above zero,
            // whose BAS is a virtual-snapshot BAS and whose virtual volume is the BAT being
            // checked.
            if(bat2.isVirtualSnapshot() && (bat2.isActive() || bat2.getActActualTime() > 0L) && (bas2 = bat2.getOwnBAS()) != null && bas2.isBASForVirtualSnapshot() && lv != null && lv.getBATUid() == batUid)
                batCntPerBas++;
            // Same filter, but counts every image in the pool (SAS) that owns the target BAT.
            if(bat2.isVirtualSnapshot() && (bat2.isActive() || bat2.getActActualTime() > 0L) && (bas2 = bat2.getOwnBAS()) != null && bas2.isBASForVirtualSnapshot() && bat != null && sas.getSASUid() == bat2.getSASUid())
            {
                Tool.printDebugMsg("si " + bat2);
                batCntPerSas++;
            }
            BAS bas1;
            if(activeBatLimit == 0 && lv != null && (bas1 = lv.getOwnBAS()) != null)
                activeBatLimit = bas1.getGlobalMaxActBATCount();
            if(imageLimit == 0)
                imageLimit = realDevice.getMaxSnapshotImagesInAPool();
        }

        // A count that has reached the limit blocks, because one more would pass it: with a limit
        // of 64 and 64 counted images, creation is refused. A limit of 1 skips the check. The pool
        // check runs first, so when both limits are reached only the pool message shows.
        if(batLimitPerPool != 1 && batCntPerSas >= batLimitPerPool)
        {
            JOptionPane.showMessageDialog(mainframe, mainframe.getProperty("message_BATActiveCntReachThePoolLimit"), mainframe.getProperty("message_title_error"), 0);
            return false;
        }
        if(batLimitPerBas != 1 && batCntPerBas >= batLimitPerBas)
        {
            JOptionPane.showMessageDialog(mainframe, mainframe.getProperty("message_BATActiveCntReachTheBASLimit"), mainframe.getProperty("message_title_error"), 0);
            return false;
        }
        return true;
    }

    /**
     * check if a bat reach the limit of volume copy
     */
    public static boolean checkVolCopyCount(MainFrame mainframe, long batUid, boolean remote)
    {
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        int batLimitPerBas = realDevice.maxVolCopyCountPerVolume();
        int batLimitPerPool = realDevice.maxVolCopyCountPerPool();
        int remoteAsyncLimitPerBas = realDevice.maxRemoteAsyncPairCountPerVolume();
        int remoteSyncLimitPerBas = realDevice.maxRemoteSyncPairCountPerVolume();
        int remoteAsyncLimitPerPool = realDevice.maxRemoteAsyncPairCountPerPool();
        int remoteSyncLimitPerPool = realDevice.maxRemoteSyncPairCountPerPool();
        BAT lv = null;
        BAT bat = realDevice.getBATObject(batUid);
        Tool.printDebugMsg("maxVCPerSrc " + batLimitPerBas + ", maxVCPerPool " + batLimitPerPool);
        ArrayList smpVec = new ArrayList(realDevice.dataManager.getEIObjects(0x20));
        int copyCntPerBas = 0;
        int copyCntPerSas = 0;
        int remoteCopyCntPerBas = 0;
        int remoteCopyCntPerSas = 0;
        int pairCntPerBas = 0;
        int pairCntPerSas = 0;
        
        for(Iterator i = smpVec.iterator(); i.hasNext();)
        {
            SMP smp = (SMP)i.next();
            // A nonzero destination subsystem uid marks a remote pair. The remote flag picks
            // whether only remote or only local pairs are counted.
            boolean isRemote = smp.getDstSMSSubsytemUid() != 0;
            if(smp.sourceSMS != null && smp.sourceSMS.getAffLogicalMediaId() == batUid)
            {
               if(remote)
               {
                  // A pair counts as a volume copy if flagged as one, if its virtual pair
                  // attribute starts with "VolCopy", or if it has a volume copy schedule.
                  if(isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                      remoteCopyCntPerBas++;
               }
               else
               {
                  if(!isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                      copyCntPerBas++;
               }
               pairCntPerBas++;
           }
           // Pool counting skips pairs whose source BAT is unknown or sits in another SAS. A pair
           // sourced from batUid itself falls through and is counted for both volume and pool.
           if(bat == null || smp.sourceSMS == null || (lv = realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId())) == null || lv.getSASUid() != bat.getSASUid())
               continue;
           if(remote)
           {
               if(isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                   remoteCopyCntPerSas++;
           }
           else
           {
               if(!isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                   copyCntPerSas++;
           }
           pairCntPerSas++;
        }
        boolean perBas;
        boolean perPool;
        perBas = perPool = false;
        int remoteLimitPerBas;
        int remoteLimitPerPool;
        if(remote)
        {
            // the larger of the async and sync pair limits applies
            if(remoteAsyncLimitPerBas != 0 && remoteSyncLimitPerBas != 0)
            {
                // A zero async or sync limit skips this check. With async 32 and sync 16 the limit
                // is 32.
                remoteLimitPerBas = remoteAsyncLimitPerBas >  remoteSyncLimitPerBas?  remoteAsyncLimitPerBas :  remoteSyncLimitPerBas;
                if(remoteCopyCntPerBas >= remoteLimitPerBas)
                    perBas = true;
            }
            if(remoteAsyncLimitPerPool != 0 && remoteSyncLimitPerPool != 0)
            {
                remoteLimitPerPool = remoteAsyncLimitPerPool >  remoteSyncLimitPerPool?  remoteAsyncLimitPerPool :  remoteSyncLimitPerPool;
                if(remoteCopyCntPerSas >= remoteLimitPerPool)
                    perPool = true;
            }
        } else
        {
        if(batLimitPerBas != 0 && copyCntPerBas >= batLimitPerBas)
           perBas = true;
        if(batLimitPerPool != 0 && copyCntPerSas >= batLimitPerPool)
           perPool = true;
        }
        if(perBas || perPool)
        {
            // When both limits are reached, the per-volume message is shown. Message type 0 is an
            // error dialog.
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfVolCopy") : mainframe.getProperty("message_exceedLimitOfVolCopyPerPool"), mainframe.getProperty("message_title_error"), 0);
            return false;
        } else
            return true;
    }

    /**
     * check if a bat reach the limit of sync volume mirror
     */
    public static boolean checkSyncCount(MainFrame mainframe, long batUid, boolean remote)
    {
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        int maxSyncPerSrc = realDevice.maxVolMirrorCountPerVolume();
        int maxSyncPerPool = realDevice.maxVolMirrorCountPerPool();
        int remoteMaxSyncPerSrc = realDevice.maxRemoteSyncPairCountPerVolume();
        int remoteMaxSyncPerPool = realDevice.maxRemoteSyncPairCountPerPool();
        BAT srcBat = null;
        int pairCntPerBas = 0;
        int pairCntPerSas = 0;
        BAT bat = realDevice.getBATObject(batUid);
        Tool.printDebugMsg("maxSyncPerSrc " + maxSyncPerSrc + ", maxSyncPerPool " + maxSyncPerPool);
        ArrayList smpVec = new ArrayList(realDevice.dataManager.getEIObjects(0x20));
        int syncCntPerBas = 0;
        int syncCntPerSas = 0;
        int remoteSyncCntPerBas = 0;
        int remoteSyncCntPerSas = 0;
        
        for(Iterator i = smpVec.iterator(); i.hasNext();)
        {
            SMP smp = (SMP)i.next();
            boolean isRemote = smp.getDstSMSSubsytemUid() != 0;
            if(smp.sourceSMS != null && smp.sourceSMS.getAffLogicalMediaId() == batUid)
            {
               if(remote)
              {
                 // Only mirrors that are not async pairs count toward the sync limit.
                 if(isRemote && smp.isVolumeMirror() && !smp.isAsyncVolPair())
                      remoteSyncCntPerBas++;
               }
              else
              {
                 if(!isRemote && smp.isVolumeMirror() && !smp.isAsyncVolPair())
                      syncCntPerBas++;
              }
               pairCntPerBas++;
            }
            if(bat == null || smp.sourceSMS == null || (srcBat = realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId())) == null || srcBat.getSASUid() != bat.getSASUid())
                continue;
            if(remote)
            {
                if(isRemote && smp.isVolumeMirror() && !smp.isAsyncVolPair())
                    remoteSyncCntPerSas++;
           }
           else
           {
                if(!isRemote && smp.isVolumeMirror() && !smp.isAsyncVolPair())
                    syncCntPerSas++;
            }
            pairCntPerSas++;
        }
        boolean perBas;
        boolean perPool;
        perBas = perPool = false;
        if(remote)
        {
            if(remoteMaxSyncPerSrc != 0 && remoteSyncCntPerBas >= remoteMaxSyncPerSrc)
                perBas = true;
            if(remoteMaxSyncPerPool != 0 && remoteSyncCntPerSas >= remoteMaxSyncPerPool)
                perPool = true;
       }
       else
       {
            if(maxSyncPerPool != 0 && syncCntPerSas >= maxSyncPerPool)
                perPool = true;
            if(maxSyncPerSrc != 0 && syncCntPerBas >= maxSyncPerSrc)
                perBas = true;
        }
        if(perBas || perPool)
        {
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfVolMirror") : mainframe.getProperty("message_exceedLimitOfVolMirrorPerPool"), mainframe.getProperty("message_title_error"), 0);
            return false;
        } else
            return true;
    }

    /**
     * check if a bat reach the limit of async volume mirror
     */
    public static boolean checkAsyncCount(MainFrame mainframe, long batUid, boolean remote)
    {
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        int maxSyncPerSrc = realDevice.maxVolMirrorCountPerVolume();
        int maxSyncPerPool = realDevice.maxVolMirrorCountPerPool();
        int remoteMaxAsyncPerSrc = realDevice.maxRemoteAsyncPairCountPerVolume();
        int remoteMaxAsyncPerPool = realDevice.maxRemoteAsyncPairCountPerPool();
        BAT srcBat = null;
        int pairCntPerBas = 0;
        int pairCntPerSas = 0;
        BAT bat = realDevice.getBATObject(batUid);
        Tool.printDebugMsg("maxSyncPerSrc " + maxSyncPerSrc + ", maxSyncPerPool " + maxSyncPerPool);
        ArrayList smpVec = new ArrayList(realDevice.dataManager.getEIObjects(0x20));
        int asyncCntPerBas = 0;
        int asyncCntPerSas = 0;
        int remoteAsyncCntPerBas = 0;
        int remoteAsyncCntPerSas = 0;
        
        for(Iterator i = smpVec.iterator(); i.hasNext();)
        {
            SMP smp = (SMP)i.next();
            boolean isRemote = smp.getDstSMSSubsytemUid() != 0;
            if(smp.sourceSMS != null && smp.sourceSMS.getAffLogicalMediaId() == batUid)
            {
               if(remote)
              {
                 if(isRemote && smp.isAsyncVolPair())
                      remoteAsyncCntPerBas++;
               }
              else
              {
                 if(!isRemote && smp.isAsyncVolPair())
                      asyncCntPerBas++;
              }
               pairCntPerBas++;
            }
            if(bat == null || smp.sourceSMS == null || (srcBat = realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId())) == null || srcBat.getSASUid() != bat.getSASUid())
                continue;
            if(remote)
            {
                if(isRemote && smp.isAsyncVolPair())
                    remoteAsyncCntPerSas++;
           }
           else
           {
                if(!isRemote && smp.isAsyncVolPair())
                    asyncCntPerSas++;
            }
            pairCntPerSas++;
        }
        boolean perBas;
        boolean perPool;
        perBas = perPool = false;
        if(remote)
        {
            if(remoteMaxAsyncPerSrc != 0 && remoteAsyncCntPerBas >= remoteMaxAsyncPerSrc)
                perBas = true;
            if(remoteMaxAsyncPerPool != 0 && remoteAsyncCntPerSas >= remoteMaxAsyncPerPool)
                perPool = true;
       }
       else
       {
            // Local async pairs are held to the same per-volume and per-pool mirror limits as
            // local sync pairs; only the remote branch uses separate async limits.
            if(maxSyncPerPool != 0 && asyncCntPerSas >= maxSyncPerPool)
                perPool = true;
            if(maxSyncPerSrc != 0 && asyncCntPerBas >= maxSyncPerSrc)
                perBas = true;
        }
        if(perBas || perPool)
        {
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfAsyncVolMirror") : mainframe.getProperty("message_exceedLimitOfAsyncVolMirrorPerPool"), mainframe.getProperty("message_title_error"), 0);
            return false;
        } else
            return true;
    }

    // Creates a virtual LV (pool) on the smallest of the given logical drives and
    // expands it with a partition of the same size on each of the other drives.
    public static SAS createVirtualLV(MainFrame mainframe, ArrayList<LogicalDrive> lds, String name, boolean checkProgress)
    {
        DummyLD     ldObj         = null;
        LogicalDrive    ld        = null;
        long        minimunSize   = Long.MAX_VALUE;     //the size of the minimum element of the input LD
        int         seq           = -1;               //ordinal of the minimum, 0,1,2...
        int         i             = 0;
        SAS         sas           = null;

        try
    {
            if (lds.size() == 0)
                 return null;
            if (checkProgress)
            {
               // The step is 100 divided by the drive count in integer arithmetic: 4 drives give
               // 25, and more than 100 drives give 0.
               mainframe.showProgressMessage(mainframe.getProperty("configCreateLvPanel_Msg_Creating"), (100 / lds.size()));
            }

            //=====get the position of the minumum=====================================
            for (i = 0 ; i < lds.size() ; i++)
            {
                ld = (LogicalDrive)(lds.get(i));
                mergeUnusedLDPartition(mainframe, ld);
                // Strict less-than keeps the first drive when several share the smallest size.
                if (ld.getSize() < minimunSize)
                {
                    seq = i;
                    minimunSize = ld.getSize();
                }
            }
            //=====make the minimum <LogicalDrive> to <SAS>=============================
            if ((sas = createPool((LogicalDrive)lds.get(seq), name)) == null)
                   return null;
            // This removes the base drive from the caller's list, so the caller's list holds only
            // the drives used to expand the pool.
            lds.remove(seq);
            //=====handle the remaind <LogicalDrive>s===================================
            // split larger LDs so that their first partition has the pool's size
            for (Iterator it = lds.iterator(); it.hasNext();)
            {
                ld = (LogicalDrive)(it.next());
                mergeUnusedLDPartition(mainframe, ld);
                 // A drive larger than the pool's base is split so partition 0 matches it: with a
                 // base of 100 and a drive of 250, partition 0 gets 100 and the remaining 150
                 // stays a separate partition. Equal drives are used whole.
                 if (ld.getSize() > minimunSize)
                {
                    ldObj = mainframe.getCurrentDevice().getLd(ld.getLogicalDriveID());
                    ldObj.splitPartition(0, minimunSize);
                    ldObj.mapping(true);
                }
            }
            if (checkProgress)
            {
                mainframe.showProgressMessage(null, 100);
            }
            //=====expand the pool with the first partition of the remaining LDs=======
            ArrayList partitionIndexs = new ArrayList(); //array of index of partition that is being expand.
            // Every remaining drive is added through its partition 0.
            for (i = 0; i < lds.size(); i++)
                partitionIndexs.add(new Integer(0));

            expandPool(sas, lds, partitionIndexs);
            return sas;

        } catch (Exception e)
    {
            // Any exception returns null, even if the pool was already created.
            e.printStackTrace();
            return null;
        }
    }



    /**
    * Merge unused partitions of L.D into one partition.
    * return: true if success
    **/
    public static boolean mergeUnusedLDPartition(MainFrame mainframe, LogicalDrive ld)
    {
           Device       dev           = ld.device;
           DummyLD      ldObj         = null;
           int          firstFreePartition = 0;

           //Get DummyLD to merge ld partition
           if ((ldObj = mainframe.getCurrentDevice().getLd(ld.getLogicalDriveID())) == null)
               return false;

           //find the partition after the last SAS partition
           for (int i = 0; i < ld.getPartitionCount(); i++)
               if (dev.isSASPartition(ld.getLogicalDriveID(), i))
                   firstFreePartition = i + 1;
           try
           {
                 // Counts down from the last partition to the one after firstFreePartition. With
                 // SAS partitions at 0 and 1 among 5, firstFreePartition is 2, and partitions 4
                 // and 3 are merged. With no SAS partition, everything above 0 is merged.
                 for (int i = ld.getPartitionCount() - 1; i > firstFreePartition; i--)
                      ldObj.mergePartition(i);
                 ldObj.update();
                 // Returns false only when no DummyLD exists for the drive or a merge or update
                 // throws.
                 return true;
           } catch (Exception e)
           {
             e.printStackTrace();
             return false;
           }
    }
    
    public static SAS createPool(LogicalDrive ld, String name)
    {
        SAS sas = null;
        try
        {
             if (ld ==null)
                return null;
             //make sure if LD is ready (not initializing)
             Device device = ld.device;
             // Offline initialisation gets a budget of 18000, less 1000 per one-second poll, and
             // the method gives up once it drops below zero: about 19 polls. A usable state with a
             // size of zero keeps polling with no time limit.
             int waitTime = 18000;
             try
             {
                 ld = device.updateLogicalDriveData(ld);
                 // wait until the LD is usable and reports its size
                 while (true)
                 {
                     // An LD that is neither good, online-initialising, degraded nor missing is
                     // waited on only while it is offline-initialising; any other state returns
                     // null at once.
                     if (!ld.isGood() && !ld.isInitOnline() && !ld.isDrvDegraded() && !ld.isDrvMissing())
                     {
                         if (!ld.isInitOffline())
                              return null;
                         if (ld.isInitOffline())
                         {
                             if (waitTime < 0)
                                 return null;
                             else
                                 waitTime -= 1000;
                         }
                     }
                     else if (ld.getSize() != 0)
                         break;
                     try{ Thread.sleep(1000); } catch (Exception e) {}
                     ld = device.updateLogicalDriveData(ld);
                 }
            } catch (Exception e)
            {
                // An exception while waiting is only printed; the checks below then use the last
                // LD data fetched.
                e.printStackTrace();
            }
            // if the LD has partition, return
            if (ld.getPartitionCount() != 1)
                return null;
            // if LD is mapped, return
            if (device.IsLdLvMapped(ld.getLogicalDriveID()))
                return null;
            int ldIndex = ld.getLogicalDriveID();
            device.getPartitionTag(ldIndex, 0);

            assignLdToRemote(device, device, ld, 0);

            if(device.isSASPartition(ldIndex,0)) {
                System.out.println("LdCreatePane.createSASofLD(): LD " + ldIndex + "is SAS partition");
                return null;
            }

            // The new SAS spans the whole LD size on partition 0.
            sas = device.createAndGetSAS(0L, 0L, ldIndex, 0, 0L,
                                         ld.getSize(), 0, Device.maxSectionCount[2][0], "");
            // wait until the SAS has been created
            while (sas.getCreateDeleteState() == 0)
            {
                try { Thread.sleep(500); } catch(Exception e){}
                device.updateSAS(sas, false);
            }
                try{
                // The new pool takes the next virtual LV index after the device's current maximum.
                // A failure here is printed, and the pool is still returned.
                sas.setAttribute(dataServiceCode.EonstorDSAttribute.VLvIndex.getAttributeKey(),
                        String.valueOf(device.getMaxVLvIndex() + 1));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                sas.setVirtualAttribute(sas.getSASIdString());
                    try{sas.setName(name); }catch (Exception e){e.printStackTrace();}
            // Failures setting the distribution sections are ignored.
            try{sas.setDistributeDataSection(0); }catch (Exception e){}
            try{sas.setDistributeLDSection(1); }catch (Exception e){}

             return sas;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /* Expands a pool by the given size on each of its member L.Ds.
    * Input:  Pool
    *         Increased Size
    * Output: true if the pool was expanded
    */
    public static boolean expandVirtualLV(MainFrame frame, SAS sas, long size)
    {
        // A null pool or a size of zero or less is refused, as is a size above what the pool can
        // still expand by.
        if (sas == null || size <= 0)
            return false;

    DummyLD     ldObj         = null;
        LogicalDrive drv           = null;
        Device       dev           = sas.device;
        ArrayList    partitionIndexs = null;
        DummyDrive  drv1          = null;
        if (size < 0 || size > getVirtualLVExpandableSize(frame, sas))
            return false;

        ArrayList lds = new ArrayList();
        // The pool's member list is mapped back to the real LogicalDrive objects held by each
        // DummyLD.
        ArrayList selectedLd = (ArrayList) sas.getBelongLds();
        Iterator iterSelectedLd = selectedLd.iterator();
        while(iterSelectedLd.hasNext())
        {
            drv = (LogicalDrive)(iterSelectedLd.next());
              DummyLD dummyLD = frame.getCurrentDevice().getLd(drv.getId());
              drv = (LogicalDrive)(dummyLD.getRealLD());
            lds.add(drv);
        }
        frame.showProgressMessage(null, 20);
        //====merge unused partitions and stop if a member drive is in transition====
        for (Iterator it = lds.iterator(); it.hasNext();)
        {
            drv = (LogicalDrive)(it.next());
            mergeUnusedLDPartition(frame, drv);
              ldObj = frame.getCurrentDevice().getLd(drv.getId());
                  if (ldObj == null)
                    return false;
              for (Iterator i = frame.getCurrentDevice().drives.values().iterator(); i.hasNext();)
              {
                   drv1 = (DummyDrive)(i.next());
                   if (drv1.logicalDriveID == drv.getId())
                    {
                          // A member physical drive with real status 17 or 19 stops the expansion
                          // before any partition is split. The merges above may already have run.
                          if ((drv1.getRealStatus() == 17)
                             ||(drv1.getRealStatus() == 19))
                          {
                              {
                                return false;
                          }
                        }
                 }
            }
        }
        frame.showProgressMessage(null, 60);
        Tool.printDebugMsg("ToolLib.expandVirtualLV(): start expand LD");
        partitionIndexs = new ArrayList(); //array of index of partition that is being expand.
 for (Iterator it = lds.iterator(); it.hasNext();)
      {
            drv = (LogicalDrive)(it.next());
            System.out.println("[debug]: lds meber: " + drv);
            ldObj = frame.getCurrentDevice().getLd(drv.getId());
          try{
                try {
                     dev.updatePartitionData(drv, drv.getId());
                } catch (AgentException ex) {
                    ex.printStackTrace();
                } catch (EIException ex) {
                    ex.printStackTrace();
                }
                  // If the last partition is larger than the requested size, it is split at that
                  // size. Otherwise the whole last partition is added.
                  if ( size < dev.getSizeByLdLvId(drv.getLogicalDriveID() ,drv.getPartitionCount()-1) )
                  {
                       ldObj.splitPartition(drv.getPartitionCount()-1, size);
                    ldObj.update();
                     partitionIndexs.add(new Integer(drv.getPartitionCount()-2));
                 }
                  else
                         partitionIndexs.add(new Integer(drv.getPartitionCount()-1));
            }
                  catch (Exception e)
                  {
                         e.printStackTrace();
                         Tool.printDebugMsg("[Debug] ToolLib.expandVirtualLV(): expand LD " + drv.getIdString() + " by " + size + "MB failed");
                         // A failure on one drive returns false; drives handled earlier in the
                         // loop keep their splits.
                         return false;
                  }
            }
            frame.showProgressMessage(null, 90);
            Tool.printDebugMsg("ToolLib.expandVirtualLV(): add sas element");
        try{
            if (expandPool(sas, lds, partitionIndexs) != null)
                return true;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return false;
    }

        /**
        * Expand a pool
        * input: SAS (pool)
        * ArrayList(type LogicalDrive):   list of L.Ds will be expand to the Pool
        * ArrayList(type Integer):    index of the partition to use on each L.D
        * >return the expanded SAS pool, or null on failure
        */
        private static SAS expandPool(SAS sas, ArrayList<LogicalDrive> lds, ArrayList<Integer> partitionIndexs)
        {
            // Both lists must be non-empty and of equal length, because entry i of partitionIndexs
            // is the partition used on drive i.
            if (sas == null || lds.size() == 0 || lds.size() != partitionIndexs.size())
                return null;

            LogicalDrive ld = null;
            Object      object = null;//it maybe RemoteMediaExtent or LogicalDrive
            Integer     partitionIndex = null;
            Device      dev            = sas.device;
            SAS         newSas         = null;
            for (int i = 0; i < lds.size(); i++)
            {
                ld = (LogicalDrive)(lds.get(i));
                partitionIndex = partitionIndexs.get(i);
                try
                {
                     // A null result cancels the rest of the expansion and returns null. A
                     // RemoteMediaExtent is added as an extent, and a LogicalDrive is added
                     // through its partition.
                     object = assignLdToRemote(dev, dev, ld, partitionIndex);
                     if (object == null)
                     {
                         //cancel this creating
                         return null;
                     } else if (object instanceof RemoteMediaExtent)
                     {
                         //use another method
                         newSas = expandPoolByLdOrRemoteMediaExtent(sas, null, 0, (RemoteMediaExtent)object);
                     } else if (object instanceof LogicalDrive)
                     {
                         // Partition data is refreshed just before the drive is added, so the
                         // expansion sees the current layout.
                         dev.updatePartitionData(ld, ld.getId());                 //update partition info before expand pool
                         newSas = expandPoolByLdOrRemoteMediaExtent(sas, (LogicalDrive)object, partitionIndex, null);
                     }
                     if (newSas == null)
                            return null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            // Each step expands the pool passed in; the SAS returned is the one from the last
            // drive added.
            return newSas;
        }
}
