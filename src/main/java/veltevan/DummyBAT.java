/*
 * Wraps one BAT with its device, so the BAT's set can be looked up by its set uid.
 */
package veltevan;

import autoraidclass.dataService.BAT;

/** A volume or image of the current device (DummyDevice.getBAT). */
public class DummyBAT {
	DummyDevice dev;
	BAT bat;

	public DummyBAT(DummyDevice dev, BAT bat) {
		this.dev = dev;
		this.bat = bat;
	}

	public DummyBAS getOwnBAS() {
		// Null when the device holds no set wrapper under that uid.
		return dev.getBAS(bat.getBASUid());
	}
}
