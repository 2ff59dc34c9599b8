/*
 * Wraps one pair end and reads the host LUN maps of the volume it belongs to.
 */
package veltevan;

import java.util.ArrayList;

import autoraidclass.dataService.SMS;

/** A pair end of the current device (DummyDevice.SMSs). */
public class DummySMS {
	SMS sms;

	public DummySMS(SMS sms) {
		this.sms = sms;
	}

	public SMS getRealSMS() {
		return sms;
	}

	/** the host LUN maps of the end's volume */
	public ArrayList getLunMap() {
		// The lookup goes through the end's own device, using the end's affiliated logical media
		// id.
		return sms.device.getLunMaps(sms.getAffLogicalMediaId());
	}
}
