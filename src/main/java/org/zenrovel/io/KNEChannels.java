/*
 * Adapts a ByteBuffer to WritableByteChannel and ReadableByteChannel, and adds readFully to fill a
 * buffer from any readable channel. Both adapters always report open and do nothing on close. They
 * read and write at the wrapped buffer's own position.
 */
package org.zenrovel.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class KNEChannels {
	public static class ByteBufferWritableByteChannel implements WritableByteChannel {
		private ByteBuffer bbf;

		public ByteBuffer getBbf() {
			return bbf;
		}

		public ByteBufferWritableByteChannel(ByteBuffer bbf) {
			this.bbf = bbf;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			int opos = src.position();
			try {
				// put either copies all of src or throws without moving either position, so a
				// write never stores part of its data; the exception message includes the state of
				// both buffers.
				bbf.put(src);
			} catch (BufferOverflowException e) {
				throw new IOException(src.toString() + " " + bbf.toString(), e);
			}
			return src.position() - opos;
		}
	}

	public static WritableByteChannel newWritableChannel(ByteBuffer bbf) {
		return new ByteBufferWritableByteChannel(bbf);
	}

	public static class ByteBufferReadableByteChannel implements ReadableByteChannel {
		private ByteBuffer bbf;

		public ByteBuffer getBbf() {
			return bbf;
		}

		public ByteBufferReadableByteChannel(ByteBuffer bbf) {
			this.bbf = bbf;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			// An empty wrapped buffer returns -1 even when dst has no room.
			if (!bbf.hasRemaining()) {
				return -1;
			}
			int p = Math.min(bbf.remaining(), dst.remaining());
			int olim = bbf.limit();
			// Lowering the limit makes put copy only p bytes, and restoring it afterwards exposes
			// the rest. Example: 10 bytes remaining and a dst with room for 4 copies 4 and returns
			// 4.
			bbf.limit(bbf.position() + p);
			dst.put(bbf);
			bbf.limit(olim);
			return p;
		}
	}

	public static ReadableByteChannel newReadableChannel(ByteBuffer bbf) {
		return new ByteBufferReadableByteChannel(bbf);
	}

	/**
	 * Loops until buffer is full; -1 before that raises EOFException, and the bytes already read
	 * stay in buffer.
	 */
	public static void readFully(ReadableByteChannel channel, ByteBuffer buffer) throws EOFException, IOException {
		while (buffer.hasRemaining()) {
			int read = channel.read(buffer);
			if (read == -1) {
				throw new EOFException();
			}
		}
	}

}
