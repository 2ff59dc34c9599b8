/*
 * A window that ends the program when closed and keeps the device argument strings given to it,
 * which MainFrame reads to pick its device.
 */
package veltevan;

import javax.swing.JFrame;

/** The client's top-level window: holds the MainFrame, owns the dialogs and keeps the device arguments. */
public class Desk extends JFrame {
	String[] argAll;

	public Desk(String[] argAll) {
		this.argAll = argAll;
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	/** the device arguments "agentIP/name/uid", the first one the current device */
	public String[] getArgAll() {
		return argAll;
	}
}
