/*
 * Stand-in for the device client library's agent connection (autoraidclass.Agent): the
 * management agent of the stand-in device at an IP. Nothing is sent over a network.
 */
package autoraidclass;

import java.io.IOException;

import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;

public class Agent {
	public String ip;
	/** the agent runs on the host, so it can flush and lock the host's volumes */
	public boolean inband = true;
	int port;

	public Agent(String ip, int port, byte type, boolean secure) {
		this.ip = ip;
		this.port = port;
	}

	public Agent(String ip, int port, byte type, boolean secure, Object options, boolean dataService) {
		this(ip, port, type, secure);
	}

	public void setIOTimeout(int seconds) {
	}

	public void login() throws IOException, AgentException {
	}

	public void close() {
	}

	/** records on the device at this agent's IP which async sets and images the pair now uses */
	public void syncSMP(int reserved, long smpUid, long srcBas, long srcBat, long dstBas, long dstBat, int deviceUid)
			throws AgentException, EIException {
		Device d = new Device(ip, port, deviceUid, deviceUid, (byte) 8, false, true);
		SMP smp = d.getSMPObject(smpUid);
		if (smp == null)
			return;
		smp.setAttribute(dataServiceCode.virtualObjAttribute[11], Long.toHexString(srcBas).toUpperCase());
		smp.setAttribute(dataServiceCode.virtualObjAttribute[18], Long.toHexString(srcBat).toUpperCase());
		smp.setAttribute(dataServiceCode.virtualObjAttribute[15], Long.toHexString(dstBas).toUpperCase());
		smp.setAttribute(dataServiceCode.virtualObjAttribute[19], Long.toHexString(dstBat).toUpperCase());
	}
}
