package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import autoraidclass.dataService.SpaceThresholdDes;
import autoraidclass.dataService.dataServiceCode;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import veltevan.MainFrame;

import tool.SwingWorker;
import tool.Tool;

public class ToolLib {

	/**
	 * Polls every 1.5 s until the device reports 100% for a multiple delete. Interrupts are
	 * ignored, so the only way out is reaching 100.
	 */
	static class DeleteMultipleBATThread extends Thread {

		MainFrame parent;
		Device device;

		DeleteMultipleBATThread(MainFrame parent, Device device) {
			super("DeleteMultipleBATThread");
			this.parent = parent;
			this.device = device;
			// Starts the counter at 0 so a 100 left by an earlier delete does not end the polling
			// at once.
			this.device.setDelMultiplePercentComplete(0);

		}

		public void run() {

			while (true) {
				try {

					Thread.sleep(1500);
				}
				catch (Exception e) {
				}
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

		int opCode = smp.canDoOp("switch");
		String errorInfo = "";

		// Codes 9, 10 and 11 each block the switch with their own warning; any other code goes on.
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
		final Device srcDevice = smp.device;
		final boolean inband = srcDevice.getAgent().inband;

		parent.showProgressMessage(parent.getProperty(
				"message_VolumePairRoleSwitch"),
															 30);

		SwingWorker worker = new SwingWorker() {
			public Object construct() {

				// Schedules and the four TakeSI attributes are read before the switch. The
				// schedules are deleted afterwards and the attributes written back onto the
				// switched pair.
				ArrayList smpSchedules = getSMPSchedule(parent,
						smp.getSMPUid());

				int dstDeviceUid = smp.device.uid;
				String targetBASTakeSI;
				String targetBATTakeSI;
				String srcBASTakeSI;
				String srcBATTakeSI;

				targetBASTakeSI = smp.getTargetBASForAsyncAttribute();
				targetBATTakeSI = smp.getTargetBATForAsyncAttribute();
				srcBASTakeSI = smp.getSourceBASForAsyncAttribute();
				srcBATTakeSI = smp.getSourceBATForAsyncAttribute();

				int ret;
				long dstSMSuid = 0;
				long srcSMSuid = 0;
				// A missing SMS on either side leaves its uid at 0, and the BAT lookup is still
				// made with 0.
				if (smp.destinationSMS != null) {
					dstSMSuid = smp.destinationSMS.getAffLogicalMediaId();
				}
				if (smp.sourceSMS != null) {
					srcSMSuid = smp.sourceSMS.getAffLogicalMediaId();
				}
				BAT dstAffVolume = ( (SMP) smp).device.getBATObject(dstSMSuid);

				BAT srcAffVolume = ( (SMP) smp).device.getBATObject(srcSMSuid);
				SMP targetPair = smp;
				Device targetDevice = ( (SMP) smp).device;

				// True until a remote device is logged in, because targetDevice starts as the
				// pair's own device.
				boolean isMasterAndSlaveTheSame = ( (SMP) smp).device.uid ==
						targetDevice.uid;
				try {

					// For a pair with a remote end, the destination volume and the pair are taken
					// from the remote device's copies.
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

						dstAffVolume = targetDevice.getBATObject(dstSMSuid);
						targetPair = targetDevice.getSMPObject(smp.getSMPUid());
						isMasterAndSlaveTheSame = ( (SMP) smp).device.uid ==
								targetDevice.uid;
					}
					// A switch is refused when source and destination sizes differ or the
					// destination is mapped.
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
					// A destination SMS uid of 0 takes the broken-pair path. The pair is
					// reverse-assigned on the target device and switched only if that returns 0.
					if (smp.getDstSMSUid() == 0) {
						if (targetPair.destinationSMS != null) {
							parent.showProgressMessage(parent.getProperty(
									"message_VolumePairRoleSwitch"),
																				 50);
							if (targetPair == null) {
								return this;
							}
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
							targetPair.switchSrcTarget();
							parent.showProgressMessage(parent.getProperty(
									"message_VolumePairRoleSwitch"),
																				 80);
						}
					}

					else {
						// Only used across two devices that both support media extent access. The
						// destination volume is unassigned from the source device first. The
						// source volume is assigned to the remote device only if that unassign
						// returned 0.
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

								// Polling budget of 300000 ms spent in 20000 ms steps. That is 15
								// sleeps, about five minutes, before giving up on the source pair
								// disappearing. A failed refresh also uses up a step.
								int waitTimePolling = 300000;

								long srcSMP_uid = smp.getSMPUid();
								// wait until the source pair is gone or the time is used up
								while (true) {
									try {

										srcDevice.refreshSMSAndSMP();
										SMP srcAffPair = srcDevice.
												getSMPObject(srcSMP_uid);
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
									waitTimePolling -= 20000;
								}
								// Once the pair is gone on the source, it is read again from the
								// target device under the same SMP uid.
								targetDevice.refreshSMSAndSMP();
								targetPair = targetDevice.getSMPObject(
										srcSMP_uid);

							}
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
					if (targetPair != null) {
						if (!isMasterAndSlaveTheSame) {
							// Records the original device uid on the switched pair only when it
							// lives on another device.
							targetPair.setAttribute(dataServiceCode.
																			virtualObjAttribute[21],
																			String.
																			valueOf(
									dstDeviceUid));
						}
						try {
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
							BAS srcSI_SC =
									( (SMP) smp).device.
									getBASForSnapshotByVVUid(srcAffVolume.
									getBATUid());
							// When no BAS holds the source volume's snapshots, one is created with
							// 9 and the device's maximum BATs per BAS.
							if (srcSI_SC == null) {
								srcSI_SC =
										( (SMP) smp).device.
										createAndGetBASForAsyncTakeSI(
										srcAffVolume.getOwnSAS().getSASUid(),
										smp.getSrcSMS().getSMSUid(),
										srcAffVolume.getBATUid(),
										9,
										( (SMP) smp).device.
										getMaxBATPerBAS(),
										false);

							}
							String targetBASTakeSI_SC = srcSI_SC.
									getBASIdString();
							Tool.printDebugMsg("targetBAS_TakeSI " +
																 targetBASTakeSI_SC);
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
							// Attribute 16 is written only when the BAS id string is non-empty.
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

					// Schedules of the pair are removed only for inband agents.
					if (inband) {
						delSchedules(parent, smpSchedules);
						parent.scheduleAgentPane.refresh();

					}
					parent.volumeCopyMirrorPane.initValue();
					parent.remoteReplicationPane.initValue();
					try {
						// The remote device is closed only when a separate login took place.
						if (! (isMasterAndSlaveTheSame)) {
							targetDevice.close();
						}

					}
					catch (AgentException e) {
						e.printStackTrace();
					}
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
					// Hides the progress dialog on every exit, including early returns.
					parent.getProgressMessage().setVisible(false);
				}

				return this;
			}

		};
		worker.start();
		// The worker runs off the UI thread; the dialog is shown after it starts.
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

		SMS src = null;
		SMS dst = null;
		SMP rollbackPair = null;

		try {
			Device device = selectedObject.device;
			Tool.printDebugMsg("Del All bats ");
			try {
				// objs is passed as the uid list and vvs as the id string list, so nothing is
				// deleted when vvs is empty.
				if (vvs.size() != 0) {
					delMultipleBAT(parent, selectedObject, objs, vvs, false);
				}

			}
			catch (Exception e) {
				Tool.printDebugMsg("Delete multiple bat fail ", e);
				throw e;
			}

			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			Tool.printDebugMsg("Create dest");
			// The destination is the selected volume's own virtual volume. An existing SMS is
			// reused, otherwise one is created and polled each second while its state is 0.
			BAT srcBATDst = selectedObject.getOwnVirtualVol();
			dst = getSMSByMediaID(device, srcBATDst.getBATUid());
			if (dst == null) {
				try {
					dst = device.createAndGetSMS(srcBATDst.getSASUid(),
																			 srcBATDst.getBATUid(), 0, 0,
																			 0);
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
					Tool.printDebugMsg("Create src", e);
				}
			}
			Tool.printDebugMsg("Create src");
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

			// Each pair is named one past the highest existing pair index, e.g. a maximum of 3
			// gives "Rollback 4".
			int seq = getMaxVolPairIndex(device);
			seq++;
			Tool.printDebugMsg("Create smp");
			rollbackPair = device.createAndGetSMP(src.getSMSUid(),
																						dst.
																						getSMSUid(),
																						"Rollback " +
																						seq);

			// Polls every 500 ms until 100% or op status 1 or 2.
			while (rollbackPair.isOpInProgress()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException ex12) {
					ex12.printStackTrace();
				}
				rollbackPair.device.updateSMP(rollbackPair, false);
				Tool.printDebugMsg("SMP percentage " +
													 rollbackPair.getCompletePercentage()
													 + ", opStatus " +
													 rollbackPair.getOpStatus());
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
			rollbackPair.startCopy();
			Tool.printDebugMsg("SMP start copy (Rollback)");

			if (rollbackPair != null) {
				try {
					// Tags the pair as "Rollback:" followed by its id string.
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
			// Status 1 is reported as an operation already in progress; every other failure as a
			// failed rollback.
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


	static public void delMultipleBAT(MainFrame parent,
																		BAT batObject,
																		ArrayList batUidList,
																		ArrayList batIdStringList,
																		boolean queued) throws
			AgentException, EIException {
		if (batIdStringList.size() != 0) {
			DeleteMultipleBATThread delThread = new DeleteMultipleBATThread(
					parent, batObject.device);
			// The monitor thread is started before the delete call so it runs for the whole
			// delete.
			delThread.start();
			batObject.device.deleteMultipleObjects(batObject.getSASUid(),
					batObject.getBASUid(),
					18,
					batUidList, batIdStringList,
					queued);
		}

	}

	/**
	 * Creates a SAS and polls it each second while its create/delete state is 0. The SAS looked up
	 * first is only logged and then replaced.
	 */
	public static SAS createSCByVV(Device device, long sCUid,
																 long sASUid, long lbaOffset,
																 long countBat,
																 long secSize,
																 String para) throws Exception {

		SAS sASObj = null;

		sASObj = device.getSASObject(sASUid);
		Tool.printDebugMsg("createSCByVV pool:" + sASObj);
		try {
			sASObj = device.createAndGetSAS(sCUid,
					0, sASUid,
					lbaOffset, countBat,
					secSize, 0, 0,
					para);
			Tool.printDebugMsg("SAS created by VV " + sASObj);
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
		try {
			Device device = (Device) ld.device;
			if (ld == null) {
				return false;
			}
			//get ld status util LD is Good.
			try {
				// The drive may stay init-offline while the 18000 ms budget lasts, taken 1000 ms
				// per check. That allows about 19 checks before returning false. Good,
				// init-online, degraded or missing drives go on once a non-zero size is reported.
				// Any other state returns false at once.
				int remainingWait = 18000;
				ld = device.updateLogicalDriveData(ld);
				while (true) {
					if (ld.isGood() || ld.isInitOnline()
							|| ld.isDrvDegraded() || ld.isDrvMissing()) {
						if (ld.getSize() != 0L) {
							break;
						}
					}
					else if (ld.isInitOffline()) {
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
			}

					// Only a drive with exactly one partition is supported; a mapped drive or SAS
					// partition is refused too.
					if (ld.getPartitionCount() != 1) { // Only support 1 partition
				return false;
			}

			// create SAS for LV->SAS->BAS->BAT
			if (device.IsLdLvMapped(ld.getLogicalDriveID())) {
				return false;
			}

			int mediaID = ld.getLogicalDriveID();

			int partID = device.getPartitionTag(mediaID,
																					0);

			ArrayList allMedia = device.dataManager.getEIObjects(42);

			// Clears host info on every extent of this drive whose op check returns non-zero. It
			// gives up if any host entry belongs to another subsystem. The extent whose partition
			// tag matches partition 0 is then assigned to this device.
			for (Iterator meFlag = allMedia.iterator(); meFlag.hasNext(); ) {
				MediaExtentId me = (MediaExtentId) meFlag.next();
				int op = me.canDoOp(1);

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
						device.unSetMediaExtendedHostInfo(me.source);
					}
					catch (Exception ex1) {
						ex1.printStackTrace();
						return false;
					}

				}

				if (mediaID == me.getLdLvId() && partID == me.getPartitionTag()) {
					// iSCSI devices are assigned with the host channel IP address; other devices
					// are assigned with none.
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
	if(device.isSASPartition(mediaID,0)){
		System.out.println("LdCreatePane.createSASofLD(): LD " + mediaID +"is SAS partition");
		return false;
	}
			try {
				sas = device.createAndGetSAS(0L, 0L, mediaID,
															 0, 0L,
						ld.getSize(), 0, Device.maxSectionCount[2][0], "");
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
			// The SAS is tagged with its own id string.
			sas.setVirtualAttribute(sas.getSASIdString()); //virtual use only
			sas.spaceThres = new SpaceThresholdDes(9);
			int startPer = 70;
			// Builds twelve thresholds as six percent levels, two entries each with the last value
			// alternating 0 and 1: 70, 95, 96, 97, 98, 99. The third value is 1 for the two 70%
			// entries and 2 for the rest.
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
				device.setSpaceThreadHold(sas);
			}
			catch (Exception ex1) {}

			// For persistent SC
			try{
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
	 * Matches when the first three comma-separated fields equal tmp's first three. Each entry and
	 * tmp need at least three fields.
	 */
	public static boolean checkIfFlushDaataExist(BAT vv, String []tmp){
		boolean exist = false;
		String flush[]= vv.getFlushInformation();
		for (int i = 0; i < flush.length; i++) {
			String str = flush[i];
			String checkFlushInfo [] = str.split("[,]");
			if(checkFlushInfo[0].equals(tmp[0]) && checkFlushInfo[1].equals(tmp[1]) && checkFlushInfo[2].equals(tmp[2])){
				return true;
			}

		}
		return exist;
	}

	/**
	 * Creates a BAT in the given BAS and polls every 250 ms while it is being created or deleted.
	 */
	public static BAT createSI(BAS sc) throws Exception {

		Device device = sc.device;
		BAT vv = null;
		try {
			vv = device.createAndGetBAT(sc.getBASUid(), 0);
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

}
