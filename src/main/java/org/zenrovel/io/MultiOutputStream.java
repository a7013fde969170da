/*
 * Wraps a given OutputStream in a DataOutputStream that no method writes.
 */
package org.zenrovel.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class MultiOutputStream {
	private DataOutputStream output;

	public MultiOutputStream(OutputStream os) {
		this.output = new DataOutputStream(os);
	}

}
