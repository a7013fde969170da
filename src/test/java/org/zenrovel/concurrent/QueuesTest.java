package org.zenrovel.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class QueuesTest {
	private static final int PER_PRODUCER = 20_000;

	/**
	 * Producers offer distinct numbers (retrying while full) and stay alive until the consumers have
	 * taken every number; each number must be taken exactly once.
	 */
	private static void passEachItemOnce(Queue<Integer> queue, int producers, int consumers) {
		int total = producers * PER_PRODUCER;
		AtomicIntegerArray taken = new AtomicIntegerArray(total);
		CountDownLatch done = new CountDownLatch(total);
		List<Thread> threads = new ArrayList<>();
		for (int p = 0; p < producers; p++) {
			int base = p * PER_PRODUCER;
			threads.add(new Thread(() -> {
				for (int i = 0; i < PER_PRODUCER; i++) {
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
			t.setDaemon(true);
			t.start();
		});
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> done.await());
		for (int i = 0; i < total; i++) {
			assertEquals(1, taken.get(i), "item " + i);
		}
	}

	@Test
	void unorderedBagPassesEachItemOnceAndRefusesWhenFull() {
		passEachItemOnce(new ConcurrentUnorderedBag<>(256), 2, 2);
		ConcurrentUnorderedBag<Integer> bag = new ConcurrentUnorderedBag<>(64);
		// a weak CAS may fail spuriously, so offer until every slot is taken
		while (bag.size() < 64) {
			bag.offer(1);
		}
		assertFalse(bag.offer(2));
	}

	@Test
	void threadLocalMpscQueuePassesEachItemOnce() {
		passEachItemOnce(new ThreadLocalMpscQueue<>(128), 3, 1);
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
			assertEquals(i, bag.poll());
		}
	}

	@Test
	void singleQueueHoldsOneItem() {
		ConcurrentSingleQueue<String> queue = new ConcurrentSingleQueue<>();
		assertTrue(queue.offer("a"));
		assertFalse(queue.offer("b"));
		assertEquals("a", queue.peek());
		assertEquals("a", queue.poll());
		assertNull(queue.poll());
		assertTrue(queue.offer("b"));
		assertFalse(queue.remove("a"));
		assertTrue(queue.remove("b"));
		assertTrue(queue.isEmpty());
	}
}
