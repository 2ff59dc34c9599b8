/*
 * Wraps a logical drive of the device by its id and forwards partition split and merge to the
 * device model. getRealLD asks the device for the LogicalDrive on every call, so no copy is kept
 * here.
 */
package veltevan;

import autoraidclass.EIException;
import autoraidclass.data.LogicalDrive;

/** A logical drive of the current device (DummyDevice.getLd), read from the device on each use. */
public class DummyLD {
	DummyDevice dev;
	int id;

	public DummyLD(DummyDevice dev, int id) {
		this.dev = dev;
		this.id = id;
	}

	public LogicalDrive getRealLD() {
		return dev.realDevice.getLDObject(id);
	}

	/**
	 * The drive id is added to the partition index and size; an EIException from the device
	 * reaches the caller unchanged.
	 */
	public void splitPartition(int partIdx, long size) throws EIException {
		dev.realDevice.splitPartition(id, partIdx, size);
	}

	public void mergePartition(int partIdx) throws EIException {
		dev.realDevice.mergePartition(id, partIdx);
	}

	public void mapping(boolean b) {
		update();
	}

	/**
	 * Passes the device's current LogicalDrive object back to the device so it refreshes that
	 * drive's data.
	 */
	public void update() {
		dev.realDevice.updateLogicalDriveData(getRealLD());
	}
}
