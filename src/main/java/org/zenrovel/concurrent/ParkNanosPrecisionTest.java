/*
 * Measures how long LockSupport.parkNanos actually blocks for targets from 1 µs to 100 ms, on
 * platform threads and, when Thread.startVirtualThread exists, on virtual threads. main runs a
 * warmup pass first. It then starts ITERATIONS fresh threads one after another for each target;
 * each thread times a single park with System.nanoTime and appends the elapsed time to a list that
 * the caller reads only after join. calculateStatistics folds each list into a TestResult.
 * printResults and printAnalysis format that same result list, first as a table and then as
 * per-target platform/virtual comparisons.
 */
package org.zenrovel.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * Thread.parkNanos 精度测试
 * 测试不同时间粒度下平台线程和虚拟线程的实际休眠时间
 */
public class ParkNanosPrecisionTest {
    
    // 测试的纳秒级时间点
    private static final long[] TEST_NANOS = {
        1000L,      // 1微秒
        10000L,     // 10微秒
        100000L,    // 100微秒
        1000000L,   // 1毫秒
        10000000L,  // 10毫秒
        100000000L, // 100毫秒
    };
    
    /**
     * Each (thread type, target) pair is measured this many times, one new thread per sample, so
     * every row's statistics rest on 100 samples.
     */
    private static final int ITERATIONS = 100; // 每个测试点运行次数
    /**
     * Warmup repeats every target this many times per thread type; the warmup timings are never
     * recorded.
     */
    private static final int WARMUP_ITERATIONS = 10; // 预热次数
    
    /**
     * One row of the report: all durations are in nanoseconds, and avgErrorPercent is relative to
     * targetNanos, so a 1 µs target inflates it far more than a 100 ms one.
     */
    static class TestResult {
        String threadType;
        long targetNanos;
        double avgActualNanos;
        double avgErrorNanos;
        double avgErrorPercent;
        double minNanos;
        double maxNanos;
        double stdDev;
        
        @Override
        public String toString() {
            // Divides every duration by 1000.0 to print microseconds, e.g. a 1 ms target of
            // 1000000 ns prints as 1000.000; the percent column is printed unscaled.
            return String.format(
                "%-12s %8.3f %10.3f %10.3f %6.2f%% %10.3f %10.3f %10.3f",
                threadType, targetNanos/1000.0, avgActualNanos/1000.0, avgErrorNanos/1000.0, avgErrorPercent,
                minNanos/1000.0, maxNanos/1000.0, stdDev/1000.0
            );
        }
    }
    
    public static void main(String[] args) throws Exception {
        System.out.println("Java版本: " + System.getProperty("java.version"));
        System.out.println("虚拟线程支持: " + isVirtualThreadSupported());
        System.out.println("\n开始预热...");
        // Runs before any measured sample, so the thread-start and park paths have already
        // executed for every target before timing begins.
        warmup();
        System.out.println("预热完成，开始测试...\n");
        
        List<TestResult> results = new ArrayList<>();
        
        // 测试平台线程
        for (long nanos : TEST_NANOS) {
            // Platform results are added first, in TEST_NANOS order; printAnalysis does not depend
            // on this order because it matches rows by target and type.
            results.add(testPlatformThread(nanos));
        }
        
        // 测试虚拟线程（如果支持）
        if (isVirtualThreadSupported()) {
            for (long nanos : TEST_NANOS) {
                // Virtual rows follow the platform rows, so the list ends up holding 6 results, or
                // 12 when virtual threads are available.
                results.add(testVirtualThread(nanos));
            }
        }
        
        // 打印测试结果
        printResults(results);
        
        // 分析精度
        printAnalysis(results);
    }
    
    /**
     * 检查是否支持虚拟线程
     */
    private static boolean isVirtualThreadSupported() {
        try {
            // A reflective lookup; NoSuchMethodException makes this return false, and main and
            // warmup then cover platform threads only.
            Thread.class.getMethod("startVirtualThread", Runnable.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    /**
     * 预热测试
     */
    private static void warmup() {
        // 预热平台线程
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            for (long nanos : TEST_NANOS) {
                // The nanoTime calls mirror the measured lambda so the same calls run during
                // warmup, but their values are discarded.
                Thread thread = new Thread(() -> {
                    System.nanoTime();
                    LockSupport.parkNanos(nanos);
                    System.nanoTime();
                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than dropping it, then carries on with
                    // the next warmup thread.
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        // 预热虚拟线程（如果支持）
        if (isVirtualThreadSupported()) {
            for (int i = 0; i < WARMUP_ITERATIONS; i++) {
                for (long nanos : TEST_NANOS) {
                    // startVirtualThread both creates and starts the thread, so unlike the
                    // platform loop there is no separate start call.
                    Thread thread = Thread.startVirtualThread(() -> {
                        System.nanoTime();
                        LockSupport.parkNanos(nanos);
                        System.nanoTime();
                    });
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
    
    /**
     * 测试平台线程的parkNanos精度
     */
    private static TestResult testPlatformThread(long targetNanos) throws Exception {
        TestResult result = new TestResult();
        result.threadType = "平台线程";
        result.targetNanos = targetNanos;
        
        List<Long> actualTimes = new ArrayList<>();
        
        for (int i = 0; i < ITERATIONS; i++) {
            // The clock is read inside the new thread, so thread creation, start and join are
            // outside the sample; only the park and the surrounding nanoTime calls are counted.
            Thread thread = new Thread(() -> {
                long start = System.nanoTime();
                LockSupport.parkNanos(targetNanos);
                long end = System.nanoTime();
                // The plain ArrayList is never written concurrently, because each sample thread is
                // joined before the next starts, and join also makes this add visible to the
                // calling thread.
                actualTimes.add(end - start);
            });
            
            thread.start();
            // Joining here serializes the samples; without it, threads would overlap, write the
            // list concurrently and compete for CPU during their parks.
            thread.join();
        }
        
        calculateStatistics(result, actualTimes);
        return result;
    }
    
    /**
     * 测试虚拟线程的parkNanos精度
     */
    private static TestResult testVirtualThread(long targetNanos) throws Exception {
        TestResult result = new TestResult();
        result.threadType = "虚拟线程";
        result.targetNanos = targetNanos;
        
        List<Long> actualTimes = new ArrayList<>();
        
        for (int i = 0; i < ITERATIONS; i++) {
            // Same measurement as the platform version, but the sample runs on a virtual thread
            // that is started by this call.
            Thread thread = Thread.startVirtualThread(() -> {
                long start = System.nanoTime();
                LockSupport.parkNanos(targetNanos);
                long end = System.nanoTime();
                actualTimes.add(end - start);
            });
            
            thread.join();
        }
        
        calculateStatistics(result, actualTimes);
        return result;
    }
    
    /**
     * 计算统计数据
     */
    private static void calculateStatistics(TestResult result, List<Long> actualTimes) {
        // Computes the mean, min, max and population standard deviation in two passes over the
        // samples: the first pass gives sum and extremes, the second needs the finished mean.
        double sum = 0;
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        
        for (long time : actualTimes) {
            sum += time;
            min = Math.min(min, time);
            max = Math.max(max, time);
        }
        
        // ITERATIONS keeps the list non-empty here; an empty list would give NaN, not an
        // exception, because the sum is a double.
        result.avgActualNanos = sum / actualTimes.size();
        result.avgErrorNanos = result.avgActualNanos - result.targetNanos;
        // Example: a 1000 ns target averaging 51000 ns gives an error of 50000 ns and 5000.00%; a
        // negative value means parks returned early on average.
        result.avgErrorPercent = (result.avgErrorNanos / result.targetNanos) * 100.0;
        result.minNanos = min;
        result.maxNanos = max;
        
        // 计算标准差
        double sumSquaredDiff = 0;
        for (long time : actualTimes) {
            double diff = time - result.avgActualNanos;
            sumSquaredDiff += diff * diff;
        }
        // Divides by n, not n - 1. For example, samples of 1000 and 3000 ns have a mean of 2000
        // and squared differences of 1e6 each, giving sqrt(2e6 / 2) = 1000 ns.
        result.stdDev = Math.sqrt(sumSquaredDiff / actualTimes.size());
    }
    
    /**
     * 打印测试结果
     */
    private static void printResults(List<TestResult> results) {
        System.out.println("=".repeat(120));
        // Column order must match TestResult.toString: type, target, average, error, percent, min,
        // max, standard deviation.
        System.out.printf("%-12s %-10s %-12s %-12s %-8s %-12s %-12s %-12s%n",
            "线程类型", "目标(us)", "实际平均(us)", "误差(us)", "误差%", "最小(us)", "最大(us)", "标准差(us)");
        System.out.println("=".repeat(120));
        
        for (TestResult result : results) {
            System.out.println(result);
        }
        
        System.out.println("=".repeat(120));
        System.out.println("注：1us = 1000纳秒，所有时间单位均为微秒(us)");
        System.out.println("测试次数: 每种类型每种时间 " + ITERATIONS + " 次");
    }
    
    /**
     * 分析结果
     */
    private static void printAnalysis(List<TestResult> results) {
        System.out.println("\n" + "=".repeat(120));
        System.out.println("详细分析：");
        System.out.println("=".repeat(120));
        
        // 按目标时间分组
        for (long target : TEST_NANOS) {
            System.out.printf("\n目标时间: %.3f us%n", target/1000.0);
            System.out.println("-".repeat(80));
            
            TestResult platform = null;
            TestResult virtual = null;
            
            // Linear scan per target; any type other than the platform label is treated as the
            // virtual row, and a later match replaces an earlier one.
            for (TestResult result : results) {
                if (result.targetNanos == target) {
                    if (result.threadType.equals("平台线程")) {
                        platform = result;
                    } else {
                        virtual = result;
                    }
                }
            }
            
            if (platform != null) {
                System.out.printf("  平台线程: 实际=%.3f us, 误差=%.3f us (%.2f%%), 范围=[%.3f, %.3f] us%n",
                    platform.avgActualNanos/1000.0, 
                    platform.avgErrorNanos/1000.0,
                    platform.avgErrorPercent,
                    platform.minNanos/1000.0,
                    platform.maxNanos/1000.0);
            }
            
            if (virtual != null) {
                System.out.printf("  虚拟线程: 实际=%.3f us, 误差=%.3f us (%.2f%%), 范围=[%.3f, %.3f] us%n",
                    virtual.avgActualNanos/1000.0,
                    virtual.avgErrorNanos/1000.0,
                    virtual.avgErrorPercent,
                    virtual.minNanos/1000.0,
                    virtual.maxNanos/1000.0);
                
                // 比较两种线程类型的差异
                if (platform != null) {
                    double diff = virtual.avgErrorPercent - platform.avgErrorPercent;
                    System.out.printf("  差异: 虚拟线程 vs 平台线程 误差差值为 %.2f%%%n", diff);
                }
            }
        }
        
        // 总结
        System.out.println("\n" + "=".repeat(120));
        System.out.println("总结：");
        System.out.println("=".repeat(120));
        // These summary lines are fixed text, printed the same whatever the measured numbers are.
        System.out.println("1. 对于超短时间（1us-10us）：预期误差较大，线程调度开销占主导");
        System.out.println("2. 对于短时间（100us-1ms）：开始接近标称值，但仍有一定误差");
        System.out.println("3. 对于中等时间（10ms以上）：精度较好，误差百分比明显降低");
        System.out.println("4. 虚拟线程 vs 平台线程：取决于JDK实现版本和操作系统");
        System.out.println("5. 最小时间单位：实际可达精度通常为10-50us左右");
    }
    
    /**
     * 短时间专项测试
     */
    public static void testShortDurations() throws Exception {
        System.out.println("\n" + "=".repeat(120));
        System.out.println("高精度短时间专项测试（1us - 100us）：");
        System.out.println("=".repeat(120));
        
        // Adds 100 ns and 500 ns targets, which TEST_NANOS lacks; each target costs 100 platform
        // sample threads, plus 100 virtual ones when supported.
        long[] shortNanos = {100, 500, 1000, 2000, 5000, 10000, 50000, 100000};
        
        System.out.printf("%-12s %-10s %-12s %-12s %-8s%n", 
            "线程类型", "目标(us)", "实际平均(us)", "误差(us)", "误差%");
        System.out.println("-".repeat(80));
        
        for (long nanos : shortNanos) {
            // 测试平台线程
            TestResult platformResult = testPlatformThread(nanos);
            // Each row prints as soon as it is measured, with no warmup pass and without the min,
            // max or standard deviation columns.
            System.out.printf("%-12s %8.3f %12.3f %12.3f %8.2f%%%n",
                "平台线程", nanos/1000.0, 
                platformResult.avgActualNanos/1000.0,
                platformResult.avgErrorNanos/1000.0,
                platformResult.avgErrorPercent);
            
            // 测试虚拟线程
            if (isVirtualThreadSupported()) {
                TestResult virtualResult = testVirtualThread(nanos);
                System.out.printf("%-12s %8.3f %12.3f %12.3f %8.2f%%%n",
                    "虚拟线程", nanos/1000.0,
                    virtualResult.avgActualNanos/1000.0,
                    virtualResult.avgErrorNanos/1000.0,
                    virtualResult.avgErrorPercent);
            }
        }
    }
}
