/*
 * Tests the package's concurrent queues. The three bounded multi-thread queues go through
 * passEachItemOnce, which checks that every offered item is taken exactly once under contention.
 * Each test then checks rules of its own queue: a full bag refuses an offer, an ended producer's
 * items survive, batches are handed on in order, and the single-item queue holds at most one
 * element. Threads and latches coordinate producers and consumers, and each count is checked once
 * all the work has finished.
 */
package org.zenrovel.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class QueuesTest {
	/**
	 * Items per producer, so the total is producers times this, e.g. 3 producers give 60,000
	 * numbers, 0 to 59,999.
	 */
	private static final int PER_PRODUCER = 20_000;

	/**
	 * Producers offer distinct numbers (retrying while full) and stay alive until the consumers have
	 * taken every number; each number must be taken exactly once.
	 */
	private static void passEachItemOnce(Queue<Integer> queue, int producers, int consumers) {
		int total = producers * PER_PRODUCER;
		// Slot i counts how often number i was taken; the latch counts down once per take, so it
		// reaches zero after exactly total takes, duplicates included.
		AtomicIntegerArray taken = new AtomicIntegerArray(total);
		CountDownLatch done = new CountDownLatch(total);
		List<Thread> threads = new ArrayList<>();
		for (int p = 0; p < producers; p++) {
			// Producer p offers the disjoint range from p * PER_PRODUCER, e.g. producer 1 offers
			// 20,000 to 39,999.
			int base = p * PER_PRODUCER;
			threads.add(new Thread(() -> {
				for (int i = 0; i < PER_PRODUCER; i++) {
					// A full queue makes offer return false, so the producer spins until a
					// consumer frees room.
					while (!queue.offer(base + i)) {
						Thread.onSpinWait();
					}
				}
				try {
					done.await();
				} catch (InterruptedException e) {
				}
			}));
		}
		for (int c = 0; c < consumers; c++) {
			threads.add(new Thread(() -> {
				// Consumers stop only when every take has been counted; a null poll just means
				// nothing is ready yet.
				while (done.getCount() > 0) {
					Integer item = queue.poll();
					if (item != null) {
						taken.incrementAndGet(item);
						done.countDown();
					}
				}
			}));
		}
		threads.forEach(t -> {
			// Daemon threads keep a spinning producer or consumer from holding the JVM open if the
			// timeout fires.
			t.setDaemon(true);
			t.start();
		});
		// The whole exchange must finish within 30 seconds, or the test fails instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> done.await());
		for (int i = 0; i < total; i++) {
			// A count of 0 means the item was lost, and 2 means it was handed out twice.
			assertEquals(1, taken.get(i), "item " + i);
		}
	}

	@Test
	void unorderedBagPassesEachItemOnceAndRefusesWhenFull() {
		// Capacity 256 is far below the 40,000 items, so producers keep hitting the full case and
		// retrying.
		passEachItemOnce(new ConcurrentUnorderedBag<>(256), 2, 2);
		ConcurrentUnorderedBag<Integer> bag = new ConcurrentUnorderedBag<>(64);
		for (int i = 0; i < 64; i++) {
			assertTrue(bag.offer(i));
		}
		// After 64 offers from one thread fill the capacity of 64, the next offer is refused.
		assertFalse(bag.offer(64));
	}

	@Test
	void threadLocalMpscQueuePassesEachItemOnce() throws InterruptedException {
		passEachItemOnce(new ThreadLocalMpscQueue<>(128), 3, 1);

		// an ended producer's items stay after a GC and the next producer's registration
		ThreadLocalMpscQueue<Integer> queue = new ThreadLocalMpscQueue<>(8);
		// The producer thread has ended and been joined before the GC, so its item must outlive
		// its thread.
		Thread.ofPlatform().start(() -> queue.offer(1)).join();
		System.gc();
		queue.offer(2);
		List<Integer> taken = new ArrayList<>();
		taken.add(queue.poll());
		taken.add(queue.poll());
		// containsAll is used because the order across the two producers is not fixed.
		assertTrue(taken.containsAll(List.of(1, 2)), taken.toString());
	}

	@Test
	void batchBagHandsOnAFullBatchInOrder() throws InterruptedException {
		BatchUnorderedBag<Integer> bag = new BatchUnorderedBag<>(16);
		Thread producer = new Thread(() -> {
			for (int i = 0; i < 64; i++) {
				bag.offer(i);
			}
		});
		producer.start();
		producer.join(10_000);
		for (int i = 0; i < 64; i++) {
			// One producer's 64 items must come back in exactly the order it offered them.
			assertEquals(i, bag.poll());
		}
		passEachItemOnce(new BatchUnorderedBag<>(1024), 3, 1);

		// a drained batch, full or not, hands on what its producer adds next
		assertNull(bag.poll());
		bag.offer(100);
		assertEquals(100, bag.poll());
		assertNull(bag.poll());
		bag.offer(101);
		assertEquals(101, bag.poll());

		// a new batch that finds the queue full is refused, not hidden
		BatchUnorderedBag<Integer> small = new BatchUnorderedBag<>(2);
		boolean[] offered = new boolean[3];
		for (int i = 0; i < 3; i++) {
			int n = i;
			// Each offer runs on a fresh thread, so each opens a new batch; joining keeps them in
			// order, and the third is the one that finds capacity 2 used up.
			Thread.ofPlatform().start(() -> offered[n] = small.offer(n)).join();
		}
		assertTrue(offered[0] && offered[1]);
		assertFalse(offered[2]);
	}

	@Test
	void singleQueueHoldsOneItem() {
		ConcurrentSingleQueue<String> queue = new ConcurrentSingleQueue<>();
		assertTrue(queue.offer("a"));
		// A second offer fails while an item is held.
		assertFalse(queue.offer("b"));
		assertEquals("a", queue.peek());
		assertEquals("a", queue.poll());
		assertNull(queue.poll());
		assertTrue(queue.offer("b"));
		// remove matches by equality, so it leaves "b" for an argument of "a".
		assertFalse(queue.remove("a"));
		assertTrue(queue.remove("b"));
		assertTrue(queue.isEmpty());

		queue.offer("c");
		Iterator<String> it = queue.iterator();
		assertEquals("c", it.next());
		// Removing through the iterator empties the queue as well.
		it.remove();
		assertTrue(queue.isEmpty());
	}
}
