/*
 * Stand-in for the device client library's object cache (the type of Device.dataManager): the
 * stand-in device's objects by their data-service type code.
 */
package autoraidclass;

import java.util.ArrayList;
import java.util.HashMap;

import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;

public class DataManager {
	private final Device device;

	DataManager(Device device) {
		this.device = device;
	}

	/**
	 * 12 logical drives, 20 and 33 pools, 23 images, 30 iSCSI initiators, 32 pairs, 37 async
	 * images, 40 sets, 41 remote extents, 42 media extents, 43 their host infos.
	 */
	public ArrayList getEIObjects(int type) {
		switch (type) {
		case 12:
			return new ArrayList(device.m.lds);
		case 20:
		case 33:
			return device.all(SAS.class);
		case 23:
			return device.all(BAT.class);
		case 30:
			return new ArrayList(device.m.initiators);
		case 32:
			return device.all(SMP.class);
		case 37: {
			ArrayList l = new ArrayList();
			for (BAT b : device.all(BAT.class))
				if (b.isBATForAsync())
					l.add(b);
			return l;
		}
		case 40:
			return device.all(BAS.class);
		case 41:
			return device.remoteMediaExtents();
		case 42:
			return device.mediaExtentIds();
		case 43:
			return new ArrayList(device.hostInfos());
		}
		return new ArrayList();
	}

	/** 24: the global attributes */
	public HashMap getEIObjectsInMap(int type) throws AgentException, EIException {
		if (type != 24)
			throw new EIException(2, "no map of type " + type);
		return new HashMap(device.m.global);
	}
}
