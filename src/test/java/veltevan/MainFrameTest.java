/*
 * Starts the client on the device localhost and checks the texts its Swing components show. First
 * it checks the logical drives and the current month. It then builds a mirror pair, stores a
 * schedule for it and reloads the panes on the event thread, and checks that the pair, its volume
 * and the schedule's name are shown. The last check fails on any shown text that still looks like
 * a property key.
 */
package veltevan;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;

/** The client starts as main starts it and its panes show the stand-in device's objects (issue 3). */
public class MainFrameTest {
	@Test
	public void panesShowTheDevice() throws Exception {
		final MainFrame mf = client("localhost/dev/1");
		assertTrue(mf.desk.getTitle().contains("dev"));
		List<String> t = texts(mf.partitionPane);
		for (String ld : new String[] { "2A3B4C01", "2A3B4C02", "2A3B4C03", "2A3B4C04" })
			assertTrue(ld + " in " + t, t.toString().contains("LD " + ld));
		// The schedule pane must show today's month and year, formatted by "MMMM yyyy" in the
		// default locale.
		assertTrue(texts(mf.scheduleAgentPane).contains(new SimpleDateFormat("MMMM yyyy").format(new Date())));

		Device d = mf.getCurrentDevice().realDevice;
		SAS pool = pool(d, 0x2A3B4C03, 204800);
		BAT src = volume(d, pool, 1024, "data"), dst = volume(d, pool, 1024, "copy");
		SMP smp = synced(pair(mf, src, dst), SMP.MODE_MIRROR, false);
		Schedule s = new Schedule(new ArrayList(Arrays.asList(new Rule("Nightly sync", 0, 2, 0, 0, 0, System.currentTimeMillis()))),
				"", "", "", "STARTSYNC", null, null, new AuthData("1", smp.srcSms + "+" + smp.uid), false);
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(s)));
		// The panes are reloaded on the event thread because the device changes were made directly
		// on Device objects, which the panes read only when reloaded.
		SwingUtilities.invokeAndWait(() -> {
			mf.partitionPane.initValue();
			mf.volumeCopyMirrorPane.initValue();
			mf.scheduleAgentPane.refresh();
		});
		assertTrue(texts(mf.partitionPane).toString().contains("data (" + src.getBATIdString() + ")"));
		t = texts(mf.volumeCopyMirrorPane);
		assertTrue(t.toString(), t.contains("Pair data") && t.contains(mf.getProperty("volumeCopyMirrorPane_table_Volume_Mirror")));
		assertTrue(texts(mf.scheduleAgentPane).contains("Nightly sync"));
		// The pattern matches any word with an underscore between letters, such as
		// volumeCopyMirrorPane_but_Split, which is the shape of a property key shown unresolved.
		// (?s) lets the match cross line breaks.
		for (String text : texts(mf.desk.getContentPane()))
			assertFalse("raw key " + text, text.matches("(?s).*\\b[A-Za-z]+_[A-Za-z_]+\\b.*"));
	}

	/** the texts that the component and its children show: labels, buttons, tabs, table headers and cells, tree rows */
	static List<String> texts(Component c) throws Exception {
		final List<String> l = new ArrayList<String>();
		// Collection runs on the event thread and this call waits for it, so the list is complete
		// when it is returned.
		SwingUtilities.invokeAndWait(() -> collect(c, l));
		return l;
	}

	static void collect(Component c, List<String> l) {
		if (c instanceof JLabel)
			l.add(((JLabel) c).getText());
		if (c instanceof AbstractButton)
			l.add(((AbstractButton) c).getText());
		if (c instanceof JTabbedPane)
			for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++)
				l.add(((JTabbedPane) c).getTitleAt(i));
		if (c instanceof JTable) {
			JTable t = (JTable) c;
			// getColumnName and getValueAt use view columns, so a column removed from the view,
			// like the pair table's DummySMP column, is never read. Each column adds its header
			// and then every row's cell through String.valueOf, so empty cells appear as "null".
			for (int col = 0; col < t.getColumnCount(); col++) {
				l.add(t.getColumnName(col));
				for (int row = 0; row < t.getRowCount(); row++)
					l.add(String.valueOf(t.getValueAt(row, col)));
			}
		}
		if (c instanceof JTree)
			for (int i = 0; i < ((JTree) c).getRowCount(); i++)
				l.add(((JTree) c).convertValueToText(((JTree) c).getPathForRow(i).getLastPathComponent(), false, false, true, i, false));
		// Recursion reaches every nested component, so tables inside scroll panes and the contents
		// of tabs are included.
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, l);
	}
}
