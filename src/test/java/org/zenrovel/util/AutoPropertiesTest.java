/*
 * Tests that AutoProperties keeps its file in step with its values. Defaults passed to the
 * constructor, values from the typed setters, and removals must all reach the file, so that a new
 * instance reads them back. A large file written by plain Properties must be read whole.
 */
package org.zenrovel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoPropertiesTest {

	@Test
	void valuesReachTheFile(@TempDir File dir) {
		File file = new File(dir, "settings.properties");
		Properties pre = new Properties();
		pre.setProperty("name", "first");
		// The constructor alone must write the given defaults, since the next instance reads them
		// from the file.
		new AutoProperties(file, pre);
		assertEquals("first", new AutoProperties(file).getProperty("name"));

		// Each set and remove must update the file by itself, with no save call, for the new
		// instance to see the changes.
		AutoProperties props = new AutoProperties(file, pre);
		props.setIntProperty("count", 3);
		props.setLongProperty("big", 1L << 40);
		props.setBooleanProperty("on", true);
		props.remove("name");

		AutoProperties read = new AutoProperties(file);
		assertNull(read.getProperty("name"));
		assertEquals(3, read.getIntProperty("count"));
		assertEquals(1L << 40, read.getLongProperty("big"));
		assertEquals(true, read.getBooleanProperty("on"));
		// A missing key returns the given default.
		assertEquals(7, read.getIntProperty("missing", 7));
		assertEquals(8L, read.getLongProperty("missing", 8L));
		// A missing boolean key reads as false.
		assertFalse(read.getBooleanProperty("missing"));
	}

	@Test
	void aLargeFileIsReadWhole(@TempDir File dir) throws Exception {
		File file = new File(dir, "large.properties");
		Properties big = new Properties();
		for (int i = 0; i < 2000; i++) {
			big.setProperty("key" + i, "value" + i);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file is written with plain Properties.store, so AutoProperties must read the
			// standard format.
			big.store(out, null);
		}
		// compared with equals, so a failure does not print two thousand keys
		assertTrue(big.equals(new AutoProperties(file)));
		// Reading the same file a second time must give the same whole set.
		assertTrue(big.equals(new AutoProperties(file)));
	}
}
