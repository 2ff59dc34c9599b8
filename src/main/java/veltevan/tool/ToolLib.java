package veltevan.tool;

import autoraidclass.Device;
import autoraidclass.data.Channel;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import veltevan.MainFrame;

import tool.SwingWorker;
import tool.Tool;

/**
 * Helper methods that build table rows and status text for volume copy and
 * mirror views, check whether a volume can be mapped or deleted, and collect
 * network addresses for a device.
 */
public class ToolLib {

	/**
	 * The English locale keeps day and month names fixed whatever the default locale is.
	 * SimpleDateFormat is not thread-safe, so one shared instance must not be used from several
	 * threads at once.
	 */
	static SimpleDateFormat DATE_FMT = new SimpleDateFormat("EEE, MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

	/**
	 * Set to true by the worker in checkAndMakeBATMappable once the unassign succeeds.
	 */
	private static boolean unassignResult = false;

	public static void initDetail(MainFrame parent, SMP smp, DefaultTableModel defaultTableModelVolumeCopyMirror,
			DefaultTableModel defaultTableModelVolumeCopyMirrorTarget) {

		// Both tables are cleared and start with the SMP id row, so each call replaces the
		// previous detail.
		defaultTableModelVolumeCopyMirror.setRowCount(0);
		defaultTableModelVolumeCopyMirror.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_SMP_Id"),
				smp.getSMPIdString() });

		if (smp.sourceSMS != null) {

			BAT sourceBAT = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
			BAT vvBAT = null;

			defaultTableModelVolumeCopyMirror.addRow(new Object[] {
					parent.getProperty("volumeCopyMirrorPane_table_SMS_Id"), smp.sourceSMS.getSMSIdString() });

			/*
			 * Source from Remote device
			 */
			RemoteMediaExtent rme = null;
			// A remote extent with this id means the source lives on another device. Its rows come
			// from there, and no Mapped row is added.
			rme = smp.device.getRemoteMeByAffId(smp.sourceSMS.getAffLogicalMediaId());
			if (rme == null) {
				// A snapshot is shown through its own virtual volume, so the name and size rows
				// describe the volume.
				if (sourceBAT.isVirtualSnapshot()) {
					vvBAT = sourceBAT.getOwnVirtualVol();
				} else {
					vvBAT = sourceBAT;
				}
				if (vvBAT != null) {
					SAS logicalSAS = vvBAT.getOwnSAS();
					defaultTableModelVolumeCopyMirror.addRow(new Object[] {
							parent.getProperty("DSvolumeCopyMirrorPane_table_LDLV_Name"), logicalSAS.getName() });
					defaultTableModelVolumeCopyMirror.addRow(new Object[] {
							parent.getProperty("volumeCopyMirrorPane_table_PartitionName"), vvBAT.getName() });
					defaultTableModelVolumeCopyMirror
							.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
									Tool.getSizeUnitString(vvBAT.getVVSize()) });
				}
				defaultTableModelVolumeCopyMirror.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Mapped"), getSrcSMSMapped(smp) });
			} else {
				Tool.printDebugMsg("SMP " + smp.getSMPIdString() + " source from remote");
				defaultTableModelVolumeCopyMirror.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_LDLV_Id"),
								Long.toHexString(getLdLvIDByMediaID(rme.device, rme.getDataServiceVolumeID()))
										.toUpperCase() });
				defaultTableModelVolumeCopyMirror.addRow(
						new Object[] { parent.getProperty("RemoteReplication_Label_RemoteMePartName"),
								getPartitionNameByMediaID(rme.device, rme.getDataServiceVolumeID()) });
				defaultTableModelVolumeCopyMirror
						.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
								Tool.getSizeUnitString(rme.getCapacity()) });
			}
		} else {
			// Without a source SMS only a status row follows the SMP id.
			defaultTableModelVolumeCopyMirror.addRow(new Object[] { parent.getProperty("volMirrorPane_table_Status"),
					parent.getProperty("volMirrorPane_table_SourceVolumeBroken") });
		}

		defaultTableModelVolumeCopyMirrorTarget.setRowCount(0);
		defaultTableModelVolumeCopyMirrorTarget
				.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_SMP_Id"), smp.getSMPIdString() });

		if (smp.destinationSMS != null) {

			BAT destinationBAT = parent.getCurrentDevice().realDevice
					.getBATObject(smp.destinationSMS.getAffLogicalMediaId());
			defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
					parent.getProperty("volumeCopyMirrorPane_table_SMS_Id"), smp.destinationSMS.getSMSIdString() });

			/*
			 * Destination from Remote device
			 */
			RemoteMediaExtent rme = null;
			rme = smp.device.getRemoteMeByAffId(smp.destinationSMS.getAffLogicalMediaId());
			if (rme == null) {
				SAS destSAS = destinationBAT.getOwnSAS();
				defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
						parent.getProperty("DSvolumeCopyMirrorPane_table_LDLV_Name"), destSAS.getName() });
				if (destinationBAT != null && destSAS != null)
					defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
							parent.getProperty("volumeCopyMirrorPane_table_PartitionName"), destinationBAT.getName() });
				/* Volume Size */
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
								Tool.getSizeUnitString(smp.destinationSMS.getSize()) });

				defaultTableModelVolumeCopyMirrorTarget
						.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Mapped"),
								getDestSMSMapped(smp) });
			} else {
				Tool.printDebugMsg("SMP " + smp.getSMPIdString() + " destination from remote");
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_LDLV_Id"),
								Long.toHexString(getLdLvIDByMediaID(rme.device, rme.getDataServiceVolumeID()))
										.toUpperCase() });
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("RemoteReplication_Label_RemoteMePartName"),
								getPartitionNameByMediaID(rme.device, rme.getDataServiceVolumeID()) });
				defaultTableModelVolumeCopyMirrorTarget
						.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
								Tool.getSizeUnitString(rme.getCapacity()) });
				// A remote destination always shows "No" for Mapped.
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Mapped"), "No" });
			}
		} else {
			defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] { parent.getProperty("volMirrorPane_table_Status"),
					parent.getProperty("volMirrorPane_table_TargetVolumeBroken") });
		}
	}

	/**
	 * The rollback check runs before the split state is used. State 19 refuses, 20 asks to
	 * unassign and split first, and any other state allows mapping.
	 */
	public static boolean checkAndMakeBATMappable(final MainFrame parent, final BAT targetVV, final boolean verbose) {
		final Device currentDevice = targetVV.device;
		final long bat_uid = targetVV.getBATUid();

		int volSplitState;

		volSplitState = targetVV.getCodeOfCanDoOp(5);

		if (targetVV.vvRollbackInProgress()) {
			if (verbose)
				JOptionPane.showMessageDialog(parent, parent.getProperty("message_PartRollbackInProgress"),
						parent.getProperty("notificationDialogTitle_Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		}

		if (volSplitState == 19) {
			if (verbose)
				JOptionPane.showMessageDialog(parent, parent.getProperty("message_not_split"),
						parent.getProperty("notificationDialogTitle_Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		} else if (volSplitState == 20) {
			// Returns true only if the user agrees and unassignResult is true when read; a refused
			// prompt or an exception returns false.
			try {
				if ((JOptionPane.showConfirmDialog(parent,
						parent.getProperty("message_mirror_assigned") + " ?",
						parent.getProperty("notificationDialogTitle_Question"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)) {
					parent.showProgressMessage(parent.getProperty("message_unassignInProgress"), 0);
					new SwingWorker() {
						@Override
						public Object construct() {
							parent.showProgressMessage(parent.getProperty("message_unassignInProgress"), 100);

							try {
								// A negative result stops here, so no pair is split off after a
								// failed unassign.
								if (unAssignVV(parent, null, currentDevice, bat_uid, true, false) < 0) {
									if (verbose)
										JOptionPane
												.showMessageDialog(
														parent, parent
																.getProperty("hostLunMap_Message_UnassignFail"),
														parent.getProperty("message_title_error"),
														JOptionPane.ERROR_MESSAGE);
									return false;
								}

								List<SMP> smpList = currentDevice.getSMPsByDstBATUid(bat_uid);
								// Only pairs whose destination is this volume and whose
								// canDoOp("splitOff") returns 0 are split off.
								for (SMP aSMP : smpList) {
									if (aSMP.canDoOp("splitOff") == 0)
										aSMP.splitOff(true);
								}
								unassignResult = true;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Hiding the progress message in finally closes it on success,
								// failure or exception alike.
								parent.getProgressMessage().setVisible(false);
							}
							return this;
						}
					}.start();
					parent.getProgressMessage().setVisible(true);

					if (unassignResult)
						return true;
					else
						return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Filled by the worker in checkBATRemoteDevicePairSize with the logged-in remote device.
	 */
	private static Device rDevice = null;

	/**
	 * Returns false on a failed connection, an exception or a size above the remote destination
	 * size. Equal is allowed: with a destination of 100, size 100 passes and 101 fails.
	 */
	public static boolean checkBATRemoteDevicePairSize(final MainFrame parent, final SMP smp, final long size) {
		/*
		 * Look up the pair in the remote array. If it has a destination SMS,
		 * the new size must not exceed that destination SMS's capacity.
		 */
		final int subsystemUID = smp.getDstSMSSubsytemUid();
		SMP remoteSMP = null;
		try {
			// With a subsystem uid of 0 no login runs, and the check uses whatever rDevice already
			// holds.
			if (subsystemUID != 0) { // remote subsystem
				parent.showProgressMessage(parent.getProperty("message_check_remoteRAID"), 0);
				new SwingWorker() {
					@Override
					public Object construct() {
						try {
							rDevice = loginAndGetRemoteDevice(parent, subsystemUID);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							parent.getProgressMessage().setVisible(false);
						}
						return this;
					}
				}.start();
				parent.getProgressMessage().setVisible(true);
			}

			if (rDevice == null) {
				JOptionPane.showMessageDialog(parent, "Connection Fail",
						parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// A pair missing on the remote device, or one without a destination, puts no limit on
			// the size.
			remoteSMP = rDevice.getSMPObject(smp.getSMPUid());
			if (remoteSMP != null) {
				if (remoteSMP.destinationSMS != null) {
					if (size > remoteSMP.destinationSMS.getSize()) {
						JOptionPane.showMessageDialog(parent,
								parent.getProperty("createVirtualPartError_InvalidSizeValue"),
								parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean canObjectDelete(MainFrame parent, Object obj) {
		if (obj == null)
			return false;

		String msg = "";

		if (obj instanceof SAS) {
			SAS ldlv = (SAS) obj;
			int snapshotCnt = 0, mappedSnapshotCnt = 0, remoteSnapshotCnt = 0;
			int volCnt = 0, mappedVolCnt = 0, remoteVolCnt = 0, smpCnt = 0;
			BAT bat = null;
			SMS sms = null;
			Device device = ldlv.device;

			ArrayList virtualVVList = ldlv.getBelongVirtualVol();
			for (int i = 0; i < virtualVVList.size(); i++) {
				bat = (BAT) virtualVVList.get(i);
				ArrayList snapshotList = bat.getBelongVirtualSnapshot();

				for (int j = 0; j < snapshotList.size(); j++) {
					BAT snapshot = (BAT) snapshotList.get(j);
					// Only entries marked as virtual snapshots count as snapshots, but every entry
					// in the list is counted for mapping, remote assignment and pairs.
					if (snapshot.isVirtualSnapshot()) {
						snapshotCnt++;
					}
					if (snapshot.isMapped())
						mappedSnapshotCnt++;
					if (device.isVVAssignedRemote(snapshot.getBATUid()))
						remoteSnapshotCnt++;

					sms = bat.device.getSMSByBATUid(snapshot.getBATUid());
					if (sms != null) {
						if (sms.getSMP() != null)
							smpCnt++;
					}
				}

				if (bat.isMapped())
					mappedVolCnt++;
				if (device.isVVAssignedRemote(bat.getBATUid()))
					remoteVolCnt++;

				sms = bat.device.getSMSByBATUid(bat.getBATUid());
				if (sms != null) {
					if (sms.getSMP() != null)
						smpCnt++;
				}
				volCnt++;
			}

			// Only the first matching reason is shown, in this order: snapshots, mappings, remote
			// assignments, pairs.
			if (snapshotCnt > 0) {
				msg = parent.getProperty("configExistLvPanel_Msg_Error_DeleteLV_HasSI");
			} else if ((mappedVolCnt > 0) || (mappedSnapshotCnt > 0)) {
				msg = parent.getProperty("configExistLvPanel_Msg_Error_DeleteLV_HasMap");
			} else if ((remoteVolCnt > 0) || (remoteSnapshotCnt > 0)) {
				msg = parent.getProperty("configExistLvPanel_Msg_Error_DeleteLV_HasAssignment");
			} else if (smpCnt > 0) {
				msg = parent.getProperty("configExistLvPanel_Msg_Error_DeleteLV_HasPair");
			}

			if (msg.length() > 0) {
				// replaceAll treats its replacement as a regex replacement, so a "$" or "\" in the
				// id string would be interpreted.
				msg = msg.replaceAll("#ID#", ldlv.getSASIdString());
				JOptionPane.showMessageDialog(parent, msg, parent.getProperty("message_title_warning"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}

		} else if (obj instanceof BAS) { // Partition

			BAS bas = (BAS) obj;
			int remotePairCnt = 0, mirrorPairCnt = 0, siCnt = 0;
			SAS ownLDLV = bas.getOwnSAS();
			Device device = ownLDLV.device;
			BAT vv = null;

			bas.getBelongSI();
			ArrayList virtualVolList = ownLDLV.getBelongVirtualVol();
			ArrayList pairList = ownLDLV.getBelongSMP();

			// Remote assignments are counted over all volumes of the owning SAS, not just this
			// partition.
			for (int i = 0; i < virtualVolList.size(); i++) {
				vv = (BAT) virtualVolList.get(i);

				if (device.isVVAssignedRemote(vv.getBATUid()))
					remotePairCnt++;

			}

			// Every pair of the owning SAS blocks deletion.
			mirrorPairCnt = pairList.size();

			if ((remotePairCnt + mirrorPairCnt + siCnt) == 0)
				return true;

			msg = parent.getProperty("message_CannotDeleteSS");

			// Each reason that applies is appended after a blank line.
			if (remotePairCnt != 0)
				msg += ("\n\n" + parent.getProperty("message_CannotDeleteSrcVolumeAssign"));

			if (mirrorPairCnt != 0)
				msg += ("\n\n" + parent.getProperty("message_CannotDeleteVolHasVolPair"));

			if (siCnt != 0) {
				msg += ("\n\n" + parent.getProperty("message_CannotDeleteVolHasSI"));
			}

			JOptionPane.showMessageDialog(parent, msg + "\n", parent.getProperty("message_title_warning"),
					JOptionPane.WARNING_MESSAGE);

			return false;
		}

		// Objects that are neither SAS nor BAS can always be deleted.
		return true;
	}

	private static HashMap<Channel, ArrayList<Integer>> hashSlotAChannelToSCSIIDList = null;
	private static HashMap<Channel, ArrayList<Integer>> hashSlotBChannelToSCSIIDList = null;
	private static ArrayList<Channel> channels = null;
	private static HashMap<Channel, ArrayList<Integer>> hashChannelToLunList = null;
	public static ArrayList<Channel> failToMapLunChannel = new ArrayList<Channel>();

	public static ArrayList getDeviceIPs(Device currentDevice) {
		ArrayList ips = new ArrayList();

		Channel[] channels = currentDevice.getNetworkChannel();
		// Every cell starts as "" so the collection loop below can call equals on any cell,
		// including rows for skipped management ports and entries that failed to read.
		String[][] newTable = new String[channels.length][23];
		for (int i = 0; i < newTable.length; i++) {
			for (int j = 0; j < newTable[i].length; j++) {
				newTable[i][j] = "";
			}
		}
		for (int nTbl = 0; nTbl < channels.length; nTbl++) {
			if (channels[nTbl].isManagementPort()) {
				continue;
			}
			ArrayList al4 = new ArrayList();
			byte[] ipv4 = null;
			byte[] ipv6A = null;
			byte[] ipv6B = null;
			int typeA = 0;
			int typeB = 0;

			if (currentDevice.supportNewIPStruc()) {
				typeA = channels[nTbl].getV6ChannelType()[0];
				typeB = channels[nTbl].getV6ChannelType()[1];
				ipv6A = channels[nTbl].getV6IPEntry(al4)[0];
				ipv6B = channels[nTbl].getV6IPEntry(al4)[1];
			} else {
				ipv4 = channels[nTbl].getIPEntry(al4);
				// On the legacy structure, several entries leave typeA at 0; a single entry of 1,
				// 2 or 3 is copied, and any other value also leaves 0.
				if (al4.size() > 1) {
					typeA = 0;
				} else if (al4.size() == 1) {
					int address = (Integer) al4.get(0);
					if (address == 1) {
						typeA = 1;
					} else if (address == 2) {
						typeA = 2;
					} else if (address == 3) {
						typeA = 3;
					}
				}
			}
			newTable[nTbl][0] = Integer.toString(typeA);
			newTable[nTbl][5] = Integer.toString(typeB);
			if (currentDevice.supportNewIPStruc()) {
				try {
					// Uses ipv6A when the type is above 0 and ipv6A is present, otherwise ipv6B;
					// slot 0 comes from ipA, slot 1 from ipB.
					String[] ipA = channels[nTbl].getIPStringArray(typeA > 0 && ipv6A != null ? ipv6A : ipv6B);
					String[] ipB = channels[nTbl].getIPStringArray(typeB > 0 && ipv6A != null ? ipv6A : ipv6B);
					newTable[nTbl][11] = ipA[0];
					newTable[nTbl][14] = ipB[1];
					// Slots 2 and 3 are read only when the device supports redundant IPs; an
					// exception from short arrays leaves the remaining cells empty.
					if (currentDevice.supportRedundantIP()) {
						newTable[nTbl][17] = ipA[2];
						newTable[nTbl][20] = ipB[3];
					}
				} catch (Exception e) {
					// entries that could not be read stay empty
				}
			} else {
				try {
					newTable[nTbl][11] = channels[nTbl].getIPString(ipv4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Only columns 11, 14, 17 and 20 hold addresses; per channel they are added in that order
		// and empty cells are skipped.
		for (int nTbl = 0; nTbl < newTable.length; nTbl++) {
			if (!newTable[nTbl][11].equals(""))
				ips.add(newTable[nTbl][11]);

			if (!newTable[nTbl][14].equals(""))
				ips.add(newTable[nTbl][14]);

			if (!newTable[nTbl][17].equals(""))
				ips.add(newTable[nTbl][17]);

			if (!newTable[nTbl][20].equals(""))
				ips.add(newTable[nTbl][20]);
		}

		return ips;
	}

	public static SMP getVirtualSMP(MainFrame parent, String[] virtualObjPath) {

		SMP smp = null;
		ArrayList vSMPList = parent.getCurrentDevice().realDevice.dataManager
				.getEIObjects(32);
		for (int i = 0; i < vSMPList.size(); i++) {
			smp = (SMP) vSMPList.get(i);
			long uid = smp.getSMPUid();
			// The last path element must be a decimal uid; Long.valueOf throws on anything else,
			// and an empty path throws too.
			if (uid == Long.valueOf(virtualObjPath[virtualObjPath.length - 1]).longValue()) {
				return smp;
			}
		}
		return null;
	}

	public static String getSMPCreateTime(SMP smp) {
		String time = "";
		// A create time of 0 means unset and gives an empty string.
		if (smp.getCreateTime() == 0) {
			time = "";
		} else {
			// Device times are seconds counted from BASETIME. Adding it gives epoch seconds, and
			// the 1000L multiplication yields milliseconds in long arithmetic: a stored 60 becomes
			// (60 + BASETIME) * 1000.
			Date createTime = new Date((smp.getCreateTime() + Device.BASETIME) * 1000L);
			time = smp.device.DATE_FMT.format(createTime);
		}
		return time;
	}

	public static String getSMPSyncCompleteTime(MainFrame parent, SMP smp) {
		String time = "";

		// A zero completion time on an idle pair with both SMS uids set reads as "no sync
		// initiated"; otherwise it is empty.
		if (smp.getSyncCompleteTime() == 0) {
			if (!smp.syncIsInProgress() && smp.getSrcSMSUid() != 0
					&& smp.getDstSMSUid() != 0) {
				time = parent.getProperty("volumeCopyMirrorPane_table_NoSyncOpHasBeenInit");
			} else {
				time = "";
			}
		} else {
			// A paused pair shows its stored time prefixed with "Paused Time: ".
			if (smp.syncIsPaused()) {// pause
				Date syncCompleteTime = new Date((smp.getSyncCompleteTime() + Device.BASETIME) * 1000L);
				time = "Paused Time: " + smp.device.DATE_FMT.format(syncCompleteTime);
			} else {
				Date syncCompleteTime = new Date((smp.getSyncCompleteTime() + Device.BASETIME) * 1000L);
				time = smp.device.DATE_FMT.format(syncCompleteTime);
			}
		}
		return time;
	}

	public static String getSMPProgressString(SMP smp) {
		String progressString = "--";
		// Shows "--" unless syncing or paused; 42 becomes "42 %".
		if (smp.syncIsInProgress() || smp.syncIsPaused()) {
			int percentage = smp.getSyncCompletePercentage();
			progressString = percentage + " %";
		}
		return progressString;
	}

	public static String getSMPStatusString(MainFrame parent, SMP smp) {
		String status = "";
		// A pair that is not complete, syncing, paused or split counts as not initialised.
		if (!smp.syncComplete() && !smp.syncIsInProgress() && !smp.syncIsPaused() && !smp.isVolSplit()) {
			status = parent.getProperty("SplitMirror_SMPTable_StatusNotInit");// "No init"
		} else {
			if (smp.destinationSMS != null && (smp.disableUpdateTracking())) {
				if (smp.syncIsInProgress()) {
					status = parent.getProperty("SplitMirror_SMPTable_Copying");
				} else if (smp.syncIsPaused()) {
					status = parent.getProperty("SplitMirror_SMPTable_Pause");
				}

				// Completion overrides the copying and paused texts set just above.
				if (smp.syncComplete()) {
					status = parent.getProperty("SplitMirror_SMPTable_CopyCompleted");// "Copy completed";
				}
			} else {
				if (smp.isAsyncVolPair()) {
					if (smp.syncIsPaused()) {
						status = parent.getProperty("SplitMirror_SMPTable_Pause");
					} else {
						status = parent.getProperty("volMirrorPane_table_Async");
					}
				} else {
					// Precedence is split, then mirror, then syncing, then paused; if none holds,
					// the status stays "".
					status = smp.isVolSplit() ? (parent.getProperty("SplitMirror_SMPTable_Split")) : (smp
							.syncComplete() ? (parent.getProperty("SplitMirror_SMPTable_Mirror")) : smp
							.syncIsInProgress() ? (parent.getProperty("SplitMirror_SMPTable_Syncing")) : smp
							.syncIsPaused() ? (parent.getProperty("SplitMirror_SMPTable_Pause")) : status);
				}
			}
		}
		return status;
	}

	public static String getSMPSplitTime(MainFrame parent, SMP smp) {
		String time = "";
		if (!smp.isVolSplit()) {
			time = parent.getProperty("volumeCopyMirrorPane_table_NotSplit");// not
			// split
		} else {
			Date splitTime = new Date((smp.getSplitTime() + Device.BASETIME) * 1000L);
			time = smp.device.DATE_FMT.format(splitTime);
		}
		return time;
	}

	public static String getSMPSyncCommenceTime(MainFrame parent, SMP smp) {
		String time = "";
		long syncTime = smp.getSyncCommenceTime();
		if (syncTime == 0) {
			if (smp.getSrcSMSUid() != 0 && smp.getDstSMSUid() != 0) {
				time = parent.getProperty("volumeCopyMirrorPane_table_HasNotBeenInit"); // No
				// Init
			} else {
				time = "";
			}
		} else {
			// A nonzero commence time on a pair that is idle and not split is still reported as
			// not initialised.
			if (!smp.syncComplete() && !smp.syncIsInProgress()
					&& !smp.syncIsPaused() && !smp.isVolSplit()) {
				time = parent.getProperty("volumeCopyMirrorPane_table_HasNotBeenInit"); // No
				// Init
			} else {
				Date commenceTime = new Date((syncTime + Device.BASETIME) * 1000L);
				time = smp.device.DATE_FMT.format(commenceTime);
			}
		}
		return time;
	}

}
