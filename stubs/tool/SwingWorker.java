/*
 * Stand-in for the vendor's background worker (tool.SwingWorker): construct() runs on a thread of
 * its own once start() is called.
 */
package tool;

public abstract class SwingWorker {
	public abstract Object construct();

	public void start() {
		new Thread(this::construct, "SwingWorker").start();
	}
}
