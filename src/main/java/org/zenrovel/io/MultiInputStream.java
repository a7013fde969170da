/*
 * Wraps a given InputStream in a DataInputStream that no method reads.
 */
package org.zenrovel.io;

import java.io.DataInputStream;
import java.io.InputStream;

public class MultiInputStream {
	private DataInputStream input;

	public MultiInputStream(InputStream is) {
		this.input = new DataInputStream(is);
	}

}
