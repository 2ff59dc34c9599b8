/*
 * Builds the client's model of one device from its agent address and uid. The constructor creates
 * the device object and the async-pair table, fills each wrapper map, then reads the schedules.
 * Each wrapper map is keyed by the wrapped object's uid or id and is cleared and refilled by its
 * own init method, so a caller re-runs that method after the device's objects change. Lookups
 * return null for an unknown uid. The frame supplies the UI strings used as table column names.
 */
package veltevan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import autoraidclass.Device;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import ndmp.DataServer;
import ndmp.data.Schedule;
import tool.Tool;
import veltevan.tool.ToolLib;
import xdr.XdrException;

/**
 * The current device as the client holds it: the device, its schedules on the data server, and
 * wrappers of its objects by uid, rebuilt from the device model by the initDummy* methods.
 */
public class DummyDevice {
	public Device realDevice;
	/**
	 * Schedules are read from this data server and filtered down to this device in
	 * updateSchedules.
	 */
	public DataServer dataServer = new DataServer();
	/**
	 * Replaced as a whole by updateSchedules; it stays an empty list when the first read fails.
	 */
	public Collection schedules = new ArrayList();
	public Map SMPs = new LinkedHashMap();
	public Map SMSs = new LinkedHashMap();
	public Map REMOTEDISKs = new LinkedHashMap();
	/** physical drives: the stand-in device has none */
	public Map drives = new LinkedHashMap();
	/**
	 * These maps keep insertion order, so wrappers are listed in the order the device model
	 * returns its objects.
	 */
	Map SASs = new LinkedHashMap();
	Map BASs = new LinkedHashMap();
	Map BATs = new LinkedHashMap();
	Map LDs = new LinkedHashMap();
	/** the async pairs: column 0 the DummySMP, 3 its id */
	public DefaultTableModel tabmodVolMirror;
	MainFrame frame;

	public DummyDevice(MainFrame frame, String ip, int uid) {
		// The frame must be set before initDummySMP runs, which passes it to ToolLib.isRollBack;
		// the table built next reads its column names from it.
		this.frame = frame;
		realDevice = new Device(ip, 58632, uid, uid, (byte) 8, false, true);
		// Column 0 has an empty header because it holds the DummySMP object itself rather than
		// text.
		tabmodVolMirror = new DefaultTableModel(new Object[] { "", frame.getProperty("volumeCopyMirrorPane_col_Name"),
				frame.getProperty("volumeCopyMirrorPane_table_SMS_Id"), frame.getProperty("volumeCopyMirrorPane_table_SMP_Id") }, 0);
		// The table must exist before initDummySMP, which clears it and adds rows to it.
		initDummySAS();
		initDummyBAS();
		initDummyBAT();
		initDummySMS();
		initDummySMP();
		// Each logical drive object the data manager returns is wrapped under its id; DummyLD
		// reads the drive afresh on each use.
		for (Object o : realDevice.dataManager.getEIObjects(12))
			LDs.put(((LogicalDrive) o).getId(), new DummyLD(this, ((LogicalDrive) o).getId()));
		// A failed schedule read is only logged, so the device still opens with no schedules.
		try {
			updateSchedules();
		} catch (XdrException e) {
			Tool.printDebugMsg(e);
		}
	}

	/** reads the schedules of this device from the data server */
	public void updateSchedules() throws XdrException {
		String uid = String.valueOf(realDevice.uid);
		ArrayList l = new ArrayList();
		for (Schedule s : dataServer.IFT_SCHEDULE_GET())
			if (s.targetAuth != null && (s.targetAuth.id.equals(uid) || s.targetAuth.id.endsWith("/" + uid)))
				l.add(s);
		// The list is assigned only after the whole read succeeds, so an XdrException leaves the
		// earlier list in place.
		schedules = l;
	}

	/** the pools, and the remote extents they may be made of */
	public void initDummySAS() {
		// Clearing first drops wrappers of pools removed from the device since the last call.
		SASs.clear();
		for (SAS s : realDevice.all(SAS.class))
			SASs.put(s.uid, new DummySAS(s));
		REMOTEDISKs.clear();
		for (RemoteMediaExtent r : realDevice.remoteMediaExtents())
			REMOTEDISKs.put(r.getDataServiceVolumeID(), new DummyRemoteDisk(r));
	}

	public void initDummyBAS() {
		BASs.clear();
		for (BAS b : realDevice.all(BAS.class))
			BASs.put(b.uid, new DummyBAS(b));
	}

	public void initDummyBAT() {
		BATs.clear();
		for (BAT b : realDevice.all(BAT.class))
			BATs.put(b.uid, new DummyBAT(this, b));
	}

	public void initDummySMS() {
		SMSs.clear();
		for (SMS s : realDevice.all(SMS.class))
			SMSs.put(s.uid, new DummySMS(s));
	}

	/** the pairs, and in tabmodVolMirror the async pairs with both ends, rollbacks left out, as RuleDialogVM lists them */
	public void initDummySMP() {
		SMPs.clear();
		// Rows are cleared together with the map, so the table never keeps pairs that the map no
		// longer holds.
		tabmodVolMirror.setRowCount(0);
		for (SMP p : realDevice.all(SMP.class)) {
			DummySMP d = new DummySMP(p);
			SMPs.put(p.uid, d);
			// Only async volume pairs that are not rollbacks and whose source and destination end
			// uids are both non-zero go into the table; every pair goes into the map.
			if (p.isAsyncVolPair() && !ToolLib.isRollBack(frame, p) && p.getSrcSMSUid() != 0 && p.getDstSMSUid() != 0)
				tabmodVolMirror.addRow(new Object[] { d, p.getName(), p.getSrcSMSIdString(), p.getSMPIdString() });
		}
	}

	public DummySMP getSMP(long smpUid) {
		return (DummySMP) SMPs.get(smpUid);
	}

	public DummyBAT getBAT(long mediaId) {
		return (DummyBAT) BATs.get(mediaId);
	}

	public DummyBAS getBAS(long basUid) {
		return (DummyBAS) BASs.get(basUid);
	}

	public DummySAS getSAS(long sasUid) {
		return (DummySAS) SASs.get(sasUid);
	}

	public DummyLD getLd(int ldId) {
		return (DummyLD) LDs.get(ldId);
	}

	/** the pool that is the virtual logical volume with this id, or null */
	public DummySAS getLv(int id) {
		// A linear scan that returns the first pool whose virtual logical volume id, cast to int,
		// equals the id.
		for (Object o : SASs.values())
			if ((int) ((DummySAS) o).getRealSAS().getVLvId() == id)
				return (DummySAS) o;
		return null;
	}

	public boolean hasIscsiChl() {
		return realDevice.isISCSI();
	}

	public int getProductLevel() {
		return realDevice.getSnapshotProductLevel();
	}

	/** the column names of a pair table: key, name, id, created, synced, progress, status, split, sync started, type */
	public Vector getColSMP() {
		Vector v = new Vector();
		// A key missing from the strings file shows as the key itself, because getProperty falls
		// back to it.
		for (String k : new String[] { "volumeCopyMirrorPane_col_Key", "volumeCopyMirrorPane_col_Name",
				"volumeCopyMirrorPane_table_SMP_Id", "volumeCopyMirrorPane_col_CreateTime",
				"volumeCopyMirrorPane_col_SyncCompleteTime", "volumeCopyMirrorPane_col_Progress", "volMirrorPane_table_Status",
				"volumeCopyMirrorPane_col_SplitTime", "volumeCopyMirrorPane_col_SyncCommenceTime", "volumeCopyMirrorPane_col_Type" })
			v.add(frame.getProperty(k));
		return v;
	}
}
