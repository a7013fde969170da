/*
 * Records the nanosecond gap between successive named checkpoints and prints them from a
 * background worker. putTime stores, under each name, the time since the previous putTime call,
 * with 0 for the first. print and printWithTimeFilter queue a task on a shared single-thread
 * executor. That task takes the same lock and writes the map as {name=ns,...}(ns). Because
 * printing happens later, the output shows the map as it stands when the task runs, not when the
 * print method was called.
 */
package org.zenrovel.debug;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TimeDebugger {
	// One worker prints in call order; it ends after a second idle, so it does not keep the JVM alive.
	private static final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Keeps first-insertion order; putting a name again replaces its value but keeps its position.
	 */
	private Map<String, Long> timeMap = new LinkedHashMap<String, Long>();
	private Lock timeLock = new ReentrantLock();
	/**
	 * -1 means no checkpoint has been recorded yet.
	 */
	long lastTime = -1;

	public void putTime(String name) {
		timeLock.lock();
		try {
			long tim = System.nanoTime();
			if (lastTime == -1) {
				timeMap.put(name, 0l);
			} else {
				// Example: calls at 100 ns and then 350 ns store 250 under the second name.
				timeMap.put(name, tim - lastTime);
			}
			lastTime = tim;
		} finally {
			timeLock.unlock();
		}
	}

	/**
	 * Returns the live map; reads through it do not take timeLock.
	 */
	public Map<String, Long> getTimeMap() {
		return timeMap;
	}

	public void print() {
		executor.execute(() -> {
			timeLock.lock();
			try {
				StringBuilder sbdr = new StringBuilder();
				sbdr.append('{');
				for (Iterator<Entry<String, Long>> iterator = timeMap.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, Long> entry = iterator.next();
					sbdr.append(entry.getKey()).append('=').append(entry.getValue());
					if (iterator.hasNext()) {
						sbdr.append(',');
					}
				}
				sbdr.append("}(ns)");
				System.out.println(sbdr.toString());
			} finally {
				timeLock.unlock();
			}
		});
	}
	
	/**
	 * Example: with threshold 1000 and gaps 0, 400, 1200, all three are printed because 1200 >=
	 * 1000. If every gap is below the threshold, nothing is printed.
	 */
	public void printWithTimeFilter(long time) {
		executor.execute(() -> {
			boolean good = false;
			timeLock.lock();
			try {
				StringBuilder sbdr = new StringBuilder();
				sbdr.append('{');
				for (Iterator<Entry<String, Long>> iterator = timeMap.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, Long> entry = iterator.next();
					if (entry.getValue() >= time) {
						good = true;
					}
					sbdr.append(entry.getKey()).append('=').append(entry.getValue());
					if (iterator.hasNext()) {
						sbdr.append(',');
					}
				}
				sbdr.append("}(ns)");
				if (good) {
					System.out.println(sbdr.toString());
				}
			} finally {
				timeLock.unlock();
			}
		});
	}
}
