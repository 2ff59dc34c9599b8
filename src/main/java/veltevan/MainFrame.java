/*
 * Builds the client's UI for the first device argument. main runs on the event thread and creates
 * the desk and this panel; the constructor builds the device model, the progress window and five
 * panes, puts the panes in tabs and titles the desk. Strings and settings are loaded once per
 * class from UTF-8 properties resources and shared by every frame. Panes and dialogs reach the
 * device, strings, images, progress window and the assign-volume dialog through this frame.
 */
package veltevan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import tool.Tool;
import veltevan.dialog.AssignVolumeDialog;
import veltevan.message.JOptionPanel;
import veltevan.snapshot.HostLunPanel;
import veltevan.snapshot.ScheduleAgentPane;
import veltevan.snapshot.VLvPartitionPane;
import veltevan.snapshot.VolumeCopyMirrorPane;

/**
 * The client's main panel, in the desk window: the panes of the current device in tabs, with the
 * client's strings, settings, images, colours and progress window.
 */
public class MainFrame extends JPanel {
	/**
	 * These three colours are static, so every frame shares them; ProgressWindow and the dialogs
	 * read them without an instance.
	 */
	public static Color buttonColor = new Color(221, 227, 236);
	public static Color mainBackground = new Color(236, 240, 245);
	public static Color secondBackground = new Color(248, 249, 251);
	public Color mainForeground = Color.black;
	public Color tableRowBackground = Color.white;
	public Color tableRowForeground = Color.black;
	public Color tableHeaderBackground = new Color(205, 214, 228);
	public Color tableHeaderForeground = Color.black;
	public Color selectedBackground = new Color(51, 102, 170);
	public Color selectedForeground = Color.white;

	/**
	 * Loaded when the class loads; a missing or unreadable resource leaves an empty Properties, so
	 * every getProperty call returns its key.
	 */
	static Properties strings = load("/veltevan/strings.properties");
	static Properties sets = load("/veltevan/settings.properties");

	public Desk desk;
	public JOptionPanel msg;
	public boolean toStoreNVRAM;
	public ScheduleAgentPane scheduleAgentPane;
	public VLvPartitionPane partitionPane;
	public VolumeCopyMirrorPane volumeCopyMirrorPane;
	public VolumeCopyMirrorPane remoteReplicationPane;
	public HostLunPanel hostlunpanel;
	DummyDevice currentDevice;
	ProgressWindow progressWindow;
	AssignVolumeDialog assignVolumeDialog;

	public MainFrame(Desk desk) {
		super(new BorderLayout());
		this.desk = desk;
		msg = new JOptionPanel(this);
		String[] arg = desk.getArgAll()[0].split("[/]");
		// The device model is built before the progress window and panes, which are all given this
		// frame.
		currentDevice = new DummyDevice(this, arg[0], Integer.parseInt(arg[2]));
		progressWindow = new ProgressWindow(this);
		// The same pane class fills two tabs, built once with false and once with true.
		volumeCopyMirrorPane = new VolumeCopyMirrorPane(this, false);
		remoteReplicationPane = new VolumeCopyMirrorPane(this, true);
		scheduleAgentPane = new ScheduleAgentPane(this);
		partitionPane = new VLvPartitionPane(this);
		hostlunpanel = new HostLunPanel(this);
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(getProperty("MainFrame_tab_schedule"), scheduleAgentPane);
		tabs.add(getProperty("MainFrame_tab_partition"), partitionPane);
		tabs.add(getProperty("MainFrame_tab_volumeCopyMirror"), volumeCopyMirrorPane);
		tabs.add(getProperty("MainFrame_tab_remoteReplication"), remoteReplicationPane);
		tabs.add(getProperty("MainFrame_tab_hostLun"), hostlunpanel);
		add(tabs);
		desk.setTitle(getProperty("MainFrame_title") + " - " + arg[1] + " (" + arg[0] + ")");
	}

	/** Opens the desk window with the MainFrame of the first device argument "agentIP/name/uid". */
	public static void main(String[] args) {
		// With no arguments the client opens device uid 1 named "dev" at localhost.
		final String[] argAll = args.length == 0 ? new String[] { "localhost/dev/1" } : args;
		// The window is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Desk desk = new Desk(argAll);
				desk.getContentPane().add(new MainFrame(desk));
				desk.setSize(1100, 760);
				desk.setLocationRelativeTo(null);
				desk.setVisible(true);
			}
		});
	}

	static Properties load(String name) {
		Properties p = new Properties();
		try {
			// A missing resource yields a null stream, which makes the reader throw; the catch
			// logs it and an empty Properties is returned.
			p.load(new InputStreamReader(MainFrame.class.getResourceAsStream(name), "UTF-8"));
		} catch (Exception e) {
			Tool.printDebugMsg(name, e);
		}
		return p;
	}

	/** the UI string of the key, or the key when there is none */
	public String getProperty(String key) {
		return strings.getProperty(key, key);
	}

	public String getSets(String key) {
		// Unlike getProperty, this gives null for an absent key.
		return sets.getProperty(key);
	}

	public ImageIcon getImageIcon(String key) {
		// The key names a PNG file in the images folder of the package resources.
		return new ImageIcon(MainFrame.class.getResource("/veltevan/images/" + key + ".png"));
	}

	public DummyDevice getCurrentDevice() {
		return currentDevice;
	}

	/** shows the progress window with the message (null keeps the text) and percent */
	public void showProgressMessage(String msg, int percent) {
		progressWindow.setProgress(msg, percent);
	}

	public ProgressWindow getProgressMessage() {
		return progressWindow;
	}

	public AssignVolumeDialog getAssignVolumeDialog() {
		// Built on the first call and reused on every later call.
		if (assignVolumeDialog == null)
			assignVolumeDialog = new AssignVolumeDialog(this);
		return assignVolumeDialog;
	}

	/** records the operation on an object; the client has no event server to send it to */
	public void notifyOperation(long a, long b, long deviceUid, long op, long objType, long objUid, long c, long d) {
		Tool.printDebugMsg("operation " + op + " on object type " + objType + " uid " + objUid + " of device " + deviceUid);
	}

	/** a dotted IPv4 address */
	public static boolean isValidIp(String ip) {
		return ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	}
}
