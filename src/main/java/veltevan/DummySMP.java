/*
 * Wraps one volume pair and hands the SMP back unchanged.
 */
package veltevan;

import autoraidclass.dataService.SMP;

/** A volume pair of the current device (DummyDevice.SMPs). */
public class DummySMP {
	SMP smp;

	public DummySMP(SMP smp) {
		this.smp = smp;
	}

	public SMP getRealSMP() {
		return smp;
	}
}
