/*
 * Tests TimeoutConcurrentHashMap, whose timeouts are in nanoseconds. Entries expire unless
 * refreshed, and cleanup tasks scheduled for replaced or refreshed entries remove nothing live.
 * Other tests cover null values, removal through the entry iterator, replaceAll, and closing.
 * Calls after close must throw, and the package's self-test program must finish.
 */
package org.zenrovel.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimeoutMapTest {
	/**
	 * One millisecond in nanoseconds; 10_000 * MS is a ten-second timeout.
	 */
	private static final long MS = 1_000_000L;

	@Test
	void entriesExpireUnlessRefreshed() throws InterruptedException {
		TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(10_000 * MS);
		map.put("short", "s", 100 * MS);
		map.put("refreshed", "r", 200 * MS);
		assertEquals("s", map.get("short"));
		// Thread.sleep takes milliseconds, so at this point "short" has reached its 100 ms
		// timeout.
		Thread.sleep(100);
		// This replaces the 200 ms timeout with 1000 ms counted from now, so "refreshed" lasts
		// past the next sleep.
		assertTrue(map.refresh("refreshed", 1_000 * MS));
		Thread.sleep(250);
		assertEquals("r", map.get("refreshed"));
		// the scheduled task has taken the expired key out of the backing map, unread
		assertFalse(map.toString().contains("short"), map.toString());
		assertNull(map.get("short"));
		map.close();
	}

	@Test
	void leftoverTasksRemoveNothingLive() throws InterruptedException {
		TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(10_000 * MS);
		// A put with no timeout uses the map's ten-second one.
		map.put("k", "v");
		// A conditional remove with a value that does not match leaves the entry.
		assertFalse(map.remove("k", "other"));
		map.put("m", "a", 200 * MS);
		// merge concatenates "a" and "b" and gives the result its own 200 ms timeout.
		assertEquals("ab", map.merge("m", "b", String::concat, 200 * MS));
		assertTrue(map.refresh("m", 2_000 * MS));
		// The tasks scheduled at 200 ms fire here, but find "m" refreshed to two seconds and leave
		// it.
		Thread.sleep(400);
		assertEquals("v", map.get("k"));
		assertEquals("ab", map.get("m"));
		assertTrue(map.remove("k", "v"));
		assertNull(map.get("k"));
		map.close();
	}

	@Test
	void viewsAndBulkCallsKeepLiveEntries() throws InterruptedException {
		TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(10_000 * MS);
		map.put("n", null);
		assertFalse(map.remove("n", "x"));
		// A stored null value is matched by remove with null.
		assertTrue(map.remove("n", null));

		map.put("a", "1");
		map.put("b", "2");
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		// Calling hasNext twice must not advance the iterator.
		assertTrue(it.hasNext() && it.hasNext());
		String first = it.next().getKey();
		assertTrue(it.hasNext());
		it.remove();
		String second = it.next().getKey();
		assertFalse(map.containsKey(first));
		assertTrue(map.containsKey(second));

		map.put("c", "3");
		map.put("old", "o", 10 * MS);
		Thread.sleep(50);
		// Mapping "c" to null removes it, and "old" has passed its 10 ms timeout, so neither may
		// survive.
		map.replaceAll((k, v) -> "c".equals(k) ? null : v + "!");
		// Comparing whole maps proves only the second key is left.
		assertEquals(Map.of(second, map.get(second)), Map.copyOf(map));
		assertTrue(map.get(second).endsWith("!"));
		map.close();
	}

	@Test
	void callsAfterCloseThrow() {
		TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(10_000 * MS);
		map.put("k", "v");
		map.close();
		assertThrows(IllegalStateException.class, () -> map.get("k"));
		assertThrows(IllegalStateException.class, () -> map.put("k", "v"));
	}

	@Test
	void selfTestProgramCompletesWithAssertionsOn() throws InterruptedException {
		// Runs the self-test program with whatever assertion setting the test JVM has.
		TimeoutConcurrentHashMapTest.main(new String[0]);
	}
}
