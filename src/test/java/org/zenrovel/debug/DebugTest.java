/*
 * Tests the debug tools. Debuger is a thread that must print stack-sample lines to stderr.
 * TimeDebugger records marks as nanosecond intervals and prints them, with or without a time
 * filter, on an executor thread.
 */
package org.zenrovel.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DebugTest {

	/**
	 * Polls for up to 500 rounds of 10 ms before a final match.
	 */
	private static boolean waitFor(ByteArrayOutputStream seen, Pattern pattern) throws InterruptedException {
		for (int i = 0; i < 500 && !pattern.matcher(seen.toString()).find(); i++) {
			Thread.sleep(10);
		}
		return pattern.matcher(seen.toString()).find();
	}

	@Test
	void debugerPrintsStackSampleCounts() throws InterruptedException {
		PrintStream err = System.err;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		Debuger debuger = new Debuger();
		// the Debuger never stops, so its output goes on being kept out of the other tests' stderr
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Output is routed by the writing thread, so only the Debuger's bytes are
				// captured.
				if (Thread.currentThread() == debuger) {
					seen.write(b);
				} else {
					err.write(b);
				}
			}
		}, true));
		debuger.setDaemon(true);
		debuger.start();
		// Expects a line starting with a count, a colon, a Thread[...] description, and "= ".
		assertTrue(waitFor(seen, Pattern.compile("(?m)^\\d+:Thread\\[.*\\]= ")), seen.toString());
	}

	@Test
	void timeDebuggerRecordsAndPrintsIntervals() throws InterruptedException {
		TimeDebugger dbg = new TimeDebugger();
		dbg.putTime("a");
		Thread.sleep(20);
		dbg.putTime("b");
		// The first mark records 0, and the second records the nanoseconds since the first, at
		// least 20 ms here.
		assertEquals(0L, dbg.getTimeMap().get("a"));
		assertTrue(dbg.getTimeMap().get("b") >= 20_000_000L);

		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			dbg.printWithTimeFilter(Long.MAX_VALUE);
			dbg.printWithTimeFilter(20_000_000L);
			dbg.print();
			// both print on one executor thread in call order
			assertTrue(waitFor(seen, Pattern.compile("(?s)\\{a=0,b=\\d+\\}\\(ns\\).*\\{a=0,b=\\d+\\}\\(ns\\)")));
			// The extra wait lets a late third print show up before counting.
			Thread.sleep(50);
			// Splitting on "(ns)" gives one more piece than there are markers.
			assertEquals(2, seen.toString().split("\\(ns\\)").length - 1, seen.toString());
		} finally {
			System.setOut(out);
		}
	}
}
