/*
 * Gives each test its own world: a new state folder in the veltevan.state property, which
 * Device.stateFolder reads on every call, a root logger that writes only into log, a Server, and a
 * Device at localhost with one pool. The helpers make volumes, sets and pairs in that pool, store
 * schedules through DataServer, run one stored schedule's job at once, and read objects back from
 * the device model.
 */
package wellano;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import autoraidclass.Device;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.DSObject;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.SMS;
import ndmp.DataServer;
import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/** A Server with a stand-in device with a pool, in a new state folder; log collects the service's log. */
class Fixture {
	StringWriter log = new StringWriter();
	Server server;
	Device dev;
	SAS sas;
	/**
	 * The next LUN for volume(); each volume gets its own, since the device refuses a map whose
	 * channel, id and lun are already taken.
	 */
	int luns;

	Fixture() throws Exception {
		System.setProperty("veltevan.state", Files.createTempDirectory("wellano").toString());
		// With the earlier appenders dropped, log holds only what was logged since this fixture
		// began.
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		server = new Server();
		dev = new Device("localhost", 58632, 1, 1, (byte) 8, false, true);
		sas = dev.createAndGetSAS(0, 0, 0x2A3B4C01, 0, 0, 102400, 0, 0, "pool");
	}

	static Rule rule(int type, int period, int every) {
		return new Rule("r" + type, type, period, every, 0, 0, 0);
	}

	/** a 1 GB volume mapped to the host */
	BAT volume() throws Exception {
		BAT vol = dev.createAndGetBAT(dev.createAndGetBAS(sas.uid, 0, 0, 0, 32).uid, 0, 1024, "v");
		dev.addSnapshotLunFilter(0, 0, luns++, 0, 0, vol.uid, "", "", "", 0);
		return vol;
	}

	BAS set(BAT vol) throws Exception {
		// Passes the volume uid as its low and high 32 bits, which createAndGetBAS joins again, so
		// the new set serves that volume.
		return dev.createAndGetBAS(sas.uid, (int) vol.uid, (int) (vol.uid >>> 32), 0, 32);
	}

	SMP pair() throws Exception {
		SMS src = dev.createAndGetSMS(sas.uid, volume().uid, 0, 0, 0);
		return dev.createAndGetSMP(src.uid, dev.createAndGetSMS(sas.uid, volume().uid, 0, 0, 0).uid, "p");
	}

	/** a schedule of the group on the device "1" */
	static Schedule schedule(String type, Object pwd, long group, Rule... rules) {
		Schedule s = new Schedule(new ArrayList(Arrays.asList(rules)), "", "", "", type, null, null,
				new AuthData("1", String.valueOf(pwd)), false);
		s.group = group;
		return s;
	}

	Schedule store(String type, Object pwd, long group, Rule... rules) throws Exception {
		Schedule s = schedule(type, pwd, group, rules);
		new DataServer().IFT_SCHEDULE_ADD(new ArrayList<Schedule>(Arrays.asList(s)));
		return s;
	}

	/** runs the schedule's job as the schedule thread does */
	void run(Schedule s) {
		// Loads first so that schedules stored after the server started are seen; the job runs
		// now, not at its due time.
		server.scheduleThread.load();
		for (Schedule l : server.scheduleThread.schedules)
			if (l.uid == s.uid)
				server.scheduleThread.runJob(l);
	}

	/** the object as the device model holds it now */
	<T extends DSObject> T get(T o) {
		dev.initAllData();
		return (T) dev.find(o.uid);
	}
}
