/*
 * Benchmarks several Queue<Long> implementations in single-producer/single-consumer,
 * multi-producer/multi-consumer and multi-producer/single-consumer setups. main first makes a
 * warm-up pass over the combinations with half the items (the SPSC warm-ups use the full count),
 * then makes the measured passes. Each run method submits its producer and consumer tasks to a
 * fresh fixed thread pool and holds them on a shared start latch. It times the span from releasing
 * that latch to the end latch reaching zero, then reports through printResult. Producers spin with
 * Thread.onSpinWait while offer returns false, and consumers spin while poll returns null, so
 * threads busy-wait instead of blocking.
 */
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.LongAdder;

import org.jctools.queues.SpscLinkedQueue;
import org.jctools.queues.varhandle.MpmcVarHandleArrayQueue;
import org.jctools.queues.varhandle.MpscVarHandleArrayQueue;
import org.jctools.queues.varhandle.SpscVarHandleArrayQueue;
import org.zenrovel.concurrent.ConcurrentUnorderedBag;
import org.zenrovel.concurrent.ThreadLocalMpscQueue;

public class QueueBenchmark {

    // -------- 配置区 --------
    private static final int PRODUCERS = 4; // 生产者线程数
    private static final int CONSUMERS = 4; // 消费者线程数 (MPMC 测试专用)
    /**
     * TOTAL_ITEMS and the warm-up's TOTAL_ITEMS / 2 = 20,000,000 must both divide by PRODUCERS:
     * each producer sends totalItems / PRODUCERS items, and the consumers keep polling until the
     * full totalItems has been counted.
     */
    private static final int TOTAL_ITEMS = 40_000_000; // 总数据量 (需能被4整除)
    /**
     * Passed as the bound to the array-backed queues and bags; SpscLinkedQueue is built without a
     * capacity.
     */
    private static final int CAPACITY = 8192; // 队列底层容量
    // ------------------------

    public static void main(String[] args) throws Exception {
        System.out.println("====== 开始队列性能基准测试 ======");
        System.out.println("生产者: " + PRODUCERS + ", 消费者: " + CONSUMERS + ", 总数据量: " + TOTAL_ITEMS);

        System.out.println("\n--- JIT 预热 ---");
        runTestMPSC(new ThreadLocalMpscQueue<>(CAPACITY), TOTAL_ITEMS / 2);
        runTestMPMC(new ConcurrentUnorderedBag<>(CAPACITY), TOTAL_ITEMS / 2);
        runTestMPMC(new MpmcVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS / 2);
        runTestMPSC(new MpscVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS / 2);
        runTestSPSC(new SpscVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS);
        runTestSPSC(new SpscLinkedQueue<>(), TOTAL_ITEMS);

        System.out.println("\n--- 正式测试 SPSC (单生产者单消费者) ---");
        runTestSPSC(new SpscVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS);
        // The consumer loops only count non-null polls and never look at values or order, so the
        // unordered bag can run in the SPSC and MPSC groups too.
        runTestSPSC(new ConcurrentUnorderedBag<>(CAPACITY), TOTAL_ITEMS);
        runTestSPSC(new SpscLinkedQueue<>(), TOTAL_ITEMS);

        System.out.println("\n--- 正式测试 MPMC (多生产者多消费者) ---");
        runTestMPMC(new ConcurrentUnorderedBag<>(CAPACITY), TOTAL_ITEMS);
        runTestMPMC(new MpmcVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS);

        System.out.println("\n--- 正式测试 MPSC (多生产者单消费者) ---");
        runTestMPSC(new ThreadLocalMpscQueue<>(CAPACITY), TOTAL_ITEMS);
        runTestMPSC(new ConcurrentUnorderedBag<>(CAPACITY), TOTAL_ITEMS);
        runTestMPSC(new MpscVarHandleArrayQueue<>(CAPACITY), TOTAL_ITEMS);
    }

    // ==========================================
    // 专用于 SPSC 的测试方法 (1个生产者, 1个消费者)
    // ==========================================
    private static void runTestSPSC(Queue<Long> queue, int totalItems) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        CountDownLatch startLatch = new CountDownLatch(1);
        CountDownLatch endLatch = new CountDownLatch(2);

        // 生产者
        executor.submit(() -> {
            try {
                startLatch.await();
                for (int i = 0; i < totalItems; i++) {
                    // (long) i is autoboxed through Long.valueOf, which caches only -128..127, so
                    // most items are new Long objects, unlike the shared fixedVal of the
                    // multi-producer tests.
                    while (!queue.offer((long) i)) {
                        // 自旋等待
                        Thread.onSpinWait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endLatch.countDown();
            }
        });

        // 消费者
        executor.submit(() -> {
            try {
                startLatch.await();
                int consumed = 0;
                // The consumer stops after exactly totalItems successful polls, so it finishes
                // only once the producer has sent every item.
                while (consumed < totalItems) {
                    if (queue.poll() != null) {
                        consumed++;
                    } else {
                        // 自旋等待
                        Thread.onSpinWait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endLatch.countDown();
            }
        });

        // start is read before the release, so any pool thread that has not yet reached
        // startLatch.await also has its startup counted in the interval.
        long startTime = System.nanoTime();
        startLatch.countDown();
        endLatch.await();
        long endTime = System.nanoTime();

        // Both tasks have returned once endLatch hits zero, so shutdown just lets this run's pool
        // threads end; each run builds its own pool.
        executor.shutdown();
        printResult("[SPSC] " + queue.getClass().getSimpleName(), startTime, endTime, totalItems);
    }

    // ==========================================
    // MPMC 测试方法 (多生产者多消费者)
    // ==========================================
    private static void runTestMPMC(Queue<Long> queue, int totalItems) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(PRODUCERS + CONSUMERS);
        CountDownLatch startLatch = new CountDownLatch(1);
        CountDownLatch endLatch = new CountDownLatch(PRODUCERS + CONSUMERS);
        LongAdder consumedCount = new LongAdder();
        // One boxed value reused by every producer avoids allocating an object per offer.
        final Long fixedVal = 0L;

        Runnable producer = () -> {
            try {
                startLatch.await();
                int itemsPerProducer = totalItems / PRODUCERS;
                for (int i = 0; i < itemsPerProducer; i++) {
                    while (!queue.offer(fixedVal)) {
                        Thread.onSpinWait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endLatch.countDown();
            }
        };

        Runnable consumer = () -> {
            try {
                startLatch.await();
                // consumedCount is shared by all consumers; each keeps polling until the sum it
                // reads reaches totalItems, so after the last item is taken the other consumers
                // may spin briefly before they see the final sum.
                while (consumedCount.sum() < totalItems) {
                    Long val = queue.poll();
                    if (val != null) {
                        consumedCount.increment();
                    } else {
                        Thread.onSpinWait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endLatch.countDown();
            }
        };

        // The same producer and consumer Runnable instances are submitted several times; they keep
        // no state beyond locals and the shared counters.
        for (int i = 0; i < PRODUCERS; i++) executor.submit(producer);
        for (int i = 0; i < CONSUMERS; i++) executor.submit(consumer);

        long startTime = System.nanoTime();
        startLatch.countDown();
        endLatch.await();
        long endTime = System.nanoTime();

        executor.shutdown();
        printResult("[MPMC] " + queue.getClass().getSimpleName(), startTime, endTime, totalItems);
    }

    // ==========================================
    // 专用于 MPSC 的测试方法 (多生产者，单消费者)
    // ==========================================
    private static void runTestMPSC(Queue<Long> queue, int totalItems) throws Exception {
        // 注意：这里只需要 1 个消费者线程
        ExecutorService executor = Executors.newFixedThreadPool(PRODUCERS + 1);
        CountDownLatch startLatch = new CountDownLatch(1);
        CountDownLatch endLatch = new CountDownLatch(PRODUCERS + 1);
        final Long fixedVal = 0L;

        // 1. 启动多个生产者
        for (int i = 0; i < PRODUCERS; i++) {
            executor.submit(() -> {
                try {
                    startLatch.await();
                    int itemsPerProducer = totalItems / PRODUCERS;
                    for (int j = 0; j < itemsPerProducer; j++) {
                        while (!queue.offer(fixedVal)) {
                            Thread.onSpinWait();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    endLatch.countDown();
                }
            });
        }

        // 2. 启动唯一的消费者 (不使用 LongAdder，普通自增即可)
        executor.submit(() -> {
            try {
                startLatch.await();
                // Only this thread polls, so a plain local counter is enough here instead of the
                // LongAdder used by the MPMC consumers.
                int consumed = 0;
                while (consumed < totalItems) {
                    if (queue.poll() != null) {
                        consumed++;
                    } else {
                        Thread.onSpinWait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endLatch.countDown();
            }
        });

        long startTime = System.nanoTime();
        startLatch.countDown();
        endLatch.await();
        long endTime = System.nanoTime();

        executor.shutdown();
        printResult("[MPSC] " + queue.getClass().getSimpleName(), startTime, endTime, totalItems);
    }

    private static void printResult(String name, long startTime, long endTime, int totalItems) {
        long durationNs = endTime - startTime;
        double durationMs = durationNs / 1_000_000.0;
        // For example, 40,000,000 items in 1,000,000,000 ns give 40,000,000 items/sec, shown as
        // 4000.00 in units of 10,000.
        double opsPerSec = (totalItems / (double) durationNs) * 1_000_000_000.0;

        System.out.printf("%-40s : %8.2f ms | %12.2f 万 Ops/sec%n",
                name, durationMs, opsPerSec / 10000.0);
    }
}
