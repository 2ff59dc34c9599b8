/*
 * Wraps one BAS and answers whether an operation may run on it, as a code where 0 allows it.
 */
package veltevan;

import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;

/** A set of the current device (DummyDevice.getBAS). */
public class DummyBAS {
	BAS bas;

	public DummyBAS(BAS bas) {
		this.bas = bas;
	}

	public BAS getRealBAS() {
		return bas;
	}

	/** "takeSnapshot": 8 while a rollback runs onto the set's volume, else 0 */
	public int getCodeOfCanDoOp(String op) {
		BAT vv = bas.getOwnVirtualVolume();
		// With no own virtual volume, or for any other operation name, the code is 0.
		return op.equals("takeSnapshot") && vv != null && vv.vvRollbackInProgress() ? 8 : 0;
	}
}
