package org.zenrovel.concurrent;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.jctools.queues.MpscArrayQueue;

//BatchUnorderedBag 使用 MpscArrayQueue 作为存储容器，其中每一个元素都是一个批次，批次最多存储 64 个实际数据。
//生产者每次生产时，从线程局部存储获取批次，把元素写入批次；批次写入第一个元素时挂到 MPSC 队列中。如果线程局部存储中没有批次，或批次已写满或已关闭，创建批次。
//消费者每次消费数据前，检测当前批次中的数据是否消费完，若消费完，关闭该批次并从队列获取新批次，队列中无批次时返回 null。
//多生产者、单消费者，无序且无锁。
public class BatchUnorderedBag<E> extends AbstractQueue<E> implements Queue<E> {

    // Batch capacity size
    private static final int BATCH_SIZE = 64;

    // The MPSC transport container
    private final MpscArrayQueue<Batch<E>> queue;

    // Per-thread batch currently being filled by a producer
    private final ThreadLocal<Batch<E>> localBatch;

    // for consumer
    private Batch<E> currentConsumerBatch;
    /**
     * Touched only by the single consumer, so it needs no synchronisation.
     */
    private int consumeIndex = 0;

    @SuppressWarnings("rawtypes")
    private static final AtomicIntegerFieldUpdater<Batch> COUNT = AtomicIntegerFieldUpdater.newUpdater(Batch.class, "count");

    private static class Batch<E> {
        final Object[] items;
        /**
         * Raised by the producer after it has stored the slot, which publishes the slot; the
         * consumer closes a used-up batch by setting it to BATCH_SIZE.
         */
        volatile int count = 0;
        /**
         * Written by the consumer when it takes the batch, and read by nothing in this class.
         */
        private volatile boolean consumed = false;

        Batch() {
            this.items = new Object[BATCH_SIZE];
        }
    }

    public BatchUnorderedBag(int queueCapacity) {
        this.queue = new MpscArrayQueue<>(queueCapacity);
        this.localBatch = new ThreadLocal<>();
    }

    // ==========================================
    // Producer Method (Multi-Producer)
    // ==========================================
    @Override
    public boolean offer(E e) {
        if (e == null) throw new NullPointerException();

        Batch<E> b = localBatch.get();
        int c = (b == null) ? BATCH_SIZE : b.count;
        if (c == BATCH_SIZE) {
            b = new Batch<>();
            localBatch.set(b);
            c = 0;
        }

        // The slot is written before count is raised; raising it fails only if the consumer has
        // closed the batch meanwhile, and then the element goes to a fresh batch.
        b.items[c] = e;
        if (!COUNT.compareAndSet(b, c, c + 1)) {
            b.items[c] = null;
            return offer(e);
        }

        if (c == 0) {
            // Publishing at the first element lets a partly filled batch reach the consumer.
            if (!queue.offer(b)) {
                // On a full queue the write is undone, so the batch stays unpublished and the
                // caller can retry.
                b.count = 0;
                b.items[0] = null;
                return false;
            }
        }

        return true;
    }

    // ==========================================
    // Consumer Method (Single-Consumer)
    // ==========================================
    @Override
    public E poll() {
        // A batch counts as used up when the index reaches count as read now. It is closed so its
        // producer starts a new batch; if the producer has just added an element, closing fails
        // and that element is read.
        if (currentConsumerBatch == null || consumeIndex >= currentConsumerBatch.count) {
            if (currentConsumerBatch == null || COUNT.compareAndSet(currentConsumerBatch, consumeIndex, BATCH_SIZE)) {
                currentConsumerBatch = queue.poll();
                consumeIndex = 0;
                if (currentConsumerBatch == null) return null;
                currentConsumerBatch.consumed = true;
            }
        }

        @SuppressWarnings("unchecked")
        E item = (E)currentConsumerBatch.items[consumeIndex];
        // The slot is nulled so the consumed element is not kept reachable through the batch.
        currentConsumerBatch.items[consumeIndex] = null;

        consumeIndex++;
        return item;
    }

    // ==========================================
    // Observer methods (O(n) traversal)
    // ==========================================
    @SuppressWarnings("unchecked")
    @Override
    public E peek() {
        // 窥视逻辑：先看当前消费中的批次
        if (currentConsumerBatch != null && consumeIndex < currentConsumerBatch.count) {
            return (E) currentConsumerBatch.items[consumeIndex];
        }
        // 如果当前批次消费完了，检查 MPSC 队列头部
        Batch<E> b = queue.peek();
        // Looks only at slot 0 of the head batch, which is where the first element of a new batch
        // goes.
        return (b == null) ? null : (E) b.items[0];
    }

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException("BatchUnorderedBag 不支持迭代器");
    }

    @Override
    public int size() {
        int size = 0;
        // 遍历队列统计 (O(N))
        for (Batch<E> b : queue) {
            // count moves while producers are writing, so the sum is only an estimate.
            size += b.count;
        }
        // 加上当前正在消费批次的剩余部分
        if (currentConsumerBatch != null && consumeIndex < currentConsumerBatch.count) {
            size += (currentConsumerBatch.count - consumeIndex);
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        if (currentConsumerBatch != null && consumeIndex < currentConsumerBatch.count) {
            return false;
        }
        return queue.isEmpty();
    }
}
