/*
 * Runs a console check of TimeoutConcurrentHashMap in five stages, each on its own map that is
 * closed when the stage ends. The stages cover plain put, get and remove; expiry and refresh,
 * tested by sleeping past per-entry timeouts; parallel writes from a thread pool; the default Map
 * methods; and edge cases such as null input, use after close and non-positive timeouts. The
 * checks are Java assert statements, so they run only when the JVM is started with -ea. Without
 * that flag each stage just prints its success line.
 */
package org.zenrovel.concurrent;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeoutConcurrentHashMapTest {

    /**
     * The stages run in a fixed order on the main thread. None of these calls is wrapped in a
     * catch, so a stage that throws an AssertionError or InterruptedException stops all the stages
     * after it.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("=== TimeoutConcurrentHashMap 测试开始 ===\n");

        // 1. 基本功能测试
        testBasicOperations();

        // 2. 超时功能测试
        testTimeoutFunctionality();

        // 3. 并发操作测试
        testConcurrentOperations();

        // 4. Map接口兼容性测试
        testMapInterfaceCompatibility();

        // 5. 边界条件测试
        testEdgeCases();

        System.out.println("\n=== 所有测试完成 ===");
    }

    /**
     * 基本操作测试
     */
    private static void testBasicOperations() throws InterruptedException {
        System.out.println("1. 基本操作测试");

        TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(1000000000L);

        try {
            // 测试基本put/get
            map.put("key1", "value1");
            // These timeouts are in nanoseconds, so 5000000000L is 5 s. That is long enough that
            // nothing expires before the checks below.
            map.put("key2", "value2", 5000000000L); // 5秒超时
            map.put("key3", "value3", 10000000000L); // 10秒超时

            assert "value1".equals(map.get("key1")) : "get操作失败";
            assert "value2".equals(map.get("key2")) : "带超时的get操作失败";
            // key1 is counted even though it was put without a timeout, so the two-argument put
            // must store an entry that is live right after insertion.
            assert map.size() == 3 : "size计算错误";
            assert map.containsKey("key1") : "containsKey失败";
            assert !map.containsKey("nonexistent") : "containsKey误判";

            // 测试remove
            String removed = map.remove("key1");
            assert "value1".equals(removed) : "remove返回值错误";
            assert map.get("key1") == null : "remove后get应返回null";
            assert map.size() == 2 : "remove后size错误";

            // 测试putIfAbsent
            String existing = map.putIfAbsent("key2", "new_value2");
            assert "value2".equals(existing) : "putIfAbsent应返回已存在的值";
            assert "value2".equals(map.get("key2")) : "putIfAbsent不应覆盖已存在的值";

            String newValue = map.putIfAbsent("key4", "value4");
            assert newValue == null : "putIfAbsent对新key应返回null";
            assert "value4".equals(map.get("key4")) : "putIfAbsent新key失败";

            System.out.println("✓ 基本操作测试通过");

        } finally {
            map.close();
        }
    }

    /**
     * 超时功能测试
     */
    private static void testTimeoutFunctionality() throws InterruptedException {
        System.out.println("\n2. 超时功能测试");

        // The constructor argument is shared by every test map; the per-entry timeouts passed to
        // put are in nanoseconds, so 100000000L here means 100 ms.
        TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(1000000000L);

        try {
            // 设置短期和长期的条目
            map.put("short", "short_value", 100000000L);    // 100ms超时
            map.put("long", "long_value", 5000000000L);      // 5秒超时

            // 等待短期条目过期
            Thread.sleep(200);

            assert map.get("short") == null : "短期条目应已过期";
            assert "long_value".equals(map.get("long")) : "长期条目不应过期";
            // The expected size of 1 means size must leave out expired entries, not only get.
            assert map.size() == 1 : "过期条目应自动删除";

            // 测试续期功能
            map.put("refresh", "refresh_value", 1000000000L); // 1秒超时
            // Timeline: the entry is put with 1 s, getAndRefresh sets 2 s at 500 ms, and the check
            // comes 600 ms later. At 1.1 s the original deadline has passed, so the entry survives
            // only because the refresh moved its deadline.
            Thread.sleep(500); // 等待一半时间

            String refreshed = map.getAndRefresh("refresh", 2000000000L); // 续期为2秒
            assert "refresh_value".equals(refreshed) : "getAndRefresh返回值错误";

            Thread.sleep(600); // 再等待600ms，总共1.1秒，原本应该过期但续期了
            assert map.get("refresh") != null : "续期后条目不应过期";

            // 测试refresh方法
            map.put("manual_refresh", "manual_value", 500000000L);
            Thread.sleep(200);
            boolean refreshResult = map.refresh("manual_refresh", 1000000000L);
            assert refreshResult : "refresh方法应返回true";

            Thread.sleep(400); // 总共600ms，原本应该过期但续期了
            assert map.get("manual_refresh") != null : "手动续期后条目不应过期";

            // 测试剩余时间查询
            map.put("remaining", "remaining_value", 2000000000L);
            // This is read right after a 2 s put, so the remaining time must be positive and no
            // more than 2000000000 ns.
            long remaining = map.getRemainingTime("remaining");
            assert remaining > 0 && remaining <= 2000000000L : "剩余时间应在合理范围内";

            System.out.println("✓ 超时功能测试通过");

        } finally {
            map.close();
        }
    }

    /**
     * 并发操作测试
     */
    private static void testConcurrentOperations() throws InterruptedException {
        System.out.println("\n3. 并发操作测试");

        TimeoutConcurrentHashMap<Integer, String> map = new TimeoutConcurrentHashMap<>(1000000000L);
        // Each of the ten threads owns its own block of 1000 keys; for example, thread 3 writes
        // 3000 to 3999. Keys never collide, so the expected size is exactly 10000.
        int threadCount = 10;
        int operationsPerThread = 1000;
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        AtomicInteger successCount = new AtomicInteger(0);
        CountDownLatch latch = new CountDownLatch(threadCount);

        try {
            // 并发put操作
            for (int i = 0; i < threadCount; i++) {
                final int threadId = i;
                executor.submit(() -> {
                    try {
                        for (int j = 0; j < operationsPerThread; j++) {
                            int key = threadId * operationsPerThread + j;
                            // A 10 s timeout keeps the entries alive for the size check, provided
                            // the writes and the check finish within that window.
                            map.put(key, "value_" + key, 10000000000L);

                            // 每10次执行一些读取操作
                            if (j % 10 == 0) {
                                map.get(key);
                                map.getRemainingTime(key);
                            }
                        }
                        // The counter goes up only when a task finishes its loop without throwing.
                        // The finally still counts the latch down, so the latch reaches zero even
                        // if a task fails.
                        successCount.incrementAndGet();
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // 等待所有线程完成
            latch.await(30, TimeUnit.SECONDS);

            assert successCount.get() == threadCount : "并发put测试失败";
            assert map.size() == threadCount * operationsPerThread : "并发put后size不正确";

            // 测试并发computeIfAbsent
            AtomicInteger computeSuccessCount = new AtomicInteger(0);
            CountDownLatch computeLatch = new CountDownLatch(threadCount);

            for (int i = 0; i < threadCount; i++) {
                final int threadId = i;
                executor.submit(() -> {
                    try {
                        for (int j = 0; j < operationsPerThread; j++) {
                            // The 1000000 offset keeps this batch apart from keys 0 to 9999 above.
                            // Every call therefore takes the absent path and stores "computed_"
                            // followed by the key.
                            int key = 1000000 + threadId * operationsPerThread + j;
                            String value = map.computeIfAbsent(key, k -> "computed_" + k);
                            // This assert runs in a pool thread, so a failure is captured by the
                            // Future that submit returns. It shows up here only as a missing
                            // success count.
                            assert value.equals("computed_" + key) : "computeIfAbsent返回值错误";
                        }
                        computeSuccessCount.incrementAndGet();
                    } finally {
                        computeLatch.countDown();
                    }
                });
            }

            computeLatch.await(30, TimeUnit.SECONDS);
            assert computeSuccessCount.get() == threadCount : "并发computeIfAbsent测试失败";

            // 2 × 10 × 1000 = 20000 operations: one put per key in the first batch and one
            // computeIfAbsent per key in the second.
            System.out.println("✓ 并发操作测试通过 (" + (threadCount * operationsPerThread * 2) + " 次操作)");

        } finally {
            executor.shutdown();
            map.close();
        }
    }

    /**
     * Map接口兼容性测试
     */
    private static void testMapInterfaceCompatibility() throws InterruptedException {
        System.out.println("\n4. Map接口兼容性测试");

        TimeoutConcurrentHashMap<String, Integer> map = new TimeoutConcurrentHashMap<>(1000000000L);

        try {
            // 测试compute方法
            map.put("compute", 1);
            Integer computed = map.compute("compute", (k, v) -> v + 1);
            assert computed == 2 : "compute方法失败";
            assert map.get("compute") == 2 : "compute后get值错误";

            // 测试computeIfPresent
            map.put("computeIfPresent", 5);
            // 5 doubles to 10. For an absent key the function is not applied and the call returns
            // null.
            Integer computedPresent = map.computeIfPresent("computeIfPresent", (k, v) -> v * 2);
            assert computedPresent == 10 : "computeIfPresent方法失败";

            Integer computedAbsent = map.computeIfPresent("nonexistent", (k, v) -> 100);
            assert computedAbsent == null : "computeIfPresent对不存在的key应返回null";

            // 测试merge
            map.put("merge", 10);
            // merge combines the existing 10 with the given 5 to give 15.
            Integer merged = map.merge("merge", 5, (oldVal, newVal) -> oldVal + newVal);
            assert merged == 15 : "merge方法失败";

            // 测试entrySet
            map.clear();
            map.put("entry1", 1);
            map.put("entry2", 2);

            Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
            assert entrySet.size() == 2 : "entrySet大小错误";

            boolean foundEntry1 = false, foundEntry2 = false;
            for (Map.Entry<String, Integer> entry : entrySet) {
                if ("entry1".equals(entry.getKey()) && entry.getValue() == 1) {
                    foundEntry1 = true;
                }
                if ("entry2".equals(entry.getKey()) && entry.getValue() == 2) {
                    foundEntry2 = true;
                }
            }
            assert foundEntry1 && foundEntry2 : "entrySet内容错误";

            // 测试keySet和values
            Set<String> keySet = map.keySet();
            Collection<Integer> values = map.values();

            assert keySet.size() == 2 : "keySet大小错误";
            assert values.size() == 2 : "values大小错误";
            assert keySet.contains("entry1") && keySet.contains("entry2") : "keySet内容错误";
            assert values.contains(1) && values.contains(2) : "values内容错误";

            // 测试replace方法
            boolean replaced = map.replace("entry1", Integer.valueOf(1), Integer.valueOf(100));
            assert replaced : "条件replace失败";
            assert map.get("entry1") == 100 : "条件replace后值错误";

            Integer oldValue = map.replace("entry2", 200);
            assert oldValue == 2 : "无条件replace返回值错误";
            assert map.get("entry2") == 200 : "无条件replace后值错误";

            System.out.println("✓ Map接口兼容性测试通过");

        } finally {
            map.close();
        }
    }

    /**
     * 边界条件测试
     */
    private static void testEdgeCases() {
        System.out.println("\n5. 边界条件测试");

        TimeoutConcurrentHashMap<String, String> map = new TimeoutConcurrentHashMap<>(1000000000L);

        try {
            // 测试null值和null key
            try {
                map.put("null_value", null);
                System.out.println("  - null值测试: 支持null值");
            } catch (Exception e) {
                System.out.println("  - null值测试: " + e.getMessage());
            }

            try {
                map.put(null, "value");
                System.out.println("  - null键测试: 支持null键");
            } catch (Exception e) {
                System.out.println("  - null键测试: " + e.getMessage());
            }

            // 测试关闭后的操作
            map.close();

            // get must throw IllegalStateException after close. If it returns instead, assert
            // false raises an AssertionError, which is an Error and so is not caught by the catch
            // (Exception) below.
            try {
                map.get("any");
                assert false : "关闭后操作应抛出异常";
            } catch (IllegalStateException e) {
                System.out.println("  - 关闭后操作测试: 正确抛出异常");
            }

            // 重新创建一个map测试零超时和负超时
            TimeoutConcurrentHashMap<String, String> map2 = new TimeoutConcurrentHashMap<>(1000000000L);
            try {
                // A timeout of 0 ns, and one of -1000 ns, must leave the entry already expired at
                // the very next get.
                map2.put("zero_timeout", "value", 0L);
                assert map2.get("zero_timeout") == null : "零超时应立即过期";

                map2.put("negative_timeout", "value", -1000L);
                assert map2.get("negative_timeout") == null : "负超时应立即过期";

                System.out.println("  - 零和负超时测试: 通过");
            } finally {
                map2.close();
            }

            System.out.println("✓ 边界条件测试通过");

        } catch (Exception e) {
            System.out.println("✗ 边界条件测试失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 性能测试（可选运行）
     */
    private static void testPerformance() throws InterruptedException {
        System.out.println("\n6. 性能测试");

        int elements = 100000;
        TimeoutConcurrentHashMap<Integer, String> map = new TimeoutConcurrentHashMap<>(1000000000L);

        long startTime = System.currentTimeMillis();
        try {
            // 插入测试
            for (int i = 0; i < elements; i++) {
                map.put(i, "value_" + i, 60000000000L); // 1分钟超时
            }

            long insertTime = System.currentTimeMillis() - startTime;
            System.out.println("  - 插入 " + elements + " 个元素耗时: " + insertTime + "ms");

            // 读取测试
            startTime = System.currentTimeMillis();
            for (int i = 0; i < elements; i++) {
                map.get(i);
            }
            long readTime = System.currentTimeMillis() - startTime;
            System.out.println("  - 读取 " + elements + " 个元素耗时: " + readTime + "ms");

            // 删除测试
            startTime = System.currentTimeMillis();
            for (int i = 0; i < elements; i++) {
                map.remove(i);
            }
            long deleteTime = System.currentTimeMillis() - startTime;
            System.out.println("  - 删除 " + elements + " 个元素耗时: " + deleteTime + "ms");

            System.out.println("✓ 性能测试完成");

        } finally {
            map.close();
        }
    }
}
