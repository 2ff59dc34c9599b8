/*
 * Keeps one static uid shared across the process; it reads 0 until setSrcIDInPool is first called.
 */
package veltevan.snapshot;

/**
 * What the volume copy/mirror panes know of the pair the user works on: the uid of its source
 * volume, which the pair-count checks of a sync or async take. The pairs pane sets it when a
 * pair is selected.
 */
public class VCVMDatabase {
	static long srcIDInPool;

	public static long getSrcIDInPool() {
		return srcIDInPool;
	}

	public static void setSrcIDInPool(long uid) {
		srcIDInPool = uid;
	}
}
