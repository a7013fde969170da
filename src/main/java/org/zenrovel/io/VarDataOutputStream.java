/*
 * Extends DataOutputStream with variable-length integers that store 7 bits per byte, lowest group
 * first, with the high bit set on every byte except the last. Byte arrays and UTF-8 strings are
 * written with such a length prefix.
 */
package org.zenrovel.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class VarDataOutputStream extends DataOutputStream {

	public VarDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Last value given to writeVarInt_add; it starts at 0, so the first delta is the value itself.
	 */
	int cache = 0;

	/**
	 * Example: 100 then 105 writes 100 then 5. A negative delta takes five bytes because the shift
	 * is unsigned.
	 */
	public void writeVarInt_add(int input) throws IOException {
		writeVarInt(input - cache);
		cache = input;
	}

	public void writeVarBytes(byte[] bytes) throws IOException {
		writeVarInt(bytes.length);
		write(bytes);
	}

	public void writeVarUTF8(String input) throws IOException {
		writeVarBytes(input.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Example: 300 is written as 0xAC, 0x02.
	 */
	public void writeVarInt(int inp) throws IOException {
		int input = inp;
		while ((input & ~0x7F) != 0) {
			write((input & 0x7F) | 0x80);
			input >>>= 7;
		}
		write(input);
	}

	public void writeVarLong(long inp) throws IOException {
		long input = inp;
		while ((input & ~0x7FL) != 0) {
			writeByte((int) ((input & 0x7F) | 0x80));
			input >>>= 7;
		}
		writeByte((int) input);
	}
}
