/*
 * Tests the host LUN panel of a client connected to one device, with one pool built in start and
 * shared by both tests. mapOnEachChannelPair maps volumes and checks both the device's LUN maps
 * and the rows the panel shows. refusalsChangeNothing queues OK answers first, then checks that
 * refused maps add nothing and raise their messages in order.
 */
package veltevan.snapshot;

import static org.junit.Assert.*;
import static veltevan.DeviceState.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import veltevan.MainFrame;
import veltevan.TestClient;

/** Mapping a volume to host LUNs from the host LUN panel (issue 8). */
public class HostLunTest {
	static MainFrame mf;
	static Device d;
	static SAS pool;

	@BeforeClass
	public static void start() throws Exception {
		mf = client("127.0.3.1/lun/1");
		d = mf.getCurrentDevice().realDevice;
		pool = pool(d, 0x2A3B4C01, 102400);
	}

	@Test
	public void mapOnEachChannelPair() throws Exception {
		BAT vv = volume(d, pool, 1024, "m");
		mf.hostlunpanel.map(vv);
		assertEquals(3, d.getLunMaps(vv.uid).size());
		// initValue reloads the panel's volume list, so the loop finds the new volume by uid,
		// since volumes of other tests may be listed before it.
		mf.hostlunpanel.initValue();
		for (int i = 0; i < mf.hostlunpanel.volumes.getItemCount(); i++)
			if (((BAT) mf.hostlunpanel.volumes.getItemAt(i)).uid == vv.uid)
				mf.hostlunpanel.volumes.setSelectedIndex(i);
		assertEquals(3, mf.hostlunpanel.maps.getRowCount());
		BAT other = volume(d, pool, 1024, "n");
		mf.hostlunpanel.map(other);
		// A second volume mapped while the first's three maps exist is expected to get SCSI id 1
		// on its first map.
		assertEquals(1, d.getLunMaps(other.uid).get(0).scsiId);
	}

	@Test
	public void refusalsChangeNothing() throws Exception {
		SMP p = synced(pair(mf, volume(d, pool, 1024, "s"), volume(d, pool, 1024, "t")), SMP.MODE_MIRROR, false);
		List<String> msgs = TestClient.answer(JOptionPane.OK_OPTION);
		// The target end of an unsplit mirror pair is refused: no map is added and
		// message_not_split is the first message.
		mf.hostlunpanel.map(d.getBATObject(p.getDestSMS().mediaUid));
		assertTrue(d.getLunMaps(p.getDestSMS().mediaUid).isEmpty());
		// With no volume selected, the Map button yields message_selectAPartition as the second
		// message.
		mf.hostlunpanel.volumes.setSelectedItem(null);
		click(button(mf.hostlunpanel, mf.getProperty("hostLunPanel_but_Map")));
		assertEquals(Arrays.asList(mf.getProperty("message_not_split"), mf.getProperty("message_selectAPartition")), msgs);
	}
}
