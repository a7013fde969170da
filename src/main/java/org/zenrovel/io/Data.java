package org.zenrovel.io;

/**
 * A slice of a byte array: len bytes of b from off.
 */
public class Data {
	/**
	 * Nothing is checked or copied; off + len must stay within b.
	 */
	public final byte[] b;
	public final int off;
	public final int len;

	public Data(byte[] b, int off, int len) {
		this.b = b;
		this.off = off;
		this.len = len;
	}
}
