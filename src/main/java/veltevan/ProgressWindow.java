package veltevan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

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

	public ProgressWindow(MainFrame frame) {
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
		// a hide that came while another thread was showing the window hides it once it shows
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (!pending)
					ProgressWindow.super.setVisible(false);
			}
		});
	}

	/** sets the message (a null message keeps the text) and the percent, and shows the window without waiting */
	public void setProgress(String msg, int percent) {
		if (msg != null)
			label.setText(msg);
		bar.setValue(percent);
		pending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
			}
		});
	}

	public void setVisible(boolean b) {
		if (!b)
			pending = false;
		if (!b || pending && !isVisible())
			super.setVisible(b);
	}
}
