package veltevan.tool;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.Channel;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.BackupSchedule;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SASMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import veltevan.DummyRemoteDisk;
import veltevan.MainFrame;
import tool.Tool;

/**
 * Static helpers for building LUN mapping candidates and looking up remote media and snapshot
 * objects.
 */
public class ToolLib {

	/**
	 * Channels of pairs that could not fill every list in the last getMapSet call; cleared at its
	 * start.
	 */
	public static ArrayList<Channel> failToMapLunChannel = new ArrayList<>();

	/**
	 * Per channel, the SCSI ID lists for slot A and slot B, rebuilt by reInitChannelLunID.
	 */
	private static HashMap<Channel, ArrayList<Integer>> hashSlotAChannelToSCSIIDList = null;
	private static HashMap<Channel, ArrayList<Integer>> hashSlotBChannelToSCSIIDList = null;

	private static void reInitChannelLunID(Device device) {

		HashMap hash = new HashMap();

		Channel[] sysChannels = device.getHostChannel();
		for (int i = 0; i < sysChannels.length; i++) {
			hash.put(sysChannels[i].getPhysicalChannelNumber(), sysChannels[i]);
		}

		// Cleared first so channels from an earlier call do not stay.
		getMapChannels().clear();
		getHashSlotAChannelToSCSIIDList().clear();
		getHashSlotBChannelToSCSIIDList().clear();
		getHashChannelToLunList().clear();
		int iSearchedChannelCount = 0;

		int iCurrentChannel = 0;
		int iUnIterateChanNum = hash.size();

		// Walks physical channel numbers upward from 0, so channels are added in ascending
		// physical order. The loop ends only once every channel in hash has been counted, so
		// physical channel numbers must not be negative.
		while (iUnIterateChanNum > 0) {

			Channel channel = (Channel) hash
					.get(new Integer(iCurrentChannel));
			if (channel == null) {
				iCurrentChannel++;
				continue;
			}

			// A channel with no SCSI IDs on either slot is counted but not mapped.
			if ((channel.pscsiid.isEmpty()) && (channel.sscsiid.isEmpty())) {
				iUnIterateChanNum--;
				iCurrentChannel++;
				continue;
			}

			// A channel in an iSCSI group takes part only when it is the group master.
			if (channel.getIscsiGroupIdx() >= 0 &&
				!isChlMcsGrpMaster(device, channel.getPhysicalChannelNumber())) {
				iUnIterateChanNum--;
				iCurrentChannel++;
				continue;
			}

			iUnIterateChanNum--;
			iCurrentChannel++;

			getMapChannels().add(channel);
			getHashSlotAChannelToSCSIIDList().put(channel,
					getScsiIdListForSlotA(channel));
			getHashSlotBChannelToSCSIIDList().put(channel,
					getScsiIdListForSlotB(channel));
			getHashChannelToLunList().put(channel, getLunListForChannel(channel));
		}
	}

	public static ArrayList<MapEntry> tryGetMap(Device device, int chlId,
			int scsiId, int lun, boolean enableFilter,
			String hostName, String hostId, String hostNickName,
			int logicalMediaExtentInstanceId, boolean enableAutoHlun, int hstLunId,
			int hostPortId) {
		ArrayList arrRet = new ArrayList();

		try {
			boolean supportNewFilter = device
					.supportFilter();

			boolean iscsiFilter = false;
			boolean fcFilter = false;
			// At most one filter flag is true: iscsiFilter on iSCSI devices, fcFilter otherwise.
			if (device.isISCSI()) {
				iscsiFilter = enableFilter;
			} else {
				fcFilter = enableFilter;
			}

			// Any existing simple or wildcard mapping of this channel, ID and LUN gives null.
			if (device.isSimpleMapped(chlId, scsiId, lun) == 1) {

				return null;
			}
			if (device.isWildCardMapped(chlId, scsiId, lun) == 1)
			{

				return null;
			}

			// The older filter-mapped check is skipped when the iSCSI filter is on, or when the FC
			// filter is on and supported.
			if (!iscsiFilter && ((!supportNewFilter) || (!fcFilter))) {
				if (device.isFilterMapped(chlId, scsiId, lun) == 1)
				{

					return null;
				}
			}

			if (device.isISCSI()) {
				String hostName_iSCSI = hostName;

				if (supportNewFilter && iscsiFilter)
				{
					// With the iSCSI filter on, an empty getEIObjects(30) list ends with null.
					if ((device.isISCSI()) &&
							(device.dataManager.getEIObjects(30).size() ==
							0))
					{
						return null;
					}

					if (device.isSupportNewFilter) {
						ArrayList arrHVec = device.getAvailableHLunNumVec(chlId,
								scsiId, lun, enableAutoHlun ? 1 : 0,
								hostName_iSCSI);

						if (arrHVec.size() > 0) {
							// Checked before sorting. A negative first element means no host LUN
							// is available.
							if (((Integer) arrHVec.get(0)).intValue() < 0)
							{
								return null;
							}
							final int maxBLUN = 32;
							// Values of 32 and above sort first, then values below 32, each group
							// ascending; [5, 40, 1, 33] becomes [33, 40, 1, 5].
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
								// Each available host LUN gives one candidate; getMapSet tries
								// them in this order.
								arrRet.add(new MapEntry(chlId, scsiId, lun, hNum,
										"", hostName_iSCSI,
										"FFFFFFFFFFFFFFFF",
										logicalMediaExtentInstanceId));
							}
						} else {
							return null;
						}
					} else {
						arrRet
								.add(new MapEntry(chlId, scsiId, lun, "",
										hostName_iSCSI, "FFFFFFFFFFFFFFFF",
										hstLunId, hostPortId,
										logicalMediaExtentInstanceId));
					}
				} else if (device.isSupportNewFilter) {
					int hLun = device.getAvailableHLunNum(chlId, scsiId,
							lun, 2, "0000000000000000");

					if (hLun < 0)
						return null;
					arrRet.add(new MapEntry(chlId, scsiId, lun, hLun,
							"0", "0000000000000000", 0));
				} else {
					arrRet.add(new MapEntry(chlId, scsiId, lun, "0",
							"0000000000000000",
							hstLunId, hostPortId, 0));
				}
			}
			else {
				String nickName = hostName;
				String nodeId = hostId;

				if (supportNewFilter && fcFilter) {
					// Text from '(' on is dropped along with the character before it; "host1 (x)"
					// becomes "host1". A '(' at index 0 throws, and the catch below returns null.
					int end = hostName.indexOf('(');
					if (end >= 0) {
						nickName = hostName.substring(0, end - 1);
					} else
						nickName = hostName;

					// Left-pads to 16 characters with zeros; "AB" gives frm 2, len 18 and
					// "00000000000000AB". Names of 16 or more characters are kept as they are.
					if (nickName.length() < 16) {
						String tmpNickName = "0000000000000000" + nickName;
						int frm = nickName.length();
						int len = 16 + frm;
						nickName = tmpNickName.substring(frm, len);
					}
					nickName = nickName.toUpperCase();

					nodeId = hostId;
					// Padded the same way, but not upper-cased.
					if (nodeId.length() < 16) {
						String tmpNodeId = "0000000000000000" + nodeId;
						int frm = nodeId.length();
						int len = 16 + frm;
						nodeId = tmpNodeId.substring(frm, len);
					}
				}

				if (device.isSupportNewFilter) {
					if (supportNewFilter && fcFilter) {
						ArrayList arrHVec = device.getAvailableHLunNumVec(chlId,
								scsiId, lun, enableAutoHlun ? 1 : 0,
								nickName);

						if (arrHVec.size() > 0) {
							if (((Integer) arrHVec.get(0)).intValue() < 0)
							{
								return null;
							}
							final int maxBLUN = 32;
							// Same order as the iSCSI branch: 32 and above first, then the rest,
							// each group ascending.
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
						int hLun = device.getAvailableHLunNum(chlId, scsiId,
								lun, 2, "0000000000000000");

						if (hLun < 0)
							return null;
						arrRet.add(new MapEntry(chlId, scsiId, lun, hLun,
								"0000000000000000", "0000000000000000",
								0));
					}
				} else if (supportNewFilter && fcFilter) {
					arrRet.add(new MapEntry(chlId, scsiId, lun,
							hostNickName, nickName, nodeId,
							hstLunId, hostPortId,
							logicalMediaExtentInstanceId));
				} else {
					arrRet.add(new MapEntry(chlId, scsiId, lun,
							"0000000000000000", "0000000000000000",
							hstLunId, hostPortId, 0));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure gives null, the same result as "no mapping possible".
			e.printStackTrace();

			return null;
		}
		return arrRet;
	}

	public static boolean isMapAvailable(Device device, MapEntry me) {
		// With the new filter the device decides, taking host LUN and host id into account.
		if (device.isSupportNewFilter) {
			if (!device.isMapAvailable(me.channel, me.scsiID, me.lun,
					me.actualLun, me.hostID)) {
				return false;
			}
		} else {
			// Any non-zero status blocks the map, not only 1 as in tryGetMap.
			if (device.isSimpleMapped(me.channel, me.scsiID, me.lun) != 0) {
				return false;
			}
			if (device.isWildCardMapped(me.channel, me.scsiID, me.lun) != 0) {
				return false;
			}
		}
		return true;
	}

	public static ArrayList<ArrayList<MapEntry>> getMapSet(MainFrame mainFrame,
			Device device, int iThreadNum, boolean enableFilter, String hostName,
			String hostId, String hostNickName, int logicalMediaExtentInstanceId,
			boolean enableAutoHlun, int hstLunId, int hostPortId) {
		int selectThreadNum = iThreadNum;

		// A non-positive count returns an empty list before failToMapLunChannel and the channel
		// tables are reset.
		if (selectThreadNum <= 0) {
			return new ArrayList();
		}

		failToMapLunChannel.clear();

		reInitChannelLunID(device);

		ArrayList arrRet = new ArrayList();
		ArrayList arrSubVec;
		ArrayList arrChannel = getMapChannels();

		int sub;

		for (sub = 0; sub < selectThreadNum; sub++) {
			arrSubVec = new ArrayList();
			arrRet.add(arrSubVec);
		}

		Iterator itChannel = arrChannel.iterator();

		while (itChannel.hasNext()) {
			// sub restarts at 0 for every channel pair, so each pair adds at most one entry, or
			// one ca/cb couple, to each of the selectThreadNum lists.
			sub = 0;

			// Channels are taken two at a time in getMapChannels order. cb, when present, must
			// take the same LUN and host LUN on one of its own SCSI IDs. With an odd count the
			// last channel is mapped alone.
			Channel ca = (Channel) itChannel.next();
			Channel cb = null;
			if (itChannel.hasNext()) {
				cb = (Channel) itChannel.next();
			}

			int buddyHostArrayIdx = ca.getLogicalChannelNumber();
			int channelNumberOfCb = cb == null ? -1 : cb
					.getLogicalChannelNumber();

			slotLoop:
			for (int idx = 0; idx < 2; idx++) {
				HashMap hashSlotideListA;
				HashMap hashSlotideListB;
				//Slot A, cb all slot A
				if (idx == 0) {
					hashSlotideListA = getHashSlotAChannelToSCSIIDList();
					if (device.isRedundantEnabled()) {
						hashSlotideListB = getHashSlotBChannelToSCSIIDList();
					} else {
						hashSlotideListB = getHashSlotAChannelToSCSIIDList();
					}
				} else if ((idx == 1) && (device.isRedundantEnabled())) {
					hashSlotideListB = getHashSlotAChannelToSCSIIDList();
					hashSlotideListA = getHashSlotBChannelToSCSIIDList();
				} else {
					break;
				}

				// Both passes walk ca's LUN list only.
				ArrayList arrLunList = (ArrayList) getHashChannelToLunList().get(ca);

				Iterator itLunList = arrLunList.iterator();

				while (itLunList.hasNext()) {
					int lunNum = ((Integer) itLunList.next()).intValue();

					Iterator itSlotAIdList = ((ArrayList) hashSlotideListA
							.get(ca)).iterator();

					while (itSlotAIdList.hasNext()) {
						int scsiIdA = ((Integer) itSlotAIdList.next())
								.intValue();

						ArrayList arrMapEntry = tryGetMap(device, buddyHostArrayIdx,
								scsiIdA, lunNum, enableFilter, hostName, hostId,
								hostNickName, logicalMediaExtentInstanceId,
								enableAutoHlun, hstLunId, hostPortId);

						// null means this LUN and SCSI ID is already mapped or has no free host
						// LUN.
						if (arrMapEntry == null) {
							continue;
						}

						Iterator itMapEntry = arrMapEntry.iterator();

						boolean mapped = false;

						while (itMapEntry.hasNext()) {
							MapEntry meA = (MapEntry) itMapEntry.next();

							if (meA != null) {
								if (cb == null) {
									((ArrayList) arrRet.get(sub))
											.add(meA);
									sub++;
									mapped = true;
									break;
								}

								Iterator itSlotBIdList = ((ArrayList) hashSlotideListB
										.get(cb)).iterator();

								while (itSlotBIdList.hasNext()) {
									int scsiIdB = ((Integer) itSlotBIdList
											.next()).intValue();

									// meB keeps meA's LUN and host LUN and changes only channel
									// and SCSI ID. meA is added only when such a partner is free.
									MapEntry meB = (MapEntry) meA.clone();
									meB.channel = channelNumberOfCb;
									meB.scsiID = scsiIdB;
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

								if (mapped)
									break;
							}
						}
						if (sub >= selectThreadNum) {
							break slotLoop;
						}
					}

				}

			}

			// When a pair could not fill every list, both of its channels are recorded.
			if (sub < selectThreadNum) {
				failToMapLunChannel.add(ca);
				if (cb != null)
					failToMapLunChannel.add(cb);
			}
		}
		return arrRet;
	}

	public static RemoteMediaExtent getRemoteDisk(MainFrame mainFrame,
			String[] externalLuns) {
		ArrayList remoteDisks = mainFrame.getCurrentDevice().realDevice.dataManager
				.getEIObjects(41);

		for (Iterator iter = remoteDisks.iterator(); iter.hasNext();) {
			RemoteMediaExtent remoteMe = (RemoteMediaExtent) iter.next();

			// externalLuns needs at least three items: device uid and partition index as decimal
			// text, and a logical volume id compared ignoring case. Bad numbers throw
			// NumberFormatException to the caller.
			if (remoteMe.getDeviceUid() == Integer.valueOf(externalLuns[0]).intValue()
					&& remoteMe.getLogicalVolumeIDString().equalsIgnoreCase(externalLuns[1]) &&
					remoteMe.getPartIdx() == Integer.valueOf(externalLuns[2]).intValue()) {
				return remoteMe;
			}
		}

		return null;
	}

	public static MediaExtentId getRemoteMEID(MainFrame mainFrame, String[] externalLuns) {
		ArrayList remoteMEIDs = mainFrame.getCurrentDevice().realDevice.dataManager
				.getEIObjects(42);

		for (Iterator iter = remoteMEIDs.iterator(); iter.hasNext();) {
			MediaExtentId remoteMEID = (MediaExtentId) iter.next();

			// externalLuns[0] is the ld/lv id and [1] the partition tag, both as long text.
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
		return md.device.getRemoteMeByAffId(md.getAffLogicalMediaId());
	}

	/**
	 * Returns RemoteMediaExtent for the given logical volume and partition index
	 */
	public static RemoteMediaExtent getRemoteDisk(MainFrame mainFrame,
			int volumeId, int partIdx) {
		// The first match wins. Returns null when no remote disk has this volume and partition.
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
		// For remote media the SAS comes from the owning SMS, else from the SAS media extent, and
		// its VLvId is returned. For local media the SAS uid of the BAT's own SAS is returned.
		// Returns 0 when nothing is found.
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
				return sasO.getVLvId();
			}
		} else {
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
		// Follows the same lookup as getLdLvIDByMediaID. Local media give the BAT's name. Returns
		// "" when nothing is found.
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
			BAT bat = device.getBATObject(mediaID);
			if (bat != null && bat.getOwnSAS() != null) {
				return bat.getName();
			}
		}
		return "";
	}

	public static long getSASUidByRemoteMediaID(Device device, long mediaID) {
		// Only remote media are looked up; any other id gives 0.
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
		return 0L;
	}

	/**
	 * create a snapshot set for the given SAS and take a snapshot in it
	 */
	public static BAS createSSOfSI(MainFrame mainFrame, Device device, SAS parent,
			BAT bat) throws AgentException, EIException {
		BAS bas = null;
		long batUid = bat.getBATUid();
		try {
			Tool.printDebugMsg("Create BAS for snapshot " + "");
			// The 64-bit BAT uid is passed as two ints, low half then high half;
			// 0x0000000500000007 gives 7 and 5.
			bas = device.createAndGetBAS(parent.getSASUid(), (int) (batUid
					& 0xFFFFFFFFL), (int) (batUid >> 32), 9, device

					.getMaxBATPerBAS());

			// Polls once a second until the create/delete state leaves 0.
			while (bas.getCreateDeletState() == 0) {
				Thread.sleep(1000);
				device.updateBAS(bas, false);

				Tool.printDebugMsg("Polling create BAS for snapshot " + "");
			}
		} catch (Exception e) {
			Tool.printDebugMsg("Create VV", e);
			mainFrame.getProgressMessage().setVisible(false);
			// Status 1 only shows the in-progress message and goes on with bas as it is. Any other
			// failure hides the progress message and returns null.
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
		}
		if (bas.device.isSnapshotSchedulingSupported()) {
			int scheduleID = 0;
			BackupSchedule policy = BackupSchedule.createEmpty();
			policy.setPruneOnly(4233600,
					scheduleID);
			Collection backups = new ArrayList();
			backups.add(policy);
			// Replaces every existing backup policy of bas with this single prune-only one.
			bas.backups.clear();
			bas.backups.addAll(backups);
			// The schedule is set only when no BAT operation is in progress. A failure is shown,
			// but snapshot creation still goes ahead.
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
		Tool.printDebugMsg("Polling create Snapshot " + "");

		BAT createdBat = null;
		try {
			createdBat = device.createAndGetBAT(bas.getBASUid(), 0L, 0L);
			Tool.printDebugMsg("Snapshot operation status "
					+ createdBat.getOperationStatusMap());
			Tool.printDebugMsg("Snapshot create percentage "
					+ createdBat
							.getOperationCompletionPercentage());
			// Polls every 250 ms. An interrupt is printed and polling continues.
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
		// bas is returned even when snapshot creation failed; the created BAT is not returned.
		return bas;
	}

	public static int getMaxVolPairIndex(Device device) {
		int retIndex = 0;

		int curIndex = 0;
		ArrayList list = new ArrayList(
				device.dataManager.getEIObjects(32));

		for (int i = 0; i < list.size(); i++) {
			try {
				// Uses the last space-separated word of each name; "Pair 12" gives 12. split drops
				// trailing empty strings, so "Pair 3 " still gives 3. Names whose last word is not
				// a number are skipped. Returns 0 when none parse.
				String volPairName = ((SMP) list.get(i)).getName();
				String[] tmp = volPairName.split("[ ]");
				String tmpIndex = tmp[tmp.length - 1];
				curIndex = Integer.valueOf(tmpIndex).intValue();

				retIndex = retIndex > curIndex ? retIndex : curIndex;
			} catch (Exception e) {
				continue;
			}
		}

		return retIndex;
	}

}
