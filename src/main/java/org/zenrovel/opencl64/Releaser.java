package org.zenrovel.opencl64;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Releases one resource once, on close or when run by a Cleaner, whichever comes first.
 */
public abstract class Releaser<T> implements Runnable {
	private final T resource;
	private final AtomicBoolean released = new AtomicBoolean(false);

	public Releaser(T resource) {
		this.resource = resource;
	}

	protected abstract void release(T resource);

	@Override
	public void run() {
		close();
	}

	public void close() {
		// compareAndSet lets exactly one of close and a Cleaner's run call release, even when they
		// race.
		if (released.compareAndSet(false, true)) {
			release(resource);
		}
	}

	public boolean isReleased() {
		return released.get();
	}
}
