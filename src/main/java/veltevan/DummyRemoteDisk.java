/*
 * Wraps one RemoteMediaExtent, which DummyDevice stores under its data service volume id, and
 * hands it back unchanged.
 */
package veltevan;

import autoraidclass.data.RemoteMediaExtent;

/** A volume of another device assigned to the current one (DummyDevice.REMOTEDISKs). */
public class DummyRemoteDisk {
	RemoteMediaExtent me;

	public DummyRemoteDisk(RemoteMediaExtent me) {
		this.me = me;
	}

	public RemoteMediaExtent getRealRemoteMediaExtent() {
		return me;
	}
}
