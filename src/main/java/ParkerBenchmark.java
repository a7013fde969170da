/*
 * Measures how fast several threads can call ThreadParker.unpark concurrently: once with no thread
 * parked, and once while one consumer repeatedly parks with a timeout. main runs the parked test
 * once as warm-up, then the idle test, then the parked test again, each with a fresh ThreadParker.
 * In every test all threads wait on a start latch, so the timed span covers only their work, and
 * printResult turns the elapsed nanoseconds into a rate.
 */
import java.util.concurrent.CountDownLatch;

import org.zenrovel.concurrent.ThreadParker;

public class ParkerBenchmark {

    public static void main(String[] args) throws Exception {
        // -------- 配置区 --------
        int PRODUCERS = 4; // 并发调用 unpark 的线程数
        // With four producers each thread makes 100,000,000 / 4 = 25,000,000 calls; the total
        // should be a multiple of PRODUCERS, because each thread's share is an integer division
        // while the printed rate uses the full total.
        int TOTAL_UNPARKS = 100_000_000; // 总的 unpark 次数
        // ------------------------

        System.out.println("====== 开始 ThreadParker 唤醒性能测试 ======");
        System.out.println("并发唤醒线程数: " + PRODUCERS + ", 总测试唤醒次数: " + TOTAL_UNPARKS);

        // 1. 预热
        System.out.println("\n--- 测试 0: 预热 (Sleep/Wakeup) ---");
        // 注意：预热时也是真实的，所以用真实的逻辑跑一遍
        testRealParkUnpark(PRODUCERS, TOTAL_UNPARKS);

        // 2. 空转测试 (纯 unpark 操作开销)
        System.out.println("\n--- 测试 1: 空转并发调用 unpark() ---");
        testEmptyUnpark(PRODUCERS, TOTAL_UNPARKS);

        // 3. 真实的 Park/Unpark (模拟挂起与唤醒的系统调用开销)
        System.out.println("\n--- 测试 2: 真实挂起与唤醒 (Sleep/Wakeup) ---");
        testRealParkUnpark(PRODUCERS, TOTAL_UNPARKS);
    }

    /**
     * 测试 1：空转调用 unpark()
     */
    private static void testEmptyUnpark(int producers, int totalUnparks) throws Exception {
        ThreadParker parker = new ThreadParker();
        CountDownLatch startLatch = new CountDownLatch(1);
        CountDownLatch endLatch = new CountDownLatch(producers);

        for (int i = 0; i < producers; i++) {
            new Thread(() -> {
                try {
                    startLatch.await();
                    int loops = totalUnparks / producers;
                    for (int j = 0; j < loops; j++) {
                        parker.unpark();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    endLatch.countDown();
                }
            }).start();
        }

        // The threads are already started and blocked on startLatch, so reading start just before
        // the release keeps thread creation out of the measurement.
        long start = System.nanoTime();
        startLatch.countDown();
        endLatch.await();
        long end = System.nanoTime();

        printResult("空转 unpark()", totalUnparks, start, end);
    }

    /**
     * 测试 2：真实的 Park 与 Unpark
     */
    private static void testRealParkUnpark(int producers, int totalUnparks) throws Exception {
        ThreadParker parker = new ThreadParker();
        CountDownLatch startLatch = new CountDownLatch(1);
        // CountDownLatch 等待：1个消费者 + N个生产者
        CountDownLatch endLatch = new CountDownLatch(producers + 1);

        // 启动唯一的消费者线程（模拟真实的工作者线程，反复 Park 休眠）
        Thread consumer = new Thread(() -> {
            try {
                startLatch.await();
                // 核心循环：反复挂起，直到所有生产者发完货，被主线程中断
                while (!Thread.interrupted()) {
                    // 设置 1ms 超时。
                    // 无人唤醒时超时后自行醒来再次挂起；有人唤醒时立即醒来。
                    // 这样既不影响被唤醒时的速度，也不会因无人唤醒而造成100%CPU空转。
                    parker.parkNanos(1_000_000L);
                }
            } catch (InterruptedException e) {
                // 被主线程中断，安全跳出
            } finally {
                endLatch.countDown();
            }
        });
        consumer.start();

        // 启动生产者线程并发执行 unpark
        Thread[] producerThreads = new Thread[producers];
        for (int i = 0; i < producers; i++) {
            producerThreads[i] = new Thread(() -> {
                try {
                    startLatch.await();
                    int loops = totalUnparks / producers;
                    for (int j = 0; j < loops; j++) {
                        parker.unpark();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    endLatch.countDown();
                }
            });
            producerThreads[i].start();
        }

        long start = System.nanoTime();
        startLatch.countDown();

        // 等待所有生产者发完货
        for (Thread t : producerThreads) {
            // Joining every producer first ensures all unparks are issued before the consumer is
            // interrupted, so the interrupt only ends the park loop.
            t.join();
        }

        // 货发完了，强行中断消费者
        consumer.interrupt();
        // The latch also counts the consumer, so end is read only after it has left its loop, and
        // that exit is part of the measured interval.
        endLatch.await();

        long end = System.nanoTime();

        printResult("真实 Park/Unpark", totalUnparks, start, end);
    }

    private static void printResult(String name, int totalOps, long start, long end) {
        long durationNs = end - start;
        double durationMs = durationNs / 1_000_000.0;
        // For example, 100,000,000 operations in 2,000,000,000 ns give 50,000,000 ops/sec, printed
        // as 5000.00 after dividing by 10,000 for the 万 unit.
        double opsPerSec = (totalOps / (double) durationNs) * 1_000_000_000.0;

        System.out.printf("%-25s : %8.2f ms | %12.2f 万 Ops/sec%n",
                name, durationMs, opsPerSec / 10000.0);
    }
}
