/*
 * Base of the stand-in data-service objects (SAS, BAS, BAT, SMS, SMP, SASMediaExtent,
 * MediaExtentId): an object of the stand-in device's model, known by its uid, with its
 * attributes. The device that read it is set after each read of the model.
 */
package autoraidclass.dataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;

public abstract class DSObject implements Serializable {
	public transient Device device;
	public long uid;
	public HashMap<String, String> attrs = new HashMap<String, String>();

	/** the attribute's value, or "" when it is not set */
	public String attr(String key) {
		String v = attrs.get(key);
		return v == null ? "" : v;
	}

	public void setAttribute(String key, String value) throws AgentException, EIException {
		device.setObjectAttribute(this, key, value);
	}

	/** the items of the list that pass the test */
	public static <T> ArrayList<T> select(ArrayList<T> list, Predicate<? super T> test) {
		ArrayList<T> l = new ArrayList<T>(list);
		l.removeIf(test.negate());
		return l;
	}

	public static String idString(long uid) {
		return Long.toHexString(uid).toUpperCase();
	}

	public String toString() {
		return getClass().getSimpleName() + ":" + idString(uid);
	}
}
