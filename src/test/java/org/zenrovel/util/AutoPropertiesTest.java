package org.zenrovel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoPropertiesTest {

	@Test
	void valuesReachTheFile(@TempDir File dir) {
		File file = new File(dir, "settings.properties");
		Properties pre = new Properties();
		pre.setProperty("name", "first");
		new AutoProperties(file, pre);
		assertEquals("first", new AutoProperties(file).getProperty("name"));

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
		assertEquals(7, read.getIntProperty("missing", 7));
		assertEquals(8L, read.getLongProperty("missing", 8L));
		assertFalse(read.getBooleanProperty("missing"));
	}
}
