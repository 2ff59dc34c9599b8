/*
 * Stand-in for the connection to the schedule data server. The schedules are kept in the state
 * folder (schedules.ser), where the schedule service (wellano) reads them too.
 */
package ndmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import autoraidclass.Device;
import ndmp.data.Schedule;
import xdr.XdrException;

public class DataServer {
	public static File file() {
		return new File(Device.stateFolder(), "schedules.ser");
	}

	/** The stored schedules, or an empty list when none are stored. */
	public static synchronized ArrayList<Schedule> load() throws XdrException {
		File f = file();
		if (!f.exists())
			return new ArrayList<Schedule>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return (ArrayList<Schedule>) in.readObject();
		} catch (Exception e) {
			throw new XdrException(1, "schedule store unreadable: " + e);
		}
	}

	static void save(ArrayList<Schedule> list) throws XdrException {
		File f = file();
		File tmp = new File(f.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(list);
		} catch (Exception e) {
			throw new XdrException(1, "schedule store not written: " + e);
		}
		tmp.renameTo(f);
	}

	public ArrayList<Schedule> IFT_SCHEDULE_GET() throws XdrException {
		return load();
	}

	/**
	 * Stores each schedule; one with the uid of a stored schedule replaces it, the others get a new
	 * uid. A group has one companion (THEN*): a new one replaces the stored one.
	 */
	public synchronized void IFT_SCHEDULE_ADD(ArrayList<Schedule> schedules) throws XdrException {
		ArrayList<Schedule> list = load();
		long next = 1;
		for (Schedule s : list)
			next = Math.max(next, s.uid + 1);
		for (Schedule s : schedules) {
			if (s.uid == 0)
				s.uid = next++;
			list.removeIf(o -> o.uid == s.uid || o.group == s.group && o.bu_type.startsWith("THEN") && s.bu_type.startsWith("THEN"));
			list.add(s);
		}
		save(list);
	}

	public synchronized void IFT_SCHEDULE_DEL(ArrayList<Schedule> schedules) throws XdrException {
		ArrayList<Schedule> list = load();
		for (Schedule s : schedules)
			list.removeIf(o -> o.uid == s.uid);
		save(list);
	}
}
