/*
 * Wraps one pool and answers whether an operation may run on it, as a code where 0 allows it.
 */
package veltevan;

import autoraidclass.dataService.SAS;

/** A pool of the current device (DummyDevice.getSAS, getLv). */
public class DummySAS {
	SAS sas;

	public DummySAS(SAS sas) {
		this.sas = sas;
	}

	public SAS getRealSAS() {
		return sas;
	}

	/** "takeSnapshot": 5 when the pool is offline, else 0 */
	public int getCodeOfCanDoOp(String op) {
		// An online pool, or any other operation name, gives 0.
		return op.equals("takeSnapshot") && !sas.isOnline() ? 5 : 0;
	}
}
