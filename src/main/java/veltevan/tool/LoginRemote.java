/*
 * Connects to one device through the given agent address and records it in deviceMgrList, keyed by
 * its uid as text, only when the device answers.
 */
package veltevan.tool;

import java.util.HashMap;
import java.util.Map;

import autoraidclass.Device;
import veltevan.MainFrame;

/** A login to another subsystem through its agent: the devices reached, by uid string (none when the device at the address doesn't answer to the uid). */
public class LoginRemote {
	public Map deviceMgrList = new HashMap();

	public LoginRemote(MainFrame frame, String agentIp, int deviceUid, String discoveryInfo, boolean silent) {
		Device dev = new Device(agentIp, 58632, deviceUid, deviceUid, (byte) 8, false, true);
		dev.initObjInterfaceIdentifierCode();
		// A positive interface id code after initObjInterfaceIdentifierCode counts as an answer;
		// otherwise the map stays empty.
		if (dev.objInterfaceIdCode > 0)
			deviceMgrList.put(String.valueOf(dev.uid), dev);
	}
}
