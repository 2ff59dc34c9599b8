/*
 * Coordinates a modal progress dialog between a worker thread and the event thread. setProgress
 * marks a message as pending and queues a show on the event thread. A hide from any thread counts
 * itself under the lock and wakes waiters. A show called from another thread never shows the
 * window: it blocks until the next hide. The pending flag and the hide count let the event-thread
 * show drop itself when a hide has already come.
 */
package veltevan;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The progress window of MainFrame.showProgressMessage: a message and a percent bar. It is modal:
 * a caller that shows it after starting a worker waits until the worker hides it. Once the worker
 * has hidden it, showing it again waits for the next progress message.
 */
public class ProgressWindow extends JDialog {
	JLabel label = new JLabel(" ");
	JProgressBar bar = new JProgressBar(0, 100);
	/** a progress message came and no hide since */
	volatile boolean pending;
	/** the hides so far, under lock: a show from another thread than the event thread waits for the next one */
	int hides;
	/**
	 * Guards hides and is the monitor that waiting shows sleep on and hides notify.
	 */
	final Object lock = new Object();

	public ProgressWindow(MainFrame frame) {
		// Modal and owned by the desk, so while it shows the user cannot act on the main window.
		super(frame.desk, true);
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.setBackground(MainFrame.secondBackground);
		p.add(label, BorderLayout.NORTH);
		p.add(bar, BorderLayout.CENTER);
		bar.setStringPainted(true);
		label.setPreferredSize(new Dimension(360, 20));
		getContentPane().add(p);
		pack();
		setLocationRelativeTo(frame.desk);
	}

	/** sets the message (a null message keeps the text) and the percent, and shows the window without waiting */
	public void setProgress(String msg, int percent) {
		// The text and value are set on the calling thread before the show is queued.
		if (msg != null)
			label.setText(msg);
		bar.setValue(percent);
		// Set before the show is queued, so the queued show sees it unless a hide clears it first;
		// in that case the window stays hidden.
		pending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
			}
		});
	}

	/**
	 * The window shows and hides on the event thread only: a modal show from another thread could
	 * miss a hide that comes between the show and its wait, and wait for ever.
	 */
	public void setVisible(boolean b) {
		// The counting runs on the caller's thread, before the Swing hide is queued, so a thread
		// already waiting is released at once.
		if (!b)
			synchronized (lock) {
				pending = false;
				hides++;
				lock.notifyAll();
			}
		if (!SwingUtilities.isEventDispatchThread()) {
			if (!b)
				SwingUtilities.invokeLater(() -> super.setVisible(false));
			else
				synchronized (lock) {
					// Waits until the hide count moves past the value read on entry, or pending
					// turns false. For example, with hides at 2 and pending true, it sleeps until
					// a hide makes hides 3. When nothing is pending on entry, it returns at once.
					for (int h = hides; pending && h == hides;)
						try {
							lock.wait();
						} catch (InterruptedException e) {
							// The interrupt flag is set again, and the call gives up waiting.
							Thread.currentThread().interrupt();
							return;
						}
				}
		} else if (!b || pending && !isVisible())
			super.setVisible(b);
	}
}
