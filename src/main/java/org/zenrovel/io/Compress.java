/*
 * Compresses byte ranges as raw Deflate at best compression, prefixed by the original length as 4
 * big-endian bytes, and uncompress reverses this. mulcomp splits an array into four equal parts
 * that are compressed on a shared daemon pool, and the caller's thread compresses any remainder.
 * It then writes a chunk count followed by length-prefixed compressed chunks. muluncomp reads that
 * layout, inflates the chunks on the pool, and joins them. Tasks are awaited in submission order,
 * so chunks come out in input order whichever finishes first.
 */
package org.zenrovel.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.zenrovel.debug.TimeDebugger;

public class Compress {

	static int threadCounter = 0;
	/**
	 * The pool holds twice the processor count of daemon threads, named Compress #0, #1 and so on,
	 * so idle workers do not keep the JVM alive.
	 */
	public static ThreadPoolExecutor exf = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Compress #" + (threadCounter++));
            t.setDaemon(true);
            return t;
        }
        
    });

	public static Data compress(Data b) {
		// nowrap=true produces a raw stream with no zlib header; it must be read back with
		// Inflater(true), as uncompress does.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(b.b, b.off, b.len);
		deflater.finish();
		// !! may cause compression to overflow!
		byte[] ob = new byte[((int) (b.len * 1.1)) + 64];
		// A single deflate call writes from offset 4 onward, which leaves room for the length
		// header.
		int sz = deflater.deflate(ob, 4, ob.length - 4);
		deflater.end();
		// Example: len 300 (0x12C) is stored as 0, 0, 1, 44.
		ob[0] = (byte) ((b.len >>> 24) & 0xFF);
		ob[1] = (byte) ((b.len >>> 16) & 0xFF);
		ob[2] = (byte) ((b.len >>> 8) & 0xFF);
		ob[3] = (byte) ((b.len >>> 0) & 0xFF);
		return new Data(ob, 0, sz + 4);
	}

	public static Data uncompress(Data b) throws IOException, DataFormatException {
		// Fewer than 4 bytes cannot hold the length header.
		if (b.len < 4) {
			throw new EOFException("!!");
		}
		int ch0 = (b.b[b.off+0] & 0xFF);
		int ch1 = (b.b[b.off+1] & 0xFF);
		int ch2 = (b.b[b.off+2] & 0xFF);
		int ch3 = (b.b[b.off+3] & 0xFF);
		int len = (ch0 << 24) + (ch1 << 16) + (ch2 << 8) + (ch3 << 0);
		// A stored length with its top bit set decodes as negative and is rejected.
		if (len < 0) {
			throw new DataFormatException("negative length: " + len);
		}
		Inflater inflater = new Inflater(true);
		inflater.setInput(b.b, b.off + 4, b.len - 4);
		// Buffers are capped at 8192, so a large stored length is not allocated up front. A length
		// of 0 skips the loop and returns empty data.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[Math.min(len, 8192)];
		int sz = 0;
		while (sz < len) {
			// Never asks for more than the declared length, so input past it is ignored. A result
			// of 0 means the inflater needs more input or has finished, and the loop stops instead
			// of spinning.
			int n = inflater.inflate(buf, 0, Math.min(buf.length, len - sz));
			if (n == 0) {
				break;
			}
			bout.write(buf, 0, n);
			sz += n;
		}
		inflater.end();
		if (sz < len) {
			throw new DataFormatException("data ends after " + sz + " of " + len + " bytes");
		}
		return new Data(bout.toByteArray(), 0, sz);
	}

	/**
	 * Reads exactly size bytes in pieces of at most 8192, so the array grows only as data actually
	 * arrives. End of stream before size is reached raises EOFException, and size 0 returns an
	 * empty array.
	 */
	private static byte[] readChunk(DataInputStream dis, int size) throws IOException {
		if (size < 0) {
			throw new IOException("negative chunk size: " + size);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buf = new byte[Math.min(size, 8192)];
		int remaining = size;
		int rd;
		while (remaining > 0 && (rd = dis.read(buf, 0, Math.min(buf.length, remaining))) >= 0) {
			bos.write(buf, 0, rd);
			remaining -= rd;
		}
		if (remaining > 0) {
			throw new EOFException("chunk ends " + remaining + " bytes short");
		}
		return bos.toByteArray();
	}

	/**
	 * input is set by the caller, and output is set on a pool thread and read after waitfortask.
	 * volatile makes both visible across those threads.
	 */
	private static class compresstask extends Task {
		volatile Data input;
		volatile Data output;

		public compresstask(Data input) {
			this.input = input;
		}

		public Data getOutput() {
			return output;
		}

		@Override
		protected void runTask() {
			output = compress(input);
		}
	}

	public static void mulcomp(DataOutputStream dos, byte[] in, TimeDebugger dbg) throws IOException {
		ArrayList<Task> tarray = new ArrayList<Task>();
		int process = 4;
		// Example: 10 bytes gives part 2 and left 2. Four tasks cover [0,2), [2,4), [4,6) and
		// [6,8), the caller compresses [8,10), and the count written is 5. Input under 4 bytes
		// gives four empty chunks plus the remainder.
		int part = in.length / process;
		int left = in.length % process;
		for (int i = 0; i < process; i++) {
			Task task = new compresstask(new Data(in, i * part, part));
			exf.execute(task);
			tarray.add(task);
		}
		Data leftOutput = null;
		if (left > 0) {
			leftOutput = compress(new Data(in, process * part, left));
		}
		dbg.putTime("compress");
		// The count includes the remainder chunk when there is one.
		dos.writeInt(tarray.size() + (leftOutput == null ? 0 : 1));
		for (int i = 0; i < tarray.size(); i++) {
			compresstask task = (compresstask) (tarray.get(i));
			task.waitfortask();
			Data out = task.getOutput();
			dos.writeInt(out.len);
			dos.write(out.b, out.off, out.len);
		}
		if (leftOutput != null) {
			dos.writeInt(leftOutput.len);
			dos.write(leftOutput.b, leftOutput.off, leftOutput.len);
		}
	}

	/**
	 * A failed uncompress is printed and output stays null; muluncomp turns that null into a
	 * DataFormatException.
	 */
	private static class uncompresstask extends Task {
		volatile Data input;
		volatile Data output;

		public uncompresstask(Data input) {
			this.input = input;
		}

		public Data getOutput() {
			return output;
		}

		@Override
		protected void runTask() {
			try {
				output = uncompress(input);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DataFormatException e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] muluncomp(DataInputStream dis, TimeDebugger dbg) throws IOException, DataFormatException {
		ArrayList<Task> tarray = new ArrayList<Task>();
		ByteArrayOutputStream bod = new ByteArrayOutputStream(1024);
		int items = dis.readInt();
		for (int i = 0; i < items; i++) {
			int insize = dis.readInt();
			// Every chunk is read before any is awaited, so all compressed input is held in memory
			// at once.
			byte[] in = readChunk(dis, insize);
			Task task = new uncompresstask(new Data(in, 0, in.length));
			exf.execute(task);
			tarray.add(task);
		}
		dbg.putTime("read");
		for (int i = 0; i < tarray.size(); i++) {
			uncompresstask task = (uncompresstask) (tarray.get(i));
			task.waitfortask();
			Data out = task.getOutput();
			if (out == null) {
				throw new DataFormatException("chunk " + i + " could not be decompressed");
			}
			bod.write(out.b, out.off, out.len);
		}
		return bod.toByteArray();
	}

	/**
	 * Round-trips a short string in the platform charset, then prints the compressed length, the
	 * restored length and the restored text.
	 */
	public static void main(String[] args) throws IOException, DataFormatException {
		String str = "jjjjjjjjjjjjjjjjjjhjhjhm";
		byte[] b = str.getBytes();
		Data idat = new Data(b, 0, b.length);
		Data cdat = compress(idat);
		Data udat = uncompress(cdat);
		System.out.println(cdat.len + " " + udat.len);
		System.out.println(new String(udat.b, udat.off, udat.len));
	}
}
