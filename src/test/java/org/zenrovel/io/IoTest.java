/*
 * Tests the io helpers. Compress must round-trip a slice and a whole array through streams, and
 * throw EOFException on input that is too short. VarDataOutputStream must write the exact varint
 * bytes expected. The buffer channels must read and write, and readFully must fail at end of data.
 */
package org.zenrovel.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.zenrovel.debug.TimeDebugger;

class IoTest {

	@Test
	void compressRoundTrips() throws Exception {
		// 100,003 bytes drawn from four letters, with a fixed seed so every run is the same.
		byte[] in = new byte[100_003];
		Random r = new Random(7);
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) ('a' + r.nextInt(4));
		}
		Data packed = Compress.compress(new Data(in, 5, 1000));
		Data unpacked = Compress.uncompress(packed);
		// Only the len bytes from off in the result are compared with input bytes 5 to 1004.
		assertArrayEquals(Arrays.copyOfRange(in, 5, 1005), Arrays.copyOfRange(unpacked.b, unpacked.off, unpacked.off + unpacked.len));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Compress.mulcomp(new DataOutputStream(bytes), in, new TimeDebugger());
		byte[] back = Compress.muluncomp(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new TimeDebugger());
		assertArrayEquals(in, back);

		// Three bytes are too few to decode, so uncompress must hit end of data.
		assertThrows(EOFException.class, () -> Compress.uncompress(new Data(new byte[3], 0, 3)));
	}

	@Test
	void varDataOutputStreamWritesVarints() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VarDataOutputStream out = new VarDataOutputStream(bytes);
		out.writeVarInt(300);
		out.writeVarInt(-1);
		out.writeVarLong(1L << 35);
		out.writeVarUTF8("é");
		out.writeVarInt_add(100);
		out.writeVarInt_add(150);
		out.flush();
		// 300 gives 0xAC (low seven bits 0x2C plus continuation) then 2; -1 gives four 0xFF then
		// 0x0F; 1<<35 gives five 0x80 then 1; "é" gives length 2 then its UTF-8 bytes; the _add
		// calls give 100, then 50, the difference from the previous value.
		assertArrayEquals(new byte[] { (byte) 0xAC, 0x02, -1, -1, -1, -1, 0x0F, (byte) 0x80, (byte) 0x80, (byte) 0x80,
				(byte) 0x80, (byte) 0x80, 0x01, 2, (byte) 0xC3, (byte) 0xA9, 100, 50 }, bytes.toByteArray());
	}

	@Test
	void bufferChannelsReadAndWrite() throws Exception {
		ByteBuffer store = ByteBuffer.allocate(8);
		KNEChannels.newWritableChannel(store).write(ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 }));
		// flip turns the five written bytes into the readable range.
		store.flip();
		ReadableByteChannel channel = KNEChannels.newReadableChannel(store);
		ByteBuffer first = ByteBuffer.allocate(3);
		KNEChannels.readFully(channel, first);
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.array());
		ByteBuffer rest = ByteBuffer.allocate(3);
		assertThrows(EOFException.class, () -> KNEChannels.readFully(channel, rest));
		// readFully copied the two bytes that were left before throwing.
		assertEquals(2, rest.position());
	}
}
