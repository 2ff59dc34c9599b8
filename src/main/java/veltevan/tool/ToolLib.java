/*
 * Static helpers for a storage array manager GUI that fill detail tables and status strings for
 * volume pairs (SMP), check whether volumes, partitions and pools may be mapped, expanded, created
 * or deleted, and build LUN mapping candidates per channel. They also run long device operations
 * such as sync, async, role switch, rollback, snapshot, and pool create and delete. Most device
 * operations issue a create or delete call and then poll the Device object, sleeping between
 * refreshes, until a create/delete state, percentage or op status changes. GUI flows call
 * showProgressMessage, do the device work in a SwingWorker's construct, and hide the progress
 * dialog in finally blocks. Several static fields hold shared state: the mapping channel tables
 * that reInitChannelLunID rebuilds for each getMapSet call, failToMapLunChannel, unassignResult
 * and rDevice, so overlapping callers share these values.
 */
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
import autoraidclass.AgentException;
import autoraidclass.data.SCSIID;
import autoraidclass.dataService.dataServiceCode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import ndmp.data.Schedule;
import veltevan.DummyBAT;
import veltevan.DummySMS;
import xdr.XdrException;
import autoraidclass.EIException;
import autoraidclass.dataService.BackupSchedule;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SASMediaExtent;
import java.util.Collections;
import java.util.Comparator;
import veltevan.DummyRemoteDisk;
import autoraidclass.Agent;
import veltevan.snapshot.VCVMDatabase;
import autoraidclass.snapshot.SnapshotCmd;
import autoraidclass.data.LogicalDrive;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.SpaceThresholdDes;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import veltevan.DummyDrive;
import veltevan.DummyLD;
import autoraidclass.data.SnapVol;
import veltevan.DummyBAS;
import veltevan.DummySAS;
import autoraidclass.snapshot.DBFlushException;
import autoraidclass.snapshot.SnapshotException;

/**
 * Helper methods that build table rows and status text for volume copy and
 * mirror views, check whether a volume can be mapped or deleted, and collect
 * network addresses for a device. They also build LUN mapping candidates, look up remote media
 * and snapshot objects, and run pool, volume, pair and snapshot operations. The pair and
 * snapshot flows run on a SwingWorker and show progress and result dialogs; the delete helpers
 * remove dependent objects before the object that owns them.
 */
public class ToolLib {

	/**
	 * English-locale pattern with weekday, month, day, 24-hour time and four-digit year; the time
	 * helpers below format with smp.device.DATE_FMT instead of this field.
	 */
	static SimpleDateFormat DATE_FMT = new SimpleDateFormat("EEE, MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

	/**
	 * Set to true by the worker in checkAndMakeBATMappable once the unassign succeeds; cleared
	 * before each unassign.
	 */
	private static boolean unassignResult = false;

	/**
	 * Clears and refills two key/value tables, the first for the source side of the pair and the
	 * second for the target side, each starting with the SMP id row. A side whose SMS has no
	 * remote media extent is described from the local BAT and its SAS; a side that has one is
	 * described through getLdLvIDByMediaID and getPartitionNameByMediaID on the extent's device. A
	 * side with no SMS gets a single broken-volume status row.
	 */
	public static void initDetail(MainFrame parent, SMP smp, DefaultTableModel defaultTableModelVolumeCopyMirror,
			DefaultTableModel defaultTableModelVolumeCopyMirrorTarget) {

		// Clearing first keeps rows of a previously shown pair from staying in the table.
		defaultTableModelVolumeCopyMirror.setRowCount(0);
		defaultTableModelVolumeCopyMirror.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_SMP_Id"),
				smp.getSMPIdString() });

		if (smp.sourceSMS != null) {

			// The BAT is looked up on the current device's real device by the source SMS's
			// affiliated media id and may be null.
			BAT sourceBAT = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
			BAT vvBAT = null;

			defaultTableModelVolumeCopyMirror.addRow(new Object[] {
					parent.getProperty("volumeCopyMirrorPane_table_SMS_Id"), smp.sourceSMS.getSMSIdString() });

			/*
			 * Source from Remote device
			 */
			RemoteMediaExtent rme = null;
			// A non-null remote media extent means the source media sits on another subsystem, so
			// the local BAT found above is not used for the rows.
			rme = smp.device.getRemoteMeByAffId(smp.sourceSMS.getAffLogicalMediaId());
			if (rme == null) {
				// For a virtual snapshot source, the rows describe the virtual volume that owns
				// the snapshot rather than the snapshot itself.
				if (sourceBAT != null && sourceBAT.isVirtualSnapshot()) {
					vvBAT = sourceBAT.getOwnVirtualVol();
				} else {
					vvBAT = sourceBAT;
				}
				if (vvBAT != null) {
					// The LD/LV name row is added only when the volume has an owning SAS; the
					// partition name and size rows follow regardless.
					SAS logicalSAS = vvBAT.getOwnSAS();
					if (logicalSAS != null)
						defaultTableModelVolumeCopyMirror.addRow(new Object[] {
								parent.getProperty("DSvolumeCopyMirrorPane_table_LDLV_Name"), logicalSAS.getName() });
					defaultTableModelVolumeCopyMirror.addRow(new Object[] {
							parent.getProperty("volumeCopyMirrorPane_table_PartitionName"), vvBAT.getName() });
					defaultTableModelVolumeCopyMirror
							.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
									Tool.getSizeUnitString(vvBAT.getVVSize()) });
				}
				// The mapped row is added even when no local BAT was found; getSrcSMSMapped then
				// yields "No".
				defaultTableModelVolumeCopyMirror.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Mapped"), getSrcSMSMapped(smp) });
			} else {
				Tool.printDebugMsg("SMP " + smp.getSMPIdString() + " source from remote");
				// The id is shown as upper-case hex, so a value of 255 reads "FF"; when the lookup
				// finds nothing it returns 0 and the row shows "0".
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
			// A pair whose source SMS is gone shows only this status row under the SMP id.
			defaultTableModelVolumeCopyMirror.addRow(new Object[] { parent.getProperty("volMirrorPane_table_Status"),
					parent.getProperty("volMirrorPane_table_SourceVolumeBroken") });
		}

		// The target table is rebuilt the same way as the source table above.
		defaultTableModelVolumeCopyMirrorTarget.setRowCount(0);
		defaultTableModelVolumeCopyMirrorTarget
				.addRow(new Object[] { parent.getProperty("volumeCopyMirrorPane_table_SMP_Id"), smp.getSMPIdString() });

		// The target side mirrors the source logic, but its size row comes from the destination
		// SMS instead of the BAT.
		if (smp.destinationSMS != null) {

			BAT destinationBAT = parent.getCurrentDevice().realDevice
					.getBATObject(smp.destinationSMS.getAffLogicalMediaId());
			defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
					parent.getProperty("volumeCopyMirrorPane_table_SMS_Id"), smp.destinationSMS.getSMSIdString() });

			/*
			 * Destination from Remote device
			 */
			RemoteMediaExtent rme = null;
			// As for the source, a remote media extent for the destination's media id routes the
			// rows to the remote branch.
			rme = smp.device.getRemoteMeByAffId(smp.destinationSMS.getAffLogicalMediaId());
			if (rme == null) {
				// A missing BAT leaves destSAS null, which suppresses both the LD/LV name row and
				// the partition name row.
				SAS destSAS = destinationBAT != null ? destinationBAT.getOwnSAS() : null;
				if (destSAS != null)
					defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
							parent.getProperty("DSvolumeCopyMirrorPane_table_LDLV_Name"), destSAS.getName() });
				// The partition name row needs both the BAT and its owning SAS; the size row below
				// is taken from the SMS, so it is filled even when both lookups failed.
				if (destinationBAT != null && destSAS != null)
					defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] {
							parent.getProperty("volumeCopyMirrorPane_table_PartitionName"), destinationBAT.getName() });
				/* Volume Size */
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Size"),
								Tool.getSizeUnitString(smp.destinationSMS.getSize()) });

				// getDestSMSMapped answers "Yes" only when the local BAT for the destination
				// exists and is mapped.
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
				// For a remote target the mapped row is the literal "No" and no lookup is made on
				// the remote device.
				defaultTableModelVolumeCopyMirrorTarget.addRow(
						new Object[] { parent.getProperty("volumeCopyMirrorPane_table_Mapped"), "No" });
			}
		} else {
			// A pair whose destination SMS is gone shows only this status row under the SMP id.
			defaultTableModelVolumeCopyMirrorTarget.addRow(new Object[] { parent.getProperty("volMirrorPane_table_Status"),
					parent.getProperty("volMirrorPane_table_TargetVolumeBroken") });
		}
	}

	/**
	 * Decides whether targetVV may be mapped. A running rollback or code 19 from
	 * getCodeOfCanDoOp(5) returns false with a warning. Code 20 asks the user and, on Yes,
	 * unassigns the volume and splits off the pairs that target it in a SwingWorker, returning the
	 * unassignResult flag. Any other code returns true. verbose only controls whether the warnings
	 * are shown; the confirmation for code 20 is always asked.
	 */
	public static boolean checkAndMakeBATMappable(final MainFrame parent, final BAT targetVV, final boolean verbose) {
		final Device currentDevice = targetVV.device;
		// Device and uid are copied into final locals so the anonymous worker can read them.
		final long bat_uid = targetVV.getBATUid();

		int volSplitState;

		// The code is read before the rollback check but is only consulted after it.
		volSplitState = targetVV.getCodeOfCanDoOp(5);

		// A volume with a rollback in progress is refused before any split state is considered.
		if (targetVV.vvRollbackInProgress()) {
			if (verbose)
				JOptionPane.showMessageDialog(parent, parent.getProperty("message_PartRollbackInProgress"),
						parent.getProperty("notificationDialogTitle_Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Code 19 ends the check with the not-split warning and no change to the device.
		if (volSplitState == 19) {
			if (verbose)
				JOptionPane.showMessageDialog(parent, parent.getProperty("message_not_split"),
						parent.getProperty("notificationDialogTitle_Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		} else if (volSplitState == 20) {
			// Exceptions from the confirmation and worker setup are printed and the method falls
			// through to return false.
			try {
				if ((JOptionPane.showConfirmDialog(parent,
						parent.getProperty("message_mirror_assigned") + " ?",
						parent.getProperty("notificationDialogTitle_Question"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)) {
					// Reset before starting the worker so a true from an earlier call cannot leak
					// into this result.
					unassignResult = false;
					// The progress dialog starts at 0 and the worker moves it to 100 as its first
					// step.
					parent.showProgressMessage(parent.getProperty("message_unassignInProgress"), 0);
					// The unassign and split are done in the worker's construct; the caller reads
					// unassignResult after making the progress dialog visible.
					new SwingWorker() {
						@Override
						public Object construct() {
							parent.showProgressMessage(parent.getProperty("message_unassignInProgress"), 100);

							try {
								// Called with no master device and isMirror false, so unAssignVV
								// skips the mirror checks that need one; a negative return means
								// the unassign failed and ends the worker with false.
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

								// After the unassign, each pair whose destination is this BAT is
								// split off when canDoOp("splitOff") returns 0, so it no longer
								// holds the volume as a mirror target.
								List<SMP> smpList = currentDevice.getSMPsByDstBATUid(bat_uid);
								for (SMP aSMP : smpList) {
									if (aSMP.canDoOp("splitOff") == 0)
										aSMP.splitOff(true);
								}
								// Set only after the unassign and the split loop both finished
								// without an exception.
								unassignResult = true;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The progress dialog is hidden whether the unassign succeeded,
								// failed or threw.
								parent.getProgressMessage().setVisible(false);
							}
							return this;
						}
					}.start();
					// Shown after start(); unassignResult is read once this call returns.
					parent.getProgressMessage().setVisible(true);

					// Returns the flag written by the worker, true only after a successful
					// unassign and split.
					if (unassignResult)
						return true;
					else
						return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when the user answers No or an exception was printed above.
			return false;
		}
		// Codes other than 19 and 20, and a volume with no rollback running, allow mapping.
		return true;
	}

	/**
	 * Holds the device found by the login worker in checkBATRemoteDevicePairSize; reset to null at
	 * the start of every check.
	 */
	private static Device rDevice = null;

	/**
	 * The remote login runs in a SwingWorker that writes rDevice and hides the progress dialog,
	 * and the result is read after the dialog is shown. The remote device opened here is not
	 * closed by this method. Returns true when the remote SMP is missing or has no destination
	 * SMS, false on a failed connection, a too-large size or any exception.
	 */
	public static boolean checkBATRemoteDevicePairSize(final MainFrame parent, final SMP smp, final long size) {
		/*
		 * Look up the pair in the remote array. If it has a destination SMS,
		 * the new size must not exceed that destination SMS's capacity.
		 */
		final int subsystemUID = smp.getDstSMSSubsytemUid();
		SMP remoteSMP = null;
		try {
			// With a subsystem uid of 0 no login runs, and the check fails as a failed connection.
			rDevice = null;
			if (subsystemUID != 0) { // remote subsystem
				// The progress dialog starts at 0 while the login worker runs.
				parent.showProgressMessage(parent.getProperty("message_check_remoteRAID"), 0);
				// loginAndGetRemoteDevice returns null when no login arguments exist for the uid
				// or the login fails.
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
				// The worker's finally block hides this dialog after the login attempt.
				parent.getProgressMessage().setVisible(true);
			}

			// No device means a failed login, a subsystem uid of 0, or an exception inside the
			// worker; each shows the same "Connection Fail" message.
			if (rDevice == null) {
				JOptionPane.showMessageDialog(parent, "Connection Fail",
						parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// The remote SMP is looked up by the same uid the local pair carries.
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
				// A pair unknown on the remote subsystem is accepted without a size check.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached when the remote pair has no destination SMS or the size fits; for example a new
		// size of 1024 against a remote destination of 1024 passes, while 2048 would have been
		// refused.
		return true;
	}

	/**
	 * Tells whether a pool (SAS) or partition (BAS) may be deleted, showing a warning that
	 * explains a refusal. A null object returns false without a dialog; objects of any other type
	 * return true.
	 */
	public static boolean canObjectDelete(MainFrame parent, Object obj) {
		if (obj == null)
			return false;

		String msg = "";

		// For a pool, every virtual volume and each of its snapshots are counted for snapshots,
		// mappings, remote assignments and pairs.
		if (obj instanceof SAS) {
			SAS ldlv = (SAS) obj;
			int snapshotCnt = 0, mappedSnapshotCnt = 0, remoteSnapshotCnt = 0;
			int volCnt = 0, mappedVolCnt = 0, remoteVolCnt = 0, smpCnt = 0;
			BAT bat = null;
			SMS sms = null;
			Device device = ldlv.device;

			// getBelongVirtualVol gives the pool's virtual volumes; each entry is cast to BAT.
			ArrayList virtualVVList = ldlv.getBelongVirtualVol();
			for (int i = 0; i < virtualVVList.size(); i++) {
				bat = (BAT) virtualVVList.get(i);
				ArrayList snapshotList = bat.getBelongVirtualSnapshot();

				for (int j = 0; j < snapshotList.size(); j++) {
					BAT snapshot = (BAT) snapshotList.get(j);
					// Only entries flagged as virtual snapshots count toward snapshotCnt, while
					// every entry of the list counts toward the mapped, remote and pair counts.
					if (snapshot.isVirtualSnapshot()) {
						snapshotCnt++;
					}
					if (snapshot.isMapped())
						mappedSnapshotCnt++;
					if (device.isVVAssignedRemote(snapshot.getBATUid()))
						remoteSnapshotCnt++;

					// An SMS in a pair adds one per volume or snapshot, so a pair with both ends
					// in this pool counts twice; only whether the count is above zero matters.
					sms = bat.device.getSMSByBATUid(snapshot.getBATUid());
					if (sms != null) {
						if (sms.getSMP() != null)
							smpCnt++;
					}
				}

				// The volume's own mapping, remote assignment and pair are counted after its
				// snapshots.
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

			// Only the first reason is reported, in the order snapshots, mappings, remote
			// assignments, pairs; a pool with both a mapped volume and a pair reports only the
			// mapping.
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
				// The #ID# placeholder in the localized text is replaced with the pool's id
				// string.
				msg = msg.replaceAll("#ID#", ldlv.getSASIdString());
				JOptionPane.showMessageDialog(parent, msg, parent.getProperty("message_title_warning"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}

		} else if (obj instanceof BAS) { // Partition

			BAS bas = (BAS) obj;
			int remotePairCnt = 0, mirrorPairCnt = 0, siCnt = 0;
			// Precondition: the partition has an owning SAS, whose device and volumes are used
			// below.
			SAS ownLDLV = bas.getOwnSAS();
			Device device = ownLDLV.device;
			BAT vv = null;

			// The snapshot image count is per partition, while the remote and pair counts are
			// taken over the whole owning pool.
			siCnt = bas.getBelongSI().size();
			ArrayList virtualVolList = ownLDLV.getBelongVirtualVol();
			ArrayList pairList = ownLDLV.getBelongSMP();

			for (int i = 0; i < virtualVolList.size(); i++) {
				vv = (BAT) virtualVolList.get(i);

				if (device.isVVAssignedRemote(vv.getBATUid()))
					remotePairCnt++;

			}

			// Every pair of the owning pool counts, wherever its volumes are.
			mirrorPairCnt = pairList.size();

			// With no remote assignments, pairs or snapshot images the partition may be deleted
			// and no dialog is shown.
			if ((remotePairCnt + mirrorPairCnt + siCnt) == 0)
				return true;

			// Unlike the pool branch, every reason that applies is appended, each after a blank
			// line.
			msg = parent.getProperty("message_CannotDeleteSS");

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

		// Types other than SAS and BAS are not checked here.
		return true;
	}


	/**
	 * Returns the non-empty IP address strings of every non-management network channel, in channel
	 * order, up to four per channel. Values are first written into a 23-column string table per
	 * channel; columns 11, 14, 17 and 20 hold the addresses and columns 0 and 5 the address types.
	 */
	public static ArrayList getDeviceIPs(Device currentDevice) {
		ArrayList ips = new ArrayList();

		Channel[] channels = currentDevice.getNetworkChannel();
		// Every cell starts as "" so the equals("") tests at the end skip channels that were
		// skipped or failed.
		String[][] newTable = new String[channels.length][23];
		for (int i = 0; i < newTable.length; i++) {
			for (int j = 0; j < newTable[i].length; j++) {
				newTable[i][j] = "";
			}
		}
		for (int nTbl = 0; nTbl < channels.length; nTbl++) {
			// Management ports leave an all-empty row and contribute no addresses.
			if (channels[nTbl].isManagementPort()) {
				continue;
			}
			ArrayList al4 = new ArrayList();
			byte[] ipv4 = null;
			byte[] ipv6A = null;
			byte[] ipv6B = null;
			int typeA = 0;
			int typeB = 0;

			// Devices with the new IP structure give two entries and two types per channel; older
			// devices give one IPv4 entry whose type is derived from al4.
			if (currentDevice.supportNewIPStruc()) {
				typeA = channels[nTbl].getV6ChannelType()[0];
				typeB = channels[nTbl].getV6ChannelType()[1];
				// getV6IPEntry is called once per index with the same list; index 0 feeds side A
				// and index 1 side B.
				ipv6A = channels[nTbl].getV6IPEntry(al4)[0];
				ipv6B = channels[nTbl].getV6IPEntry(al4)[1];
			} else {
				// getIPEntry fills al4 as a side effect, and its size decides the type below.
				ipv4 = channels[nTbl].getIPEntry(al4);
				// Several values leave typeA at 0; a single value of 1, 2 or 3 is copied into
				// typeA, and any other single value also leaves 0.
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
			// The types are stored in columns 0 and 5 of the row.
			newTable[nTbl][0] = Integer.toString(typeA);
			newTable[nTbl][5] = Integer.toString(typeB);
			if (currentDevice.supportNewIPStruc()) {
				try {
					// Each side uses its own entry when its type is above 0 and the entry is present,
					// otherwise the other side's; slot 0 comes from ipA, slot 1 from ipB.
					String[] ipA = channels[nTbl].getIPStringArray(typeA > 0 && ipv6A != null ? ipv6A : ipv6B);
					String[] ipB = channels[nTbl].getIPStringArray(typeB > 0 && ipv6B != null ? ipv6B : ipv6A);
					newTable[nTbl][11] = ipA[0];
					newTable[nTbl][14] = ipB[1];
					// With redundant-IP support the third and fourth strings, ipA[2] and ipB[3],
					// go into columns 17 and 20.
					if (currentDevice.supportRedundantIP()) {
						newTable[nTbl][17] = ipA[2];
						newTable[nTbl][20] = ipB[3];
					}
				} catch (Exception e) {
					// entries that could not be read stay empty
				}
			} else {
				try {
					// The old structure yields a single address in column 11; a conversion failure
					// is printed and the column stays empty.
					newTable[nTbl][11] = channels[nTbl].getIPString(ipv4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The result lists, per channel, columns 11, 14, 17 and 20 in that order, skipping empty
		// ones.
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

		// An empty list means no non-management channel produced an address.
		return ips;
	}

	/**
	 * Returns the SMP whose uid equals the last element of virtualObjPath read as a decimal long,
	 * e.g. a path ending in "42" matches uid 42; null when no SMP matches. A non-numeric last
	 * element throws NumberFormatException.
	 */
	public static SMP getVirtualSMP(MainFrame parent, String[] virtualObjPath) {

		SMP smp = null;
		ArrayList vSMPList = parent.getCurrentDevice().realDevice.dataManager
				.getEIObjects(32);
		for (int i = 0; i < vSMPList.size(); i++) {
			smp = (SMP) vSMPList.get(i);
			long uid = smp.getSMPUid();
			// The path element is parsed anew for each SMP compared.
			if (uid == Long.valueOf(virtualObjPath[virtualObjPath.length - 1]).longValue()) {
				return smp;
			}
		}
		return null;
	}

	/**
	 * A create time of 0 means unset and yields "". Otherwise the stored value plus
	 * Device.BASETIME is a count of seconds since the Java epoch, multiplied by 1000 for Date's
	 * milliseconds.
	 */
	public static String getSMPCreateTime(SMP smp) {
		String time = "";
		// Zero is the only value treated as unset.
		if (smp.getCreateTime() == 0) {
			time = "";
		} else {
			// Example: a stored value of 10 gives Date((10 + BASETIME) * 1000), ten seconds after
			// the instant BASETIME marks.
			Date createTime = new Date((smp.getCreateTime() + Device.BASETIME) * 1000L);
			time = smp.device.DATE_FMT.format(createTime);
		}
		return time;
	}

	/**
	 * A completion time of 0 yields the localized "no sync has been initialized" text only when
	 * the pair is not syncing and both SMS uids are non-zero; otherwise "". A set time is
	 * formatted like getSMPCreateTime, with "Paused Time: " in front while the pair is paused.
	 */
	public static String getSMPSyncCompleteTime(MainFrame parent, SMP smp) {
		String time = "";

		// Zero means no sync has completed.
		if (smp.getSyncCompleteTime() == 0) {
			if (!smp.syncIsInProgress() && smp.getSrcSMSUid() != 0
					&& smp.getDstSMSUid() != 0) {
				time = parent.getProperty("volumeCopyMirrorPane_table_NoSyncOpHasBeenInit");
			} else {
				time = "";
			}
		} else {
			// A paused pair shows its stored time with the "Paused Time: " prefix.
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

	/**
	 * Shows the sync percentage while the pair is syncing or paused, e.g. 37 becomes "37 %"; any
	 * other state shows "--".
	 */
	public static String getSMPProgressString(SMP smp) {
		String progressString = "--";
		if (smp.syncIsInProgress() || smp.syncIsPaused()) {
			int percentage = smp.getSyncCompletePercentage();
			progressString = percentage + " %";
		}
		return progressString;
	}

	/**
	 * Builds the pair's status text. A pair in none of the complete, syncing, paused or split
	 * states is "not initialized". With a destination and update tracking disabled the status is
	 * copying, paused or copy completed; an async pair is paused or async; any other pair is
	 * split, mirror, syncing or paused in that order of precedence.
	 */
	public static String getSMPStatusString(MainFrame parent, SMP smp) {
		String status = "";
		// All four state tests must be false for the not-initialized text.
		if (!smp.syncComplete() && !smp.syncIsInProgress() && !smp.syncIsPaused() && !smp.isVolSplit()) {
			status = parent.getProperty("SplitMirror_SMPTable_StatusNotInit");// "No init"
		} else {
			// On this branch an empty string is returned when the pair is neither syncing, paused
			// nor complete.
			if (smp.destinationSMS != null && (smp.disableUpdateTracking())) {
				if (smp.syncIsInProgress()) {
					status = parent.getProperty("SplitMirror_SMPTable_Copying");
				} else if (smp.syncIsPaused()) {
					status = parent.getProperty("SplitMirror_SMPTable_Pause");
				}

				// syncComplete is tested last and overrides copying or paused.
				if (smp.syncComplete()) {
					status = parent.getProperty("SplitMirror_SMPTable_CopyCompleted");// "Copy completed";
				}
			} else {
				// An async pair shows paused or async regardless of its split or sync state.
				if (smp.isAsyncVolPair()) {
					if (smp.syncIsPaused()) {
						status = parent.getProperty("SplitMirror_SMPTable_Pause");
					} else {
						status = parent.getProperty("volMirrorPane_table_Async");
					}
				} else {
					// The first true test wins: split, then sync complete (mirror), then syncing,
					// then paused; e.g. a split pair that also reports syncComplete shows Split.
					status = smp.isVolSplit() ? (parent.getProperty("SplitMirror_SMPTable_Split")) : (smp
							.syncComplete() ? (parent.getProperty("SplitMirror_SMPTable_Mirror")) : smp
							.syncIsInProgress() ? (parent.getProperty("SplitMirror_SMPTable_Syncing")) : smp
							.syncIsPaused() ? (parent.getProperty("SplitMirror_SMPTable_Pause")) : status);
				}
			}
		}
		return status;
	}

	/**
	 * A pair that is not split gets the localized not-split text; a split pair gets its split
	 * time, converted like getSMPCreateTime.
	 */
	public static String getSMPSplitTime(MainFrame parent, SMP smp) {
		String time = "";
		// Any pair that is not split takes this branch, whatever its sync state.
		if (!smp.isVolSplit()) {
			time = parent.getProperty("volumeCopyMirrorPane_table_NotSplit");// not
			// split
		} else {
			Date splitTime = new Date((smp.getSplitTime() + Device.BASETIME) * 1000L);
			time = smp.device.DATE_FMT.format(splitTime);
		}
		return time;
	}

	/**
	 * Formats the time the sync started. A time of 0 gives the not-initialized text when both SMS
	 * uids are set and "" otherwise; a set time also gives the not-initialized text when the pair
	 * is in none of the complete, syncing, paused or split states.
	 */
	public static String getSMPSyncCommenceTime(MainFrame parent, SMP smp) {
		String time = "";
		long syncTime = smp.getSyncCommenceTime();
		// Zero means the sync has not started.
		if (syncTime == 0) {
			if (smp.getSrcSMSUid() != 0 && smp.getDstSMSUid() != 0) {
				time = parent.getProperty("volumeCopyMirrorPane_table_HasNotBeenInit"); // No
				// Init
			} else {
				time = "";
			}
		} else {
			// A stored time is shown only once the pair has reached one of these four states.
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

	/**
	 * Channels chosen for mapping by reInitChannelLunID, in ascending physical channel order;
	 * created by getMapChannels and cleared on each rebuild.
	 */
	private static ArrayList<Channel> channels = null;
	/**
	 * LUN numbers per mapping channel, from 0 up to the channel's maximum supported LUN minus one.
	 */
	private static HashMap<Channel, ArrayList<Integer>> hashChannelToLunList = null;
	
	
	/**
	 * Returns the pair's type label. A pair missing either side is "not available" plus the
	 * lost-volume-set text; a copy pair is "rollback" when its source has no partition index and
	 * the source BAT's BAS sits on the same LD/LV and partition tag as the destination SMS, and
	 * "volume copy" otherwise; a mirror pair is "volume mirror" once it is complete, syncing,
	 * paused or split, else "not available". Any exception gives "not available".
	 */
	public static String getSMPType(MainFrame mf,SMP smp){
		try{
			// From here on both sides are present.
			if(smp.sourceSMS==null||smp.destinationSMS==null)
				return mf.getProperty("NotAvailible")+mf.getProperty("RemoteReplication_Summary_TypeLostVolumeSet");
			if(smp.isVolumeCopy()){
				if(smp.sourceSMS == null)
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
				// Any partition index other than -1 is labelled volume copy without the rollback
				// test.
				if(smp.sourceSMS.getPartitionIndex()!=-1)
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Copy");
				else{
					try{
						// The dummy BAT of the current device is looked up by the source's
						// affiliated media id.
						if(mf.getCurrentDevice().getBAT(smp.sourceSMS.getAffLogicalMediaId())!=null){
							DummyBAT dsbat = mf.getCurrentDevice().getBAT(smp.sourceSMS.getAffLogicalMediaId());
							// Rollback is reported when both the LD/LV id and the partition tag of
							// the source's BAS match those of the destination SMS.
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
				// A mirror pair that has never reached one of these states is labelled not
				// available.
				if(smp.syncComplete()||smp.syncIsInProgress()||smp.syncIsPaused()||smp.isVolSplit())
					return mf.getProperty("volumeCopyMirrorPane_table_Volume_Mirror");
				else
					return mf.getProperty("NotAvailible");
			}
		}catch(Exception ee){
			return mf.getProperty("NotAvailible");
		}
	}
	/**
	 * Only the source side is checked: "Yes" when the source is mapped, otherwise "No", both
	 * localized.
	 */
	public static String getSMPMapped(MainFrame mf,SMP smp){
		if(smp.isSrcMapped())
			return mf.getProperty("volumeCopyMirrorPane_table_Yes");
		else
			return mf.getProperty("volumeCopyMirrorPane_table_No");
	}
	
	/**
	 * Returns each SMP of the current device that uses mediaID as the affiliated media id of any
	 * of its four SMS references (local or remote, source or destination), each pair once.
	 */
	public static ArrayList getSMPList(MainFrame mf,long mediaID){
		ArrayList result=new ArrayList();
		ArrayList<SMP> smpl=new ArrayList<SMP>(mf.getCurrentDevice().realDevice.dataManager.getEIObjects(32));
		for(SMP smp:smpl){
			// && binds tighter than ||, so each null test guards only its own comparison; the
			// contains test keeps a pair from being added twice.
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
	
	/**
	 * True when more than one SMP on the pair's device has a source with the same affiliated media
	 * id, this pair included; a pair with no source gives false.
	 */
	public static boolean isSMPOneToMany(SMP smp){
		int count = 0;
		if(smp.sourceSMS != null) {
			long mediaID = smp.sourceSMS.getAffLogicalMediaId();
			ArrayList<SMP> smpl=new ArrayList<SMP>(smp.device.dataManager.getEIObjects(32));
			for(SMP smp1:smpl){
				// The pair itself matches and counts as one, so a second match makes the source
				// one-to-many.
				if(smp1.sourceSMS != null && smp1.sourceSMS.getAffLogicalMediaId()==mediaID){
					count += 1;
				}
			}
		}
		// Example: two pairs sharing source media give count 2 and true; a single pair gives 1 and
		// false.
		if(count > 1) return true;
		else return false;
	}
	
	/**
	 * Reports whether either SMS of the pair is mapped, judged by the LUN maps of the dummy SMS
	 * objects that wrap them.
	 */
	public static boolean isSMPSrcorDestMapped(MainFrame mf,SMP smp){
		DummySMS ssrc = null;
		DummySMS sdest = null;
		// Rebuilds the dummy SMS map first so its entries wrap the current real SMS objects before
		// the comparisons below.
		mf.getCurrentDevice().initDummySMS();
		for(DummySMS dsms : (Collection<DummySMS>) mf.getCurrentDevice().SMSs.values()){
			// Dummies are matched by object identity with the pair's SMS references.
			if(dsms.getRealSMS() == smp.sourceSMS){
				ssrc = dsms;
			}
			if(dsms.getRealSMS() == smp.destinationSMS){
				sdest = dsms;
			}
		}
		// True when either side has at least one LUN map entry; a side with no dummy counts as
		// unmapped.
		if((ssrc!=null && ssrc.getLunMap().size()>0)||(sdest!=null && sdest.getLunMap().size()>0)){
			return true;
		}
		else return false;
	}
	
	/**
	 * Returns the literal "Yes" or "No", not localized, for the source side's BAT mapping;
	 * initDetail puts this text in the table.
	 */
	public static String getSrcSMSMapped(SMP smp){
		String strMapped = null;
		BAT bat = null;
		// A source SMS uid of 0 answers "No" without touching sourceSMS; precondition: a non-zero
		// uid means sourceSMS is set.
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
	
	/**
	 * Same as getSrcSMSMapped for the destination side; a destination uid of 0 answers "No".
	 */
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
	
	/**
	 * The SMP type string decides first, compared case-insensitively: "Volume_Pair_Local" gives
	 * false and "Volume_Pair_Remote" gives true. Otherwise a side counts as non-local when its SMS
	 * has a remote media extent or is missing, and the pair is remote unless both sides are local;
	 * a local source with no destination SMS is reported remote.
	 */
	public static boolean isSMPwithRemoteMe(MainFrame mf,SMP smp){
		Tool.printDebugMsg("smp "+smp.getName()+", "+smp.getSMPIdString()+", SMPType "+smp.getSMPType());
		// The non-empty test runs before the comparison, so an empty type string falls through to
		// the structural check.
		if(!smp.getSMPType().equalsIgnoreCase("") && smp.getSMPType().equalsIgnoreCase("Volume_Pair_Local") )
			return false;
		if(!smp.getSMPType().equalsIgnoreCase("") && smp.getSMPType().equalsIgnoreCase("Volume_Pair_Remote") )
			return true;
		// no pair type set: remote unless both ends are local disks
		boolean isSourceLocal=true,isTargetLocal=true;
		Tool.printDebugMsg("smp.sourceSMS "+smp.sourceSMS + ", smp.destinationSMS "+smp.destinationSMS);
		Tool.printDebugMsg("RemoteDisks "+new ArrayList(smp.device.dataManager.getEIObjects(41)));
		// getRemoteDisk looks up a remote media extent by the SMS's affiliated media id.
		if(smp.destinationSMS!=null&&ToolLib.getRemoteDisk(mf, smp.destinationSMS)!=null)
			isTargetLocal=false;
		else if(smp.destinationSMS==null)isTargetLocal=false;
		if(smp.sourceSMS!=null&&ToolLib.getRemoteDisk(mf, smp.sourceSMS)!=null)
			isSourceLocal=false;
		else if(smp.sourceSMS==null)isSourceLocal=false;
		Tool.printDebugMsg("isSourceLocal "+isSourceLocal+", isTargetLocal "+isTargetLocal);
		// Only a pair with both sides present and local counts as local.
		if(isSourceLocal&&isTargetLocal)
			return false;
		return true;
	}
	
	/**
	 * True when the current device has a dummy BAT for the source's affiliated media id; a missing
	 * source SMS throws a NullPointerException that is caught and answers false.
	 */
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
	
	/**
	 * Each entry of getLdLvInfo is a Vector whose first element is an Integer LD/LV id; returns
	 * true at the first id present in both lists, e.g. [3, 5] and [5, 7] share 5. Empty lists give
	 * false.
	 */
	public static boolean isSasHasSameLdLv(SAS src,SAS dst){
		ArrayList l1 = src.getLdLvInfo();
		ArrayList l2 = dst.getLdLvInfo();
 		for(int i=0;i<l1.size();i++){
			// The nested loops compare every source id with every destination id.
			int srcLdLvId = ((Integer)(((Vector)l1.get(i)).get(0))).intValue();
			for(int j=0;j<l2.size();j++){
				int dstLdLvId  = ((Integer)(((Vector)l2.get(j)).get(0))).intValue();
				if(dstLdLvId == srcLdLvId){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when the source media is a virtual snapshot whose owning virtual volume is the
	 * destination's BAT, the shape a rollback pair has.
	 */
	public static boolean isRollBack(MainFrame mf,SMP smp){
		Device myDevice = smp.device;
		BAT srcMediaID_BATObject=null;
		if(smp.sourceSMS!=null)
			srcMediaID_BATObject=myDevice.getVirtualSnapshotObject(smp.sourceSMS.getAffLogicalMediaId());
		// A pair without a source, or whose source is not a virtual snapshot, is not a rollback.
		if(srcMediaID_BATObject==null)
			return false;
		long myBATID = smp.destinationSMS.getAffLogicalMediaId();
		// Precondition: a pair whose source is a virtual snapshot has a destination SMS, which is
		// read here.
		if(srcMediaID_BATObject.getOwnVirtualVol().getBATUid()==myBATID)
			return true;
		return false;
	}
	
	/**
	 * Tells whether an SMS lives on another subsystem. A null SMS gives false; an SMS whose pair
	 * carries a type string is decided by that type; otherwise the SMS is remote when its media id
	 * matches no BAT and its LD/LV id matches neither an LD nor an LV of the current device.
	 */
	public static boolean isSMSRemoteMe(MainFrame mf,SMS sms){
		if(sms==null)
			return false;
		boolean hasSrc=false;
		
		// The pair type decides before any lookup, as in isSMPwithRemoteMe.
		if(sms.getSMP() != null && !sms.getSMP().getSMPType().equalsIgnoreCase("") && sms.getSMP().getSMPType().equalsIgnoreCase("Volume_Pair_Local") )
			return false;
		if(sms.getSMP() != null && !sms.getSMP().getSMPType().equalsIgnoreCase("") && sms.getSMP().getSMPType().equalsIgnoreCase("Volume_Pair_Remote") )
			return true;
		
		// Any one of the three lookups finding a local object marks the SMS as local.
		if(mf.getCurrentDevice().realDevice.getBATObject(sms.getAffLogicalMediaId())!=null)
			hasSrc=true;
		if(mf.getCurrentDevice().getLd(sms.getLdLvId())!=null)
			hasSrc=true;
		if(mf.getCurrentDevice().getLv(sms.getLdLvId())!=null)
			hasSrc=true;
		
		// Remote means none of the lookups found a local object.
		return !hasSrc;
	}
	
	/**
	 * A schedule whose backup type is exactly "VOLUMECOPY" is a volume copy schedule.
	 */
	public static boolean isVolumeCopySche(Schedule s){
		if(s.bu_type.equals("VOLUMECOPY"))
			return true;	
		return false;
	}
	
	/**
	 * Any of the four start types STARTSYNC, STARTSPLIT, STARTASYNC and STARTASYNCSNAP marks a
	 * main mirror schedule.
	 */
	public static boolean isVMMainSche(Schedule s){
		if(s.bu_type.equals("STARTSYNC") || s.bu_type.equals("STARTSPLIT")
				||s.bu_type.equals("STARTASYNC")||s.bu_type.equals("STARTASYNCSNAP"))
			return true;	
		return false;
	}
	
	/**
	 * Tells whether a schedule targets a BAS, that is, takes a snapshot of a partition.
	 */
	public static boolean isTakeSISche(MainFrame mf,Schedule s){
		long bas_uid = 0;
		// A pwd without '+' is read whole as a BAS uid; one with a '+' names no BAS.
		if(s.targetAuth.pwd.indexOf("+")==-1)
			bas_uid = Long.valueOf(s.targetAuth.pwd).longValue();
		else
			return false;
		// The schedule counts only when the BAS exists on the current device; a pwd that has no
		// '+' and is not a number throws NumberFormatException.
		BAS bas = mf.getCurrentDevice().realDevice.getBASObject(bas_uid);
		if(bas !=null)
			return true;
		else
			return false;
	}
	
	/**
	 * Any backup type containing "ASYNC" qualifies, so both STARTASYNC and STARTASYNCSNAP count.
	 */
	public static boolean isAsyncSche(Schedule s){
		if(s.bu_type.indexOf("ASYNC")!=-1&&s.bu_type.indexOf("ASYNC")!=-1)
			return true;
		return false;
	}
	
	/**
	 * Looks through the current device's schedules for an async one whose target is this pair.
	 */
	public static boolean hasAsyncSchedule(MainFrame mf,SMP smp){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			if(isAsyncSche(s)){
				// Async schedules carry "<x>+<SMP uid>" in pwd and the part after '+' is compared;
				// an async schedule whose pwd has no '+' throws ArrayIndexOutOfBoundsException.
				if(Long.valueOf(s.targetAuth.pwd.split("[+]")[1]).longValue() == smp.getSMPUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	/**
	 * Same search as hasAsyncSchedule for volume copy schedules, with the same pwd layout and the
	 * same exception on a pwd without '+'.
	 */
	public static boolean hasVolCopySchedule(MainFrame mf,SMP smp){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			if(isVolumeCopySche(s)){
				if(Long.valueOf(s.targetAuth.pwd.split("[+]")[1]).longValue() == smp.getSMPUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	/**
	 * Looks for a take-snapshot schedule whose pwd names this BAS uid.
	 */
	public static boolean hasTakeSISche(MainFrame mf,BAS bas){
		Iterator iter = mf.getCurrentDevice().schedules.iterator();
		while(iter.hasNext()){
			Schedule s = (Schedule)iter.next();
			if(isTakeSISche(mf,s))
			{	
				// isTakeSISche has already confirmed the pwd is a plain number naming an existing
				// BAS.
				if(Long.valueOf(s.targetAuth.pwd).longValue() == bas.getBASUid()){
					return true;
				}		
			}
		}	
		return false;
	}
	
	/**
	 * Finds the owning pool of a BAT, BAS, SMS or SMP, refreshes its space threshold and returns
	 * false with a warning when the pool has no threshold levels. A null object, another type, or
	 * an object with no owning pool returns true silently.
	 */
	public static boolean isOwnPoolWithThreshold(MainFrame mf,Object obj){
		
		boolean status = true;
		if(obj == null)
			return status;
		SAS own_sas=null;
		// The BAT case appears twice; the second assignment repeats the first.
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
			// Writes the fetched threshold back into the pool's spaceThres field, so later readers
			// of that field see this value.
			own_sas.spaceThres = own_sas.getThreshold();
			if(own_sas.spaceThres == null || own_sas.spaceThres.levType.length==0)
				status = false;
		}
		// The warning is shown once, only for a pool whose threshold is missing or has zero
		// levels.
		if(status == false)
			JOptionPane.showMessageDialog(mf, mf.getProperty("message_warningPoolThresholdNotSet"), mf.getProperty("message_warningPoolThresholdTitle"), JOptionPane.WARNING_MESSAGE);
		return status;		
	}
	
	/**
	 * Expands the given schedules to every device schedule in the same groups, deletes them in one
	 * IFT_SCHEDULE_DEL call, reloads the schedule list, and then clears the attribute at
	 * virtualObjAttribute[20] on each SMP that had an async schedule in those groups.
	 */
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
				// the selected one again. The SMP list gathers the SMP of each queued async
				// schedule.
				Iterator iter = mf.getCurrentDevice().schedules.iterator();
				while(iter.hasNext()){
					Schedule tmpS = (Schedule)iter.next();
					if(tmpS.group == s.group)
						needDel.add(tmpS);
					if(tmpS.group == s.group && isAsyncSche(tmpS))
					{
						// The part after '+' is the SMP uid; SMPs not found on the real device are
						// skipped and the contains test keeps the list unique.
						long smpID=Long.valueOf(tmpS.targetAuth.pwd.split("[+]")[1]);
						SMP tmpSMP=mf.getCurrentDevice().realDevice.getSMPObject(smpID);
						if(tmpSMP!=null&&!asyncSMPList.contains(tmpSMP))
							asyncSMPList.add(tmpSMP);
					}
				
				}
			}
			Tool.printDebugMsg("Device: "+mf.getCurrentDevice().realDevice.uid+" Delete schedule");
			// A failed delete is only logged, and the SMP attributes below are left as they are.
			try {
				// One call deletes the whole queued list, duplicates included.
				mf.getCurrentDevice().dataServer.IFT_SCHEDULE_DEL(needDel);
			} catch(Exception e) {
				Tool.printDebugMsg("del schedules " , e);
				return;
			}
			Tool.printDebugMsg("Device: "+mf.getCurrentDevice().realDevice.uid+" Delete schedule complete");
			// Reloads the device's schedule list so later lookups see the deletion.
			mf.getCurrentDevice().updateSchedules();
			Iterator iterSMP=asyncSMPList.iterator();
			while(iterSMP.hasNext()){
				try {
					SMP tmpSMP=(SMP)iterSMP.next();
					// A failure on one SMP is logged and the loop goes on with the next.
					tmpSMP.setAttribute(dataServiceCode.virtualObjAttribute[20], "");
				} catch(Exception e) {
					Tool.printDebugMsg("Set SMP attribute " , e);
				}
			}
		}catch(XdrException o){
			// Any XdrException raised in the outer block is logged and ends the method.
			Tool.printDebugMsg("Delete Schedule Fail " , o);
		}
	}

	/**
	 * Column headers for a remote disk table: a blank first column, then device uid, logical
	 * volume id, partition name and capacity, all localized.
	 */
	public static Vector getColRemoteDisk(MainFrame mf){
		Vector columnHeader = new Vector();
		columnHeader.add(" ");
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeDeviceUID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeLogicalVolumeID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMePartName"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeCapacity"));
		return columnHeader;
	}
	
	/**
	 * Column headers for a remote media extent id table: a blank first column, then logical drive
	 * id and partition index.
	 */
	public static Vector getColRemoteMEID(MainFrame mf){
		Vector columnHeader = new Vector();
		columnHeader.add(" ");
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMeLogicalDriveID"));
		columnHeader.add(mf.getProperty("RemoteReplication_Label_RemoteMePartIdx"));
		return columnHeader;
	}
	
	/**
	 * Finds the desk argument string whose third '/'-separated field is the given uid and returns
	 * its split fields, e.g. "a/b/7" gives ["a", "b", "7"] for uid 7; loginAndGetRemoteDevice
	 * passes fields 0 and 1 to LoginRemote together with the uid. Returns null when nothing
	 * matches.
	 */
	public static String[] getArgsByUid(MainFrame mf,int uid){
		String []sSource = mf.desk.getArgAll();
		try{
			for(int i=0;i<sSource.length;i++){
				// The regex "[/]" splits on each slash.
				String[] temp = sSource[i].split("[/]");
				// A string with fewer than three fields or a non-numeric third field throws; the
				// catch below ends the search and the method returns null.
				if(Integer.valueOf(temp[2]).intValue() == uid){
					return temp;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			
		}
			// Reached when no string matched or the search stopped on an exception.
			return null;
	}
	
	/**
	 * Logs in through LoginRemote with the argument row for uid and returns the logged-in device
	 * with that uid after initAllData. Returns null when there is no argument row, the login or
	 * initAllData fails, or no device matches. The caller owns the returned device and is
	 * responsible for closing it.
	 */
	public static Device loginAndGetRemoteDevice(MainFrame mf,int uid){
		String[] remoteLoginInfo = getArgsByUid(mf, uid);
		
		// Without an argument row no login is attempted.
		if(remoteLoginInfo==null)return null;
		
		Map deviceMgrList=null;
		Device device=null;
		try{
			// The third field is parsed as the device uid for the login call.
			LoginRemote loginRemote = new LoginRemote(mf,remoteLoginInfo[0],Integer.valueOf(remoteLoginInfo[2]),remoteLoginInfo[1],true);
			deviceMgrList=loginRemote.deviceMgrList;
			Iterator iter = deviceMgrList.values().iterator();
			while(iter.hasNext()){
				device=(Device)iter.next();
				// Only the matching device gets initAllData. It is left open for the caller unless
				// initAllData fails, while the finally block closes the rest even when login fails.
				if(device.uid==uid){
					// Loads the full object data of the matching device before it is handed back.
					device.initAllData();
					break;
				}
			}
		}catch(Exception e){
			Tool.printDebugMsg("Login and get data failed " , e);
			// On a failure only the matching device is closed here; the finally block closes the
			// others.
			if(device!=null&&device.uid==uid)
				try {
					device.close();
				} catch (AgentException ee) {
					ee.printStackTrace();
				}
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
		// With no device of the uid in the list, the last one seen was closed above.
		return device!=null&&device.uid==uid ? device : null;
	}
		
	/**
	 * Wildcard mapping set: filter off, host name and host id as sixteen-zero strings, empty nick
	 * name, instance id 0, automatic host LUN on, host LUN id and host port 0.
	 */
	public static ArrayList<ArrayList<MapEntry>> getMapSet(MainFrame mf, Device device, int mapSetCount)
	{
		// Delegates to the full getMapSet with these fixed arguments.
		return getMapSet(mf, device, mapSetCount, false, "0000000000000000", "0000000000000000", "", 0, true, 0, 0);
	}
	
	/**
	 * Creates the channel list on first use; reInitChannelLunID clears and refills it for each
	 * mapping request.
	 */
	private static ArrayList<Channel> getMapChannels()
	{
		if(channels == null)
		{
			channels = new ArrayList<Channel>();
		}
		return channels;
	}
	
	/**
	 * Creates the slot A SCSI id table on first use; it maps each mapping channel to its sorted
	 * primary-slot ids.
	 */
	private static HashMap<Channel, ArrayList<Integer>> getHashSlotAChannelToSCSIIDList()
	{
		if(hashSlotAChannelToSCSIIDList == null)
		{
			hashSlotAChannelToSCSIIDList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashSlotAChannelToSCSIIDList;
	}
	
	/**
	 * Creates the slot B SCSI id table on first use; it maps each mapping channel to its sorted
	 * secondary-slot ids.
	 */
	private static HashMap<Channel, ArrayList<Integer>> getHashSlotBChannelToSCSIIDList()
	{
		if(hashSlotBChannelToSCSIIDList == null)
		{
			hashSlotBChannelToSCSIIDList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashSlotBChannelToSCSIIDList;
	}
	
	/**
	 * Creates the LUN table on first use; it maps each mapping channel to its list of LUN numbers.
	 */
	private static HashMap<Channel, ArrayList<Integer>> getHashChannelToLunList()
	{
		if(hashChannelToLunList == null)
		{
			hashChannelToLunList = new HashMap<Channel, ArrayList<Integer>>();
		}
		return hashChannelToLunList;
	}
	
	/**
	 * A channel is the master of its iSCSI group when it is a host channel with a group index of 0
	 * or more and no channel in the same group has a lower physical number. Example: channels 1
	 * and 3 in group 0 give true for 1 and false for 3. A missing channel or one without a group
	 * gives false.
	 */
	public static boolean isChlMcsGrpMaster(Device realDevice,int chl) {
		boolean result=false;
		Channel matchCh=null;
		Channel chls[]=realDevice.getHostChannel();
		for(int i=0;i<chls.length;i++){
			// The first host channel with this physical number and a group index is taken as the
			// match.
			if(chls[i].getPhysicalChannelNumber()==chl&&chls[i].getIscsiGroupIdx()>=0){
				matchCh=chls[i];
				break;
			}
		}
		if(matchCh!=null){
			result=true;
			for(int i=0;i<chls.length;i++){
				// Any member of the same group with a smaller physical number makes this channel a
				// non-master.
				if(matchCh!=null&&chls[i].getIscsiGroupIdx()==matchCh.getIscsiGroupIdx()&&chls[i].getPhysicalChannelNumber()<chl)
					result=false;
			}
		}
		return result;
	}
	
	/**
	 * Adds one LUN filter for lBAT's uid per map entry. Devices with the new filter use the calls
	 * that also take actualLun. Wildcard entries use the plain add call and other entries the
	 * _mask variant. A failing entry is printed and the loop goes on, so the filters added before
	 * it stay in place.
	 */
	public static void mapSetProcess(Device currentDevice,BAT lBAT,ArrayList<MapEntry> mapEntryArray){
		Tool.printDebugMsg("mapSetProcess "+lBAT);
		Iterator<MapEntry> iterMapEntry = mapEntryArray.iterator();
		while(iterMapEntry.hasNext())
		{
			try
			{
				MapEntry mapEntry = iterMapEntry.next();
				System.out.println(mapEntry.toString());
				// The device's isSupportNewFilter flag picks between the two call families.
				if(currentDevice.isSupportNewFilter)
				{
					// The isWildCard flag of each entry picks the plain or the mask variant.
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

	/**
	 * Returns the primary-slot SCSI ids of the channel sorted ascending, e.g. {5, 1, 3} gives [1,
	 * 3, 5].
	 */
	public static ArrayList<Integer> getScsiIdListForSlotA(Channel ch)
	{
		ArrayList<Integer> scsiIdList = new ArrayList<Integer>();
		// The map values are copied into an array so their scsiid numbers can be sorted.
		SCSIID aScsiIdArray[] = new SCSIID[ch.pscsiid.size()];
		ch.pscsiid.values().toArray(aScsiIdArray);

		int aScsiID[] = new int[aScsiIdArray.length];
		for(int i=0; i<aScsiIdArray.length; i++)
		{
			aScsiID[i] = aScsiIdArray[i].scsiid;
		}
		// Sorting makes getMapSet try the lowest free id first.
		Arrays.sort(aScsiID);
		for(int i=0; i<aScsiID.length; i++)
		{
			scsiIdList.add(new Integer(aScsiID[i]));
		}
		
		return scsiIdList;
	}
	
	/**
	 * Same as getScsiIdListForSlotA for the secondary-slot map sscsiid.
	 */
	public static ArrayList<Integer> getScsiIdListForSlotB(Channel ch)
	{
		ArrayList<Integer> scsiIdList = new ArrayList<Integer>();
		SCSIID bScsiIdArray[] = new SCSIID[ch.sscsiid.size()];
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
	
	/**
	 * Returns LUNs 0 to getMaxSupportLun() - 1, e.g. [0..7] for a maximum of 8; a maximum of 0
	 * gives an empty list.
	 */
	public static ArrayList<Integer> getLunListForChannel(Channel ch)
	{
		int maxLun = 0;
		int minLun = 0;			
		ArrayList<Integer> lunList = new ArrayList<Integer>();
		
		minLun = 0;
		// The maximum itself is excluded; it is a count of LUNs.
		maxLun = ch.getMaxSupportLun() - 1;
		for(int i=minLun; i<=maxLun; i++)
		{
			lunList.add(new Integer(i));
		}
		
		return lunList;
	}
	

	/**
	 * Channels of the last getMapSet call that could not supply mapSetCount entries; cleared at
	 * the start of each getMapSet.
	 */
	public static ArrayList<Channel> failToMapLunChannel = new ArrayList<>();

	/**
	 * Mapping channel to its sorted primary-slot SCSI ids; rebuilt by reInitChannelLunID.
	 */
	private static HashMap<Channel, ArrayList<Integer>> hashSlotAChannelToSCSIIDList = null;
	/**
	 * Mapping channel to its sorted secondary-slot SCSI ids; rebuilt by reInitChannelLunID.
	 */
	private static HashMap<Channel, ArrayList<Integer>> hashSlotBChannelToSCSIIDList = null;

	/**
	 * Rebuilds the four static mapping tables from the device's host channels in ascending
	 * physical channel number. A channel is skipped when it has no SCSI ids on either slot, or
	 * when it is in an iSCSI group but is not that group's master. Each chosen channel gets its
	 * sorted slot A and slot B ids and its LUN list.
	 */
	private static void reInitChannelLunID(Device device) {

		HashMap hash = new HashMap();

		// The channels are indexed by physical number so they can be visited in numeric order.
		Channel[] sysChannels = device.getHostChannel();
		for (int i = 0; i < sysChannels.length; i++) {
			hash.put(sysChannels[i].getPhysicalChannelNumber(), sysChannels[i]);
		}

		// All four tables are cleared before refilling, so nothing from an earlier device or call
		// remains.
		getMapChannels().clear();
		getHashSlotAChannelToSCSIIDList().clear();
		getHashSlotBChannelToSCSIIDList().clear();
		getHashChannelToLunList().clear();

		int iCurrentChannel = 0;
		int iUnIterateChanNum = hash.size();

		// The loop counts down the number of channels while scanning numbers upward from 0,
		// stepping over gaps; for channels {0, 2, 5} it takes six passes. Precondition: physical
		// channel numbers are zero or more, so the scan reaches each one.
		while (iUnIterateChanNum > 0) {

			// The Integer key equals the autoboxed keys put in above, so the lookup finds the
			// channel.
			Channel channel = (Channel) hash
					.get(new Integer(iCurrentChannel));
			if (channel == null) {
				iCurrentChannel++;
				continue;
			}

			// A channel without SCSI ids on both slots is counted as visited but not added.
			if ((channel.pscsiid.isEmpty()) && (channel.sscsiid.isEmpty())) {
				iUnIterateChanNum--;
				iCurrentChannel++;
				continue;
			}

			// Only the master of an iSCSI group is used, so each group is offered once.
			if (channel.getIscsiGroupIdx() >= 0 &&
				!isChlMcsGrpMaster(device, channel.getPhysicalChannelNumber())) {
				iUnIterateChanNum--;
				iCurrentChannel++;
				continue;
			}

			iUnIterateChanNum--;
			iCurrentChannel++;

			// Added in ascending physical order; getMapSet pairs consecutive entries of this list.
			getMapChannels().add(channel);
			getHashSlotAChannelToSCSIIDList().put(channel,
					getScsiIdListForSlotA(channel));
			getHashSlotBChannelToSCSIIDList().put(channel,
					getScsiIdListForSlotB(channel));
			getHashChannelToLunList().put(channel, getLunListForChannel(channel));
		}
	}

	/**
	 * Returns the candidate map entries for one channel, SCSI id and LUN, or null when that
	 * position is taken or no host LUN is free. Simple and wildcard mappings always block it; a
	 * filter mapping blocks it unless a host filter is requested (on FC, also only with device
	 * filter support). The shape of the entries then depends on the protocol, on whether a host
	 * filter is requested, and on the device's isSupportNewFilter flag. Any exception also returns
	 * null.
	 */
	public static ArrayList<MapEntry> tryGetMap(Device device, int chlId,
			int scsiId, int lun, boolean enableFilter,
			String hostName, String hostId, String hostNickName,
			int logicalMediaExtentInstanceId, boolean enableAutoHlun, int hstLunId,
			int hostPortId) {
		ArrayList arrRet = new ArrayList();

		try {
			// supportFilter() and the isSupportNewFilter field are two separate device
			// capabilities, both consulted below.
			boolean supportNewFilter = device
					.supportFilter();

			// enableFilter applies to only one protocol: iSCSI devices take it as iscsiFilter,
			// others as fcFilter.
			boolean iscsiFilter = false;
			boolean fcFilter = false;
			if (device.isISCSI()) {
				iscsiFilter = enableFilter;
			} else {
				fcFilter = enableFilter;
			}

			// Only a result of 1 counts as mapped here.
			if (device.isSimpleMapped(chlId, scsiId, lun) == 1) {

				return null;
			}
			// A wildcard mapping on the position also makes it unavailable.
			if (device.isWildCardMapped(chlId, scsiId, lun) == 1)
			{

				return null;
			}

			// Example: iSCSI with enableFilter false leaves iscsiFilter false, so the filter check
			// runs; FC with enableFilter true on a device with supportFilter skips it.
			if (!iscsiFilter && ((!supportNewFilter) || (!fcFilter))) {
				if (device.isFilterMapped(chlId, scsiId, lun) == 1)
				{

					return null;
				}
			}

			// iSCSI devices build entries keyed by the host name as given.
			if (device.isISCSI()) {
				String hostName_iSCSI = hostName;

				// A host filter on iSCSI needs both filter support and enableFilter.
				if (supportNewFilter && iscsiFilter)
				{
					// An empty object list of type 30 on the device ends with null before any host
					// LUN is asked for.
					if ((device.isISCSI()) &&
							(device.dataManager.getEIObjects(30).size() ==
							0))
					{
						return null;
					}

					if (device.isSupportNewFilter) {
						// getAvailableHLunNumVec returns the free host LUNs for this position and
						// host; enableAutoHlun is passed as 1 or 0.
						ArrayList arrHVec = device.getAvailableHLunNumVec(chlId,
								scsiId, lun, enableAutoHlun ? 1 : 0,
								hostName_iSCSI);

						// An empty result returns null; a negative first element is treated as an
						// error and also returns null.
						if (arrHVec.size() > 0) {
							if (((Integer) arrHVec.get(0)).intValue() < 0)
							{
								return null;
							}
							final int maxBLUN = 32;
							// Numbers of 32 and above sort ahead of those below 32, each group
							// ascending; for example [3, 40, 1, 33] becomes [33, 40, 1, 3].
							Collections.sort(arrHVec, new Comparator() {
								public int compare(Object o1, Object o2) {
									if ((((Integer) o1).intValue() < maxBLUN) &&
											(((Integer) o2).intValue() >= maxBLUN)) {
										return ((Integer) o2).intValue() -
												((Integer) o1).intValue();
									}
									if ((((Integer) o2).intValue() < maxBLUN) &&
										(((Integer) o1).intValue() >=
										maxBLUN)) {
										return ((Integer) o2).intValue() -
												((Integer) o1).intValue();
									}
									return ((Integer) o1).intValue() -
											((Integer) o2).intValue();
								}
							});

							Iterator itHVec = arrHVec.iterator();

							while (itHVec.hasNext()) {
								int hNum = ((Integer) itHVec.next())
										.intValue();
								// One entry per free host LUN, each tied to the host name and the
								// instance id.
								arrRet.add(new MapEntry(chlId, scsiId, lun, hNum,
										"", hostName_iSCSI,
										"FFFFFFFFFFFFFFFF",
										logicalMediaExtentInstanceId));
							}
						} else {
							return null;
						}
					} else {
						// Without the new filter, a single entry carries hstLunId and hostPortId
						// instead of a host LUN number.
						arrRet
								.add(new MapEntry(chlId, scsiId, lun, "",
										hostName_iSCSI, "FFFFFFFFFFFFFFFF",
										hstLunId, hostPortId,
										logicalMediaExtentInstanceId));
					}
				} else if (device.isSupportNewFilter) {
					// Without a host filter but with the new filter, one free host LUN is asked
					// for with mode 2 and a zero host id; a negative number returns null.
					int hLun = device.getAvailableHLunNum(chlId, scsiId,
							lun, 2, "0000000000000000");

					if (hLun < 0)
						return null;
					arrRet.add(new MapEntry(chlId, scsiId, lun, hLun,
							"0", "0000000000000000", 0));
				} else {
					// The simplest iSCSI case: one entry with zero host values plus hstLunId and
					// hostPortId.
					arrRet.add(new MapEntry(chlId, scsiId, lun, "0",
							"0000000000000000",
							hstLunId, hostPortId, 0));
				}
			}
			else {
				// FC defaults: nickName is the host name and nodeId the host id, changed only when
				// a host filter is used.
				String nickName = hostName;
				String nodeId = hostId;

				// The name and id are normalized only for an FC host filter with device support.
				if (supportNewFilter && fcFilter) {
					// The nick name is the text before '(' minus the character just before it,
					// e.g. "srv1 (x)" gives "srv1".
					int end = hostName.indexOf('(');
					if (end >= 0) {
						nickName = hostName.substring(0, end - 1);
					} else
						nickName = hostName;

					// Names shorter than 16 characters are left-padded with '0' to 16: "ABC"
					// becomes thirteen zeros followed by "ABC". Longer names are kept whole.
					if (nickName.length() < 16) {
						String tmpNickName = "0000000000000000" + nickName;
						int frm = nickName.length();
						int len = 16 + frm;
						nickName = tmpNickName.substring(frm, len);
					}
					// Only the nick name is upper-cased; the node id keeps its case.
					nickName = nickName.toUpperCase();

					// The node id is padded the same way as the nick name.
					nodeId = hostId;
					if (nodeId.length() < 16) {
						String tmpNodeId = "0000000000000000" + nodeId;
						int frm = nodeId.length();
						int len = 16 + frm;
						nodeId = tmpNodeId.substring(frm, len);
					}
				}

				// The FC entry shapes follow the same split as iSCSI: host LUN list, single free
				// host LUN, or hstLunId and hostPortId.
				if (device.isSupportNewFilter) {
					if (supportNewFilter && fcFilter) {
						// The free host LUNs are asked for by the padded, upper-cased nick name.
						ArrayList arrHVec = device.getAvailableHLunNumVec(chlId,
								scsiId, lun, enableAutoHlun ? 1 : 0,
								nickName);

						if (arrHVec.size() > 0) {
							if (((Integer) arrHVec.get(0)).intValue() < 0)
							{
								return null;
							}
							final int maxBLUN = 32;
							Collections.sort(arrHVec, new Comparator() {
								public int compare(Object o1, Object o2) {
									if ((((Integer) o1).intValue() < maxBLUN) &&
											(((Integer) o2).intValue() >= maxBLUN)) {
										return ((Integer) o2).intValue() -
												((Integer) o1).intValue();
									}
									if ((((Integer) o2).intValue() < maxBLUN) &&
										(((Integer) o1).intValue() >=
										maxBLUN)) {
										return ((Integer) o2).intValue() -
												((Integer) o1).intValue();
									}
									return ((Integer) o1).intValue() -
											((Integer) o2).intValue();
								}
							});

							Iterator itHVec = arrHVec.iterator();

							while (itHVec.hasNext()) {
								int hNum = ((Integer) itHVec.next())
										.intValue();
								arrRet.add(new MapEntry(chlId, scsiId, lun, hNum,
										hostNickName, nickName, nodeId,
										logicalMediaExtentInstanceId));
							}
						} else {
							return null;
						}
					} else {
						// Without a host filter, one host LUN is asked for with mode 2 and zero
						// host values, as on iSCSI.
						int hLun = device.getAvailableHLunNum(chlId, scsiId,
								lun, 2, "0000000000000000");

						if (hLun < 0)
							return null;
						arrRet.add(new MapEntry(chlId, scsiId, lun, hLun,
								"0000000000000000", "0000000000000000",
								0));
					}
				} else if (supportNewFilter && fcFilter) {
					// FC host filter without the new filter: one entry with nick names, padded
					// node id, hstLunId and hostPortId.
					arrRet.add(new MapEntry(chlId, scsiId, lun,
							hostNickName, nickName, nodeId,
							hstLunId, hostPortId,
							logicalMediaExtentInstanceId));
				} else {
					// Plain FC mapping without filter: zero host values and no instance id.
					arrRet.add(new MapEntry(chlId, scsiId, lun,
							"0000000000000000", "0000000000000000",
							hstLunId, hostPortId, 0));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// An exception is treated the same as an unavailable position.
			return null;
		}
		return arrRet;
	}

	/**
	 * Checks whether a cloned entry may be used on the partner channel. With the new filter the
	 * device check also covers the host LUN and host id; otherwise the position is free when
	 * neither simple nor wildcard mapping returns a non-zero value.
	 */
	public static boolean isMapAvailable(Device device, MapEntry me) {
		if (device.isSupportNewFilter) {
			if (!device.isMapAvailable(me.channel, me.scsiID, me.lun,
					me.actualLun, me.hostID)) {
				return false;
			}
		} else {
			// Here any non-zero result blocks, while tryGetMap rejects only the value 1.
			if (device.isSimpleMapped(me.channel, me.scsiID, me.lun) != 0) {
				return false;
			}
			if (device.isWildCardMapped(me.channel, me.scsiID, me.lun) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds mapSetCount lists of map entries. Channels from reInitChannelLunID are taken in
	 * consecutive pairs (ca, cb). For each LUN of ca and each SCSI id of the slot being tried,
	 * tryGetMap is asked; with a partner cb the entry is paired with a clone on cb at the first
	 * SCSI id that isMapAvailable accepts, so a set gets one entry per channel. Each channel pair
	 * fills sets 0, 1, … until mapSetCount is reached; pairs that fall short are recorded in
	 * failToMapLunChannel.
	 */
	public static ArrayList<ArrayList<MapEntry>> getMapSet(MainFrame mainFrame,
			Device device, int mapSetCount, boolean enableFilter, String hostName,
			String hostId, String hostNickName, int logicalMediaExtentInstanceId,
			boolean enableAutoHlun, int hstLunId, int hostPortId) {

		// A count of 0 or less returns an empty list without touching the static tables.
		if (mapSetCount <= 0) {
			return new ArrayList();
		}

		// Cleared here so it reports only this call's shortfalls.
		failToMapLunChannel.clear();

		// Rebuilds the channel, SCSI id and LUN tables for this device before any lookup.
		reInitChannelLunID(device);

		ArrayList arrRet = new ArrayList();
		ArrayList arrSubVec;
		ArrayList arrChannel = getMapChannels();

		int sub;

		// One empty list per requested set; entries are appended by index sub.
		for (sub = 0; sub < mapSetCount; sub++) {
			arrSubVec = new ArrayList();
			arrRet.add(arrSubVec);
		}

		Iterator itChannel = arrChannel.iterator();

		while (itChannel.hasNext()) {
			// sub restarts at 0 for every channel pair, so each pair adds at most one entry, or
			// one ca/cb couple, to each of the mapSetCount lists.
			sub = 0;

			// Channels are consumed two at a time; an odd last channel has no partner and cb stays
			// null.
			Channel ca = (Channel) itChannel.next();
			Channel cb = null;
			if (itChannel.hasNext()) {
				cb = (Channel) itChannel.next();
			}

			int channelNumberOfCa = ca.getLogicalChannelNumber();
			// -1 stands for no partner channel.
			int channelNumberOfCb = cb == null ? -1 : cb
					.getLogicalChannelNumber();

			// The label lets a full set of results leave both the slot and the LUN loops at once.
			slotLoop:
			for (int idx = 0; idx < 2; idx++) {
				HashMap hashSlotIdListA;
				HashMap hashSlotIdListB;
				//Slot A, cb all slot A
				if (idx == 0) {
					// First pass: slot A ids on ca, and slot B ids on cb when redundancy is
					// enabled, else slot A on both.
					hashSlotIdListA = getHashSlotAChannelToSCSIIDList();
					if (device.isRedundantEnabled()) {
						hashSlotIdListB = getHashSlotBChannelToSCSIIDList();
					} else {
						hashSlotIdListB = getHashSlotAChannelToSCSIIDList();
					}
				} else if ((idx == 1) && (device.isRedundantEnabled())) {
					// Second pass, only with redundancy: the slots swap, slot B ids on ca and slot
					// A on cb.
					hashSlotIdListB = getHashSlotAChannelToSCSIIDList();
					hashSlotIdListA = getHashSlotBChannelToSCSIIDList();
				} else {
					// Without redundancy the second pass does not run.
					break;
				}

				// LUNs are the outer loop and SCSI ids the inner one, so the lowest LUN is filled
				// across ids first. Example: mapSetCount 2, ca with LUNs 0..7 and ids [0, 1],
				// nothing mapped, no cb: set 0 gets (LUN 0, id 0) and set 1 gets (LUN 0, id 1),
				// then the loops stop.
				ArrayList arrLunList = (ArrayList) getHashChannelToLunList().get(ca);

				Iterator itLunList = arrLunList.iterator();

				while (itLunList.hasNext()) {
					// The LUN list is that of ca; cb uses the same LUN via the clone.
					int lunNum = ((Integer) itLunList.next()).intValue();

					Iterator itSlotAIdList = ((ArrayList) hashSlotIdListA
							.get(ca)).iterator();

					while (itSlotAIdList.hasNext()) {
						int scsiIdA = ((Integer) itSlotAIdList.next())
								.intValue();

						// Asks for the candidates at this channel, SCSI id and LUN with the
						// caller's host filter settings.
						ArrayList arrMapEntry = tryGetMap(device, channelNumberOfCa,
								scsiIdA, lunNum, enableFilter, hostName, hostId,
								hostNickName, logicalMediaExtentInstanceId,
								enableAutoHlun, hstLunId, hostPortId);

						// A taken or failed position moves on to the next SCSI id.
						if (arrMapEntry == null) {
							continue;
						}

						Iterator itMapEntry = arrMapEntry.iterator();

						// mapped stops the candidate loop once one entry, or an entry and its
						// clone, has been placed.
						boolean mapped = false;

						while (itMapEntry.hasNext()) {
							MapEntry meA = (MapEntry) itMapEntry.next();

							if (meA != null) {
								// Without a partner channel the first non-null candidate fills the
								// current set.
								if (cb == null) {
									((ArrayList) arrRet.get(sub))
											.add(meA);
									sub++;
									mapped = true;
									break;
								}

								// Each slot id on cb is tried in ascending order until a clone
								// fits.
								Iterator itSlotBIdList = ((ArrayList) hashSlotIdListB
										.get(cb)).iterator();

								while (itSlotBIdList.hasNext()) {
									int scsiIdB = ((Integer) itSlotBIdList
											.next()).intValue();

									// The clone keeps the LUN and host LUN and changes only the
									// channel and SCSI id.
									MapEntry meB = (MapEntry) meA.clone();
									meB.channel = channelNumberOfCb;
									meB.scsiID = scsiIdB;
									// Both halves go into the same set, so set sub ends up with
									// one entry per channel.
									if (isMapAvailable(device, meB)) {
										((ArrayList) arrRet.get(sub))
												.add(meA);
										((ArrayList) arrRet.get(sub))
												.add(meB);
										sub++;
										mapped = true;
										break;
									}
								}

								// When no clone fitted for this candidate, the next candidate host
								// LUN is tried.
								if (mapped)
									break;
							}
						}
						// Once every set has an entry from this channel pair, both the LUN and the
						// slot loops end.
						if (sub >= mapSetCount) {
							break slotLoop;
						}
					}

				}

			}

			// A channel pair that could not fill every set is recorded with both channels.
			if (sub < mapSetCount) {
				failToMapLunChannel.add(ca);
				if (cb != null)
					failToMapLunChannel.add(cb);
			}
		}
		return arrRet;
	}

	/**
	 * Finds the remote media extent whose device uid, logical volume id string (compared
	 * case-insensitively) and partition index match externalLuns[0..2], e.g. ["7", "1a2b", "0"];
	 * null when none matches. Non-numeric fields 0 or 2 throw NumberFormatException.
	 */
	public static RemoteMediaExtent getRemoteDisk(MainFrame mainFrame,
			String[] externalLuns) {
		ArrayList remoteDisks = mainFrame.getCurrentDevice().realDevice.dataManager
				.getEIObjects(41);

		for (Iterator iter = remoteDisks.iterator(); iter.hasNext();) {
			RemoteMediaExtent remoteMe = (RemoteMediaExtent) iter.next();

			// The device uid and partition index are parsed as decimal ints for each extent
			// compared.
			if (remoteMe.getDeviceUid() == Integer.valueOf(externalLuns[0]).intValue()
					&& remoteMe.getLogicalVolumeIDString().equalsIgnoreCase(externalLuns[1]) &&
					remoteMe.getPartIdx() == Integer.valueOf(externalLuns[2]).intValue()) {
				return remoteMe;
			}
		}

		return null;
	}

	/**
	 * Finds the media extent id whose LD/LV id and partition tag equal externalLuns[0] and [1],
	 * both read as decimal longs; null when none matches.
	 */
	public static MediaExtentId getRemoteMEID(MainFrame mainFrame, String[] externalLuns) {
		ArrayList remoteMEIDs = mainFrame.getCurrentDevice().realDevice.dataManager
				.getEIObjects(42);

		for (Iterator iter = remoteMEIDs.iterator(); iter.hasNext();) {
			MediaExtentId remoteMEID = (MediaExtentId) iter.next();

			// Both fields must match on the same entry.
			if (remoteMEID.getLdLvId() == Long.valueOf(externalLuns[0]).longValue()
					&& remoteMEID.getPartitionTag() == Long.valueOf(externalLuns[1]).longValue()) {
				return remoteMEID;
			}
		}

		return null;
	}

	/**
	 * Returns RemoteMediaExtent for partition
	 *
	 * @param md
	 *            SMS object
	 */
	public static RemoteMediaExtent getRemoteDisk(MainFrame mainFrame, SMS md) {
		// Delegates to the SMS's own device, looking up a remote extent by the affiliated media
		// id; null means the SMS is local.
		return md.device.getRemoteMeByAffId(md.getAffLogicalMediaId());
	}

	/**
	 * Returns RemoteMediaExtent for the given logical volume and partition index
	 */
	public static RemoteMediaExtent getRemoteDisk(MainFrame mainFrame,
			int volumeId, int partIdx) {
		// Scans the current device's dummy remote disks for a matching logical volume id and
		// partition index and returns the wrapped real extent.
		for (Iterator iter = mainFrame.getCurrentDevice().REMOTEDISKs
				.values().iterator(); iter.hasNext();) {
			DummyRemoteDisk rd = (DummyRemoteDisk) iter
					.next();
			if (rd.getRealRemoteMediaExtent().getLogicalVolumeID() == volumeId
					&& rd.getRealRemoteMediaExtent().getPartIdx() == partIdx) {
				return rd.getRealRemoteMediaExtent();
			}
		}
		return null;
	}

	/**
	 * get LDLVid by MediaID
	 *
	 * @param mediaID - uid / lv id
	 */
	public static long getLdLvIDByMediaID(Device device, long mediaID) {
		// For a media id with a remote extent, finds the owning SAS through the SMS of the
		// extent's data service volume id, or else through the SAS media extent for mediaID, and
		// returns that SAS's VLv id. For a local media id, returns the uid of the BAT's owning
		// SAS, so the two branches return different kinds of id. 0 when nothing resolves.
		RemoteMediaExtent rme = device.getRemoteMeByAffId(mediaID);
		SAS sasO = null;
		// The remote branch looks for the SAS built on the remote volume on this device.
		if (rme != null) {
			SMS sms = device.getSMSByBATUid(rme
					.getDataServiceVolumeID());
			if (sms != null) {
				sasO = sms.getOwnSAS();
			} else {
				// Fallback when no SMS exists: the SAS media extent found by LD id gives the SAS.
				SASMediaExtent sasme = device
						.getSASMeObjectByLDID(mediaID);
				if (sasme != null) {
					sasO = sasme.device.getSASObject(sasme.getSASUid());
				}
			}
			if (sasO != null) {
				return sasO.getVLvId();
			}
		} else {
			// A local BAT without an owning SAS gives 0.
			BAT bat = device.getBATObject(mediaID);
			if (bat != null && bat.getOwnSAS() != null) {
				return bat.getOwnSAS().getSASUid();
			}
		}
		return 0L;
	}

	/**
	 * get partition name by MediaID
	 *
	 * @param mediaID - uid / lv id
	 */
	public static String getPartitionNameByMediaID(Device device, long mediaID) {
		// Follows the same lookup as getLdLvIDByMediaID; a remote id yields the SAS's VLv
		// partition name and a local id the BAT's name when the BAT has an owning SAS. "" when
		// nothing resolves.
		RemoteMediaExtent rme = device.getRemoteMeByAffId(mediaID);
		SAS sasO = null;
		if (rme != null) {
			SMS sms = device.getSMSByBATUid(rme
					.getDataServiceVolumeID());
			if (sms != null) {
				sasO = sms.getOwnSAS();
			} else {
				SASMediaExtent sasme = device
						.getSASMeObjectByLDID(mediaID);
				if (sasme != null) {
					sasO = sasme.device.getSASObject(sasme.getSASUid());
				}
			}
			if (sasO != null) {
				return sasO.getVLvPartName();
			}
		} else {
			// The local BAT's name is returned only when it also has an owning SAS.
			BAT bat = device.getBATObject(mediaID);
			if (bat != null && bat.getOwnSAS() != null) {
				return bat.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the uid of the SAS found for a remote media id by the same lookup as
	 * getLdLvIDByMediaID; a local media id, or one that does not resolve, gives 0.
	 */
	public static long getSASUidByRemoteMediaID(Device device, long mediaID) {
		RemoteMediaExtent rme = device.getRemoteMeByAffId(mediaID);
		SAS sasO = null;
		if (rme != null) {
			SMS sms = device.getSMSByBATUid(rme
					.getDataServiceVolumeID());
			if (sms != null) {
				sasO = sms.getOwnSAS();
			} else {
				SASMediaExtent sasme = device
						.getSASMeObjectByLDID(mediaID);
				if (sasme != null) {
					sasO = sasme.device.getSASObject(sasme.getSASUid());
				}
			}
			if (sasO != null) {
				return sasO.getSASUid();
			}
		}
		// No local lookup is made here.
		return 0L;
	}

	/**
	 * create a snapshot set for the given SAS and take a snapshot in it
	 */
	public static BAS createSSOfSI(MainFrame mainFrame, Device device, SAS parent,
			BAT bat) throws AgentException, EIException {
		// Creates a BAS on the given SAS for the BAT, sets a prune-only policy when snapshot
		// scheduling is supported, then creates one BAT in that BAS and waits for it. Returns the
		// BAS, or null when the BAS was not created. A failure creating the BAT is shown but the
		// BAS is still returned.
		BAS bas = null;
		long batUid = bat.getBATUid();
		try {
			Tool.printDebugMsg("Create BAS for snapshot ");
			// The BAT uid is split into its low and high 32 bits; e.g. 0x0000000500000003 gives 3
			// and 5.
			bas = device.createAndGetBAS(parent.getSASUid(), (int) (batUid
					& 0xFFFFFFFFL), (int) (batUid >> 32), 9, device
					.getMaxBATPerBAS());

			// Polls once a second with updateBAS while getCreateDeletState is 0, with no time
			// limit.
			while (bas.getCreateDeletState() == 0) {
				Thread.sleep(1000);
				device.updateBAS(bas, false);

				Tool.printDebugMsg("Polling create BAS for snapshot ");
			}
		} catch (Exception e) {
			Tool.printDebugMsg("Create VV", e);
			mainFrame.getProgressMessage().setVisible(false);
			// Status 1 shows the in-progress message and goes on with bas as it is, or returns null
			// when bas was not created. Any other failure hides the progress message and returns
			// null.
			if (!(e instanceof EIException && ((EIException) e).status == 1)) {
				JOptionPane
						.showMessageDialog(
								mainFrame,
								mainFrame
										.getProperty("installationWizard_msg_createLDFail"),
								mainFrame
										.getProperty("message_title_error"),
								JOptionPane.ERROR_MESSAGE);
				mainFrame.getProgressMessage().setVisible(false);
				return null;
			}

			JOptionPane
					.showMessageDialog(
							mainFrame,
							mainFrame
									.getProperty("message_operationIsInProgress"),
							mainFrame
									.getProperty("message_title_error"),
							JOptionPane.ERROR_MESSAGE);
			if (bas == null)
				return null;
		}
		// The purge policy is set only on devices that support snapshot scheduling.
		if (bas.device.isSnapshotSchedulingSupported()) {
			int scheduleID = 0;
			BackupSchedule policy = BackupSchedule.createEmpty();
			// A single prune-only policy with the fixed value 4233600 and schedule id 0, the same
			// value takeSnapshot uses.
			policy.setPruneOnly(4233600,
					scheduleID);
			Collection backups = new ArrayList();
			backups.add(policy);
			// The BAS's backups are replaced by this one policy.
			bas.backups.clear();
			bas.backups.addAll(backups);
			// The policy is sent only when no BAT operation runs on the BAS; a failure shows a
			// dialog and creation continues.
			if (!bas.isBATOpInProgress()) {
				try {
					bas.device.setBackupSchedule(bas);
				} catch (Exception ex) {
					Tool.printDebugMsg(ex);
					ex.printStackTrace();
					JOptionPane
							.showMessageDialog(
									mainFrame,
									mainFrame
											.getProperty("message_purgePolicyFailed"),
									mainFrame
											.getProperty("message_title_error"),
									JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		Tool.printDebugMsg("Polling create Snapshot ");

		BAT createdBat = null;
		try {
			// The BAT is created in the new BAS with zero extra arguments.
			createdBat = device.createAndGetBAT(bas.getBASUid(), 0L, 0L);
			Tool.printDebugMsg("Snapshot operation status "
					+ createdBat.getOperationStatusMap());
			Tool.printDebugMsg("Snapshot create percentage "
					+ createdBat
							.getOperationCompletionPercentage());
			// Polls every 250 ms with updateBAT while the BAT is being created or deleted; an
			// interrupted sleep is printed and polling goes on.
			while (createdBat.isCreatingOrDeleting()) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				device.updateBAT(createdBat, false);
				Tool.printDebugMsg("Snapshot operation status "
						+ createdBat.getOperationStatusMap());
				Tool.printDebugMsg("Snapshot create percentage "
						+ createdBat
								.getOperationCompletionPercentage());
			}
		} catch (Exception e) {
			Tool.printDebugMsg("Create SI ", e);
			// Status 1 gets the operation-in-progress message and any other failure the
			// create-failed message; both fall through and return the BAS.
			if (e instanceof EIException && ((EIException) e).status == 1) {
				JOptionPane
						.showMessageDialog(
								mainFrame,
								mainFrame
										.getProperty("message_operationIsInProgress"),
								mainFrame
										.getProperty("message_title_error"),
								JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane
						.showMessageDialog(
								mainFrame,
								mainFrame
										.getProperty("installationWizard_msg_createLDFail"),
								mainFrame
										.getProperty("message_title_error"),
								JOptionPane.ERROR_MESSAGE);
			}
		}
		// The BAS is returned even when the BAT inside it failed.
		return bas;
	}

	/**
	 * Returns the highest number found as the last space-separated token of any pair name, e.g.
	 * "Rollback 3" and "Pair 12" give 12; 0 when no name ends in a number.
	 */
	public static int getMaxVolPairIndex(Device device) {
		int retIndex = 0;

		int curIndex = 0;
		ArrayList list = new ArrayList(
				device.dataManager.getEIObjects(32));

		for (int i = 0; i < list.size(); i++) {
			try {
				String volPairName = ((SMP) list.get(i)).getName();
				// split on "[ ]" cuts at each single space.
				String[] tmp = volPairName.split("[ ]");
				String tmpIndex = tmp[tmp.length - 1];
				curIndex = Integer.valueOf(tmpIndex).intValue();

				// The larger of the running maximum and this name's number is kept.
				retIndex = retIndex > curIndex ? retIndex : curIndex;
			} catch (Exception e) {
				continue;
			}
		}

		return retIndex;
	}


	/**
	 * Splits the pair off. On an inband agent, the source volume is locked around splitOff and
	 * unlocked afterwards, also when the split fails; a failed lock leaves the pair unsplit.
	 */
	public static void split(final MainFrame parent, final SMP smp) {
		boolean needCheckBASMapped = false;

		if (smp.sourceSMS != null) {
			BAT batObject = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
			if (batObject != null && batObject.isMapped()) {
				needCheckBASMapped = true;
			}
		}

		// The progress dialog starts at 50 while the worker runs.
		parent.showProgressMessage(parent.getProperty("message_SplitOffInProgress"), 50);

		// The lock, split, unlock and result dialogs run in the worker's construct.
		new SwingWorker() {
			@Override
			public Object construct() {
				try {
					boolean success = true;
					String src_BAS_hostName = "";
					Agent agent = parent.getCurrentDevice().realDevice.getAgent();

					byte[] key = null;
					long srcSMSUid = 0L;
					boolean flag = false;

					// Only inband agents flush and lock the source volume first.
					if (parent.getCurrentDevice().realDevice.getAgent().inband) {
						BAT bas_bat = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS
								.getAffLogicalMediaId());
						flag = bas_bat.isMapped();
						// The source SMS uid stands in as the BAS id; lockVolume rebuilds the BAT
						// uid from the LD/LV id (low half) and the partition tag (high half) as
						// (tag << 32) | ldLvId. The result vector is status, lock handle, message.
						Vector v = lockVolume(parent, agent, smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag());
						String ret = v.get(0).toString();
						srcSMSUid = Long.parseLong(ret);
						// A status of -1 means the flush failed on a mapped source, so splitOff is
						// skipped and the failure message is shown.
						if (srcSMSUid == -1L) {
							success = false;
						} else {
							success = true;
						}
						key = (byte[]) v.get(1);
						// The message from lockVolume is kept and appended to the result dialog
						// only when the source was mapped.
						if (src_BAS_hostName.length() == 0) {
							src_BAS_hostName = v.get(2).toString();
						}
					}

					try {
						// splitOff runs only after a successful lock, or always on outband agents.
						if (success)
							smp.splitOff();
					} finally {
						// The unlock runs in finally, so it also happens when splitOff throws;
						// unlock errors are dropped.
						if (parent.getCurrentDevice().realDevice.getAgent().inband) {
							try {
								unlockVolume(parent, agent, smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS
										.getPartitionTag(), key);
							} catch (Exception e) {
							}
						}
					}

					parent.getProgressMessage().setVisible(false);

					// The completion or failure message shows the flush message only when the
					// source BAT was mapped.
					if (success) {
						JOptionPane.showMessageDialog(parent, parent.getProperty("message_volumePairSplitComplete") + (flag ? " "
								+ src_BAS_hostName : ""), parent
								.getProperty("message_title_information"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(parent, parent.getProperty("message_volumePairSplitFailed") + (flag ? " "
								+ src_BAS_hostName : ""), parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					parent.getProgressMessage().setVisible(false);
					Tool.printDebugMsg("split smp failed ", e);
					JOptionPane.showMessageDialog(parent, parent.getProperty("message_volumePairSplitFailed"), parent
							.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
				} finally {
					parent.getProgressMessage().setVisible(false);
				}
				return this;
			}

		}.start();

		parent.getProgressMessage().setVisible(true);
	}
	
	
	
	/**
	 * Restarts synchronization of a mirror pair. Volume copy pairs are refused, and pairs with
	 * zero role-switch sync times or with an async schedule need a confirmation first. The worker
	 * checks canDoOp codes, logs in to the remote subsystem for remote pairs, refuses mapped, shut
	 * down or smaller targets, checks license and sync limits, reassigns a broken remote pair,
	 * then sets op 6, removes async BAS/BATs for async pairs, tags the pair and deletes its
	 * schedules on inband agents.
	 */
	public static void sync(final MainFrame parent,final SMP smp)
	{
		// A volume copy pair is redirected with an information message and nothing runs.
		if (smp.isVolumeCopy()) {
			JOptionPane.showMessageDialog(parent, parent.getProperty("message_volumeCopySelectFirst"),
					parent.getProperty("MessageTitleInfo"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
			if (smp.getRoleSwitchSyncTimes() == 0)
			{

				int answer = JOptionPane.showConfirmDialog(parent, parent.getProperty("message_ConfirmSwitchedSync"),
						parent.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				// Any answer but Yes, including closing the dialog, cancels.
				if (answer != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// An async schedule on the pair needs confirmation, since the schedules of the pair
			// are deleted at the end of the sync.
			if (hasAsyncSchedule(parent,smp)) {
				int userSelection = JOptionPane.showConfirmDialog(parent, parent
						.getProperty("message_ScheduledAsync")
						+ "\n" + parent.getProperty("message_ConfirmDelScheduledAsync"), parent
						.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);

				if (userSelection != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// The progress dialog starts at 30 and is moved to 50, 80 and 90 as the worker passes
			// each stage.
			parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 30);

			new SwingWorker() {

				@Override
				public Object construct() {

					// Read before any change, so the async cleanup below follows the pair's state
					// at the start.
					boolean isAsync = smp.isAsyncVolPair();
					long srcID = -1;
					// The pair's schedules are collected before any change so they can be deleted
					// at the end.
					ArrayList asyncSchedule = getSMPSchedule(parent,smp.getSMPUid());
					Device remoteDevice = smp.device;
					try {
						long destUid = 0;
						long srcUid = 0;
						if (smp.destinationSMS != null) {
							destUid = smp.destinationSMS.getAffLogicalMediaId();
						}
						if (smp.sourceSMS != null) {
							srcUid = smp.sourceSMS.getAffLogicalMediaId();
						}
						BAT bat_dest_bat = smp.device.getBATObject(destUid);
						BAT bat_src_bat = smp.device.getBATObject(srcUid);
						
						
						// canDoOp("reSync") codes 4 and 18 each end the sync with their own
						// message; other codes go on.
						int op = smp.canDoOp("reSync");
						if (op == 4) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_SrcShutdownCannotSync"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}
						
						// Code 18 ends the sync with the switched-pair message.
						if (op == 18) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent,parent.getProperty("message_SwitchedWantToSyncAgain"), parent.getProperty("message_title_error"),
									JOptionPane.ERROR_MESSAGE);
							return this;
						}

						// For a remote pair the target BAT is looked up on the logged-in remote
						// device instead of the pair's own device.
						if (isSMPwithRemoteMe(parent,smp)) {

							remoteDevice = loginAndGetRemoteDevice(parent,smp.getDstSMSSubsytemUid());
							if (remoteDevice == null) {
								parent.getProgressMessage().setVisible(false);
								JOptionPane.showMessageDialog(parent, parent
										.getProperty("message_CannotAsyncNotConnectedTarget"), parent
										.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
								return this;
							}
							// With a local destination SMS its media id is used on the remote
							// device.
							if (smp.destinationSMS != null) {
								bat_dest_bat = remoteDevice
								.getBATObject(smp.destinationSMS.getAffLogicalMediaId());
							} else {
								// Without a destination SMS the target is found through the remote
								// copy of the same SMP; precondition: that copy and its
								// destination exist, or the exception reaches the start-sync
								// failure message.
								bat_dest_bat = remoteDevice.getBATObject(remoteDevice.getSMPObject(smp.getSMPUid()).destinationSMS
										.getAffLogicalMediaId());
							}
						}

						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 50);

						// A mapped target refuses the sync.
						if (bat_dest_bat != null && bat_dest_bat.isMapped()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_DestSMSMapped"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						// Precondition: the target BAT has an owning SAS, whose shutdown state is
						// checked.
						if (bat_dest_bat != null && bat_dest_bat.getOwnSAS().isLDLVShutdown()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_TargetShutdownCannotSync"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						// the source must not be larger than the target
						if (bat_src_bat != null && bat_dest_bat != null && bat_src_bat.getSize() > bat_dest_bat.getSize()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_SrcSMSSizeTooLarge"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						boolean showPool = false;
						// The license is checked against the remote device; the remote flag is
						// true when it differs from the pair's device.
						boolean canCreate = canCreateSyncVM(parent,remoteDevice, smp.device.uid != remoteDevice.uid);
						if (canCreate) {
							showPool = false;
						} else {
							showPool = true;
						}

						// The message depends on whether the check was for a remote device.
						if (showPool) {
							JOptionPane.showMessageDialog(parent, smp.device.uid != remoteDevice.uid ? parent
									.getProperty("message_addPoolFailed_License_Single") : parent
									.getProperty("message_addPoolFailed_License_Expired"), parent
									.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
							return this;
						}
						// Only async pairs are checked against the sync count limit.
						if(smp.isAsyncVolPair()){
							// checkSyncCount is given the id returned by
							// VCVMDatabase.getSrcIDInPool().
							srcID = VCVMDatabase.getSrcIDInPool();
							if(!checkSyncCount(parent, srcID, smp.device.uid != remoteDevice.uid)){
								return this;
							}
						}
						if (isSMPwithRemoteMe(parent,smp)) {
							// we should check and re-assign brokensmp to
							// target device first
							checkAndReassignBrokenPair(smp, remoteDevice);
						}
						// A destination uid of 0 after the reassign means the broken pair could
						// not be recovered.
						if (smp.getDstSMSUid() == 0L) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_brokenPairNotRecovered"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}
						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 80);

						Tool.printDebugMsg("Device " + smp.device.uid + ", " + new ArrayList(smp.device.dataManager.getEIObjects(32)));

						// Op 6 is set on the pair before any async cleanup.
						smp.setOp(6);
						if (isAsync) {

							// For an async pair, every async BAS and BAT on the source and target
							// media are deleted first.
							delAllBasBatForAsync(parent,smp, remoteDevice);

						}

						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 90);

						// The attribute at virtualObjAttribute[9] is tagged "VolMirror Sync:<id>";
						// async uses "VolMirror Async:" and rollback "Rollback:".
						smp.setAttribute(dataServiceCode.virtualObjAttribute[9],
								"VolMirror Sync:" + smp.getSMPIdString());

						// The detail panes are refreshed from the worker after the sync starts.
						parent.volumeCopyMirrorPane.initDetail();
						parent.remoteReplicationPane.initDetail();

						// Schedules are deleted only on inband agents, then the schedule pane is
						// refreshed.
						if (smp.device.getAgent().inband) {
							delSchedules(parent,asyncSchedule);
							parent.scheduleAgentPane.refresh();
						}
					} catch (Exception ex) {
						// Any exception hides the progress and shows the start-sync failure; the
						// finally block still closes a remote device.
						parent.getProgressMessage().setVisible(false);
						Tool.printDebugMsg("sync smp failed ", ex);
						JOptionPane.showMessageDialog(parent, parent.getProperty("volumeCopyMirrorPane_Msg_StartSyncFailed") + " !", parent
								.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
						return this;
					} finally {
						// A remote device opened for this sync is closed, also when a check or an
						// error ends the sync, only when it differs from the pair's own device.
						if (remoteDevice != null && smp.device.uid != remoteDevice.uid) {
							try {
								remoteDevice.forceClose();
							} catch (Exception e1) {
								Tool.printDebugMsg("close device failed ", e1);
							}
						}
						parent.getProgressMessage().setVisible(false);
					}

					return this;
				}
			}.start();

			parent.getProgressMessage().setVisible(true);
	}

    
    /**
     * Starts or resumes asynchronous replication for several pairs. Confirmations come first on
     * the calling thread. The worker then validates every pair, stopping at the first failure with
     * a message and logging in once per remote subsystem; a second pass prepares the target
     * BAS/BATs, pauses sync, creates the async BAS/BATs and flushes and locks each source volume
     * once; a third pass activates each source BAS and issues reAsync; then the sources are
     * unlocked, old async objects removed and each pair tagged.
     */
    public static void async(MainFrame mf,ArrayList smpList){
        boolean warnFlush = false;
        // Any pair on an outband agent triggers the flush confirmation; the first pair with zero
        // role-switch sync times whose confirmation is declined cancels the whole run.
        for(SMP smp:(ArrayList<SMP>) smpList){
            if(!smp.device.getAgent().inband)
                warnFlush = true;
            
            if((smp.getRoleSwitchSyncTimes() == 0) &&
                    (JOptionPane.showConfirmDialog(mf
                    ,mf.getProperty("message_ConfirmVPSwitchedSync").replaceAll("#VP_ID#", smp.getName())
                    ,mf.getProperty("message_title_warning")
                    ,JOptionPane.YES_NO_OPTION
                    ,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION))
                return;
        }
        // warnFlush here asks the user to confirm the flush; the worker declares its own flag of
        // the same name for failures.
        if(warnFlush){
            if(JOptionPane.showConfirmDialog(mf
                    ,mf.getProperty("message_confirmFlushVolume")
                    ,mf.getProperty("message_title_warning")
                    ,JOptionPane.YES_NO_OPTION
                    ,JOptionPane.WARNING_MESSAGE)
                    !=JOptionPane.YES_OPTION)
            return;
        }
        
        // The progress dialog starts at 30 and moves to 60, 90 and 99 as the passes complete.
        mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 30);
        // The worker's construct runs the validation, the preparation and activation loops and the
        // cleanup.
        new SwingWorker(){
            public Object construct(){
                 // Remote devices logged in during validation, keyed by uid string; every one is
                 // closed in finally.
                 HashMap<String, Device> deviceMgrList = new HashMap<String, Device>();
                 // Set when a source pool has no available space; it only changes the failure
                 // message at the end.
                 boolean poolspaceNotEnoughSign =  false;
                 // The lock data of each pair, index i for the i-th SMP. A run that fails unlocks
                 // the volumes it has locked.
                 byte lockData[][] = new
                         byte[smpList.size()][];
                try {
                // Validation pass: each pair is checked and the first failure ends the run before
                // any change.
                for (Object obj : smpList) {
                    SMP smp = (SMP) obj;
                    // Only async pairs or split mirror pairs pass; a volume copy or an unsplit
                    // sync mirror stops the whole run.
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
                    // A local pair whose target volume is gone cannot be re-synced.
                    if (!isSMPwithRemoteMe(mf, smp) && smp.device.getBATObject(targetBAT) == null) {
                        mf.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(mf, mf.getProperty("message_brokenPairNotRecovered"),
                                mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                        return this;
                    }
                    // Precondition: the source BAT exists on the pair's device, since its owning
                    // SAS is read next.
                    BAT srcBATObject = smp.device.getBATObject(srcBAT);
                    SAS srcSAS = srcBATObject.getOwnSAS();
                    // A pool with zero available space does not stop the run.
                    if (srcSAS != null && srcSAS.getPoolAvailableSize() == 0) {
                        poolspaceNotEnoughSign = true;
                    }
                    String opMsg = "";
                    // Each listed canDoOp("reAsync") code ends the run with its message; other
                    // codes pass.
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
                    // A non-empty message means one of the listed codes was returned.
                    if (!opMsg.equals("")) {
                        mf.getProgressMessage().setVisible(false);
                        JOptionPane.showMessageDialog(mf, opMsg,
                                mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                        return this;
                    }
                    //remote target: log in to its subsystem and check the target side first
                    if (isSMPwithRemoteMe(mf, smp)) {
                        // A missing argument row makes remoteArgs null and lands in the catch with
                        // the not-connected message.
                        String[] remoteArgs = getArgsByUid(mf, smp.getDstSMSSubsytemUid());
                        try {
                            // Each remote pair logs in again; devices from this login are kept by
                            // uid only when that uid is new.
                            LoginRemote remote = new LoginRemote(mf, remoteArgs[0],
                                    Integer.valueOf(remoteArgs[2]), remoteArgs[1], true);
                            Tool.printDebugMsg("deviceMgrList " + remote.deviceMgrList);
                            // A login that yields no devices ends the run.
                            if (remote.deviceMgrList.size() == 0) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_CannotAsyncNotConnectedTarget"),
                                        mf.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                                return this;
                            }
                            // Devices already in the map keep their first login; new ones are
                            // loaded with initAllData.
                            for (Device remoteDevice : (Collection<Device>) remote.deviceMgrList.values()) {
                                if (!deviceMgrList.containsKey(String.valueOf(remoteDevice.uid))) {
                                    deviceMgrList.put(String.valueOf(remoteDevice.uid), remoteDevice);
                                    remoteDevice.initAllData();
                                }
                            }
                            // The target is found by the pair's destination subsystem uid
                            // attribute; precondition: it matches a logged-in device.
                            Device targetDevice = deviceMgrList.get(smp.getDstSMSSubsystemUidAttribute());
                            BAT dstBATObject = targetDevice.getBATObject(targetBAT);
                            if (dstBATObject != null && dstBATObject.isMapped()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf, mf.getProperty("message_DestSMSMapped"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            // Precondition: a found target BAT has an owning SAS.
                            if (dstBATObject != null && dstBATObject.getOwnSAS().isLDLVShutdown()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_TargetShutdownCannotSync"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            // Example: source 200 and target 100 are refused, as in sync.
                            if (srcBATObject != null && dstBATObject != null
                                    && srcBATObject.getSize() > dstBATObject.getSize()) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_SrcSMSSizeTooLarge"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                            boolean licenseFailed = false;
                            // The license is checked on the target device, with remote true when
                            // it differs from the pair's device.
                            if (!canCreateAsyncVM(mf, targetDevice, smp.device.uid != targetDevice.uid)) {
                                licenseFailed = true;
                            }
                            if (licenseFailed) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        smp.device.uid != targetDevice.uid
                                        ? mf.getProperty("message_addPoolFailed_License_Single")
                                        : mf.getProperty("message_addPoolFailed_License_Expired"),
                                        mf.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                                return this;
                            }
                            // The async count limit is checked only when a sync mirror is being
                            // turned async.
                            if (smp.isVolumeMirror() && !smp.isAsyncVolPair() && !checkAsyncCount(mf,
                                    VCVMDatabase.getSrcIDInPool(), smp.device.uid != targetDevice.uid)) {
                                return this;
                            }
                            // A broken remote pair is reassigned before the destination check
                            // below.
                            if (isSMPwithRemoteMe(mf, smp)) {
                                checkAndReassignBrokenPair(smp, targetDevice);
                            }
                            // A broken pair that could not be reassigned is left with no
                            // destination SMS and cannot be re-synced, nor can a pair whose target
                            // volume is not on the target device.
                            if (smp.destinationSMS == null
                                    || targetDevice.getBATObject(smp.destinationSMS.getAffLogicalMediaId()) == null) {
                                mf.getProgressMessage().setVisible(false);
                                JOptionPane.showMessageDialog(mf,
                                        mf.getProperty("message_brokenPairNotRecovered"),
                                        mf.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                                return this;
                            }
                        } catch (Exception e) {
                            // Any exception during the remote checks shows the not-connected
                            // message and ends the run.
                            Tool.printDebugMsg("Async Exception ", e);
                            mf.getProgressMessage().setVisible(false);
                            JOptionPane.showMessageDialog(mf,
                                    mf.getProperty("message_CannotAsyncNotConnectedTarget"),
                                    mf.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                            return this;
                        }
                    }
                }
                // From here on the pairs are changed; the validation pass has accepted them all.
                mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 60);
                // Failure flag for this pass: set by a failed lock or by a pair that was not
                // re-synced.
                boolean warnFlush = false;
                // Set when a non-empty flush message exists and the source BAT is mapped; it adds
                // that message to the result.
                boolean hasMapped = false;
                String warnMsg = "";
                    // These arrays, and lockData, run parallel to smpList. Index i always refers
                    // to the i-th SMP in the preparation, activation, unlock and cleanup loops.
                    long newBatId[] = new
                            long[smpList.size()];
                    boolean removeDstBas[] = new
                            boolean[smpList.size()];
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
                    // Preparation pass, index i matching smpList.
                    for (int i = 0; i < smpList.size(); i++) {
                        SMP smp = (SMP) smpList.get(i);
                        // -1 means no new BAT id until the activation pass sets one.
                        newBatId[i] = -1;
                        // True when the pair has no source async BAS yet; when false, old async
                        // objects are deleted in the cleanup loop.
                        removeDstBas[i] = ((smp.getSrcBASForAsync() == null)?true:false);
                        Tool.printDebugMsg("Smp device:" + smp.device.uid);
                        //remote device
                        Device targetDevice = smp.device;
                        // Remote pairs use the logged-in target device from validation.
                        if (isSMPwithRemoteMe(mf,smp)) {
                            targetDevice = deviceMgrList.get(
                                    smp.getDstSMSSubsystemUidAttribute());
                            Tool.printDebugMsg("targetDevice device:" + targetDevice);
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
                        // The remote destination SMS stands in when there is no local one.
                        belongTargetSMS = (smp.destinationSMS == null) ? smp.remoteDstSMS : smp.destinationSMS;
                        // Starting values from the pair's attributes, replaced below when the
                        // target media gives its own.
                        dstBAT[i] = smp.getTargetBATForAsync();
                        // The snapshot BAS recorded for the pair, replaced below when the target
                        // media has a virtual snapshot BAS.
                        takeSIBASIDBefore[i] = smp.getTargetBASForTakeSI();

                        //get all bas and bat
                        BAT targetMediaBAT = null;
                        if (targetDevice != null) {
                            Tool.printDebugMsg("dstMediaID " + Long.toHexString(targetBAT).toUpperCase());
                            // Precondition: the target media BAT exists, since it is dereferenced
                            // next and again below.
                            targetMediaBAT = targetDevice.getBATObject(targetBAT);
                            Tool.printDebugMsg("Device " + targetDevice.uid + ",BATs " + new ArrayList(targetDevice.dataManager.getEIObjects(23)));
                            // The async BAT that belongs to the target media replaces the
                            // attribute value.
                            dstBAT[i] = targetMediaBAT.getBelongBATForVolPairAsync();
                        }

                        Tool.printDebugMsg("Src device " + smp.device.uid);
                        Tool.printDebugMsg("Target device " + targetDevice.uid);
                        
                        // The target BAS is taken from the found async BAT's owner when one
                        // exists.
                        dstBAS[i] = smp.getTargetBASForAsync();
                        if(dstBAT[i] != null)
                            dstBAS[i] = dstBAT[i].getOwnBAS();
                        //BAS of a virtual snapshot on the target, if there is one
                        ArrayList tempBASList = targetMediaBAT.getBelongBASForVirtualSnapshot();
                        // The first virtual snapshot BAS on the target media is used when there is
                        // one.
                        if(tempBASList.size() != 0)
                            takeSIBASIDBefore[i] = (BAS) tempBASList.get(0);

                        // Both ids stay null unless a new BAS or BAT is created below.
                        BASID[i] = null;
                        BATID[i] = null;
                        //before creating the new BAS/BAT, delete the old BAT records on the target side
                        if (dstBAS[i] != null) {
                            // Active or once-activated BATs of the target async BAS are deleted
                            // first; failures are only logged.
                            ArrayList<BAT> batList = dstBAS[i].getBelongBAT();
                            Tool.printDebugMsg("Target BATList " + batList);
                            for (BAT bat : batList) {
                                // Only BATs that are active or were activated at some time are
                                // deleted.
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
                            // With no target BAS, one is created on the target media and its id
                            // stored in attribute 15.
                            if (dstBAS[i] == null) {
                                // Created on the target media with the fixed type 9 and the
                                // device's maximum BAT count per BAS.
                                dstBAS[i] = targetDevice.createAndGetBASForAsync(
                                        belongTargetSMS.getAffLogicalMediaId(),
                                        9,
                                        targetDevice.getMaxBATPerBAS(),
                                        false,
                                        false);
                                BASID[i] = dstBAS[i].getBASIdString();
                                Tool.printDebugMsg("targetBAS_Async complete " + BASID[i]);
                                if (BASID[i] != null && BASID[i].length() != 0) {
                                    smp.setAttribute(dataServiceCode.virtualObjAttribute[15], BASID[i]);
                                }
                            }
                            // A BAT is created in the target BAS and its id stored in attribute
                            // 19.
                            if (dstBAS[i] != null) {
                                dstBAT[i] = targetDevice.createAndGetBATForAsync(
                                        belongTargetSMS.getAffLogicalMediaId(),
                                        dstBAS[i],
                                        true);
                                BATID[i] = dstBAT[i].getBATIdString();
                                Tool.printDebugMsg("targetBAT_Async complete " + BATID[i]);
                                if (BATID[i] != null && BATID[i].length() != 0) {
                                    smp.setAttribute(dataServiceCode.virtualObjAttribute[19], BATID[i]);
                                }
                            }
                            // The snapshot BAS id goes to attribute 16.
                            if (takeSIBASIDBefore[i] != null) {
                                smp.setAttribute(dataServiceCode.virtualObjAttribute[16], takeSIBASIDBefore[i].getBASIdString());
                            }
                        } catch (Exception ce) {
                            Tool.printDebugMsg("Create bas bat for async ", ce);
                        }
                    
                        //set sync pause
                        Tool.printDebugMsg("Set sync pause ");
                        // The sync is paused before the async BAS and BAT are created.
                        smp.pauseSync();
                        //make new bas and bat for async
                        if (removeDstBas[i]) {
                            // Both branches pass the same flags.
                            smp.createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
                        } else {
                            smp.createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
                        }

                        //flush: lock each source volume only once
                        Vector lockResult = null;
                        // Only inband agents flush and lock the source volume.
                        if(smp.device.getAgent().inband){
                            try{
                                Agent agent = smp.device.getAgent();
                                // The key combines the agent, source SMS uid, LD/LV id and
                                // partition tag.
                                String key = "" + agent + "//" + smp.getSrcSMSUid()+ "/" + smp.sourceSMS.getLdLvId() + "/" + smp.sourceSMS.getPartitionTag();
                                    // Pairs sharing a source volume lock it only once.
                                    if(!lockKeyUnique.contains(key)){
                                        lockKeyUnique.add(key);
                                        System.err.println("Push unique key " + key + " to list to lockVolume, " +
                                                "and prevent multi-lock.");
                                        lockResult = lockVolume(mf,agent,smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag());
                                    } else {
                                        // A repeated source gets a dummy result of status 0, null
                                        // handle and empty message, so its lockData stays null.
                                        lockResult = new Vector();
                                        lockResult.add(Integer.valueOf(0));
                                        lockResult.add(null);
                                        lockResult.add("");
                                    }

                                    // -1 marks a failed flush on a mapped source and sets the
                                    // failure flag.
                                    if(Long.parseLong(lockResult.get(0).toString()) == -1){
                                        warnFlush = true;
                                    }
                                    // lockData[i] keeps the lock handle for the unlock loop and
                                    // for the catch below.
                                    lockData[i] = (byte[])lockResult.get(1);
                                    // Only the first non-empty flush message is kept.
                                    if(warnMsg.length() == 0){
                                        warnMsg = lockResult.get(2).toString();
                                    }
                                    // hasMapped is set when a flush message exists and this pair's
                                    // source BAT is mapped.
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
                    
                    // Activation pass: each source async BAS is activated, then reAsync is issued
                    // with the new BAT.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp = (SMP) smpList.get(k);
                        // Precondition: each pair has a source async BAS after the preparation
                        // pass.
                        BAS srcBASForAsync = smp.getSrcBASForAsync();
                        // The returned value is looked up as the id of the new BAT. A value of -1
                        // means no BAT came out, and that pair is not re-synced: the run is then
                        // reported as failed, as it is when the re-sync command fails.
                        newBatId[k] = srcBASForAsync.device.setBASActive(
                                srcBASForAsync.getSASUid(),
                                srcBASForAsync.getBASUid(),
                                0, 0);
                        // The new BAT, found by the returned id, is stored in attribute 18.
                        BAT newBAT = srcBASForAsync.device.getBATObject(newBatId[k]);
                        if(newBAT != null){
                            smp.setAttribute(dataServiceCode.virtualObjAttribute[18], newBAT.getBATIdString());
                        }
                        // Attributes are reloaded before getSrcBATForAsync is read below.
                        smp.initAttribute();
                        try{
                            Tool.printDebugMsg("Src BAT for Async " + smp.getSrcBATForAsync());
                            Tool.printDebugMsg("SAS " + smp.getSASIdString() + ",src " + smp.getSrcSMSIdString() + ",smp " + smp.getSMPIdString());
                            // reAsync is issued only when activation produced a BAT.
                            if (newBatId[k] != -1) {
                                smp.reAsync(smp.getSrcBATForAsync(), null, true);
                            } else {
                                warnFlush = true;
                            }
                            if (!removeDstBas[k]) {
                                Device targetDevice = smp.device;
                                if (isSMPwithRemoteMe(mf,smp)) {
                                    targetDevice = deviceMgrList.get(
                                            smp.getDstSMSSubsystemUidAttribute());
                                    Tool.printDebugMsg("targetDevice device:" + targetDevice);
                                }
                            }
                        }catch(Exception e){
                            Tool.printDebugMsg("Async command fail ", e);
                            warnFlush = true;
                        }
                        
                    }
                    // Unlock pass: every inband pair is unlocked with its own handle, which is
                    // null for pairs that shared a lock.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp = (SMP) smpList.get(k);    
                        // Unlock errors are ignored.
                        if(smp.device.getAgent().inband){
                            try{
                                    unlockVolume(mf,smp.device.getAgent(),smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag(), lockData[k]);
                            } catch (Exception e){
                            }
                        }
                    }
                    // Cleanup pass: old async objects are removed and each pair is tagged.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp = (SMP) smpList.get(k);
                        Device targetDevice = smp.device;
                        if (isSMPwithRemoteMe(mf,smp)) {
                            targetDevice = deviceMgrList.get(
                                    smp.getDstSMSSubsystemUidAttribute());
                        }
                        try {
                            // Old async BAS/BATs are removed only for pairs that already had a
                            // source async BAS.
                            if (!removeDstBas[k]) {
                                deleteOldBasBatForAsync(mf,smp,targetDevice);
                            }
                        } catch (Exception de) {
                            Tool.printDebugMsg("Del old bas bat for async ", de);
                        }

                        try {
                            // The attribute at virtualObjAttribute[9] is tagged "VolMirror
                            // Async:<id>".
                            smp.setAttribute(dataServiceCode.virtualObjAttribute[9],"VolMirror Async:"+smp.getSMPIdString());
                        }catch(Exception e) {
                            Tool.printDebugMsg("SMP attribute ", e);
                        }
                    }
                    // The result dialog follows these final progress steps.
                    mf.showProgressMessage(mf.getProperty("message_AsyncIsInProgress"), 99);
                    mf.getProgressMessage().setVisible(false);
                    // The flag here is the failure flag set by a failed lock in the preparation loop
                    // or a pair not re-synced in the activation loop, not the confirmation flag
                    // from before the worker. If pool space ran out, that hint replaces the lock
                    // message.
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
                    // Any exception after validation unlocks the volumes still holding a lock
                    // handle, then reports a start failure.
                    Tool.printDebugMsg("Re-async failed ",ex);
                    // Only pairs with a non-null handle are unlocked here.
                    for (int k = 0; k < smpList.size(); k++) {
                        SMP smp = (SMP) smpList.get(k);
                        if (lockData[k] != null) {
                            try {
                                unlockVolume(mf,smp.device.getAgent(),smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag(), lockData[k]);
                            } catch (Exception e) {
                            }
                        }
                    }
                    mf.getProgressMessage().setVisible(false);
                    JOptionPane.showMessageDialog(mf
                            ,mf.getProperty("message_StartSyncFailed")
                            ,mf.getProperty("message_title_error")
                            ,JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Every remote subsystem logged into during validation is closed here, whether
                    // the run succeeded, failed or was stopped by a check. The SMP tables are then
                    // refreshed.
                    for (Device dev : deviceMgrList.values()) {
                        try {
                            dev.close();
                        } catch (AgentException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Both SMP tables are told their data changed.
                    mf.volumeCopyMirrorPane.getDefaultTableModelSMP().fireTableDataChanged();
                    mf.remoteReplicationPane.getDefaultTableModelSMP().fireTableDataChanged();
                    mf.getProgressMessage().setVisible(false);
                }
                return this;
            }
            
        }.start();
        mf.getProgressMessage().setVisible(true);
    }


	/**
	 * Polls every 1.5 s until the device reports 100% for a multiple delete, or until it is
	 * interrupted because the delete call failed.
	 */
	static class DeleteMultipleBATThread extends Thread {

		MainFrame parent;
		Device device;

		/**
		 * Called by delMultipleBAT before the multi-object delete is sent.
		 */
		DeleteMultipleBATThread(MainFrame parent, Device device) {
			super("DeleteMultipleBATThread");
			this.parent = parent;
			this.device = device;
			// Resets the device's percentage to 0 so a stale 100 cannot end the wait at once.
			this.device.setDelMultiplePercentComplete(0);

		}

		/**
		 * Waits 1.5 s between checks and stops when the percentage reaches 100 or the thread is
		 * interrupted.
		 */
		public void run() {

			while (true) {
				try {

					// An interrupt during the sleep ends the loop.
					Thread.sleep(1500);
				}
				catch (InterruptedException e) {
					break;
				}
				// 100 from the device ends the wait.
				if (device.getDelMultiplePercentComplete() == 100) {
					break;
				}
			}
		}

	}

	/**
	 * perform a role switch operation
	 *
	 * @param parent MainFrame
	 * @param smp SMP
	 */
	public static void roleSwitch(final MainFrame parent,
																final SMP smp) {

		// A source shared by several pairs cannot be switched.
		if (isSMPOneToMany(smp)) {
			JOptionPane.showMessageDialog(parent,
																		parent.
																		getProperty(
					"message_CannotSwitchMultipleTarget"),
																		parent.getProperty(
					"message_title_warning"),
																		JOptionPane.WARNING_MESSAGE);
			return;
		}

		// canDoOp("switch") codes 9, 10 and 11 each end the switch with their own warning before
		// any worker starts.
		int opCode = smp.canDoOp("switch");
		String errorInfo = "";

		// Other codes go on.
		switch (opCode) {
			case 9:
				errorInfo = parent.getProperty("message_SyncNotComplete");
				JOptionPane.showMessageDialog(parent,
																			errorInfo,
																			parent.
																			getProperty(
						"message_title_warning"),
																			JOptionPane.WARNING_MESSAGE);
				return;

			case 10:
				errorInfo = parent.getProperty("message_switchSrcMapped");
				JOptionPane.showMessageDialog(parent,
																			errorInfo,
																			parent.
																			getProperty(
						"message_title_warning"),
																			JOptionPane.WARNING_MESSAGE);
				return;
			case 11:
				errorInfo = parent.getProperty("message_switchNotSplit");
				JOptionPane.showMessageDialog(parent,
																			errorInfo,
																			parent.
																			getProperty(
						"message_title_warning"),
																			JOptionPane.WARNING_MESSAGE);
				return;
			default:
				break;
		}
		// The source device and its inband flag are taken before the worker starts.
		final Device srcDevice = smp.device;
		// Decides later whether the pair's schedules are deleted.
		final boolean inband = srcDevice.getAgent().inband;

		parent.showProgressMessage(parent.getProperty(
				"message_VolumePairRoleSwitch"),
															 30);

		// Swaps source and target. A remote pair first logs in to the target subsystem; sizes must
		// match and the target must not be mapped. A broken pair (destination uid 0) is
		// reverse-assigned and switched on the target side. Otherwise, across two subsystems with
		// media extent access, the target VV is unassigned and the source VV assigned the other
		// way, the code waits for the source-side pair to disappear, and switches the target-side
		// copy. The async and snapshot attributes are then carried over, schedules deleted on
		// inband agents and panes reloaded.
		SwingWorker worker = new SwingWorker() {
			public Object construct() {

				// Schedules are collected before the switch so they can be deleted at the end.
				ArrayList smpSchedules = getSMPSchedule(parent,
						smp.getSMPUid());

				// dstDeviceUid is the pair's own device uid, stored on the switched pair when it
				// lives on another device.
				int dstDeviceUid = smp.device.uid;
				String targetBASTakeSI;
				String targetBATTakeSI;
				String srcBASTakeSI;
				String srcBATTakeSI;

				// The four async BAS/BAT attribute values are read before the switch and written
				// back crosswise below.
				targetBASTakeSI = smp.getTargetBASForAsyncAttribute();
				targetBATTakeSI = smp.getTargetBATForAsyncAttribute();
				srcBASTakeSI = smp.getSourceBASForAsyncAttribute();
				srcBATTakeSI = smp.getSourceBATForAsyncAttribute();

				int ret;
				long dstSMSuid = 0;
				long srcSMSuid = 0;
				if (smp.destinationSMS != null) {
					dstSMSuid = smp.destinationSMS.getAffLogicalMediaId();
				}
				if (smp.sourceSMS != null) {
					srcSMSuid = smp.sourceSMS.getAffLogicalMediaId();
				}
				// Local lookups; for a remote pair the target BAT is replaced by one from the
				// remote device.
				BAT dstAffVolume = smp.device.getBATObject(dstSMSuid);

				BAT srcAffVolume = smp.device.getBATObject(srcSMSuid);
				// targetPair is the pair that gets switched; it starts as smp and may become the
				// remote copy.
				SMP targetPair = smp;
				Device targetDevice = smp.device;

				// Starts true, since targetDevice is the pair's own device until a remote login.
				boolean isMasterAndSlaveTheSame = smp.device.uid ==
						targetDevice.uid;
				try {

					// A remote pair logs in to its destination subsystem.
					if (isSMPwithRemoteMe(parent, smp)) {
						targetDevice = loginAndGetRemoteDevice(parent,
								smp.getDstSMSSubsytemUid());
						if (targetDevice == null) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent,
																						parent.
																						getProperty(
								"message_CannotSwitchNotConnectedTarget"),
																						parent.
																						getProperty(
								"message_title_warning"),
																						JOptionPane.WARNING_MESSAGE);
							return this;
						}

						// The target BAT and pair are looked up on the remote device by the same
						// ids.
						dstAffVolume = targetDevice.getBATObject(dstSMSuid);
						// The remote copy of the pair, possibly null.
						targetPair = targetDevice.getSMPObject(smp.getSMPUid());
						isMasterAndSlaveTheSame = smp.device.uid ==
								targetDevice.uid;
					}
					// Source SMS and target BAT must be the same size, e.g. 100 against 120 is
					// refused.
					if (smp.getSrcSMS() != null && dstAffVolume != null &&
							smp.getSrcSMS().getSize() != dstAffVolume.getSize()) {
						parent.getProgressMessage().setVisible(false);
						JOptionPane.showMessageDialog(parent,
																					parent.
																					getProperty(
								"message_SrcDstSizeNotEqual"),
																					parent.
																					getProperty(
								"message_title_warning"),
																					JOptionPane.WARNING_MESSAGE);
						return this;
					}

					// A mapped target refuses the switch.
					if (dstAffVolume != null && dstAffVolume.isMapped()) {
						parent.getProgressMessage().setVisible(false);
						JOptionPane.showMessageDialog(parent,
																					parent.
																					getProperty(
								"message_switchTargetMapped"),
																					parent.
																					getProperty(
								"message_title_warning"),
																					JOptionPane.WARNING_MESSAGE);
						return this;
					}
					// A destination uid of 0 marks a broken pair, handled by a reverse assignment.
					if (smp.getDstSMSUid() == 0) {
						// With no remote copy of the pair nothing is switched; the finally block
						// hides the progress.
						if (targetPair == null) {
							return this;
						}
						// Only a remote copy with a destination SMS can be reverse-assigned.
						if (targetPair.destinationSMS != null) {
							parent.showProgressMessage(parent.getProperty(
									"message_VolumePairRoleSwitch"),
																				 50);
							// reverseAssignBrokenPair returns 0 on success.
							ret = reverseAssignBrokenPair(parent, smp,
																						targetDevice);
							if (ret != 0) {
								parent.getProgressMessage().setVisible(false);
								JOptionPane.showMessageDialog(parent,
																							parent.
																							getProperty(
									"message_switchSrcTargetFailed"),
																							parent.
																							getProperty(
									"message_title_error"),
																							JOptionPane.
																							ERROR_MESSAGE);

								return this;
							}
							// The remote copy is switched after the reverse assignment.
							targetPair.switchSrcTarget();
							parent.showProgressMessage(parent.getProperty(
									"message_VolumePairRoleSwitch"),
																				 80);
						}
					}

					else {
						// Cross assignment is done only between two devices that both support
						// media extent access.
						if (!isMasterAndSlaveTheSame &&
								targetDevice.supportMediaExtentAccess &&
								srcDevice.supportMediaExtentAccess) {
							//unassign in source device
							int ret2 = 0;
							//unassign
							ret = unAssignVV(parent, srcDevice, targetDevice,
															 dstAffVolume.getBATUid(),
															 true,
															 true);
							// The source VV is assigned to the target only after the unassign
							// succeeded; otherwise ret2 stays 0 and ret alone marks the failure.
							if (ret == 0) {
								//assign
								ret2 = assignVVToRemote(targetDevice,
										srcDevice,
										srcAffVolume.getBATUid(),
										0);
							}

							parent.showProgressMessage(parent.getProperty(
									"message_VolumePairRoleSwitch"),
																				 50);
							if (ret == 0 &&
									ret2 ==
									0) {

								// Waits up to 300000 ms in 20 s steps, about 15 checks.
								int waitTimePolling = 300000;

								// The source-side pair is polled by its uid.
								long srcSMP_uid = smp.getSMPUid();
								// wait until the source pair is gone or the time is used up
								while (true) {
									try {

										// The source device's SMS and SMP data are reloaded before
										// each check.
										srcDevice.refreshSMSAndSMP();
										SMP srcAffPair = srcDevice.
												getSMPObject(srcSMP_uid);
										// The loop ends when the source-side pair is gone or the
										// time is used up.
										if (waitTimePolling <= 0 || srcAffPair == null) {
											break;
										}
										Thread.sleep(20000);
									}
									catch (Exception e) {
										Tool.
												printDebugMsg(
								"polling the SMP existing ", e);
										if (waitTimePolling <= 0) {
											break;
										}
									}
									// Each pass, including one that threw, takes 20 s off the
									// budget.
									waitTimePolling -= 20000;
								}
								// The target side's copy of the pair is reloaded after the source
								// side is gone.
								targetDevice.refreshSMSAndSMP();
								targetPair = targetDevice.getSMPObject(
										srcSMP_uid);

							}
							// A failed unassign or assign is reported; the finally block still
							// closes the remote device.
							if (ret != 0 ||
									ret2 != 0) {
								Tool.
										printDebugMsg(
										"failed to assign/ unassign src and target, ret1 " +
										ret + ", ret2 " + ret2);
								JOptionPane.showMessageDialog(parent,
										parent.
																							getProperty(
										"message_switchSrcTargetFailed"),
										parent.
																							getProperty(
										"message_title_error"),
										JOptionPane.
																							ERROR_MESSAGE);

								return this;
							}
						}
						else {
							// On the same device the local pair itself is switched.
							if (isMasterAndSlaveTheSame) {
								targetPair = smp;
							}
						}
						Tool.printDebugMsg("Device " + targetPair.device.uid +
															 ",Role switch smp " +
															 targetPair.getSMPIdString() +
															 ",src " +
															 targetPair.
															 getSrcSMSIdString() +
															 ",dst " +
															 targetPair.
															 getDstSMSIdString());
						// switchSrcTarget is called on the chosen pair.
						targetPair.switchSrcTarget();

					}
					Tool.printDebugMsg("isMasterAndSlaveTheSame " +
														 isMasterAndSlaveTheSame +
														 ", targetPair " +
														 targetPair +
														 ", targetPair.device.uid " +
														 targetPair.device.uid +
														 ", dstDeviceUid " +
														 dstDeviceUid);
					// The attribute updates need a pair object; with none they are skipped.
					if (targetPair != null) {
						// The source device uid is stored in attribute 21 of a pair that lives on
						// another device.
						if (!isMasterAndSlaveTheSame) {
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[21],
																			String.
																			valueOf(
									dstDeviceUid));
						}
						try {
							// A value of 0 or more clears the roleSwitchSyncTimes attribute; a
							// negative value sets it to "0".
							if (targetPair.getRoleSwitchSyncTimes() >= 0) {
								targetPair.setAttribute(dataServiceCode.
										EonstorDSAttribute.roleSwitchSyncTimes.
										getAttributeKey(), "");
							}
							else {
								targetPair.setAttribute(dataServiceCode.
										EonstorDSAttribute.roleSwitchSyncTimes.
										getAttributeKey(), "0");
							}

							Tool.printDebugMsg("srcVV.getBelongBASForVirtualSnapshot() " +
																 srcAffVolume.
																 getBelongBASForVirtualSnapshot());
							// The snapshot BAS of the source VV is looked up, and created with
							// type 9 when missing.
							BAS srcSI_SC =
									smp.device.
									getBASForSnapshotByVVUid(srcAffVolume.
									getBATUid());
							// Created on the source VV's pool with the source SMS and BAT uids.
							if (srcSI_SC == null) {
								srcSI_SC =
										smp.device.
										createAndGetBASForAsyncTakeSI(
										srcAffVolume.getOwnSAS().getSASUid(),
										smp.getSrcSMS().getSMSUid(),
										srcAffVolume.getBATUid(),
										9,
										smp.device.
										getMaxBATPerBAS(),
										false);

							}
							String targetBASTakeSI_SC = srcSI_SC.
									getBASIdString();
							Tool.printDebugMsg("targetBAS_TakeSI " +
																 targetBASTakeSI_SC);
							// The values read before the switch are written crosswise: the target
							// BAS and BAT ids go to keys 11 and 18, the source BAS and BAT ids to
							// keys 15 and 19.
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[11],
																			targetBASTakeSI);
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[18],
																			targetBATTakeSI);
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[15],
																			srcBASTakeSI);
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[19],
																			srcBATTakeSI);
							// The snapshot BAS id goes to key 16 only when it is non-empty.
							if (targetBASTakeSI_SC != null &&
									targetBASTakeSI_SC.length() != 0) {
								targetPair.setAttribute(dataServiceCode.
										virtualObjAttribute[16], targetBASTakeSI_SC);
							}

						}
						catch (Exception e) {
							Tool.printDebugMsg("Reset SMP attribute ", e);
						}

					}
					parent.showProgressMessage(parent.getProperty(
							"message_VolumePairRoleSwitch"),
																		 80);

					// Schedules are deleted only on inband agents.
					if (inband) {
						delSchedules(parent, smpSchedules);
						parent.scheduleAgentPane.refresh();

					}
					// Both panes reload their values after the switch.
					parent.volumeCopyMirrorPane.initValue();
					parent.remoteReplicationPane.initValue();
					parent.showProgressMessage(parent.getProperty(
							"message_VolumePairRoleSwitch"),
																		 99);
					parent.getProgressMessage().setVisible(false);
					JOptionPane.showMessageDialog(parent,
																				parent.
																				getProperty(
							"message_switchComplete")
																				,
																				parent.
																				getProperty(
							"message_title_information"),
																				JOptionPane.
																				INFORMATION_MESSAGE);

				}
				catch (Exception e) {
					parent.getProgressMessage().setVisible(false);
					Tool.printDebugMsg("Switch src and target ", e);
					JOptionPane.showMessageDialog(parent,
																				parent.
																				getProperty(
							"message_switchSrcTargetFailed"),
																				parent.
																				getProperty(
							"message_title_error"),
																				JOptionPane.
																				ERROR_MESSAGE);

					return this;
				}
				finally {
					try {
						// The remote device is closed, on every exit, only when a separate login
						// took place.
						if (! (isMasterAndSlaveTheSame)) {
							targetDevice.close();
						}

					}
					catch (AgentException e) {
						e.printStackTrace();
					}
					parent.getProgressMessage().setVisible(false);
				}

				return this;
			}

		};
		worker.start();
		parent.getProgressMessage().setVisible(true);

	}

	/**
	 * Deletes the given objects, then creates and starts a volume pair from
	 * the selected volume to its own virtual volume.
	 *
	 * @param parent MainFrame
	 * @param selectedObject BAT
	 * @param vvs ArrayList
	 * @param objs ArrayList
	 * @return int 0 on success, -1 on failure
	 */
	public static int rollback(MainFrame parent,
														 BAT selectedObject,
														 ArrayList vvs,
														 ArrayList objs) {

		// Deletes the given objects, then creates and starts a pair copying selectedObject onto
		// its own virtual volume. Pair creation and copy start run on the calling thread, and the
		// result dialog is shown here.
		SMS src = null;
		SMS dst = null;
		SMP rollbackPair = null;

		try {
			Device device = selectedObject.device;
			Tool.printDebugMsg("Del All bats ");
			try {
				// The delete runs only when the id list is non-empty.
				if (vvs.size() != 0) {
					// objs goes in as the uid list and vvs as the id string list; the delete is
					// not queued.
					delMultipleBAT(parent, selectedObject, objs, vvs, false);
				}

			}
			catch (Exception e) {
				Tool.printDebugMsg("Delete multiple bat fail ", e);
				throw e;
			}

			try {
				// A 1 s pause follows the delete before the SMS objects are created.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			Tool.printDebugMsg("Create dest");
			// The destination is the virtual volume that owns the selected BAT.
			BAT srcBATDst = selectedObject.getOwnVirtualVol();
			// An existing SMS on the destination volume is reused.
			dst = getSMSByMediaID(device, srcBATDst.getBATUid());
			if (dst == null) {
				try {
					dst = device.createAndGetSMS(srcBATDst.getSASUid(),
																			 srcBATDst.getBATUid(), 0, 0,
																			 0);
					// Polls once a second until the SMS leaves create state 0, with no time limit.
					while (dst.getCreateDeletState() == 0) {
						try {
							Thread.sleep(1000);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						device.refreshEIObjectData(dst);
					}

				}
				catch (Exception e) {
					// A failure is only logged; a missing SMS then fails in createAndGetSMP and is
					// reported by the outer catch.
					Tool.printDebugMsg("Create src", e);
				}
			}
			Tool.printDebugMsg("Create src");
			// An existing SMS on the selected BAT is reused as the source.
			src = getSMSByMediaID(device, selectedObject.getBATUid());
			if (src == null) {
				try {
					src = device.createAndGetSMS(selectedObject.getSASUid(),
																			 selectedObject.getBATUid(),
																			 0, 0,
																			 0);
					while (src.getCreateDeletState() == 0) {
						Thread.sleep(1000);
						device.refreshEIObjectData(src);
					}

				}
				catch (Exception e) {
					Tool.printDebugMsg("Create SMS fail ", e);
				}
			}

			// The new pair is named one past the highest pair index, e.g. "Rollback 4" after
			// "Rollback 3".
			int seq = getMaxVolPairIndex(device);
			seq++;
			Tool.printDebugMsg("Create smp");
			// The pair runs from the selected BAT's SMS to its owner's SMS.
			rollbackPair = device.createAndGetSMP(src.getSMSUid(),
																						dst.
																						getSMSUid(),
																						"Rollback " +
																						seq);

			// Polls every 500 ms until 100 %, op status 1 or 2, or no operation in progress.
			while (rollbackPair.isOpInProgress()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				rollbackPair.device.updateSMP(rollbackPair, false);
				Tool.printDebugMsg("SMP percentage " +
													 rollbackPair.getCompletePercentage()
													 + ", opStatus " +
													 rollbackPair.getOpStatus());
				// Any of these three ends the wait.
				if (rollbackPair.getCompletePercentage() == 100 ||
						rollbackPair.getOpStatus() == 1 ||
						rollbackPair.getOpStatus() == 2) {
					break;
				}
			}
			Tool.printDebugMsg("SMP create succeed!");
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			// startCopy follows a further 1 s pause.
			rollbackPair.startCopy();
			Tool.printDebugMsg("SMP start copy (Rollback)");

			// Tagged with "Rollback:<id>" in attribute 9; a failure is only logged.
			if (rollbackPair != null) {
				try {
					rollbackPair.setAttribute(dataServiceCode.virtualObjAttribute[9], "Rollback:" + rollbackPair.getSMPIdString());
					Tool.printDebugMsg("Rollback smp " +
														 rollbackPair.getSMPIdString());

				}
				catch (Exception e) {
					Tool.printDebugMsg("Set smp attribute ", e);
				}

			}

			parent.getProgressMessage().setVisible(false);

			JOptionPane.showMessageDialog(parent,
																		parent.getProperty(
					"message_rollbackSuccess"),
																		parent.getProperty(
					"message_title_information"),
																		JOptionPane.INFORMATION_MESSAGE);

			return 0;
		}
		catch (Exception e) {
			parent.getProgressMessage().setVisible(false);
			Tool.printDebugMsg("Exception of Rollback ", e);
			// Status 1 shows the operation-in-progress message; any other failure shows the
			// rollback-failed message.
			if (e instanceof EIException && ( (EIException) e).status == 1) {
				JOptionPane.showMessageDialog(parent,
																			parent.getProperty(
						"message_operationIsInProgress"),
																			parent.getProperty(
						"message_title_error"),
																			JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(parent,
																			parent.getProperty(
						"message_rollbackFailed"),
																			parent.getProperty(
						"message_title_error"),
																			JOptionPane.ERROR_MESSAGE);
			}
			return -1;
		}
	}


	/**
	 * Starts a watcher thread that polls the device's multi-delete percentage, then issues
	 * deleteMultipleObjects with type 18 for the given uid and id lists. On an exception the
	 * watcher is interrupted and the exception rethrown. Nothing happens for an empty id list, and
	 * the method does not wait for the watcher.
	 */
	static public void delMultipleBAT(MainFrame parent,
																		BAT batObject,
																		ArrayList batUidList,
																		ArrayList batIdStringList,
																		boolean queued) throws
			AgentException, EIException {
		// An empty id string list skips both the watcher and the delete.
		if (batIdStringList.size() != 0) {
			DeleteMultipleBATThread delThread = new DeleteMultipleBATThread(
					parent, batObject.device);
			// The watcher's constructor resets the device percentage to 0 before it starts.
			delThread.start();
			try {
				// The owning SAS and BAS uids of batObject scope the delete.
				batObject.device.deleteMultipleObjects(batObject.getSASUid(),
						batObject.getBASUid(),
						18,
						batUidList, batIdStringList,
						queued);
			} catch (Exception e) {
				// Interrupting ends the watcher's sleep loop.
				delThread.interrupt();
				throw e;
			}
		}

	}

	/**
	 * Creates a SAS from the given arguments and polls once a second until its create/delete state
	 * is no longer 0, with no time limit. Exceptions pass to the caller.
	 */
	public static SAS createSCByVV(Device device, long sCUid,
																 long sASUid, long lbaOffset,
																 long countBat,
																 long secSize,
																 String para) throws Exception {

		SAS sASObj = null;

		// This lookup only feeds the debug line; createAndGetSAS replaces the value.
		sASObj = device.getSASObject(sASUid);
		Tool.printDebugMsg("createSCByVV pool:" + sASObj);
		try {
			sASObj = device.createAndGetSAS(sCUid,
					0, sASUid,
					lbaOffset, countBat,
					secSize, 0, 0,
					para);
			Tool.printDebugMsg("SAS created by VV " + sASObj);
			// Polling refreshes the SAS with updateSAS each second.
			while (sASObj.getCreateDeleteState() == 0) {
				Thread.sleep(1000);
				device.updateSAS(sASObj, false);
				Tool.printDebugMsg("Polling SAS created by VV " + sASObj.getSASIdString() + ", status " + sASObj.getStatus());
			}
		}

		catch (Exception ex) {
			throw ex;
		}
		return sASObj;
	}

	/**
	 * Creates a SAS for virtual use on the given logical drive.
	 *
	 * @param ld LogicalDrive
	 * @return boolean true if the SAS was created
	 */
	public static boolean createSASofVirtualLD(LogicalDrive ld) {
		// Waits for the LD to become usable, requires one partition and no mapping, sorts out
		// media extent assignment, creates a SAS over the whole LD, marks it virtual, sets twelve
		// space thresholds and the section distribution. Returns false on any refusal or failure.
		try {
			Device device = ld.device;
			// A null ld fails at ld.device above and reaches the outer catch, so the result is
			// still false.
			if (ld == null) {
				return false;
			}
			//get ld status util LD is Good.
			try {
				// With 1000 ms sleeps the init-offline budget allows about 19 seconds before
				// returning false.
				int remainingWait = 18000;
				ld = device.updateLogicalDriveData(ld);
				while (true) {
					// Usable states need a non-zero size before the loop ends.
					if (ld.isGood() || ld.isInitOnline()
							|| ld.isDrvDegraded() || ld.isDrvMissing()) {
						if (ld.getSize() != 0L) {
							break;
						}
					}
					else if (ld.isInitOffline()) {
						// Only init-offline keeps waiting, counting down the budget.
						if (ld.isInitOffline()) {
							if (remainingWait < 0) {
								return false;
							}
							remainingWait -= 1000;
						}
					}
					else {
						return false;
					}
					try {
						Thread.sleep(1000);
					}
					catch (Exception ex) {}
					ld = device.updateLogicalDriveData(ld);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}

					// Only an LD with exactly one partition is accepted.
					if (ld.getPartitionCount() != 1) { // Only support 1 partition
				return false;
			}

			// create SAS for LV->SAS->BAS->BAT
			if (device.IsLdLvMapped(ld.getLogicalDriveID())) {
				return false;
			}

			// The LD id serves as the media id for the extent lookups.
			int mediaID = ld.getLogicalDriveID();

			// The tag of partition 0 picks the extent that gets assigned to this device.
			int partID = device.getPartitionTag(mediaID,
																					0);

			ArrayList allMedia = device.dataManager.getEIObjects(42);

			for (Iterator meIter = allMedia.iterator(); meIter.hasNext(); ) {
				MediaExtentId me = (MediaExtentId) meIter.next();
				// A non-zero canDoOp(1) marks an extent that is assigned.
				int op = me.canDoOp(1);

				// An assigned extent of this LD is unassigned only when all its host infos name
				// this device.
				if (mediaID == me.getLdLvId() && op != 0) {
					// unassign only when no other subsystem holds this media extent
					ArrayList hostInfoList = me.getMeHostInfo();
					for (Iterator i = hostInfoList.iterator(); i.hasNext(); ) {
						ExtendedHostInfo ehi = (ExtendedHostInfo) i.next();
						if (ehi.getHI_subsystemUid() != device.uid) {
							return false;
						}
					}

					try {
						// A failed unassign ends the method with false.
						device.unSetMediaExtendedHostInfo(me.source);
					}
					catch (Exception ex1) {
						ex1.printStackTrace();
						return false;
					}

				}

				// The extent of partition 0 is assigned to this device itself, then the scan
				// stops.
				if (mediaID == me.getLdLvId() && partID == me.getPartitionTag()) {
					// iSCSI passes this device's host channel IP addresses; other protocols pass
					// null.
					if (device.isISCSI()) {
						device.setMediaExtendedHostInfo(me.source,
								device.uid, device.getHostChlIpAddress(), null);
					}
					else {
						device.setMediaExtendedHostInfo(me.source,
								device.uid, (byte[][]) null, null);
					}
					break;
				}
			}

			SAS sas = null;
	// An LD whose partition 0 is already a SAS partition is refused.
	if(device.isSASPartition(mediaID,0)){
		System.out.println("LdCreatePane.createSASofLD(): LD " + mediaID +"is SAS partition");
		return false;
	}
			try {
				// The SAS covers the whole LD, with Device.maxSectionCount[2][0] as the section
				// count.
				sas = device.createAndGetSAS(0L, 0L, mediaID,
															 0, 0L,
						ld.getSize(), 0, Device.maxSectionCount[2][0], "");
				// Polls every 500 ms until the SAS leaves create state 0, with no time limit.
				while (sas.getCreateDeleteState() == 0) {
					try {
						Thread.sleep(500);
					}
					catch (Exception ex) {}
					device.updateSAS(sas, false);
				}
			}
			catch (Exception exp2) {
				throw exp2;
			}
			// The SAS's own id string is stored as its virtual attribute.
			sas.setVirtualAttribute(sas.getSASIdString()); //virtual use only
			// A threshold set for nine levels is filled with the twelve entries below.
			sas.spaceThres = new SpaceThresholdDes(9);
			int startPer = 70;
			// The loop produces percentages 70, 70, 95, 95, 96, 96, 97, 97, 98, 98, 99, 99; the
			// third argument is 1 for the first two and 2 for the rest, and the fourth alternates
			// 0 and 1.
			for (int j = 0; j < 12; j++) {
				sas.spaceThres.createNew(startPer, 1,
																 j < 2 ? 1 :
																 2,
																 j % 2);
				if (j == 1) {
					startPer = 95;
				}
				else if (j > 1 && j % 2 == 1) {
					startPer++;
				}
			}
			try {
				// Failures to store the thresholds are ignored.
				device.setSpaceThreadHold(sas);
			}
			catch (Exception ex1) {}

			// For persistent SC
			try{
				// Section distribution values 0 and 1 are set; failures are ignored.
				sas.setDistributeDataSection(0);
			}catch(Exception e2){}
			try{
				sas.setDistributeLDSection(1);
			}catch(Exception e2){}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when any entry of the VV's flush information, split on commas, has the same first three
	 * fields as tmp, e.g. "a,b,c,d" matches {"a","b","c"}. An entry with fewer than three fields
	 * throws.
	 */
	public static boolean checkIfFlushDataExist(BAT vv, String []tmp){
		String flush[]= vv.getFlushInformation();
		for (int i = 0; i < flush.length; i++) {
			String str = flush[i];
			// Fields beyond the third are not compared.
			String checkFlushInfo [] = str.split("[,]");
			if(checkFlushInfo[0].equals(tmp[0]) && checkFlushInfo[1].equals(tmp[1]) && checkFlushInfo[2].equals(tmp[2])){
				return true;
			}

		}
		return false;
	}

	/**
	 * Creates one BAT in the given BAS and polls every 250 ms until it is no longer being created
	 * or deleted; exceptions pass to the caller.
	 */
	public static BAT createSI(BAS sc) throws Exception {

		Device device = sc.device;
		BAT vv = null;
		try {
			vv = device.createAndGetBAT(sc.getBASUid(), 0);
			// An interrupted sleep is printed and polling goes on.
			while (vv.isCreatingOrDeleting()) {
				try {
					Thread.sleep(250);
				}
				catch (InterruptedException ex1) {
					ex1.printStackTrace();
				}
				vv.device.updateBAT(vv, false);
				Tool.printDebugMsg("bat create percentage " +
													 vv.getOperationStatus());
			}
		}
		catch (Exception ex) {

			throw ex;
		}
		return vv;
	}

    /**
     * Creates a virtual volume in the pool aDstSC: a BAS, then a BAT of aVVSize that is activated
     * and tagged with the pool id and a partition index, then a snapshot set through createSSOfSI,
     * the minimum size and the comment. Returns the BAT after a 2 s pause, or null when the BAS
     * was not created or the size exceeds the limit. aIsCmdByLine controls the progress and error
     * dialogs.
     */
    public static BAT createVV(MainFrame aUI, Device aDevice, SAS aDstSC, long aVVSize, long aMinVVSize, String aVVName, String aComment, boolean aIsCmdByLine, boolean preallocate) throws AgentException, EIException {
        int type = 0;
        int tmpCreateBASCounts = 1;
        boolean doIncVong = false;
        boolean doIncBVong = false;
        BAS[] tmpBASs = new BAS[2];
        BAT[] tmpBATs = new BAT[2];
        // With tmpCreateBASCounts at 1, the loop runs once with i = 0.
        for (int i = 0; i < tmpCreateBASCounts; i++) {
            try {
                // Created with type 0, the fixed value 9 and the device's maximum BAT count per
                // BAS.
                tmpBASs[i] = aDevice.createAndGetBAS(aDstSC.getSASUid(), type, 0, 9, aDevice.getMaxBATPerBAS());
                if (aIsCmdByLine) {
                    aUI.showProgressMessage(aUI.getProperty("message_createVV"), 50);
                }
                // Polls once a second until the BAS leaves create state 0.
                while (tmpBASs[i].getCreateDeletState() == 0) {
                    Thread.sleep(1000);
                    aDevice.updateBAS(tmpBASs[i], doIncBVong);
                }
                try {
                    // A failure to set preallocation is only logged.
                    tmpBASs[i].setPreallocate(preallocate);
                } catch (Exception e) {
                    Tool.printDebugMsg("bas " + (tmpBASs[i].getBASIdString() + " set pre-alloc failed "), e);
                }
                if (i == 0) {
                    // The BAS is tagged with the pool's id string in attribute 4.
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
                }
                // A BAS that exists despite the exception is kept and creation goes on.
                if (tmpBASs[i] == null) {
                    return null;
                }
            }
            // The size limit check runs before the BAT is created.
            if (i == 0) {
                try {
                    // getBATMaxSize gives the largest allowed size for a BAT in this BAS.
                    long aLicVvMaxSize = aDevice.getBATMaxSize(tmpBASs[i].getBASUid(), 0L);
                    // Example: limit 500 and request 600 show a message with 500 as available,
                    // remove the empty BAS and return null.
                    if (aLicVvMaxSize < aVVSize) {
                        if (aIsCmdByLine) {
                            JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_VVSizeTooLarge").replaceAll("#AVAILABLE#", Tool.getSizeUnitString(aLicVvMaxSize)), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                        }
                        // The BAS is deleted only when it holds no BAT, retrying while the device
                        // reports status 1.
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
                        // Any exception in the size check is dropped and creation goes on.
                        return null;
                    }
                } catch (Exception e) {
                }
            }
            try {
                if (i == 0) {
                    // The volume BAT is created with the requested size and name.
                    tmpBATs[i] = aDevice.createAndGetBAT(tmpBASs[i].getBASUid(), 0, aVVSize, aVVName);
                    if (aIsCmdByLine) {
                        aUI.showProgressMessage(aUI.getProperty("message_createVV"), 85);
                    }
                } else if (i == 1) {
                    tmpBATs[i] = aDevice.createAndGetBAT(tmpBASs[i].getBASUid(), 0, aDevice.getVVContainerReqSize(tmpBATs[0]), "");
                }
                // Polls every 250 ms until the BAT is no longer being created or deleted.
                while (tmpBATs[i].isCreatingOrDeleting()) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    aDevice.updateBAT(tmpBATs[i], doIncVong);
                }
                // The last argument is tmpCreateBASCounts - 1 - i, which is 0 here.
                aDevice.setBASActive(tmpBASs[i].getSASUid(), tmpBASs[i].getBASUid(), 0, tmpCreateBASCounts - 1 - i);
                if (i == 0) {
                    tmpBATs[i].setAttribute(dataServiceCode.virtualObjAttribute[6], aDstSC.getSASIdString());
                    // The partition index is one past the pool's current maximum, e.g. a maximum
                    // of 4 gives "5".
                    tmpBATs[i].setAttribute(dataServiceCode.EonstorDSAttribute.VLvPartitionIndex.getAttributeKey(), String.valueOf(aDstSC.getCurrentMaxPartitionAttribute() + 1));
                }
                if (aIsCmdByLine) {
                    aUI.showProgressMessage(aUI.getProperty("message_createVV"), 90);
                }
            } catch (Exception ex) {
                // A failed BAT creation is reported and leaves tmpBATs[0] null, so the method goes
                // on and returns null.
                if (ex instanceof EIException && ((EIException) ex).status == 1) {
                    if (aIsCmdByLine) {
                        JOptionPane.showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    }
                } else if (aIsCmdByLine) {
                    JOptionPane.showMessageDialog(aUI, aUI.getProperty("installationWizard_msg_createLDFail"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // The snapshot set is created only when the volume BAT exists.
        if (tmpBATs[0] != null) {
            createSSOfSI(aUI, aDstSC.device, aDstSC, tmpBATs[0]);
        }
        if (aIsCmdByLine) {
            aUI.showProgressMessage(aUI.getProperty("message_createVV"), 95);
        }
        try {
            // Any failure here is reported and not rethrown, so the method still reaches its
            // return.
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
                // A failure to set the comment is reported and creation is not undone.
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
        try {
            // A 2 s pause precedes the return.
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        // Null when the BAT was not created.
        return tmpBATs[0];
    }

    /**
     * Returns the SMS built on the BAT with this uid, or null.
     */
    public static SMS getSMSByMediaID(Device aDevice, long aTgtMediaID) {
        return aDevice.getSMSByBATUid(aTgtMediaID);
    }

    /**
     * Returns the schedule whose uid equals the last element of scheduleName read as a decimal
     * long; null when none matches.
     */
    public static Schedule getSchedule(ArrayList agentSchedules, String[] scheduleName) {
        Schedule tmpSchedule = null;
        for (Iterator it = agentSchedules.iterator(); it.hasNext(); ) {
            Schedule schedule = (Schedule) it.next();
            // The name element is parsed anew for each schedule compared.
            if (schedule.uid == Long.valueOf(scheduleName[scheduleName.length - 1]).longValue()) {
                tmpSchedule = schedule;
                break;
            }
        }
        return tmpSchedule;
    }

    /**
     * Makes sure aBAT has an SMS. When aBAT has no container BAT, it first creates the container
     * BAS, BAT and SAS. Returns the SMS uid, or the code of the step that failed: -1 BAS, -2 BAT,
     * -3 SAS, -4 SMS. Status 1 shows a busy dialog and carries on instead of returning, unless
     * the BAS was not created.
     */
    public static long createSMS(MainFrame aUI, BAT aBAT) {
        // Type 0 and the fixed value 9 are the arguments used for the container BAS.
        int tmpBASDecideType = 0;
        int tmpBASExactlyRound = 9;
        // An existing container BAT means its SAS is reused and the BAS, BAT and SAS steps are
        // skipped.
        BAT aSVVBAT = aBAT.getBelongBATForCreateSAS();
        Tool.printDebugMsg("bat for create sas " + aSVVBAT);
        Device device = aBAT.device;
        if (aSVVBAT == null) {
            Tool.printDebugMsg("BATs " + new ArrayList(device.dataManager.getEIObjects(23)));
        }
        SMS newlyCreateSMS = null;
        BAS aDstBAS = null;
        // The SAS is taken from the BAT only when the container exists; otherwise it is created
        // below.
        SAS aDstSC = aSVVBAT == null ? null : aBAT.getBelongSAS();
        BAT newBAT = aSVVBAT;
        // Without a container a BAS, a BAT and a SAS are created in turn.
        if (aSVVBAT == null) {
            try {
                Tool.printDebugMsg("Create BAS ");
                // The container BAS is created on the BAT's own SAS.
                aDstBAS = device.createAndGetBAS(aBAT.getSASUid(), tmpBASDecideType, 0, tmpBASExactlyRound, device
                        .getMaxBATPerBAS());
                Tool.printDebugMsg("Polling create BAS for VV , bas " + aDstBAS);
                while (aDstBAS.getCreateDeletState() == 0) {
                    Thread.sleep(1000);
                    device.updateBAS(aDstBAS, false);
                    Tool.printDebugMsg("Polling create BAS for VV , bas " + aDstBAS);
                }
                // The new BAS is linked to aBAT's id string in attribute 23.
                aDstBAS.setAttribute(dataServiceCode.virtualObjAttribute[23], aBAT.getBATIdString());
            } catch (Exception ex) {
                Tool.printDebugMsg("Create BAS fail ", ex);
                aUI.getProgressMessage().setVisible(false);
                // Status 1 shows the busy message and goes on only when a BAS exists; other
                // failures return -1.
                if (ex instanceof EIException) {
                    EIException eiEx = (EIException) ex;
                    if (eiEx.status == 1) {
                        JOptionPane
                                .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
                // Reached after a status 1 failure; a missing BAS still returns -1.
                if (aDstBAS == null) {
                    return -1;
                }
            }
            try {
                // Preallocation is turned off; a failure is only logged.
                aDstBAS.setPreallocate(false);
            } catch (Exception e) {
                Tool.printDebugMsg("bas " + (aDstBAS.getBASIdString() + " set pre-alloc failed "), e);
            }
            Tool.printDebugMsg("Create BAT ");
            Tool.printDebugMsg("Create BAT, bas " + aDstBAS.getBASIdString());
            // The container BAT's size comes from getVVContainerReqSize for aBAT.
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
                // The container BAS is activated once its BAT exists.
                device.setBASActive(aDstBAS.getSASUid(), aDstBAS.getBASUid(), 0, 0);
            } catch (Exception ex) {
                Tool.printDebugMsg("Create BAT fail ", ex);
                // Status 1 shows the busy message and goes on; other failures return -2.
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
                // A SAS is created from the container only when none was found.
                if (aDstSC == null) {
                    // The container's SAS and BAS uids and its size are passed to createSCByVV.
                    aDstSC = createSCByVV(device, 0, newBAT.getSASUid(), newBAT.getBASUid(), 0, newBAT.getSize(), "");
                    Tool.printDebugMsg("Create Src SAS OK " + aDstSC);
                }
            }
        } catch (Exception ex) {
            Tool.printDebugMsg("Create SAS fail ", ex);
            // Status 1 shows the busy message and goes on; other failures return -3.
            if (ex instanceof EIException) {
                EIException eiEx = (EIException) ex;
                if (eiEx.status != 1) {
                    return -3;
                }
                JOptionPane
                        .showMessageDialog(aUI, aUI.getProperty("message_operationIsInProgress"), aUI.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            } else {
                return -3;
            }
        }
        try {
            // An existing SMS on aBAT is reused; otherwise one is created in the SAS and polled
            // once a second.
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
            // Status 1 shows the busy message and goes on; other failures return -4.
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
            // All SMS objects are reloaded so the lookup below sees the current state.
            device.initAllSMS();
        } catch (Exception e1) {
            Tool.printDebugMsg("initAllSMS failed ", e1);
        }
        // An SMS missing after the reload, or never created, returns -4.
        if (device.getSMSObject(newlyCreateSMS.getSMSUid()) == null) {
            Tool.printDebugMsg("Create SMS fail and not found sms ");
            return -4;
        }
        return newlyCreateSMS.getSMSUid();
    }

    /**
     * Deletes a BAT, retrying every 250 ms while the device answers status 1 (with no limit), then
     * polls every 250 ms until it is no longer being created or deleted. A failed refresh, such as
     * one for a BAT already gone, ends the wait. Then sends an operation notification with the
     * owning BAS uid; other delete errors propagate.
     */
    public static void delBATProcess(MainFrame aUI, BAT aSrcBAT) throws AgentException, EIException {
        int deviceUid = aSrcBAT.device.uid;
        // The BAS uid is read before the delete for the notification.
        long bvObjSrcUid = aSrcBAT.getBASUid();
        // retry the delete while the device reports an operation in progress
        boolean needRetry = false;
        // Other EIException statuses are rethrown at once.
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
        // updateBAT throwing ends the wait loop.
        do {
            try {
                aSrcBAT.device.updateBAT(aSrcBAT, false);
                Thread.sleep(250L);
            } catch (Exception e) {
                break;
            }
        } while (aSrcBAT.isCreatingOrDeleting());
        try {
            // The fixed codes identify the notification; its failure is only logged.
            aUI.notifyOperation(114L, 10L, deviceUid, 162L, 18L, bvObjSrcUid, 0L, 0L);
        } catch (Exception ex) {
            Tool.printDebugMsg("notification exception ", ex);
        }
    }

    /**
     * Deletes a BAS, retrying every 250 ms while the device answers status 1, without waiting for
     * the delete to finish; then notifies with the owning SAS uid.
     */
    public static void delBASProcess(MainFrame aUI, BAS aSrcBAS) throws EIException, AgentException {
        int deviceUid = aSrcBAS.device.uid;
        // The SAS uid is read before the delete for the notification.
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
            // A notification failure is only logged.
            aUI.notifyOperation(114L, 10L, deviceUid, 162L, 17L, bvObjSrcUid, 0L, 0L);
        } catch (Exception ex) {
            Tool.printDebugMsg("notifycation exception ", ex);
        }
    }

    /**
     * Deletes a pair and polls every 300 ms until it reports 100 %, op status 1 or 2, or no
     * operation in progress; a failed refresh ends the wait. The first delMe is not retried, so
     * status 1 propagates.
     */
    public static void delSMPProcess(MainFrame aUI, SMP aSMP) throws AgentException, EIException {
        int deviceUid = aUI.getCurrentDevice().realDevice.uid;
        // The source SMS uid is read before the delete and sent in the notification.
        long objectUidShowInListPane = aSMP.getSrcSMSUid();
        // Errors from delMe propagate to the caller.
        aSMP.delMe();
        // The loop checks isOpInProgress after each refresh.
        do {
            try {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                aSMP.device.updateSMP(aSMP, false);
                // Any of the three conditions ends the wait early.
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
     * Deletes a virtual volume and the objects hanging from it, dependents first: the SMSs, BATs
     * and BASs of the SAS built on the VV and that SAS; the pairs it is in; its SMSs; its BATs
     * plus its container BAT; its BASs plus its container BAS; its remaining SMSs; the VV itself
     * with retry and wait; its own BAS; and its schedules on inband agents. Returns false on the
     * first error that propagates, with a dialog when aIsCmdByLine is set.
     */
    public static boolean deleteVV(MainFrame aUI, BAT aVV, boolean aIsCmdByLine) {
        if (aVV == null) {
            return false;
        }
        MainFrame ui = aUI;
        BAT vv = aVV;
        // A null VV returns false before any change.
        SAS aSC = vv.getOwnSAS();
        if (aSC != null) {
            aSC.getBelongMediaExtent();
        }
        boolean isFinalVV = aSC != null && aSC.getBelongVirtualVol().size() == 1;
        // Lists and related objects are read before any delete, since the deletes below change
        // them.
        ArrayList smsOfVV = vv.getSMSList();
        ArrayList tgtSnaps = vv.getVolPairs();
        boolean isInbandRemoval = vv.device.getAgent().inband;
        BAS vvObj = vv.getOwnBAS();
        SAS vvSC = vv.getBelongSAS();
        BAT vvMedia = vv.getBelongBATForCreateSAS();
        BAS vvContainer = vv.getBelongBASForCreateSAS();
        // Schedules are collected before the VV is deleted, because getVVSchedule looks the VV up
        // on the device.
        ArrayList schedules = getVVSchedule(ui, vv.getBATUid());
        try {
            // SMSs of the SAS built on the VV are deleted first; errors propagate.
            if (vvSC != null && vvSC.getBelongSMS().size() != 0) {
                ArrayList vvIgnoreSMSs = vvSC.getBelongSMS();
                for (Iterator<SMS> itvv = vvIgnoreSMSs.iterator(); itvv.hasNext(); ) {
                    SMS vvSMS = itvv.next();
                    vvSMS.delMe();
                }
            }
            // Then that SAS's BATs, each through delBATProcess.
            if (vvSC != null && vvSC.getBelongBAT().size() != 0) {
                ArrayList vvbats = vvSC.getBelongBAT();
                for (Iterator<BAT> itvv = vvbats.iterator(); itvv.hasNext(); ) {
                    BAT bat = itvv.next();
                    delBATProcess(aUI, bat);
                }
            }
            // Then its BASs, each through delBASProcess.
            if (vvSC != null && vvSC.getBelongBAS().size() != 0) {
                ArrayList vvBASs = vvSC.getBelongBAS();
                for (Iterator<BAS> itvv = vvBASs.iterator(); itvv.hasNext(); ) {
                    BAS vvBAS = itvv.next();
                    delBASProcess(ui, vvBAS);
                }
            }
            // The SAS built on the VV goes last in this group.
            if (vvSC != null) {
                vvSC.delMe();
            }
            // Pairs are deleted one by one; a failure is printed and the next pair follows.
            for (Iterator itVv = tgtSnaps.iterator(); itVv.hasNext(); ) {
                SMP targetSnap = (SMP) itVv.next();
                try {
                    delSMPProcess(aUI, targetSnap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The VV's SMSs are deleted; failures are printed only.
            for (Iterator itVv = smsOfVV.iterator(); itVv.hasNext(); ) {
                SMS sms = (SMS) itVv.next();
                try {
                    sms.delMe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The BAS, SMS and BAT lists are read at this point, after the pairs are gone.
            ArrayList<BAS> vvBASs = vv.getBelongBASsForVV();
            ArrayList<SMS> vvSMSs = vv.getBelongSMSsForVV();
            ArrayList<BAT> vvBATs = vv.getBelongBATs();
            // The container BAT joins the BAT list so it is deleted with the others.
            if (vvMedia != null) {
                vvBATs.add(vvMedia);
            }
            for (Iterator<BAT> itvv = vvBATs.iterator(); itvv.hasNext(); ) {
                BAT bat = itvv.next();
                delBATProcess(aUI, bat);
            }
            // The container BAS joins the BAS list and is deleted after the BATs.
            if (vvContainer != null) {
                vvBASs.add(vvContainer);
            }
            for (Iterator<BAS> itvv = vvBASs.iterator(); itvv.hasNext(); ) {
                BAS bas = itvv.next();
                delBASProcess(ui, bas);
            }
            // Errors deleting these SMSs are rethrown and end the method with false.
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
            // The VV delete is retried every 250 ms while the device answers status 1.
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
            // Polls every 250 ms until the VV is no longer being deleted; a failed refresh ends
            // the wait.
            do {
                try {
                    vv.device.updateBAT(vv, false);
                    Thread.sleep(250L);
                    if (aIsCmdByLine) {
                        // With aIsCmdByLine the progress shows the VV name in quotes, or nothing
                        // when the name is empty, and its completion percentage.
                        ui.showProgressMessage(
                                ui.getProperty("message_deletingVVWithID").replaceAll("#VVID#",
                                        vv.getName().length() == 0 ? "" : "\"" + vv.getName() + "\""), vv.getCompletePercentage());
                    }
                } catch (Exception e) {
                    break;
                }
            } while (vv.isCreatingOrDeleting());
            // Failures deleting the VV's own BAS are printed only.
            if (vvObj != null) {
                try {
                    vvObj.delMe();
                } catch (AgentException exx) {
                    exx.printStackTrace();
                } catch (EIException exx) {
                    exx.printStackTrace();
                }
            }
            // Schedules are deleted only on inband agents and only when some were found.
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
     * Returns the schedules that target a VV; empty for an unknown VV, an outband agent or a VV
     * with no belonging BAS. A plain numeric pwd matches the first belonging BAS's uid, and a pwd
     * with '+' matches when the part after it is the VV's own BAS uid.
     */
    public static ArrayList getVVSchedule(MainFrame aUI, long aVVUid) {
        ArrayList scheduleList = new ArrayList();
        BAT selectedVV = aUI.getCurrentDevice().realDevice.getBATObject(aVVUid);
        if (selectedVV != null) {
            if (selectedVV != null) {
                // Outband agents have no agent schedules, so the list stays empty.
                if (!selectedVV.device.getAgent().inband) {
                    return scheduleList;
                }
            }
            String[] scheduleNames = null;
            long vvWithPartUid = 0;
            // Without a belonging BAS no schedule can match.
            if (selectedVV.getBelongBASs().size() == 0) {
                return scheduleList;
            }
            // Only the first belonging BAS is compared.
            vvWithPartUid = selectedVV.getBelongBASs().get(0).getBASUid();
            BAS tVVObj = selectedVV.getOwnBAS();
            // the schedule target password holds either a BAS uid or "<x>+<BAS uid>"
            for (Iterator it = aUI.getCurrentDevice().schedules.iterator(); it.hasNext(); ) {
                Schedule schedule = (Schedule) it.next();
                // A non-numeric pwd without '+' throws NumberFormatException.
                if (schedule.targetAuth.pwd.indexOf("+") == -1) {
                    if (Long.valueOf(schedule.targetAuth.pwd).longValue() == vvWithPartUid) {
                        scheduleList.add(schedule);
                    }
                } else {
                    scheduleNames = schedule.targetAuth.pwd.split("[+]");
                    // A missing own BAS skips the '+' form.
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
     * Returns the schedules whose pwd contains '+' and whose part after it equals aSMPUid; empty
     * when the SMP is unknown or its agent is outband.
     */
    public static ArrayList getSMPSchedule(MainFrame aUI, long aSMPUid) {
        ArrayList scheduleList = new ArrayList();
        SMP selectedSMP = aUI.getCurrentDevice().realDevice.getSMPObject(aSMPUid);
        if (selectedSMP != null) {
            if (selectedSMP != null) {
                // Outband agents have no agent schedules.
                if (!selectedSMP.device.getAgent().inband) {
                    return scheduleList;
                }
            }
            String[] scheduleNames = null;
            long pairUid = 0;
            for (Iterator it = aUI.getCurrentDevice().schedules.iterator(); it.hasNext(); ) {
                Schedule schedule = (Schedule) it.next();
                // Only the '+' form can name a pair.
                if (schedule.targetAuth.pwd.indexOf("+") != -1) {
                    scheduleNames = schedule.targetAuth.pwd.split("[+]");
                    // The part after '+' is read as a decimal long.
                    pairUid = Long.valueOf(scheduleNames[1]).longValue();
                    if (pairUid == aSMPUid) {
                        scheduleList.add(schedule);
                    }
                }
            }
        }
        return scheduleList;
    }

    // Logs in to the remote devices named by the args rows and collects them by uid string
    public static class InitDeviceSwingWorker extends javax.swing.SwingWorker
    {
        MainFrame parent;
        /**
         * Maps each uid string from args[i][2] to its logged-in device.
         */
        HashMap deviceList = new HashMap<>();
        /**
         * Rows of login arguments whose third field is the subsystem uid.
         */
        String[][] args = null;
        /**
         * Property name the delSMP listener compares with each event's name.
         */
        static final String inProgress = "process";

        /**
         * Only stores the arguments; the logins run in doInBackground.
         */
        public InitDeviceSwingWorker(MainFrame parent, String[][] args)
        {
            this.parent = parent;
            this.args = args;
        }

        /**
         * Logs in once per distinct uid and returns the map; failed logins leave no entry.
         */
        @Override
        public Object doInBackground()
        {
            for (int i = 0; i < args.length; i++)
            {
                Device device = null;
                // A uid already in the map is not logged in again.
                if (!deviceList.containsKey(args[i][2]))
                    device = ToolLib.loginAndGetRemoteDevice(parent, Integer.valueOf(args[i][2]));
                // Only devices that were returned are stored.
                if (device != null) deviceList.put(args[i][2], device);
            }
            Tool.printDebugMsg("InitDeviceSwingWorker deviceList " + deviceList);
            return deviceList;
        }

        /**
         * No completion handling here; delSMP reads the result with get().
         */
        @Override
        protected void done() {}
    }

    /**
     * Deletes a pair and its SMSs. For a remote pair the destination subsystem is found from the
     * destination SMS's remote disk, or from the stored destination subsystem uid, and logged in
     * on a javax.swing.SwingWorker while the progress shows; a failed login asks whether to delete
     * anyway. A worker then runs delSMPAndSMSProcess, deletes schedules on inband agents, reports
     * the result and force-closes a remote target.
     */
    public static void delSMP(MainFrame mainframe, SMP smp)
    {
        Device device = smp.device;
        // Only pairs judged remote go through the login step.
        if (isSMPwithRemoteMe(mainframe, smp))
        {
            boolean hasRemoteDest = false;
            // One row of login arguments for InitDeviceSwingWorker.
            String[][] destArgs = new String[1][];
            int destDeviceUid = 0;
            boolean loginFailed = false;
            // A destination SMS uid means the destination SMS is here and its remote disk names
            // the subsystem.
            if (smp.getDstSMSUid() != 0L)
            {
                // A destination SMS without a remote disk leaves hasRemoteDest false and no login
                // is made.
                RemoteMediaExtent remoteDisk = getRemoteDisk(mainframe, smp.destinationSMS);
                destArgs = new String[1][];
                if (remoteDisk != null)
                {
                    // destDeviceUid is set inside the call from the remote disk's device uid.
                    destArgs[0] = getArgsByUid(mainframe, destDeviceUid = remoteDisk.getDeviceUid());
                    // A missing argument row counts as a failed login.
                    if (destArgs[0] == null || destArgs[0].length == 0) loginFailed = true;
                    hasRemoteDest = true;
                }
            }
            else if (smp.getDstSMSSubsytemUid() != 0)
            {
                // Without a destination SMS, the stored destination subsystem uid names the
                // device.
                destArgs[0] = getArgsByUid(mainframe, destDeviceUid = smp.getDstSMSSubsytemUid());
                if (destArgs[0] == null || destArgs[0].length == 0) loginFailed = true;
                hasRemoteDest = true;
            }
            // Without a remote destination the pair is deleted on its own device.
            if (hasRemoteDest)
            {
                if (!loginFailed)
                {
                    // The progress text changes to device initialization while the login runs.
                    mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 10);
                    InitDeviceSwingWorker task = new InitDeviceSwingWorker(mainframe, destArgs);
                    mainframe.showProgressMessage(mainframe.getProperty("OpenDeviceInitialize"), 10);
                    // The listener updates the progress and hides the dialog when the task reaches
                    // DONE.
                    task.addPropertyChangeListener(new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent event)
                        {
                            Tool.printDebugMsg("propertyChange evt.getPropertyName() " + event.getPropertyName());
                            // Events named "process" update the progress with the task's progress
                            // value.
                            if (InitDeviceSwingWorker.inProgress.equals(event.getPropertyName()))
                            {
                                mainframe.showProgressMessage(mainframe.getProperty("OpenDeviceInitialize"),
                                        task.getProgress());
                            }
                            // The DONE state hides the dialog once it has become visible.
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
                    // execute runs doInBackground on a background thread; setVisible(true)
                    // follows.
                    task.execute();
                    // The dialog is hidden by the DONE listener above.
                    mainframe.getProgressMessage().setVisible(true);
                    try
                    {
                        // get() waits for doInBackground and returns the uid to device map.
                        HashMap map = (HashMap)task.get();
                        Tool.printDebugMsg("Delete SMP, Dest devList " + map);
                        // When the map lacks the destination uid, device becomes null; an empty
                        // map counts as a failed login.
                        if (map.size() > 0) device = (Device)map.get(String.valueOf(destDeviceUid));
                        else loginFailed = true;
                    } catch (Exception e) {
                        loginFailed = true;
                        Tool.printDebugMsg("init device list ", e);
                    }
                }
                // After a failed login only a Yes answer goes on to delete the pair.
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
        // The local device unless the login supplied the remote one.
        Device targetDevice = device;
        // Schedules are collected before the pair is deleted.
        ArrayList scheduleMap = getSMPSchedule(mainframe, smp.getSMPUid());
        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 30);
        // The delete and the result dialog run in the worker's construct.
        new SwingWorker()
        {
            @Override
            public Object construct()
            {
                // Only a device reached through a remote login is force-closed in the finally
                // block below. The current local device stays open.
                boolean isLocalTarget = smp.device.uid == targetDevice.uid;
                try
                {
                    // 0 from delSMPAndSMSProcess means success.
                    if (ToolLib.delSMPAndSMSProcess(mainframe, smp, targetDevice) == 0)
                    {
                        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 70);
                        // Schedules are deleted only on inband agents and only when some were
                        // found.
                        if (mainframe.getCurrentDevice().realDevice.getAgent().inband && scheduleMap.size() != 0)
                        {
                            ToolLib.delSchedules(mainframe, scheduleMap);
                            mainframe.scheduleAgentPane.refresh();
                        }
                        mainframe.showProgressMessage(mainframe.getProperty("operateSnapShot_deletingSMP"), 90);
                        mainframe.getProgressMessage().setVisible(false);
                        // The success message names the pair in place of #VP_ID#.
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
                    mainframe.getProgressMessage().setVisible(false);
                    // Only a remote target is force-closed here.
                    if (targetDevice != null && !isLocalTarget) targetDevice.forceClose();
                }
                return this;
            }
        }.start();
        mainframe.getProgressMessage().setVisible(true);
    }

    /**
     * Deletes a pair and then its SMSs. Returns 0 on success or a code for the step that failed:
     * -1 pair, -3 source SMS, -5 source SAS, -6 destination SMS, -7 destination SAS, or the result
     * of unAssignVV. The source SMS and its SAS are deleted only when the SMS is no longer the
     * source of another pair. For a remote destination, after its SMS is deleted the VV is
     * unassigned and the destination SAS on device is deleted.
     */
    public static int delSMPAndSMSProcess(MainFrame frame, SMP smp, Device device)
    {
        // Remote means a device was given and it differs from the pair's device.
        boolean isRemote = device != null && smp.device.uid != device.uid;
        SMP dstSMP = null;
        // The remote source SMS stands in when there is no local one.
        SMS srcSMS = smp.sourceSMS == null ? smp.remoteSrcSMS : smp.sourceSMS;
        // With dstSMP null, dstSMS is the local destination SMS or null.
        SMS dstSMS = smp.destinationSMS == null ? dstSMP == null ? null : dstSMP.remoteDstSMS : smp.destinationSMS;
        try
        {
            // The pair goes first, so its SMSs are free for the deletes below.
            delSMPProcess(frame, smp);
        } catch (Exception e) {
            Tool.printDebugMsg("Del SMP fail ", e);
            return -1;
        }
        // dstSMP is null at this point, so this block is skipped.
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
        // isSrcSMSObject is asked after the pair is gone; an SMS still used as a source of another
        // pair stays.
        if (srcSMS != null && !smp.device.isSrcSMSObject(srcSMS.getSMSUid()))
        {
            Tool.printDebugMsg("Del Src SMS " + srcSMS.getSMSIdString());
            // The SAS is read before its SMS is deleted.
            SAS ownSAS = srcSMS.getOwnSAS();
            try
            {
                // A non-zero result from delSMSProcess returns -3.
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
                        // The source SAS goes after its SMS; a failure returns -5.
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
        // The destination side is handled when a destination SMS was found.
        if (dstSMS != null)
        {
            Tool.printDebugMsg("Del Dst SMS " + dstSMS.getSMSIdString());
            // The SAS uid and media id are read before the SMS is deleted.
            long sasUid = dstSMS.getSASUid();
            long affLogicalMediaId = dstSMS.getAffLogicalMediaId();
            try
            {
                // The destination SMS is deleted on the given device, or on the pair's device when
                // none was given.
                if (delSMSProcess(frame, dstSMS, device == null ? smp.device : device) != 0) return -6;
                try
                {
                    // A local pair ends here with 0.
                    if (!isRemote) return 0;
                    int result;
                    // The pair's device is the master and the given device is the one whose VV is
                    // unassigned.
                    if ((result = unAssignVV(frame, smp.device, device, affLogicalMediaId, true, true)) == 0)
                    {
                        // The destination SAS is looked up on the remote device and deleted when
                        // found.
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
                    // A non-zero unassign result is passed back as is.
                    return result;
                } catch (Exception e) {
                    Tool.printDebugMsg("Del SAS fail ", e);
                    return -7;
                }
            } catch (Exception e) {
                Tool.printDebugMsg("Del dest SMS fail ", e);
                return -6;
            }
        }
        return 0;
    }

    /**
     * Deletes the SMS, then the BATs of the async BAS on its media (retrying on status 1 and
     * waiting for each), deletes that BAS when it is empty, and finally asks the device to delete
     * every async BAS and BAT on the media. Returns 0; errors from the SMS delete propagate.
     */
    public static int delSMSProcess(MainFrame frame, SMS sms, Device device) throws AgentException, EIException
    {
        // The media id is read before the SMS is deleted.
        long affLogicalMediaId = sms.getAffLogicalMediaId();
        // The SMS delete is not retried; its errors propagate.
        sms.delMe();
        ArrayList batList = new ArrayList<>();
        ArrayList basList = new ArrayList<>();
        // The async BAS is looked up on the given device, which may differ from the SMS's own
        // device.
        BAS basForAsync = device.getBASForAsyncByBATUid(affLogicalMediaId);
        Tool.printDebugMsg("delSMS, basForAsync " + basForAsync);
        if (basForAsync != null)
        {
            // The BATs are copied before deletion begins.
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
                    // A status 1 answer retries every 250 ms; any other error marks the BAT not
                    // deleted and skips the wait.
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
                        // Other statuses are logged and the next BAT follows.
                        Tool.printDebugMsg(e);
                        retry = false;
                        deleted = false;
                    }
                }
            } while (retry);
            // Polls every 250 ms until the BAT is no longer being created or deleted; a failed
            // refresh ends the wait.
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
            // Read again now, so the BAS is deleted only when no BAT remains.
            ArrayList belongBAT = bas.getBelongBAT();
            Tool.printDebugMsg("Del sms check belong bat befor delBAS " + belongBAT);
            // A BAS that still holds BATs is left as is.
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
        // The media id is read from the deleted SMS object for this final device-side cleanup.
        device.delAllBasBatForAsyncByMediaId(sms.getAffLogicalMediaId());
        return 0;
    }

    /**
     * Deletes every BAT and then the BAS itself for each non-snapshot BAS whose affiliated media
     * is mediaId. Precondition: the media id has a BAT, which is dereferenced for a debug line.
     */
    public static void delAllBasBatForAsync(Device device, long mediaId)
    {
        // The BAS list is copied so deletions do not disturb the iteration.
        ArrayList basList = new ArrayList<>(device.dataManager.getEIObjects(40));
        Tool.printDebugMsg("tmpBasList " + basList);
        // The BAT lookup only feeds the next debug line.
        BAT batObject = device.getBATObject(mediaId);
        Tool.printDebugMsg("basForSI " + batObject.getBelongBASForVirtualSnapshot());
        for (BAS bas : (ArrayList<BAS>)basList)
        {
            // Snapshot BASs and BASs on other media are skipped.
            if (bas.isBASForVirtualSnapshot() || bas.getAffLogicalMediaId() != mediaId) continue;
            Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());
            Tool.printDebugMsg("bas.getBelongBAT() " + bas.getBelongBAT());
            // Each BAT delete retries every 250 ms on status 1; other errors mark it not deleted
            // and skip the wait.
            for (BAT bat : bas.getBelongBAT())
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
                // A deleted BAT is awaited until it is no longer being created or deleted, or its
                // refresh fails.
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
                // The BAS is deleted after its BATs; a failure is only logged.
                bas.delMe();
            } catch (Exception e) {
                Tool.printDebugMsg("Del bas fail ", e);
            }
        }
    }

    /**
     * Removes old async objects on both sides of the pair: on the target device it deletes BATs
     * but keeps the BAS objects, and on the pair's own device it also deletes the BAS.
     * Precondition: both SMS references of the pair are set.
     */
    public static void deleteOldBasBatForAsync(MainFrame frame, SMP smp, Device device)
    {
        // Both media ids are read before any delete.
        long srcMediaId = smp.getSrcSMS().getAffLogicalMediaId();
        long dstMediaId = smp.getDestSMS().getAffLogicalMediaId();
        // The target side is handled only when a target device is given.
        if (device != null)
            deleteOldBasBatForAsync(device, smp.getTargetBASForAsyncAttribute(), dstMediaId, false);
        // The source side keeps the BAS named by the source BAS attribute and deletes the other
        // BASs too.
        deleteOldBasBatForAsync(smp.device, smp.getSourceBASForAsyncAttribute(), srcMediaId, true);
    }

    // Deletes the BATs of every async BAS on the media except the one named keepBasId;
    // the BAS itself is deleted only when deleteBas is set
    public static void deleteOldBasBatForAsync(Device device, String keepBasId, long mediaId, boolean deleteBas)
    {
        // Each BAS on mediaId that is neither a snapshot BAS nor the one named keepBasId loses its
        // BATs.
        Tool.printDebugMsg("BAS_Async " + keepBasId);
        ArrayList basList = new ArrayList<>(device.dataManager.getEIObjects(40));
        // The BAT list only feeds the debug lines.
        ArrayList batList = new ArrayList<>(device.dataManager.getEIObjects(37));
        Tool.printDebugMsg("basList " + basList);
        Tool.printDebugMsg("batList " + batList);
        for (BAS bas : (ArrayList<BAS>)basList)
        {
            // Example: BASs B1 and B2 on media M with keepBasId "B2" lead to only B1's BATs being
            // deleted.
            if (bas.isBASForVirtualSnapshot()
                    || (bas.getAffLogicalMediaId() != mediaId || bas.getBASIdString().equals(keepBasId)))
                continue;
            for (BAT bat : bas.getBelongBAT())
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
            // The BAS itself is deleted only when deleteBas is true; a failure is only logged.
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
     * Removes every async BAS and BAT on the target media of the given device, when one is given,
     * and on the source media of the pair's own device.
     */
    public static void delAllBasBatForAsync(MainFrame frame, SMP smp, Device device)
    {
        long srcMediaId = smp.getSrcSMS().getAffLogicalMediaId();
        long dstMediaId = smp.getDestSMS().getAffLogicalMediaId();
        // The target side comes first, then the source side.
        if (device != null) delAllBasBatForAsync(device, dstMediaId);
        delAllBasBatForAsync(smp.device, srcMediaId);
    }

    // Returns "LV" followed by one more than the highest number used in an "LV<n>" name
    public static String getAvailableVLVName(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        long maxNumber = -1L;
        // The list of type 33 objects is read as SAS names.
        for (SAS sas : (ArrayList<SAS>)realDevice.dataManager.getEIObjects(33))
        {
            String name = sas.getName();
            // The "lv" prefix is matched case-insensitively; the rest must parse fully as a long,
            // e.g. "LV3", "lv10" and "LVx" give a maximum of 10 and the result "LV11". No match
            // gives "LV0".
            if (name != null && name.toLowerCase().startsWith("lv"))
            {
                try
                {
                    // trim runs before the prefix is cut, so leading spaces are removed first.
                    long number = Long.parseLong(name.trim().substring(2));
                    if (number > maxNumber) maxNumber = number;
                } catch (NumberFormatException e) {}
            }
        }
        // A maximum of Long.MAX_VALUE returns "" rather than overflowing.
        if (maxNumber == Long.MAX_VALUE) return "";
        return "LV" + Long.toString(maxNumber + 1L);
    }

    /**
     * Volumes follow the same rule as virtual LVs.
     */
    public static boolean canCreateVV(MainFrame frame)
    {
        return canCreateVirtualLV(frame);
    }

    /**
     * Needs the new license type, key type 2 and a positive first entry in the virtual volume
     * info.
     */
    public static boolean canCreateVirtualLV(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        // Without the new license type the answer is false.
        if (!frame.getCurrentDevice().realDevice.isSupportNewLicenseType()) return false;
        int[] virtualVolumeInfo = realDevice.getVirtualVolumeInfo();
        // Both conditions must hold together.
        if (realDevice.dummyKeyType == 2 && virtualVolumeInfo[0] > 0) return true;
        return false;
    }

    /**
     * Needs key type 2, snapshot support and a product level above 0, plus a positive first
     * snapshot info entry and a second entry that is neither 65535 nor 65534.
     */
    public static boolean canCreateSI(MainFrame frame)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        boolean canCreate = true;
        // Any missing condition answers false.
        if (realDevice.dummyKeyType == 2 && realDevice.supportSnapshot && realDevice.getSnapshotProductLevel() > 0)
        {
            int[] snapshotInfo = realDevice.getSnapshotInfo();
            // The info entries are checked only when the key type and support tests passed.
            if (snapshotInfo[0] <= 0 || snapshotInfo[1] == 65535 || snapshotInfo[1] == 65534) canCreate = false;
        }
        else
        {
            canCreate = false;
        }
        return canCreate;
    }

    /**
     * Volume copy on the current device itself (same uid and remote false) needs the new license
     * type, key type 2, copy support and a second copy info entry other than 65535 or 65534. Any
     * other case passes when sync or async remote replication is allowed on both devices.
     */
    public static boolean canCreateVC(MainFrame frame, Device device, boolean remote)
    {
        Device realDevice = frame.getCurrentDevice().realDevice;
        // The local branch applies only to the current device with remote false.
        if (realDevice.uid == device.uid && !remote)
        {
            int[] volCopyInfo = realDevice.getVolCopyInfo();
            if (!realDevice.isSupportNewLicenseType()) return false;
            // A local case failing these tests ends with false.
            if (realDevice.dummyKeyType == 2 && realDevice.isVolCopySupport() && volCopyInfo[1] != 65535
                    && volCopyInfo[1] != 65534)
                return true;
        }
        else if (canCreateSyncRemoteReplication(frame, device) || canCreateAsyncRemoteReplication(frame, device))
        {
            // Either remote replication mode is enough for a copy.
            return true;
        }
        return false;
    }

    /**
     * Same as canCreateVC with mirror support locally and only sync remote replication for the
     * other case.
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
     * Same as canCreateSyncVM with async remote replication for the other case.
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
     * Both the current device and the given device must allow sync remote replication.
     */
    private static boolean canCreateSyncRemoteReplication(MainFrame frame, Device device)
    {
        return canCreateSyncRemoteReplication(frame.getCurrentDevice().realDevice)
                && canCreateSyncRemoteReplication(device);
    }

    /**
     * Needs the new license type, key type 2, remote sync support, media extent access, and a
     * second replication info entry other than 65535 or 65534.
     */
    public static boolean canCreateSyncRemoteReplication(Device device)
    {
        if (!device.isSupportNewLicenseType()) return false;
        int[] remoteReplicationInfo = device.getRemoteReplicationInfo();
        boolean canCreate = true;
        // Any one failing condition answers false.
        if (device.dummyKeyType != 2 || !device.isRemoteSyncSupport() || !device.supportMediaExtentAccess
                || remoteReplicationInfo[1] == 65535 || remoteReplicationInfo[1] == 65534)
            canCreate = false;
        return canCreate;
    }

    /**
     * Both the current device and the given device must allow async remote replication.
     */
    private static boolean canCreateAsyncRemoteReplication(MainFrame frame, Device device)
    {
        return canCreateAsyncRemoteReplication(frame.getCurrentDevice().realDevice)
                && canCreateAsyncRemoteReplication(device);
    }

    /**
     * check if the device can create remote async replication
     */
    public static boolean canCreateAsyncRemoteReplication(Device dev)
    {
        if(!dev.isSupportNewLicenseType())
            return false;
        int array[] = dev.getRemoteReplicationInfo();
        // Same conditions as canCreateSyncRemoteReplication with async support in place of sync
        // support.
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
        // Counts, over every BAT of the current device, the virtual snapshots in snapshot BASs
        // that are active or were activated, both for this source volume and for its pool. Refuses
        // with a dialog when the pool or per-volume limit is reached. Precondition: batUid names
        // an existing BAT with an owning SAS.
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        ArrayList batVec = new ArrayList(realDevice.dataManager.getEIObjects(0x17));
        BAT bat = realDevice.getBATObject(batUid);
        // The source volume's pool is used for the per-pool count.
        SAS sas = bat.getOwnSAS();
        int batCntPerBas = 0;
        int batCntPerSas = 0;
        int activeBatLimit = 0;
        int imageLimit = 0;
        // A limit value of 1 turns that check off in the tests below.
        int batLimitPerBas = realDevice.maxSnapshotCountPerVolume();
        int batLimitPerPool = realDevice.maxSnapshotCountPerPool();
        
        // Each BAT of the list of type 0x17 is examined.
        for(Iterator i = batVec.iterator(); i.hasNext();)
        {
            BAT bat2 = (BAT)i.next();
            BAT lv = bat2.getOwnVirtualVol();
            BAS bas2 = null;
            // Counted per volume when its owning virtual volume is the given BAT.
            if(bat2.isVirtualSnapshot() && (bat2.isActive() || bat2.getActActualTime() > 0L) && (bas2 = bat2.getOwnBAS()) != null && bas2.isBASForVirtualSnapshot() && lv != null && lv.getBATUid() == batUid)
                batCntPerBas++;
            // Counted per pool when it sits in the same SAS as the given BAT.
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

        // Example: pool limit 64 and 64 counted snapshots refuse; 63 pass.
        if(batLimitPerPool != 1 && batCntPerSas >= batLimitPerPool)
        {
            JOptionPane.showMessageDialog(mainframe, mainframe.getProperty("message_BATActiveCntReachThePoolLimit"), mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The per-volume limit is checked only after the pool limit passed.
        if(batLimitPerBas != 1 && batCntPerBas >= batLimitPerBas)
        {
            JOptionPane.showMessageDialog(mainframe, mainframe.getProperty("message_BATActiveCntReachTheBASLimit"), mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * check if a bat reach the limit of volume copy
     */
    public static boolean checkVolCopyCount(MainFrame mainframe, long batUid, boolean remote)
    {
        // Counts copy pairs, meaning a volume copy, a pair whose virtual pair attribute starts
        // with "VolCopy" or one with a copy schedule, whose source is this BAT (per volume) or
        // whose source BAT is in the same SAS (per pool). remote selects whether pairs with a
        // destination subsystem or local pairs are counted, and which limits apply.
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
        // Each SMP of the list of type 0x20 is examined.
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
            // A non-zero destination subsystem uid marks a remote pair.
            boolean isRemote = smp.getDstSMSSubsytemUid() != 0;
            // Per-volume counting needs the source's media id to be this BAT.
            if(smp.sourceSMS != null && smp.sourceSMS.getAffLogicalMediaId() == batUid)
            {
               if(remote)
               {
                  // Only remote copy pairs count in the remote case.
                  if(isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                      remoteCopyCntPerBas++;
               }
               else
               {
                  if(!isRemote && (smp.isVolumeCopy() || smp.getVirtualPairAttribute().startsWith("VolCopy") || hasVolCopySchedule(mainframe, smp)))
                      copyCntPerBas++;
               }
               // pairCntPerBas counts every pair on this source, copy or not.
               pairCntPerBas++;
           }
           // Per-pool counting needs both BATs and the same SAS uid.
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
        // Remote limits apply only when both the async and the sync limit are non-zero.
        if(remote)
        {
            // the larger of the async and sync pair limits applies
            if(remoteAsyncLimitPerBas != 0 && remoteSyncLimitPerBas != 0)
            {
                // The larger of the two applies, e.g. async 8 and sync 4 give a limit of 8.
                remoteLimitPerBas = remoteAsyncLimitPerBas >  remoteSyncLimitPerBas?  remoteAsyncLimitPerBas :  remoteSyncLimitPerBas;
                if(remoteCopyCntPerBas >= remoteLimitPerBas)
                    perBas = true;
            }
            // The pool limit follows the same rule.
            if(remoteAsyncLimitPerPool != 0 && remoteSyncLimitPerPool != 0)
            {
                remoteLimitPerPool = remoteAsyncLimitPerPool >  remoteSyncLimitPerPool?  remoteAsyncLimitPerPool :  remoteSyncLimitPerPool;
                if(remoteCopyCntPerSas >= remoteLimitPerPool)
                    perPool = true;
            }
        } else
        {
        // A local limit of 0 means no limit.
        if(batLimitPerBas != 0 && copyCntPerBas >= batLimitPerBas)
           perBas = true;
        if(batLimitPerPool != 0 && copyCntPerSas >= batLimitPerPool)
           perPool = true;
        }
        if(perBas || perPool)
        {
            // When both limits are reached, the per-volume message is shown.
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfVolCopy") : mainframe.getProperty("message_exceedLimitOfVolCopyPerPool"), mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        } else
            return true;
    }

    /**
     * check if a bat reach the limit of sync volume mirror
     */
    public static boolean checkSyncCount(MainFrame mainframe, long batUid, boolean remote)
    {
        // Counts sync mirror pairs (mirror and not async) with this source, per volume and per
        // pool in the same way as checkVolCopyCount, local or remote by the remote flag. A limit
        // of 0 means no limit.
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
            // A non-zero destination subsystem uid marks a remote pair.
            boolean isRemote = smp.getDstSMSSubsytemUid() != 0;
            if(smp.sourceSMS != null && smp.sourceSMS.getAffLogicalMediaId() == batUid)
            {
               if(remote)
              {
                 // Only remote sync mirrors count in the remote case, local ones otherwise.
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
            // Per-pool counting needs both BATs and the same SAS uid.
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
        // Remote limits are the remote sync pair counts per volume and per pool.
        if(remote)
        {
            if(remoteMaxSyncPerSrc != 0 && remoteSyncCntPerBas >= remoteMaxSyncPerSrc)
                perBas = true;
            if(remoteMaxSyncPerPool != 0 && remoteSyncCntPerSas >= remoteMaxSyncPerPool)
                perPool = true;
       }
       else
       {
            // Local limits are the volume mirror counts per volume and per pool.
            if(maxSyncPerPool != 0 && syncCntPerSas >= maxSyncPerPool)
                perPool = true;
            if(maxSyncPerSrc != 0 && syncCntPerBas >= maxSyncPerSrc)
                perBas = true;
        }
        // When both limits are reached the per-volume message is shown.
        if(perBas || perPool)
        {
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfVolMirror") : mainframe.getProperty("message_exceedLimitOfVolMirrorPerPool"), mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        } else
            return true;
    }

    /**
     * check if a bat reach the limit of async volume mirror
     */
    public static boolean checkAsyncCount(MainFrame mainframe, long batUid, boolean remote)
    {
        // Counts async pairs with this source per volume and per pool, local or remote by the
        // remote flag, and refuses with a dialog at a limit. A limit of 0 means no limit.
        Device realDevice = mainframe.getCurrentDevice().realDevice;
        // The local branch compares against the volume mirror limits per volume and per pool.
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
                 // Only remote async pairs count in the remote case, local ones otherwise.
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
        // Remote limits are the remote async pair counts.
        if(remote)
        {
            if(remoteMaxAsyncPerSrc != 0 && remoteAsyncCntPerBas >= remoteMaxAsyncPerSrc)
                perBas = true;
            if(remoteMaxAsyncPerPool != 0 && remoteAsyncCntPerSas >= remoteMaxAsyncPerPool)
                perPool = true;
       }
       else
       {
            // The local test uses maxVolMirrorCountPerPool and maxVolMirrorCountPerVolume.
            if(maxSyncPerPool != 0 && asyncCntPerSas >= maxSyncPerPool)
                perPool = true;
            if(maxSyncPerSrc != 0 && asyncCntPerBas >= maxSyncPerSrc)
                perBas = true;
        }
        if(perBas || perPool)
        {
            JOptionPane.showMessageDialog(mainframe, perBas ? mainframe.getProperty("message_exceedLimitOfAsyncVolMirror") : mainframe.getProperty("message_exceedLimitOfAsyncVolMirrorPerPool"), mainframe.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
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
        // Starts at Long.MAX_VALUE so the first LD sets the minimum.
        long        minimumSize   = Long.MAX_VALUE;     //the size of the minimum element of the input LD
        int         seq           = -1;               //ordinal of the minimum, 0,1,2...
        int         i             = 0;
        SAS         sas           = null;

        try
    {
            // An empty list returns null.
            if (lds.size() == 0)
                 return null;
            if (checkProgress)
            {
               // The progress step is 100 divided by the LD count, e.g. 33 for three LDs.
               mainframe.showProgressMessage(mainframe.getProperty("configCreateLvPanel_Msg_Creating"), (100 / lds.size()));
            }

            //=====get the position of the minumum=====================================
            for (i = 0 ; i < lds.size() ; i++)
            {
                ld = lds.get(i);
                // Unused partitions are merged before each size is read.
                mergeUnusedLDPartition(mainframe, ld);
                // The strict < keeps the first of equal-sized LDs, e.g. sizes 100, 150, 100 give
                // index 0.
                if (ld.getSize() < minimumSize)
                {
                    seq = i;
                    minimumSize = ld.getSize();
                }
            }
            //=====make the minimum <LogicalDrive> to <SAS>=============================
            if ((sas = createPool(lds.get(seq), name)) == null)
                   return null;
            // The pool LD is removed from the caller's list, which is then used for the expansion.
            lds.remove(seq);
            //=====handle the remaind <LogicalDrive>s===================================
            // split larger LDs so that their first partition has the pool's size
            for (Iterator it = lds.iterator(); it.hasNext();)
            {
                ld = (LogicalDrive)(it.next());
                mergeUnusedLDPartition(mainframe, ld);
                 // A larger LD is split so its first partition has the pool's size and the split
                 // is mapped; an LD of equal size is not split.
                 if (ld.getSize() > minimumSize)
                {
                    ldObj = mainframe.getCurrentDevice().getLd(ld.getLogicalDriveID());
                    // Partition 0 is split at minimumSize.
                    ldObj.splitPartition(0, minimumSize);
                    // The split is applied to the LD through its dummy object.
                    ldObj.mapping(true);
                }
            }
            if (checkProgress)
            {
                mainframe.showProgressMessage(null, 100);
            }
            //=====expand the pool with the first partition of the remaining LDs=======
            ArrayList partitionIndexs = new ArrayList(); //array of index of partition that is being expand.
            // Partition index 0 of each remaining LD is added to the pool.
            for (i = 0; i < lds.size(); i++)
                partitionIndexs.add(new Integer(0));

            // A failed expansion returns null even though the pool already exists.
            if (lds.size() > 0 && expandPool(sas, lds, partitionIndexs) == null)
                return null;
            return sas;

        } catch (Exception e)
    {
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
           // Merges the partitions after the last SAS partition of an LD, e.g. five partitions
           // with SAS partitions 0 and 1 give mergePartition(4) and then mergePartition(3).
           // Returns false when the LD has no dummy or a merge throws.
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
           // firstFreePartition is one past the last SAS partition, or 0 when there is none.
           try
           {
                 // Runs from the last partition down to firstFreePartition + 1.
                 for (int i = ld.getPartitionCount() - 1; i > firstFreePartition; i--)
                      ldObj.mergePartition(i);
                 ldObj.update();
                 return true;
           } catch (Exception e)
           {
             e.printStackTrace();
             return false;
           }
    }
    
    /**
     * Waits for the LD to become usable, requires one partition and no mapping, assigns partition
     * 0 to the device itself, creates a SAS over the whole LD and sets its index, virtual
     * attribute, name and section distribution. Returns null on any refusal or failure.
     */
    public static SAS createPool(LogicalDrive ld, String name)
    {
        SAS sas = null;
        try
        {
             // A null LD returns null.
             if (ld ==null)
                return null;
             //make sure if LD is ready (not initializing)
             Device device = ld.device;
             // With 1000 ms sleeps the init-offline budget allows about 19 seconds.
             int waitTime = 18000;
             try
             {
                 ld = device.updateLogicalDriveData(ld);
                 // wait until the LD is usable and reports its size
                 while (true)
                 {
                     // A state that is neither usable nor init-offline returns null.
                     if (!ld.isGood() && !ld.isInitOnline() && !ld.isDrvDegraded() && !ld.isDrvMissing())
                     {
                         // Only init-offline keeps waiting.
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
                // Errors in the wait are printed and creation goes on with the last LD data.
                e.printStackTrace();
            }
            // if the LD has partition, return
            if (ld.getPartitionCount() != 1)
                return null;
            // if LD is mapped, return
            if (device.IsLdLvMapped(ld.getLogicalDriveID()))
                return null;
            // The LD id serves as the media id.
            int ldIndex = ld.getLogicalDriveID();
            device.getPartitionTag(ldIndex, 0);

            // With src and dst the same device, assignLdToRemote assigns the extent to the device
            // itself and returns without polling.
            assignLdToRemote(device, device, ld, 0);

            // An LD whose partition 0 is already a SAS partition is refused.
            if(device.isSASPartition(ldIndex,0)) {
                System.out.println("LdCreatePane.createSASofLD(): LD " + ldIndex + "is SAS partition");
                return null;
            }

            // Covers the whole LD with Device.maxSectionCount[2][0] as the section count, then
            // polls every 500 ms with no time limit.
            sas = device.createAndGetSAS(0L, 0L, ldIndex, 0, 0L,
                                         ld.getSize(), 0, Device.maxSectionCount[2][0], "");
            // wait until the SAS has been created
            while (sas.getCreateDeleteState() == 0)
            {
                try { Thread.sleep(500); } catch(Exception e){}
                device.updateSAS(sas, false);
            }
                try{
                // The VLv index is one past the device's current maximum, e.g. 2 gives "3".
                sas.setAttribute(dataServiceCode.EonstorDSAttribute.VLvIndex.getAttributeKey(),
                        String.valueOf(device.getMaxVLvIndex() + 1));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // The SAS's own id string is its virtual attribute; name and distribution failures
                // are printed or ignored.
                sas.setVirtualAttribute(sas.getSASIdString());
                    try{sas.setName(name); }catch (Exception e){e.printStackTrace();}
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
        // A null pool or a size of 0 or less returns false.
        if (sas == null || size <= 0)
            return false;

    DummyLD     ldObj         = null;
        LogicalDrive drv           = null;
        Device       dev           = sas.device;
        ArrayList    partitionIndexs = null;
        DummyDrive  drv1          = null;
        // A size above getVirtualLVExpandableSize returns false.
        if (size < 0 || size > getVirtualLVExpandableSize(frame, sas))
            return false;

        ArrayList lds = new ArrayList();
        // Member LDs are reached through their dummy objects to get the real LD.
        ArrayList selectedLd = (ArrayList) sas.getBelongLds();
        Iterator iterSelectedLd = selectedLd.iterator();
        while(iterSelectedLd.hasNext())
        {
            drv = (LogicalDrive)(iterSelectedLd.next());
              // Precondition: each member LD has a dummy on the current device.
              DummyLD dummyLD = frame.getCurrentDevice().getLd(drv.getId());
              drv = dummyLD.getRealLD();
            lds.add(drv);
        }
        frame.showProgressMessage(null, 20);
        //====merge unused partitions and stop if a member drive is in transition====
        for (Iterator it = lds.iterator(); it.hasNext();)
        {
            drv = (LogicalDrive)(it.next());
            // Unused partitions are merged on each member first.
            mergeUnusedLDPartition(frame, drv);
              ldObj = frame.getCurrentDevice().getLd(drv.getId());
                  if (ldObj == null)
                    return false;
              for (Iterator i = frame.getCurrentDevice().drives.values().iterator(); i.hasNext();)
              {
                   drv1 = (DummyDrive)(i.next());
                   if (drv1.logicalDriveID == drv.getId())
                    {
                          // A member drive with real status 17 or 19 stops the expansion with
                          // false.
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
        // Progress moves from 20 to 60 before the partitions are prepared.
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
                     // Partition data is refreshed before the last partition size is read.
                     dev.updatePartitionData(drv, drv.getId());
                } catch (AgentException ex) {
                    ex.printStackTrace();
                } catch (EIException ex) {
                    ex.printStackTrace();
                }
                  // Example: size 100 and a last partition of 300 split it; a last partition of
                  // 100 or less is used whole.
                  if ( size < dev.getSizeByLdLvId(drv.getLogicalDriveID() ,drv.getPartitionCount()-1) )
                  {
                       // The last partition is split at size.
                       ldObj.splitPartition(drv.getPartitionCount()-1, size);
                    ldObj.update();
                     // The recorded index is getPartitionCount() - 2 as read after the split and
                     // update.
                     partitionIndexs.add(new Integer(drv.getPartitionCount()-2));
                 }
                  else
                         partitionIndexs.add(new Integer(drv.getPartitionCount()-1));
            }
                  catch (Exception e)
                  {
                         e.printStackTrace();
                         Tool.printDebugMsg("[Debug] ToolLib.expandVirtualLV(): expand LD " + drv.getIdString() + " by " + size + "MB failed");
                         return false;
                  }
            }
            frame.showProgressMessage(null, 90);
            Tool.printDebugMsg("ToolLib.expandVirtualLV(): add sas element");
        try{
            // A null from expandPool answers false.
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
            // Null when the pool is null, the LD list is empty, or the lists differ in length.
            if (sas == null || lds.size() == 0 || lds.size() != partitionIndexs.size())
                return null;

            LogicalDrive ld = null;
            Object      object = null;//it maybe RemoteMediaExtent or LogicalDrive
            Integer     partitionIndex = null;
            Device      dev            = sas.device;
            SAS         newSas         = null;
            // Each LD's partition is assigned and then added to the pool in list order; the first
            // failure returns null and earlier additions stay.
            for (int i = 0; i < lds.size(); i++)
            {
                ld = lds.get(i);
                partitionIndex = partitionIndexs.get(i);
                try
                {
                     // Source and destination are the pool's own device, so the LD itself is
                     // returned when the assignment succeeds.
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
                         // Partition data is refreshed before the LD partition is added.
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
            // The same SAS object as passed in when every step succeeded.
            return newSas;
        }

    /**
     * Assigns a partition of a logical drive on dst to src and, when the two devices differ,
     * waits for the matching remote media extent to show up on src.
     */
    public static Object assignLdToRemote(Device src, Device dst, LogicalDrive ld, int partIdx)
    throws AgentException, EIException
    {
        // Returns null when a device or the LD is null, either device lacks media extent access,
        // another subsystem holds the extent, or polling runs out of time; returns the LD itself
        // when src and dst are the same device.
        MediaExtentId meId = null;
        Object retObj = null;
        long ldId;
        int partTag;
        // Any null argument returns null.
        if (src == null || dst == null || ld == null)
            return retObj;

        // Both devices need media extent access.
        if(!src.supportMediaExtentAccess || !dst.supportMediaExtentAccess)
            return retObj;

        ldId = ld.getLogicalDriveID();
        // The tag of partIdx on the destination picks the extent.
        partTag = dst.getPartitionTag(ldId, partIdx);

        //We should refresh data in Target side device.
        dst.initAllMediaExtentId();
        //Check the subsystem ids in ME_HOST_INFO before assigning
        ArrayList meIds = new ArrayList(dst.dataManager.getEIObjects(42));
        // The scan stops at the first extent with this LD and tag.
        for (Iterator iter = meIds.iterator(); iter.hasNext();)
        {
            meId = (MediaExtentId)iter.next();
            // An extent that is already assigned (canDoOp(1) non-zero) must be held only by src
            // before it is cleared.
            if (meId.getLdLvId() == ldId &&
                meId.getPartitionTag() == partTag &&
                meId.canDoOp(1) != 0)
            {

                // Any host info naming another subsystem returns null.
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
                    // A failure clearing the host info is only printed.
                    dst.unSetMediaExtendedHostInfo(meId.source);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // The matching extent is assigned to src, then the scan stops.
                if (ldId == meId.getLdLvId() &&
                    partTag == meId.getPartitionTag()
                    )
                {
                    // iSCSI passes src's host channel IP addresses; other protocols pass null.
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
                return retObj;
            }
        }

        //Wait for the remote media extent by polling with a maximum time.
        //Only the mutli-subsystem environment, polling is necessary
        if (src.uid != dst.uid)
        {
            // Polls every 500 ms for up to 90000 ms, about 180 checks.
            int st = 500;
            int time = 90000;
            int wait = st;
            RemoteMediaExtent newRemoteMe = null;
            RemoteMediaExtent retRemoteMe = null;
            // Each pass reloads src's remote media extents.
            while(true)
            {
                try
                {
                    Thread.sleep(st);
                    // The sleep comes before each check.
                    src.initRemoteMediaExtents();
                    ArrayList remoteMes = new ArrayList(src.dataManager.getEIObjects(41));
                    Tool.printDebugMsg("Polling Src " + src.uid + ", MEDIA_EXTENT=" + remoteMes);
                    // continue still runs the finally block, so an empty list also uses up time.
                    if (remoteMes == null || remoteMes.size() == 0)
                    {
                        continue;
                    }

                    boolean foundFlag = false;
                    for (Iterator iter = remoteMes.iterator(); iter.hasNext();)
                    {
                        newRemoteMe = (RemoteMediaExtent)iter.next();
                        // The match needs the destination's uid, the LD id and partition index 0.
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
                    // Every pass, including one that threw, takes 500 ms off the budget.
                    time = time - wait;
                    if (time <= 0)
                    {
                        break;
                    }
                }
            }
            Tool.printDebugMsg("Scan Remote Me Finished, Remote Mes: " + src.dataManager.getEIObjects(41));

            // No matching extent within the budget returns null.
            if (retRemoteMe == null)
            {
                Tool.printDebugMsg("Scan time-out ! RemoteMe id: " + ld.getLogicalDriveID());
                return retObj;
            }

            return retRemoteMe;
        }

        // Same-device assignments return the LD without polling.
        return ld;

    }

    /**
     * Assigns the VV (BAT) of origDevice, together with the BAT its SAS was created from,
     * to postDevice and polls until the SAS and the remote media extents are online.
     */
    public static int assignVVToRemote(Device postDevice, Device origDevice, long vvbatID, long sasUid)
    {
        // Returns -1 when the VV has no BAT its SAS was created from, or when the SAS on
        // postDevice is missing or offline after polling. Every other path returns 0, including
        // the other early exits and failed host info commands.
        int ret = 0;
        // Missing devices return 0 without any change.
        if (postDevice == null || origDevice == null)
            return ret;
        RemoteMediaExtent rVV = null;
        RemoteMediaExtent rBAT = null;
        MediaExtentId meId = null;
        BAT tmpBat = null;

        Tool.printDebugMsg("Device " + origDevice.uid + " assign to " + postDevice.uid);
        // A missing VV, or the same device on both sides, returns 0.
        tmpBat = origDevice.getBATObject(vvbatID);
        // Assigning a device to itself is treated as done.
        if (tmpBat == null || postDevice.uid == origDevice.uid)
            return ret;

        // Skipped, with 0, when either side lacks media extent access or the VV is already
        // assigned remote.
        if (postDevice.supportMediaExtentAccess && origDevice.supportMediaExtentAccess
            && !origDevice.isVVAssignedRemote(tmpBat.getBATUid()))
        {
            try
            {
                // Media extent ids are reloaded before the scan; a failure is only logged.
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

            // The container BAT is needed, since its extent is assigned with the VV.
            batForCreateSAS = tmpBat.getBelongBATForCreateSAS();

            Tool.printDebugMsg("batForCreateSAS " + batForCreateSAS);
            if (batForCreateSAS == null)
                return -1;

            sasBatID = batForCreateSAS.getBATUid();
            sas = tmpBat.getBelongSAS();
            // The SAS list only feeds the debug line.
            ArrayList sasObjs = new ArrayList(tmpBat.device.dataManager.getEIObjects(20));
            Tool.printDebugMsg("SASs " + sasObjs);

            Tool.printDebugMsg("belongSAS " + sas);

            // A non-zero sasUid argument overrides the VV's own SAS uid for the polling below.
            if ( sasUid != 0 )
                realSASUid = sasUid;
            else
                realSASUid = sas == null ? 0 : sas.getSASUid();

            ArrayList SMSList = null;
            SMS smsObj = null;
            // The first SMS of the VV's SAS, when any, must also become mounted.
            if (sas != null) {
                SMSList = sas.getBelongSMS();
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

                // Each extent of the VV or its container BAT gets postDevice as host.
                if (meId.getMediaExtentVolumeId() == tmpBat.getBATUid() ||
                    (meId.getMediaExtentVolumeId() == batForCreateSAS.getBATUid())
                    )
                {

                    try
                    {
                        // iSCSI passes postDevice's host channel IP addresses; other protocols
                        // pass null.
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
            // 300000 ms in 10 s steps gives about 30 checks.
            int time = 300000;
            int wait = st;
            // Reset so the first check fails and at least one refresh runs.
            sas = null;
            smsObj = null;
            rVV = null;
            rBAT = null;


            // Stops when the SAS is online on postDevice and both remote extents are visible
            // there; when the SAS had an SMS, that SMS must also report mount state 1.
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
                        // Each pass sleeps 10 s, then reloads SASs, SMSs and remote extents on
                        // postDevice.
                        Thread.sleep(st);
                    }
                    catch(Exception e)
                    {
                    }
                    // The reloads make the next check read fresh objects.
                    postDevice.initAllSASs();
                    postDevice.initAllSMS();
                    postDevice.initRemoteMediaExtents();

                    Tool.printDebugMsg("SAS created by BAT " + realSASUid);
                    // Looked up on postDevice by the chosen SAS uid.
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

                    // Each pass, including one that threw, takes 10 s off the budget.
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

            // A SAS that is missing or offline after polling gives -1.
            if (sas == null || (sas != null && !sas.isOnline()))
            {
                try
                {
                    // On an inband agent a debug trigger is sent for each snapshot volume known on
                    // postDevice.
                    if (postDevice.getAgent().inband)
                    {
                        SnapshotCmd sc = new SnapshotCmd(postDevice.getAgent());
                        ArrayList vols = sc.getVols();

                        for(int i = 0; i < vols.size(); i++)
                        {
                            SnapVol tmpVol = (SnapVol)vols.get(i);
                            // A volume counts when it is an LD, BAS or BAT on postDevice.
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

                // -1 is returned after the debug trigger.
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
        // Returns 0 when the VV is not assigned remote. Otherwise -4 for a mirror without a master
        // device, -1 when the VV is missing or clearing host info fails, -2 when the SAS is not
        // online after polling, -3 when the SMP still has both sides, and -5 or -6 when the master
        // still sees the SAS or a remote extent; a later code overwrites an earlier one.
        int ret = 0;

        // A VV that is not assigned remote needs nothing.
        if (origDevice.isVVAssignedRemote(vvbatID) == false)
            return ret;
        MediaExtentId postMeId = null;
        BAT tmpBat = null;

        // Mirror mode needs the master device.
        if (isMirror && device == null)
        {
            Tool.printDebugMsg("Master Device not specified ");
            return -4;
        }

        long smpId = 0;
        // The SMP on the master that uses this VV is tracked by uid, 0 when none.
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
        // Both polling loops use 20 s steps within 300000 ms.
        int time = 300000, st=20000;
        int wait = st;

        // The VV and its container BAT are read from origDevice.
        tmpBat = origDevice.getBATObject(vvBatUid);
        BAT batForCreateSAS = tmpBat == null ? null : tmpBat.getBelongBATForCreateSAS();

        Tool.printDebugMsg("vv for un-assign " + tmpBat);
        Tool.printDebugMsg("bat for un-assign " + batForCreateSAS);

        // A missing VV returns -1.
        if(tmpBat == null){
            return -1;
        }

        long sasCreatedByVV = 0;
        // In mirror mode, the master's SAS built on the container BAT is tracked for the second
        // loop.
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

        // Runs only with media extent access while the VV is still assigned.
        if(origDevice.supportMediaExtentAccess && origDevice.isVVAssignedRemote(tmpBat.getBATUid()))
        {

            try
            {
                // With device null, as from checkAndMakeBATMappable, this debug line and the
                // refresh below throw and are logged; the unassign goes on.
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
                // The master's remote extents are reloaded before the unassign.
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

            // Every extent of the VV or its container BAT has its host info cleared.
            if(origDevice.isVVAssignedRemote(tmpBat.getBATUid()) == true)
            {
                for (Iterator iter = meIds.iterator(); iter.hasNext();)
                {
                    postMeId = (MediaExtentId)iter.next();
                    Tool.printDebugMsg("meId.getSubsystemUid() " + postMeId.getSubsystemUid());
                    Tool.printDebugMsg("meId.getMediaExtentVolumeId() " + postMeId.getMediaExtentVolumeId());
                    // Both the VV's and the container's extents are cleared.
                    if (postMeId.getMediaExtentVolumeId() == tmpBat.getBATUid() ||
                        (batForCreateSAS != null && (postMeId.getMediaExtentVolumeId() == batForCreateSAS.getBATUid()))
                       )
                    {
                        Tool.printDebugMsg("Un-assign VV " + postMeId);
                        try
                        {
                            // A failure sets -1 and the scan goes on.
                            origDevice.unSetMediaExtendedHostInfo(postMeId.source);
                        }
                        catch(Exception e)
                        {
                            Tool.printDebugMsg("Un Assign fail ", e);
                            // Later polling codes may overwrite this -1.
                            ret = -1;
                            retStr = retStr + "Un-assign fail ";
                        }
                    }
                }
            }

            // The wait runs only when waitSASOffline is true.
            if(waitSASOffline == true)
            {
                SAS sas = null;
                SMP rSmp = null;

                //Polling the status of SAS and SMP
                while(true)
                {
                    // Stops when the SAS is back online and either no SMP was tracked or the
                    // tracked SMP has lost a side, or when time falls below 0; with 20 s steps
                    // that is about 16 checks.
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
                            // Each pass sleeps 20 s, then reloads origDevice's SASs.
                            Thread.sleep(st);
                        }
                        catch(Exception e)
                        {
                        }
                        // The SAS is taken again from the VV after the reload.
                        origDevice.initAllSASs();
                        sas = tmpBat.getBelongSAS();

                        if (smpId == 0)
                            rSmp = null;
                        else
                        {
                            // The SMP is reloaded only when one is tracked.
                            origDevice.initAllSMSAndSMP();
                            rSmp = origDevice.getSMPObject(smpId);
                        }
                        Tool.printDebugMsg("Polling SAS " + sas +
                                           ", SMP " + rSmp +
                                           ", time " + time);

                        // Each pass, including one that threw, takes 20 s off the budget.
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
                    // A SAS missing or offline after the wait gives -2.
                    ret = -2;
                    retStr = retStr + "Un-assign and polling SAS fail ";
                }
                // An SMP that still has both sides gives -3.
                if (rSmp != null && rSmp.getDstSMSUid() != 0 && rSmp.getSrcSMSUid() != 0)
                {
                    ret = -3;
                    retStr = retStr + "Un-assign and polling origin SMP fail ";
                }
            }

            // In mirror mode the master is polled until it no longer shows the SAS or either
            // remote extent.
            if(isMirror)
            {
                // The budget is reset to 300000 ms for the second loop.
                time = 300000;
                RemoteMediaExtent remoteVV = null;
                RemoteMediaExtent remoteBAT = null;
                SAS targetSAS = null;


                while(true)
                {
                    // The first check runs before any refresh, so extents already gone end the
                    // loop at once.
                    if((targetSAS == null
                        && (remoteVV = device.getRemoteMeByAffId(vvbatID)) == null
                        && (remoteBAT = device.getRemoteMeByAffId(batForCreateSASUid)) == null)
                       || time < 0)
                    {
                        // Time ran out with the SAS still on the master: -5.
                        if(targetSAS != null)
                        {
                            ret = -5;
                            retStr = retStr + "Un-assign and polling SAS fail ";
                        }
                        // An extent still visible gives -6, overwriting -5.
                        if(remoteVV != null || remoteBAT != null)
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

                        // The master's SASs and remote extents are reloaded each pass.
                        device.initAllSASs();
                        device.initRemoteMediaExtents();
                        // The SAS built on the container BAT is looked up again.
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

        // Nothing is done when the pair still has a destination, post is null, or post is the
        // pair's own device.
        if(smp.destinationSMS != null || post == null || smp.device.uid == post.uid)
            return;

        // orig is the pair's own device and post the device holding the target.
        Device orig = smp.device;
        // A pair unknown on post ends the method.
        SMP postSmp = post.getSMPObject(smp.getSMPUid() );
            if(postSmp == null)
                return;

        // The target VV on post is found through the post copy's destination SMS.
        SMS targetSMS = postSmp.getDestSMS();
        BAT vv = null;
        if(targetSMS != null){
            vv = post.getBATObject(targetSMS.getAffLogicalMediaId());
        }
        if(vv == null)
            return;
        vv.getOwnSAS();

        // Both devices need media extent access.
        if( !(post.supportMediaExtentAccess && orig.supportMediaExtentAccess))
            return;

        //Re-assign
        assignVVToRemote(orig, post, vv.getBATUid(), postSmp.getSASUid());

        //Wait for this VV assignment to this Master Side finished
        int time = 300000, st = 10000;
        // Polls every 10 s within 300000 ms, about 30 checks.
        int wait = st;
        // Each pass reloads the pair on orig and sleeps.
        while(time > 0)
        {
            try
            {
                // updateSMP refreshes the pair's fields, including its destination uid.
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

            // A non-zero destination uid means the assignment reached orig.
            if (smp.getDstSMSUid() != 0)
                break;
        }
        Tool.printDebugMsg("Polling SMP " + smp);
        // Attribute 21 records post's uid on the pair.
        if(orig.uid != post.uid)
        {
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
        // Returns 0 when the destination exists or post is null.
        int ret = 0;
        // Only a pair missing its destination is reversed.
        if (smp.destinationSMS != null || post == null)
            return 0;
        long dstSMSSubsystemId = smp.getDstSMSSubsytemUid();
        Device orig = smp.device;
        // The method only acts when post knows the pair.
        SMP postSmp = post.getSMPObject(smp.getSMPUid());

        if(postSmp != null)
        {
            smp.device.getBATObject(smp.sourceSMS.getAffLogicalMediaId());

            //Cross assign
            if (unAssignVV(mainFrame,post,orig, smp.sourceSMS.getAffLogicalMediaId(),true,true) == 0)
                ret = assignVVToRemote(post, orig, smp.sourceSMS.getAffLogicalMediaId(), 0);

            //Wait for this VV assignment to this Master Side finished
            int time = 300000, st = 10000;
            // Polls every 10 s within 300000 ms, about 30 checks.
            int wait = st;
            while(true)
            {
                // Ends once the post copy has both SMS uids.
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
                    // updateSMP refreshes the post copy each pass.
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

            // A post copy without both sides after the wait gives -1; an unassign failure leaves
            // ret 0, so this check decides the result.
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
        // Exceptions anywhere return null.
        try
        {
            // tmp is the same SAS as s.
            SAS tmp = s;
            Device dev = tmp.device;
            SASMediaExtent me = null;

            //Wait until the expansion completes and the SAS is online
            int time = 180000, st=1000;

            // A remote extent is added by its logical volume id, partition index and capacity,
            // with no offset.
            if (remoteMe != null)
                me = dev.setSASExtendFromRemoteMe(s.getSASUid(),
                                              remoteMe.getLogicalVolumeID(),
                                              remoteMe.getPartIdx(),
                                              0,//No offset
                                              remoteMe.getCapacity());
            else if (ld != null && partIdx >= 0)
            {
                // partitionData[partIdx] holds the start at index 0 and the size at index 1.
                long size = ld.partitionData[partIdx][1];
                long start = ld.partitionData[partIdx][0];
                Tool.printDebugMsg("[Debug] ToolLib.expandPoolByLdOrRemoteMediaExtent(): partag="
                                   + ld.partIdx2partTag(partIdx) + ",mesize=" + size + ",ldID="
                                   + ld.getLogicalDriveID());
                // The LD partition is added by LD id and the partition tag of partIdx, with its
                // size.
                me = dev.setSASExtend(s.getSASUid(),
                                 0, //No offset
                                 ld.getLogicalDriveID(),
                                 ld.partIdx2partTag(partIdx),
                                 0, //No offset
                                 0,
                                 0,//last part 0
                                 size);

            }

            // The wait runs only for an online element; a null element skips it and s is returned.
            if (me != null && me.isOnline())
            {
                // Runs while the element is in create state 0 and below 100 %.
                while((me.getCreateDeleteState() == 0 &&
                       me.getCompletePercentage() < 100)
                  )
                {
                    Thread.sleep(st);
                    me.refreshData();
                    // Waits for the SAS to be online in 30 s steps; the 180000 ms budget is shared
                    // across all outer passes.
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
                            // The budget only drops while the SAS is offline.
                            Thread.sleep(30000);
                            time = time - 30000;
                        }
                        catch(Exception e)
                        {
                        }
                        if (time <= 0)
                            break;
                    }

                    // A SAS still offline after the budget throws and the method returns null.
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

        // Returns the pool on success.
        return s;
    }
    /**
     * Returns the smallest, over the pool's member LDs, of the total size of partitions after the
     * last SAS partition. Example: LD A with 100 + 50 free and LD B with 80 give 80. Any LD that
     * is offline, has RAID level 1 or whose last partition is a SAS partition gives 0.
     */
    public static long getVirtualLVExpandableSize(MainFrame parent,
            SAS pool) {
        if (pool==null) {
            return 0;
        }

        Device d = pool.device;
        long size = -1;
        long tmpSize = 0;
        // Each member LD contributes its free tail size.
        for (LogicalDrive lld : pool.getBelongLds()) {
            if (lld.isOffLine()) {
                return 0;
            }
            // A RAID level 1 member returns 0.
            if (lld.getRaidLevel() == 1) {
                return 0;
            }
            // A last partition that belongs to a SAS leaves no free tail.
            if( d.isSASPartition(lld.getLogicalDriveID(),lld.getPartitionCount()-1)) {
                return 0;
            }
            // Starts at Integer.MAX_VALUE, so an LD with no SAS partition contributes 0.
            int startLdLvId = Integer.MAX_VALUE;
            for (int i=0; i<lld.getPartitionCount(); i++) {
                if(d.isSASPartition(lld.getLogicalDriveID(),i)) {
                    startLdLvId = i+1;
                }
            }

            tmpSize = 0;
            // Sums each partition after the last SAS partition.
            for (int i=startLdLvId; i<lld.getPartitionCount(); i++) {
                tmpSize += d.getSizeByLdLvId(lld.getLogicalDriveID(), i);
            }
            
            // The first LD sets the size and later LDs can only lower it.
            if (size == -1) {
                size = tmpSize;
            } else {
                if (tmpSize < size) {
                    size = tmpSize;
                }
            }
        }

        // A pool with no member LDs leaves -1, returned as 0.
        if (size < 0) {
            size = 0;
        }

        return size;
    }
    
    /**
     * Runs deleteVV without dialogs on each virtual volume of the pool. The boolean from deleteVV
     * is not read, so the result reflects only exceptions from the loop itself.
     */
    public static boolean delVirtualLVPartitions(MainFrame parent,SAS expandSAS) {
        if (expandSAS==null) {
            return false;
        }
        
        // The list is read once before any delete.
        ArrayList belongVVs = expandSAS.getBelongVirtualVol();
        try {
            for (Iterator itr = belongVVs.iterator(); itr.hasNext();) {
                BAT bat = (BAT)itr.next();
                // No dialogs are shown for these deletes.
                deleteVV(parent,bat, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Clears a pool before deletion: reloads the data, deletes non-virtual pairs, then SMSs that
     * are unmounted or orphaned, then every remaining pair and its SMSs, the SASs built on the
     * pool with their BAT and BAS, the pool's non-virtual BATs (unassigning them first), and the
     * BASs. Returns false when any step throws or the pool still reports volumes.
     */
    public static boolean delPoolBelongObjProcess(MainFrame parent,SAS deletePool) {
        boolean delSuccess = true;
        Device device = deletePool.device;
        try {
            // Real and dummy SAS, BAS and BAT data are reloaded before the lists are read.
            device.initAllSASAndBASAndBAT();
            
            parent.getCurrentDevice().initDummySAS();
            parent.getCurrentDevice().initDummyBAS();
            parent.getCurrentDevice().initDummyBAT();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // First pass over the pool's pairs.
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

                // A pair is kept in this pass when both SMSs and BATs exist, its virtual pair
                // attribute is non-empty, and both BATs are virtual snapshots, virtual volumes or
                // async BATs.
                if (toDelSMP.sourceSMS != null && toDelSMP.destinationSMS != null
                        && toDelSMP.getVirtualPairAttribute() != null && toDelSMP.getVirtualPairAttribute().length() != 0
                        && srcVM != null && dstVM != null && (srcVM == null || srcVM.isVirtualSnapshot()
                        || srcVM.isVirtualVolume() || srcVM.isBATForAsync()) 
                        && (dstVM == null || dstVM.isVirtualSnapshot()
                        || dstVM.isVirtualVolume() || dstVM.isBATForAsync())) {
                    // virtual pairs are kept here
                } else {
                    try {
                        // Failures are ignored.
                        delSMPProcess(parent,toDelSMP);
                    } catch (Exception e) {
                        // ignor
                    }
                }
            }

            // SMSs with no SAS, a failed mount, no media id or no pair are deleted; failures are
            // ignored.
            for (Iterator itr = deletePool.getBelongSMS().iterator(); itr.hasNext();) {
                SMS sms = (SMS) itr.next();
                if (sms.getSASUid() == 0 || sms.isMountFailed() || sms.getAffLogicalMediaId() == 0 || sms.getSMP() == null) {
                    try {
                        sms.delMe();
                    } catch (Exception e) {
                        // ignor
                    }
                }
            }

            // The BAT and SAS lists are copied before the deletes below change them.
            ArrayList bats = new ArrayList(deletePool.getBelongBAT());
            ArrayList sasList = new ArrayList(deletePool.getBelongSAS());

            // This second pass deletes every pair still in the pool, including those the first
            // pass kept, and then their SMSs.
            ArrayList smps = new ArrayList(deletePool.getBelongSMP());
            for (Iterator itr = smps.iterator(); itr.hasNext();) {
                SMP smp = (SMP) itr.next();
                if (smp == null) {
                    continue;
                }
                try {
                    // Pair and SMS failures are ignored.
                    delSMPProcess(parent,smp);
                } catch (Exception e) {
                    // ignor
                }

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

            // For each SAS the pool's own BAT by SAS media extent is handled, then the SAS is
            // deleted.
            for (Iterator sasItr = sasList.iterator(); sasItr.hasNext();) {
                SAS sas = (SAS) sasItr.next();
                BAT bat = null;
                BAS bas = null;
                BAT vv = null;
                // Only a BAT that is not a virtual volume is handled.
                if ((bat = deletePool.getOwnBATBySASMe()) != null && !bat.isVirtualVolume()) {
                    bas = bat.getOwnBAS();
                    vv = bat.getOwnVirtualVol();
                    ArrayList mes = deletePool.device.dataManager.getEIObjects(42);
                    for (Iterator itr = mes.iterator(); itr.hasNext();) {
                        MediaExtentId me = (MediaExtentId) itr.next();
                        // Extents of that BAT and of its virtual volume are unassigned while still
                        // assigned remote.
                        if (deletePool.device.isVVAssignedRemote(bat.getBATUid()) && me.getMediaExtentVolumeId() == bat.getBATUid()) {
                            deletePool.device.unSetMediaExtendedHostInfo(me.source);
                        }

                        if (vv != null && deletePool.device.isVVAssignedRemote(vv.getBATUid()) && me.getMediaExtentVolumeId() == vv.getBATUid()) {
                            deletePool.device.unSetMediaExtendedHostInfo(me.source);
                        }
                    }
                    // Then the BAT, and its BAS unless that BAS belongs to a virtual volume.
                    delBATProcess(parent,bat);
                    // A BAS of a virtual volume is left for the later passes.
                    if (bas != null && !bas.isBASForVirtualVolume()) {
                        delBASProcess(parent,bas);
                    }
                }
                // The SAS goes after its BAT and BAS.
                sas.delMe();
            }
            // preprocess, until now, there is no SMP, no SMS, LV
            // below we need to delete all the VLV in bats
            for (Iterator itr = bats.iterator(); itr.hasNext();) {
                // Each BAT copied at the start is examined.
                BAT bat = (BAT) itr.next();
                BAS bas = bat.getOwnBAS();
                ArrayList bass1 = bat.getBelongBASs();
                Tool.printDebugMsg("belongbas " + bass1);
                // Virtual snapshots, virtual volumes and async BATs are skipped.
                if (bat.isVirtualSnapshot() || bat.isVirtualVolume() || bat.isBATForAsync()) {
                    continue; // should not treated
                }

                // A BAT with a BAS that is not a virtual volume by BAS media id is unassigned if
                // needed and deleted.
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
                        // Otherwise the sub-BATs of each belonging BAS go first, then that BAS.
                        BAS subbas = (BAS) subitr.next();
                        ArrayList batBelong = new ArrayList(subbas.getBelongBAT());
                        Tool.printDebugMsg("batBelong BAS " + batBelong);
                        for (Iterator itr2 = batBelong.iterator(); itr2.hasNext();) {
                            BAT subbat = (BAT) itr2.next();
                            delBATProcess(parent,subbat);
                        }
                        // The sub-BAS goes after its BATs.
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
            // Remaining BASs are deleted last.
            for (Iterator itr = baslist.iterator(); itr.hasNext();) {
                BAS bas = (BAS) itr.next();
                ArrayList bats1 = new ArrayList(bas.getBelongBAT());
                Tool.printDebugMsg("bats belong bas "+bats1);
                // Errors here go to the outer catch and make the result false.
                delBASProcess(parent,bas);
            }
        } catch (Exception e) {
            delSuccess = false;
            Tool.printDebugMsg("Garbage collection fail", e);
            e.printStackTrace();
            
        }

        // Starts as STATUS_OK so a null pool skips the check.
        int ret = SAS.STATUS_OK;
        // A pool that still reports volumes for OP_DELETE makes the result false.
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
     * Deletes the pool's BATs and BASs (errors printed), records the distinct LDs of its media
     * extents, deletes the pool, then unassigns every extent of those LDs and waits 1.5 s. Returns
     * false when the pool delete or the extent read throws.
     */
    public static boolean delPoolProcess(MainFrame parent,SAS deletePool) {
        boolean isSucc = true;
        Device device = deletePool.device;

        ArrayList bats = null;
        ArrayList bass = null;
        int times = 0;

        // Each BAT is deleted through delBATProcess.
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

        // Then each BAS through delBASProcess.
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
            // The LDs are collected before the pool is deleted, since the pool's extents are read
            // from it.
            ArrayList mes = deletePool.getBelongMediaExtent();
            ArrayList lds = new ArrayList();
            for (Iterator itr = mes.iterator(); itr.hasNext();) {
                SASMediaExtent me = (SASMediaExtent) itr.next();
                LogicalDrive ld = device.getLDObject(me.getLdLvId());
                // Each LD is recorded once; a null lookup is skipped later.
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
            // Errors here go to the catch and return false.
            deletePool.delMe();
            // Allows up to five passes.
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
                    // -1 unassigns every extent of the LD.
                    unAssignLd(parent,ld, -1);
                }
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }

                ++times;
                // The first pass returns true.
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
     * Unassigns media extents of an LD: with -1 every extent of the LD, otherwise only the first
     * extent with the tag of partition unassignAid. Failures per extent are logged.
     */
    public static void unAssignLd(MainFrame parent,LogicalDrive ld, int unassignAid) throws AgentException, EIException {
        Device device = ld.device;
        // Extents are reloaded first.
        device.initAllMediaExtentId();
        int ldid = ld.getLogicalDriveID();

        int partTag = 0;
        // The tag is needed only for a single partition.
        if (unassignAid != -1) {
            partTag = device.getPartitionTag(ldid, unassignAid);
        }
        ArrayList allMEs = new ArrayList(device.dataManager.getEIObjects(42));
        for (Iterator itr = allMEs.iterator(); itr.hasNext();) {
            MediaExtentId me = (MediaExtentId) itr.next();
            try {
               // Only extents of this LD are touched.
               if (me.getLdLvId() == ldid) {
                   // -1 clears every matching extent.
                   if (unassignAid == -1)
                       device.unSetMediaExtendedHostInfo(me.source);
                   else {
                        // Extents with another tag are skipped.
                        if (partTag != me.getPartitionTag()) {
                            continue;
                       }
                       device.unSetMediaExtendedHostInfo(me.source);
                       // Only the first matching extent is cleared.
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
     * Takes a snapshot of each BAS in basList. The calling thread confirms the flush for outband
     * agents, checks the license, and per BAS the pool threshold, pool state code 5, snapshot
     * count, BAS code 9 and take-snapshot codes 8 and 5. The worker makes sure each BAS has a BAT
     * to activate, sets a prune policy at product level 2, flushes and locks each source on inband
     * agents, activates each BAS, unlocks, and creates another BAT where the limit allows.
     */
    public static void takeSnapshot(final MainFrame parent, final ArrayList basList) {
        boolean prompt = false;
        // Any outband BAS triggers the confirmation.
        for (int i = 0; i < basList.size(); i++) {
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
        
        // A missing snapshot license ends the operation.
        if (!canCreateSI(parent)) {
            JOptionPane.showMessageDialog(parent, parent.getProperty("message_addPoolFailed_License_Expired"), parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Set when a pool has no available space; it only changes the failure message.
        boolean poolSizeEmpty = false;
        for (int i = 0; i < basList.size(); i++) {
            //check threshold
            if (!isOwnPoolWithThreshold(parent,(BAS)basList.get(i)))
                return;
                
            // The dummy BAS is used for the take-snapshot code below.
            DummyBAS basj = parent.getCurrentDevice().getBAS(((BAS) basList.get(i)).getBASUid());

            int rc = -1;
            int rc2 = 0;
            int bcount = ((BAS) basList.get(i)).getBelongBAT().size();
            DummySAS tempSas = parent.getCurrentDevice().getSAS(((BAS) basList.get(i)).getSASUid());
            // Pool code 5 ends the operation with a warning.
            if (tempSas != null && tempSas.getCodeOfCanDoOp("takeSnapshot") == 5) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateMEFail"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Zero available pool space does not stop the operation.
            if (tempSas != null && tempSas.getRealSAS().getPoolAvailableSize() == 0) {
                poolSizeEmpty = true;
            }

            // BAS code 2 is read before the count check and tested after it.
            rc2 = ((BAS) basList.get(i)).getCodeOfCanDoOp(2);
            // A count at a limit ends the operation; checkSICount shows the message.
            if (!checkSICount(parent,((BAS)basList.get(i)).getAffLogicalMediaId()))
                return;
            
            // Code 9 ends with the offline warning.
            if (rc2 == 9) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("message_createBATSASOffline"), parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Codes 8 and 5 end with their warnings.
            rc = basj.getCodeOfCanDoOp("takeSnapshot");

            ((BAS) basList.get(i)).getMaximumNumOfBAT();
            
            // Code 8 shows the rollback message, code 5 the create-failed message.
            if (rc == 8) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("SplitMirror_RollbackCannotTakeSnapshot"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            } else if (rc == 5) {
                JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateSSFail"), parent.getProperty("notificationDialogTitle_Warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Copied into a final for the worker.
        final boolean fAvailableSizeNotEnough = poolSizeEmpty;

        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 0);
        
        // The worker's construct runs the BAT preparation, locks, activation, unlocks and dialogs.
        new SwingWorker() {

            @Override
            public Object construct() {
                parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 20);
                // tokens[j] holds the lock of the source volume of BAS j until it is unlocked.
                byte[][] tokens = new byte[basList.size()][];
                try {
                    // An empty list does nothing.
                    if (basList.size() > 0) {
                        boolean[] needCreateNewSI = new boolean[basList.size()];
                        for (int i = 0; i < basList.size(); i++) {
                            BAS tempBAS = (BAS) basList.get(i);
                            needCreateNewSI[i] = false;
                            try {
                                // The BAS is refreshed first; a failure is ignored.
                                tempBAS.device.refreshEIObjectData(tempBAS);
                            } catch (Exception e) {
                            }
                            int actCount = tempBAS.getActivedBATCount();
                            int totalCount = tempBAS.getBelongBAT().size();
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
                        long[] res = new long[basList.size()];
                        
                        int j;
                        for (j = 0; j < basList.size(); j++) {
                            BAS bas = (BAS) basList.get(j);
                            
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
                        
                        if (parent.getCurrentDevice().realDevice.getAgent().inband) {
                            for (j = 0; j < basList.size(); j++) {
                                BAS bas = (BAS) basList.get(j);
                                Agent agent = parent.getCurrentDevice().realDevice.getAgent();
                                SnapshotCmd snapshotCmd = new SnapshotCmd(agent);
                                BAT srcVolume = bas.getOwnVirtualVolume();
                                Vector result = ToolLib.lockVolume(parent, agent, bas.getBASUid(), (int) (srcVolume.getBATUid() & ~(0xFFFFFFFFl << 32)), (int) (srcVolume.getBATUid() >> 32));
                                res[j] = Long.parseLong(result.get(0).toString());
                                if (res[j] == -1) {
                                    fActTaskDone = false;
                                }
                                tokens[j] = (byte[]) result.get(1);

                                if (fDetails.length() == 0) {
                                    fDetails = result.get(2).toString();
                                }

                                if (fDetails.length() != 0) {
                                    if (srcVolume.isMapped()) {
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
                                parent.getCurrentDevice().realDevice.setBASActive(bas.getSASUid(), bas.getBASUid(), 0, purgePolicyUidOfSI[i]);
                            } catch (Exception ex) {
                                Tool.printDebugMsg("act bas failed ", ex);
                                // the catch below unlocks the source volumes and reports the failure
                                throw ex;
                            }

                            try {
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
                        
                        if (parent.getCurrentDevice().realDevice.getAgent().inband) {
                            for (int i = 0; i < basList.size(); i++) {
                                BAS bas = (BAS) basList.get(i);
                                BAT srcVolume = bas.getOwnVirtualVolume();
                                try {
                                    Agent agent = parent.getCurrentDevice().realDevice.getAgent();
                                    ToolLib.unlockVolume(parent, agent, bas.getBASUid(), (int) (srcVolume.getBATUid() & ~(0xFFFFFFFFl << 32)), (int) (srcVolume.getBATUid() >> 32), tokens[i]);
                                } catch (Exception ex) {
                                }
                                tokens[i] = null;
                            }
                        }
                        parent.showProgressMessage(parent.getProperty("operateSnapShot_creatingBAT"), 80);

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
                            message += (fAvailableSizeNotEnough ? (" " + parent.getProperty("message_checkPoolAvailableSize")) : (bDetails ? " " + fDetails : ""));
                            JOptionPane.showMessageDialog(parent, message, parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception ee) {
                    Tool.printDebugMsg("take snapshot failed ", ee);
                    // The source volumes still locked are unlocked before the failure is shown.
                    for (int i = 0; i < tokens.length; i++) {
                        if (tokens[i] != null) {
                            BAS bas = (BAS) basList.get(i);
                            try {
                                BAT srcVolume = bas.getOwnVirtualVolume();
                                Agent agent = parent.getCurrentDevice().realDevice.getAgent();
                                ToolLib.unlockVolume(parent, agent, bas.getBASUid(), (int) (srcVolume.getBATUid() & ~(0xFFFFFFFFl << 32)), (int) (srcVolume.getBATUid() >> 32), tokens[i]);
                            } catch (Exception ex) {
                            }
                        }
                    }
                    parent.getProgressMessage().setVisible(false);
                    JOptionPane.showMessageDialog(parent, parent.getProperty("configSnapshotPanel_msgCreateSIFail"), parent.getProperty("notificationDialogTitle_Error"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The progress dialog is hidden on every path.
                    parent.getProgressMessage().setVisible(false);
                }
                return this;
            }
        }.start();
        parent.getProgressMessage().setVisible(true);
    }

    // Flush and lock the source volume; returns status, lock handle and error message
    static public Vector lockVolume(MainFrame frame, Agent agent, BAT srcBAT, String srcName) {
        Vector rc = new Vector();
        byte[] lockfd = null;
        long status = 0;
        String errMsg = "";

        SnapshotCmd sc = new SnapshotCmd(agent);

        boolean isMounted = srcBAT.isMapped();
        try {
            Tool.printDebugMsg("Flush source volume....");
            lockfd = sc.lockVol(srcName, -1, -1, 1);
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
                    errMsg = frame.getProperty("configSnapshot_flushFail");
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

    // Flush and lock the host LUN of a BAS; returns status, lock handle and error message
    static public Vector lockVolume(MainFrame frame, Agent agent, long basID, int lun_lo, int lun_hi) {
        Vector rc = new Vector();
        byte[] lockfd = null;
        long status = 0;
        String errMsg = "";

        SnapshotCmd sc = new SnapshotCmd(agent);

        BAT srcBAT = frame.getCurrentDevice().realDevice.getBATObject(((long) lun_hi << 32) | lun_lo);
        boolean isMounted = srcBAT.isMapped();

        try {
            Tool.printDebugMsg("Flush source volume....");

            // EI bas could be in BAS or in SMS objects
            // check BAS first, if not found then look into SMS
            if ((frame.getCurrentDevice().realDevice.getBASObject(basID) != null) ||
                    (frame.getCurrentDevice().realDevice.getSMSObject(basID) != null)) {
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

    static public void unlockVolume(MainFrame frame, Agent agent, BAT srcBAT, int lockType, byte[] fd) throws Exception {
        try {
            SnapshotCmd sc = new SnapshotCmd(agent);
            Tool.printDebugMsg("Unlock volume ...");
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

    static public boolean checkSpecMaxLD(MainFrame frame) {
        return frame.getCurrentDevice().realDevice.dataManager.getEIObjects(12).size() >= 16;
    }

    // Count the pools and check against the maximum
    static public boolean checkSpecMaxVLv(MainFrame frame) {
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
        return sas.getVirtualPartitionVV().size() >= 128;
    }

    static public boolean checkSpecMaxSystemPartition(MainFrame frame) {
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
                    srcBAS = rbBAT.getBelongBASForVirtualSnapshot().get(0);		// get the BAS belong to rbBAT as source of BAS rollback
                }
                Tool.printDebugMsg("Rollback del " + smp + ", CompletePercentage " + smp.getCompletePercentage() + ", OpStatus " + smp.getOpStatus() + ", syncComplete " + smp.syncComplete());
                smp.device.updateSMP(smp, false);
                Tool.printDebugMsg("Rollback " + smp + " " + smp.getCompletePercentage() + " " + smp.getOpStatus());
                Tool.printDebugMsg("isDeleting " + smp.isDeleting());
                if (smp.isDeleting()) 
                	return;

                // delete the pair and wait until the deletion finishes
                smp.delMe();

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
                delSMSProcess(mainframe, destSMS, remoteDev == null ? destSMS.device : remoteDev);
                Tool.printDebugMsg("Rollback del " + srcSMS + "Dev " + srcSMS.device);
                delSMSProcess(mainframe, srcSMS, srcSMS.device);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public static boolean checkCreateVirtualPartitionCondition(MainFrame frame, SAS sas, String part_length, String vv_space) {
        if (sas.getBelongVirtualVol().size() >= sas.device.getMaxVolumeInAPool()) {
            JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_ExceedMaxVV"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // validate the partition size entry
        try {
            long partsize = Long.parseLong(part_length);
            long vvsize = Long.parseLong(vv_space);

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

            if (vvsize > sas.getPoolFreePartitionSize(1024L)) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_SizeNotAvailable"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (partsize <= 0) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("createVirtualPartError_InvalidSizeValue"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (sas.getPoolAllCreatedVVSize() + vvsize > sas.getPoolSize() * 0.7) {
                int ret = JOptionPane.showConfirmDialog(frame, frame.getProperty("message_warningSpaceAllocatedForDataService"), frame.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION);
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
                if (partsize > 268435456L) {
                    JOptionPane.showMessageDialog(frame, 
                    		frame.getProperty("VirtualWizard_PartlargerThanMaxPartSize").
                    		replaceAll("#MaxPartSize#", Tool.getSizeUnitString(268435456L)),
                    		frame.getProperty("message_title_error"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                long hasUsedVVSize = partBAT.getOwnBAS().getMinVirtualVolSize();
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
            if (curr_pair.isVolumeCopy() && curr_pair.isOpInProgress()) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("message_volume_copy_in_progress"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (curr_pair.isVolumeMirror() && !curr_pair.isVolSplit()) {
                JOptionPane.showMessageDialog(frame, frame.getProperty("message_not_split"), frame.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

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

}
