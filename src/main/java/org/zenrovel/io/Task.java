package org.zenrovel.io;

import java.util.concurrent.CompletableFuture;

/**
 * Work handed to a pool with execute; waitfortask blocks until runTask has finished, even if it
 * threw.
 */
abstract class Task implements Runnable {
	private final CompletableFuture<Void> done = new CompletableFuture<Void>();

	protected abstract void runTask();

	@Override
	public void run() {
		try {
			runTask();
		} finally {
			// Completing in finally lets waitfortask return even when runTask throws. The
			// exception still leaves run on the pool's thread.
			done.complete(null);
		}
	}

	public void waitfortask() {
		done.join();
	}
}
