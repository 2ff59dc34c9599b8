/*
 * Stand-in for the device client library's tiering table (autoraidclass.dataService.DataServiceDatabase):
 * holds the optimal and maximum tier ratio lists last set and derives the local priority order
 * from them (tiers by optimal ratio, highest first).
 */
package autoraidclass.dataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DataServiceDatabase {
	private static ArrayList opt = new ArrayList();
	private static ArrayList max = new ArrayList();

	public static synchronized void setOptTierRatioList(ArrayList optList, ArrayList maxList) {
		opt = new ArrayList(optList);
		max = new ArrayList(maxList);
	}

	/** tier indexes ordered by their optimal ratio, highest first; with reverse, lowest first */
	public static synchronized Collection getTierLocalPriority(boolean reverse) {
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < opt.size(); i++)
			order.add(i);
		order.sort((a, b) -> Integer.compare(ratio(opt, b), ratio(opt, a)));
		if (reverse)
			Collections.reverse(order);
		return order;
	}

	public static synchronized Collection getMaxTierRatioList(boolean reverse) {
		ArrayList l = new ArrayList(max);
		if (reverse)
			Collections.reverse(l);
		return l;
	}

	public static synchronized Collection getOptTierRatioList() {
		return new ArrayList(opt);
	}

	public static synchronized Collection getReverseTierLocalPriority() {
		return getTierLocalPriority(true);
	}

	private static int ratio(ArrayList l, int i) {
		return Integer.parseInt(l.get(i).toString());
	}
}
