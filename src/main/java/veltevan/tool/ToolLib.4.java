package veltevan.tool;

import autoraidclass.Agent;
import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import veltevan.MainFrame;
import veltevan.snapshot.VCVMDatabase;

import tool.SwingWorker;
import tool.Tool;

/**
 * Static helpers that split or sync a volume pair (SMP) for a MainFrame. Each runs the work on a
 * SwingWorker and shows progress and result dialogs.
 */
public class ToolLib {

	/**
	 * Splits the pair off. On an inband agent, the source volume is locked around splitOff and
	 * unlocked afterwards.
	 */
	public static void split(final MainFrame parent, final SMP smp) {
		boolean needCheckBASMapped = false;

		if (smp.sourceSMS != null) {
			BAT batObject = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS.getAffLogicalMediaId());
			if (batObject != null && batObject.isMapped()) {
				needCheckBASMapped = true;
			}
		}

		parent.showProgressMessage(parent.getProperty(("message_SplitOffInProgress")), 50);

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

					if (parent.getCurrentDevice().realDevice.getAgent().inband) {
						BAT bas_bat = parent.getCurrentDevice().realDevice.getBATObject(smp.sourceSMS
								.getAffLogicalMediaId());
						flag = bas_bat.isMapped();
						// The returned Vector holds the locked uid as text at 0 (-1 means the lock
						// failed), the key bytes for unlockVolume at 1 and the host name shown in
						// the result dialog at 2.
						Vector v = lockVolume(parent, agent, smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS.getPartitionTag());
						String ret = v.get(0).toString();
						srcSMSUid = Long.parseLong(ret);
						if (srcSMSUid == -1L) {
							success = false;
						} else {
							success = true;
						}
						key = (byte[]) (byte[]) v.get(1);
						if (src_BAS_hostName.length() == 0) {
							src_BAS_hostName = v.get(2).toString();
						}
					}

					smp.splitOff();
					if (parent.getCurrentDevice().realDevice.getAgent().inband) {
						// Unlock errors are swallowed so that the result dialog still appears
						// after the split.
						try {
							unlockVolume(parent, agent, smp.getSrcSMSUid(), smp.sourceSMS.getLdLvId(), smp.sourceSMS
									.getPartitionTag(), key);
						} catch (Exception e) {
						}
					}

					// The progress window is hidden before the modal dialog opens; the finally
					// block hides it again on every path, including exceptions.
					parent.getProgressMessage().setVisible(false);

					if (success) {
						JOptionPane.showMessageDialog(parent, parent.getProperty(("message_volumePairSplitComplete")) + (flag ? " "
								+ src_BAS_hostName : ""), parent
								.getProperty("message_title_information"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(parent, parent.getProperty(("message_volumePairSplitFailed")) + (flag ? " "
								+ src_BAS_hostName : ""), parent.getProperty(("message_title_error")), JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					;
				} finally {
					parent.getProgressMessage().setVisible(false);
				}
				return this;
			}

		}.start();

		parent.getProgressMessage().setVisible(true);
	}
	
	
	
	/**
	 * Checks the pair, the target state, sizes and licenses, then requests a sync. Every failed
	 * check shows a dialog and returns without syncing.
	 */
	public static void sync(final MainFrame parent,final SMP smp)
	{
		if (smp.isVolumeCopy()) {
			JOptionPane.showMessageDialog(parent, parent.getProperty("message_volumeCopySelectFirst"),
					parent.getProperty("MessageTitleInfo"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
			// Confirmation is only asked when getRoleSwitchSyncTimes() is 0.
			if (smp.getRoleSwitchSyncTimes() == 0)
			{

				int temp = JOptionPane.showConfirmDialog(parent, parent.getProperty("message_ConfirmSwitchedSync"),
						parent.getProperty("message_title_warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				// YES_OPTION is 0, so any other answer, including closing the dialog, cancels.
				if (temp != 0) {
					return;
				}
			}

			// Going on requires agreeing to delete the async schedule. Deletion only happens
			// later, and only for an inband agent.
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

			parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 30);

			new SwingWorker() {

				@Override
				public Object construct() {

					boolean isAsync = smp.isAsyncVolPair();
					long srcID = -1;
					// The schedule is read before the sync starts so that the same list can be
					// deleted once the sync has been requested.
					ArrayList asyncSchedule = getSMPSchedule(parent,smp.getSMPUid());
					try {
						Device remoteDevice = (smp).device;
						long destUid = 0;
						long srcUid = 0;
						if (smp.destinationSMS != null) {
							destUid = smp.destinationSMS.getAffLogicalMediaId();
						}
						if (smp.sourceSMS != null) {
							srcUid = smp.sourceSMS.getAffLogicalMediaId();
						}
						BAT bat_dest_bat = (smp).device.getBATObject(destUid);
						BAT bat_src_bat = (smp).device.getBATObject(srcUid);
						
						
						int op = smp.canDoOp("reSync");
						if (op == 4) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_SrcShutdownCannotSync"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}
						
						if (op == 18) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent,parent.getProperty("message_SwitchedWantToSyncAgain"), parent.getProperty("message_title_error"),
									JOptionPane.ERROR_MESSAGE);
							return this;
						}

						// For a pair whose target is on another device, the target BAT is looked
						// up on that device. If the pair has no destinationSMS here, the remote
						// device's copy of the SMP supplies it.
						if (isSMPwithRemoteMe(parent,smp)) {

							remoteDevice = loginAndGetRemoteDevice(parent,smp.getDstSMSSubsytemUid());
							if (remoteDevice == null) {
								parent.getProgressMessage().setVisible(false);
								JOptionPane.showMessageDialog(parent, parent
										.getProperty("message_CannotAsyncNotConnectedTarget"), parent
										.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
								return this;
							}
							if (smp.destinationSMS != null) {
								bat_dest_bat = remoteDevice
								.getBATObject(smp.destinationSMS.getAffLogicalMediaId());
							} else {
								bat_dest_bat = remoteDevice.getBATObject(remoteDevice.getSMPObject(smp.getSMPUid()).destinationSMS
										.getAffLogicalMediaId());
							}
						}

						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 50);

						if (bat_dest_bat != null && bat_dest_bat.isMapped()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_DestSMSMapped"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						if (bat_dest_bat != null && bat_dest_bat.getOwnSAS().isLDLVShutdown()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_TargetShutdownCannotSync"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						// the source must not be larger than the target
						if (bat_src_bat.getSize() > bat_dest_bat.getSize()) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_SrcSMSSizeTooLarge"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}

						boolean showPool = false;
						// The flag is true when the target is on a different device. The same test
						// picks which license message is shown.
						boolean canCreate = canCreateSyncVM(parent,remoteDevice, smp.device.uid != remoteDevice.uid);
						if (canCreate) {
							showPool = false;
						} else {
							showPool = true;
						}

						if (showPool) {
							JOptionPane.showMessageDialog(parent, smp.device.uid != remoteDevice.uid ? parent
									.getProperty("message_addPoolFailed_License_Single") : parent
									.getProperty("message_addPoolFailed_License_Expired"), parent
									.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
							return this;
						}
						// Only async pairs need a pool source id and a passing sync-count check.
						// When checkSyncCount fails this method shows no further dialog.
						if(smp.isAsyncVolPair()){
							srcID = VCVMDatabase.getSrcIDInPool();
							if(!checkSyncCount(parent, srcID, smp.device.uid != remoteDevice.uid)){
								return this;
							}
						}
						// Reassigning the broken pair must come before the getDstSMSUid check
						// below, so that a pair recovered here is not rejected.
						if (isSMPwithRemoteMe(parent,smp)) {
							// we should check and re-assign brokensmp to
							// target device first
							checkAndReassignBrokenPair(smp, remoteDevice);
						}
						if (smp.getDstSMSUid() == 0L) {
							parent.getProgressMessage().setVisible(false);
							JOptionPane.showMessageDialog(parent, parent.getProperty("message_brokenPairNotRecovered"), parent
									.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
							return this;
						}
						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 80);

						Tool.printDebugMsg("Device " + smp.device.uid + ", " + new ArrayList(smp.device.dataManager.getEIObjects(32)));

						smp.setOp(6);
						if (isAsync) {

							delAllBasBatForAsync(parent,smp, remoteDevice);

						}

						parent.showProgressMessage(parent.getProperty("message_SyncIsInProgress"), 90);

						smp.setAttribute(dataServiceCode.virtualObjAttribute[9],
								"VolMirror Sync:" + smp.getSMPIdString());

						// A remote device opened for this sync is closed only when it differs from
						// the pair's own device.
						if (remoteDevice != null && smp.device.uid != remoteDevice.uid) {
							try {
								remoteDevice.forceClose();
							} catch (Exception e1) {
								Tool.printDebugMsg("close device failed ", e1);
							}
						}
						parent.volumeCopyMirrorPane.initDetail();
						parent.remoteReplicationPane.initDetail();

						if ((smp).device.getAgent().inband) {
							delSchedules(parent,asyncSchedule);
							parent.scheduleAgentPane.refresh();
						}
					} catch (Exception ex) {
						parent.getProgressMessage().setVisible(false);
						Tool.printDebugMsg("sync smp failed ", ex);
						JOptionPane.showMessageDialog(parent, parent.getProperty("volumeCopyMirrorPane_Msg_StartSyncFailed") + " !", parent
								.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
						return this;
					} finally {
						parent.getProgressMessage().setVisible(false);
					}

					return this;
				}
			}.start();

			parent.getProgressMessage().setVisible(true);
	}

}
