/*
 * Starts the client through MainFrame.main and answers its option panes for tests. start notes the
 * frames already open and launches the client. It then polls every 100 ms for up to 30 seconds for
 * a new, showing Desk, and uses find to search that frame's content pane depth-first for the
 * MainFrame. answer installs one global AWT window listener, kept in answerer, which records each
 * option pane's message and sets the pane's value 200 ms later. stop removes that listener, and
 * answer always calls stop first, so only one listener answers at a time.
 */
package veltevan;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: starts the client the way MainFrame.main does, and answers its option panes.
 * The caller sets the system property veltevan.state to a temporary folder first.
 */
public class TestClient {
	/**
	 * The one installed listener, or null when none is answering; answer and stop share it across
	 * every test in the JVM.
	 */
	static AWTEventListener answerer;

	/** Starts the client (default device localhost/dev/1) and returns its MainFrame once the window shows. */
	public static MainFrame start(String... args) throws Exception {
		// Frames open before the launch are left out, so a Desk from an earlier start in the same
		// JVM is never returned.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		MainFrame.main(args.length == 0 ? new String[] { "localhost/dev/1" } : args);
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if (f instanceof Desk && !before.contains(f) && f.isShowing()) {
					// The empty task waits for the work already queued on the event thread, so the
					// frame's setup has run before its tree is searched.
					SwingUtilities.invokeAndWait(() -> {});
					return (MainFrame) find(((Desk) f).getContentPane(), MainFrame.class);
				}
		throw new AssertionError("the client's window did not show");
	}

	/** The first component of the class in the container's tree, or null. */
	public static Component find(Container c, Class<?> type) {
		// The search is depth-first in component order, so a match inside an earlier child's
		// subtree wins over a later sibling.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			Component r = k instanceof Container ? find((Container) k, type) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	/** The showing window of the class, or null. */
	public static <T extends Window> T showing(Class<T> c) {
		for (Window w : Window.getWindows())
			if (c.isInstance(w) && w.isShowing())
				return c.cast(w);
		return null;
	}

	/**
	 * From now on answers every option pane that shows with the option (the input value of an
	 * input pane) and closes it; returns the list that collects their messages.
	 */
	public static List<String> answer(final Object option) {
		stop();
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		answerer = new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				// Only WINDOW_OPENED events from dialogs are handled; frames and other window
				// events pass through unanswered.
				if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof JDialog))
					return;
				final JOptionPane p = (JOptionPane) find(((JDialog) e.getSource()).getContentPane(), JOptionPane.class);
				if (p == null)
					return;
				// The message is recorded as soon as the pane opens, before the delayed answer, so
				// a caller that counts messages sees each pane when it shows.
				messages.add(String.valueOf(p.getMessage()));
				// a pane shown off the event thread must not close before its dialog waits for it
				Timer t = new Timer(200, a -> {
					// An input pane needs both the input value and OK_OPTION; any other pane takes
					// the option itself as its value, for example YES_OPTION.
					if (p.getWantsInput()) {
						p.setInputValue(option);
						p.setValue(JOptionPane.OK_OPTION);
					} else
						p.setValue(option);
				});
				// The timer fires once, so each pane is answered exactly one time.
				t.setRepeats(false);
				t.start();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(answerer, AWTEvent.WINDOW_EVENT_MASK);
		return messages;
	}

	/** Stops answering option panes. */
	public static void stop() {
		if (answerer != null)
			Toolkit.getDefaultToolkit().removeAWTEventListener(answerer);
		answerer = null;
	}
}
