/*
 * Samples the stack traces of all live threads 100 times in a row with no pause between samples,
 * and counts how often each exact stack appears. After each round it prints every stack seen so
 * far to standard error, highest count first, then a separator line, and sleeps one second. Counts
 * build up across rounds because stackCounts is never cleared, and the loop never exits once the
 * thread is started.
 */
package org.zenrovel.debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Debuger extends Thread {
	/**
	 * Each key is a whole stack as a list. The value array holds the Int counter at [0] and, at
	 * [1], the thread that first showed that stack; later threads with the same stack only raise
	 * the count.
	 */
	Map<List<StackTraceElement>, Object[]> stackCounts = new HashMap<List<StackTraceElement>, Object[]>();

	@Override
	public void run() {
		while (true) {
			for (int i = 0; i < 100; i++) {
				Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
				Set<Entry<Thread, StackTraceElement[]>> es = stacks.entrySet();
				Iterator<Entry<Thread, StackTraceElement[]>> ees = es.iterator();
				while (ees.hasNext()) {
					Entry<Thread, StackTraceElement[]> e = ees.next();
					StackTraceElement[] sts = e.getValue();
					// Copying the frames into an ArrayList gives a key with element-wise equals
					// and hashCode. A raw array key would compare by identity, so every sample
					// would become a new entry.
					List<StackTraceElement> esb = new ArrayList<StackTraceElement>(sts.length);
					for (int q = 0; q < sts.length; q++) {
						esb.add(sts[q]);
					}
					// Threads that report no frames are skipped.
					if (esb.isEmpty()) {

					} else if (stackCounts.containsKey(esb)) {
						((Int) stackCounts.get(esb)[0]).value++;
					} else {
						stackCounts.put(esb, new Object[] { new Int(1), e.getKey() });
					}
				}
			}

			ArrayList<Entry<List<StackTraceElement>, Object[]>> sorter = new ArrayList<Entry<List<StackTraceElement>, Object[]>>();
			Set<Entry<List<StackTraceElement>, Object[]>> stackCountsSet = stackCounts.entrySet();
			Iterator<Entry<List<StackTraceElement>, Object[]>> stackCountsSetI = stackCountsSet.iterator();
			while (stackCountsSetI.hasNext()) {
				Entry<List<StackTraceElement>, Object[]> e = stackCountsSetI.next();
				sorter.add(e);
			}
			sorter.sort(new Comparator<Entry<List<StackTraceElement>, Object[]>>() {
				public int compare(Entry<List<StackTraceElement>, Object[]> o1, Entry<List<StackTraceElement>, Object[]> o2) {
					// The counts are subtracted to sort in descending order.
					return ((Int) o2.getValue()[0]).value - ((Int) o1.getValue()[0]).value;
				}
			});
			for (int q = 0; q < sorter.size(); q++) {
				Entry<List<StackTraceElement>, Object[]> e = sorter.get(q);
				List<StackTraceElement> sts = e.getKey();
				StringBuilder ssb = new StringBuilder();
				for (int qq = 0; qq < sts.size(); qq++) {
					ssb.append(' ');
					ssb.append(sts.get(qq));
				}
				// Each line is the count, a colon, the first thread, an equals sign, then each
				// frame preceded by a space.
				System.err.println(e.getValue()[0] + ":" + e.getValue()[1] + "=" + ssb);
			}
			System.err.println("--------------------------------------------------------------------------------------------------------------------");
			try {
				// An interrupt is only printed, so the loop carries on.
				sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
}
