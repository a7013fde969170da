/*
 * Tests the package's thread tools. The lock checks run the same mutual-exclusion and
 * timed-tryLock steps on SpinLock and YieldLock. ThreadParker must wake on unpark, keep an unpark
 * given before park, and end a timed park after its timeout. Other tests check that
 * ThreadYieldCheckpoint lets a second virtual thread run, and that MultiRunnable runs its list in
 * insertion order.
 */
package org.zenrovel.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

class ThreadsTest {
	/**
	 * Plain non-volatile int, so only the lock's exclusion keeps increments from being lost.
	 */
	private int counter;
	/**
	 * Volatile, so the spinning virtual thread sees the other thread's write.
	 */
	private volatile boolean flag;

	private void excludesAndTimesOut(Lock lock) throws InterruptedException {
		counter = 0;
		List<Thread> threads = new ArrayList<>();
		// Four threads with 20,000 increments each give the expected 80,000.
		for (int t = 0; t < 4; t++) {
			threads.add(Thread.ofPlatform().daemon().start(() -> {
				for (int i = 0; i < 20_000; i++) {
					lock.lock();
					try {
						counter++;
					} finally {
						lock.unlock();
					}
				}
			}));
		}
		for (Thread t : threads) {
			t.join(20_000);
		}
		assertEquals(80_000, counter);

		// The main thread holds the lock, so the other thread's tryLock has to wait and then time
		// out.
		lock.lock();
		boolean[] got = new boolean[1];
		long[] waited = new long[1];
		Thread other = Thread.ofPlatform().start(() -> {
			long start = System.nanoTime();
			try {
				got[0] = lock.tryLock(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			waited[0] = System.nanoTime() - start;
		});
		other.join(5_000);
		assertFalse(got[0]);
		// 50 ms is 50,000,000 ns; the timed wait must not return before its timeout.
		assertTrue(waited[0] >= 50_000_000L, "waited " + waited[0]);
		lock.unlock();
		// Once unlocked, the lock must be free again for an immediate tryLock.
		assertTrue(lock.tryLock());
		lock.unlock();
	}

	@Test
	void spinLockAndYieldLockExclude() throws InterruptedException {
		excludesAndTimesOut(new SpinLock());
		excludesAndTimesOut(new YieldLock());
	}

	@Test
	void parkerWakesOnUnparkAndTimesOut() throws InterruptedException {
		ThreadParker parker = new ThreadParker();
		Thread parked = Thread.ofPlatform().daemon().start(parker::park);
		// Waits until the thread is actually parked, so the unpark wakes a parked thread and is
		// not stored as a permit.
		while (parked.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		parker.unpark();
		parked.join(5_000);
		assertFalse(parked.isAlive());

		// an unpark that comes before the park is not lost
		parker.unpark();
		Thread late = Thread.ofPlatform().daemon().start(parker::park);
		late.join(5_000);
		assertFalse(late.isAlive());

		long[] slept = new long[1];
		Thread timed = Thread.ofPlatform().start(() -> {
			long start = System.nanoTime();
			parker.parkNanos(50_000_000L);
			slept[0] = System.nanoTime() - start;
		});
		timed.join(5_000);
		// With no unpark, parkNanos must last at least its 50 ms.
		assertTrue(slept[0] >= 50_000_000L, "slept " + slept[0]);
	}

	/**
	 * Surefire runs virtual threads on one carrier, so the spinning thread only lets the other run
	 * through its checkpoint.
	 */
	@Test
	void yieldCheckpointLetsAnotherVirtualThreadRun() throws InterruptedException {
		flag = false;
		Thread spinner = Thread.startVirtualThread(() -> {
			while (!flag) {
				ThreadYieldCheckpoint.yieldCheckpoint();
			}
		});
		Thread.startVirtualThread(() -> flag = true);
		// A bounded join; if the checkpoint never yields, the spinner is still alive and the
		// asserts fail.
		spinner.join(10_000);
		assertTrue(flag);
		assertFalse(spinner.isAlive());
	}

	@Test
	void multiRunnableRunsTasksInOrder() {
		StringBuilder order = new StringBuilder();
		MultiRunnable tasks = new MultiRunnable();
		tasks.getRunnableList().add(() -> order.append('a'));
		tasks.getRunnableList().add(() -> order.append('b'));
		tasks.getRunnableList().add(() -> order.append('c'));
		tasks.run();
		assertEquals("abc", order.toString());
	}
}
