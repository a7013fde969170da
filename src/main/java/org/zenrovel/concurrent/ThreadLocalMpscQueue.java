/*
 * A multi-producer, single-consumer queue built from one JCTools single-producer, single-consumer
 * array queue per producer thread. A thread's first offer creates its queue through the
 * ThreadLocal initializer. That queue is registered under writeLock by publishing a new copy of
 * the volatile queueRefs array, so readers iterate a snapshot without locking. poll walks that
 * snapshot round-robin from a shared cursor, while peek, size and isEmpty scan it from the first
 * slot.
 */
package org.zenrovel.concurrent;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;

import org.jctools.queues.varhandle.SpscVarHandleArrayQueue;

public class ThreadLocalMpscQueue<E> extends AbstractQueue<E> implements Queue<E> {
    
    private final ThreadLocal<Queue<E>> localQueue;
    private volatile ProducerQueue<E>[] queueRefs;

    /**
     * A producer's queue, held strongly so its elements outlive the thread; the slot is dropped
     * once the thread has ended and the queue is drained.
     */
    private record ProducerQueue<E>(Thread owner, Queue<E> queue) {
        boolean alive() {
            return owner.isAlive() || !queue.isEmpty();
        }
    }

    private final Object writeLock = new Object();
    
    // padding fields, never read or written
    private long padding1, padding2, padding3, padding4, padding5, padding6, padding7, padding8;

    /**
     * The capacity is per producer: offer returns false when the calling thread's own queue is
     * full, whatever the other queues hold.
     */
    public ThreadLocalMpscQueue(int capacity) {
        queueRefs = new ProducerQueue[0];
        localQueue = ThreadLocal.withInitial(() -> {
            Queue<E> q = new SpscVarHandleArrayQueue<>(capacity);
            registerQueue(q);
            return q;
        });
    }
    
    /**
     * Rebuilds the array without dead slots and appends the new one; dead slots are dropped only
     * here.
     */
    private void registerQueue(Queue<E> q) {
        synchronized (writeLock) {
            int aliveCount = 0;
            ProducerQueue<E>[] oldRefs = queueRefs;
            // 统计活跃引用
            for (ProducerQueue<E> ref : oldRefs) {
                if (ref.alive()) aliveCount++;
            }
            
            ProducerQueue<E>[] newRefs = new ProducerQueue[aliveCount + 1];
            int i = 0;
            // 复制活跃引用
            for (ProducerQueue<E> ref : oldRefs) {
                if (ref.alive()) {
                    newRefs[i++] = ref;
                }
            }
            // Runs inside the ThreadLocal initializer, so the current thread is the producer that
            // will own q.
            newRefs[i] = new ProducerQueue<>(Thread.currentThread(), q);
            
            // The volatile write publishes a fully filled new array, so readers holding the old
            // snapshot keep iterating it unchanged.
            queueRefs = newRefs;
        }
    }
    
    @Override
    public boolean offer(E e) {
        return localQueue.get().offer(e);
    }

    /**
     * A plain, unsynchronized cursor kept across poll calls, so consumption rotates among
     * producers instead of always draining the first slot.
     */
    private int index = 0;
    /**
     * 尝试从所有生产者线程的队列中获取元素。
     * 
     * 由于采用延迟清理机制，此方法可能遍历到生产者线程已结束、队列已取空的槽位，
     * 这些槽位在下一个新生产者线程注册队列时会被清理。
     */
    @Override
    public E poll() {
        final ProducerQueue<E>[] refs = queueRefs;
        final int len = refs.length;
        // the array may have shrunk after dead references were cleaned up
        if(index >= len) {
            index = 0;
        }
        for(int i = 0;i < len;i++) {
            E item = refs[index].queue().poll();
            if(item != null) {
                // Moves past the queue that gave an item, so the next poll starts at the following
                // producer; e.g. with 3 slots, index 2 wraps to 0.
                index = index + 1 >= len ? 0 : index + 1;
                return item;
            }
            index = index + 1 >= len ? 0 : index + 1;
        }
        return null;
    }
    
    @Override
    public E peek() {
        // Unlike poll, peek always starts at the first slot, so it may show an element other than
        // the one the next poll returns.
        for (ProducerQueue<E> ref : queueRefs) {
            E item = ref.queue().peek();
            if (item != null) return item;
        }
        return null;
    }
    
    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int size() {
        int ret = 0;
        for(ProducerQueue<E> ref: queueRefs) {
            ret += ref.queue().size();
        }
        return ret;
    }
    
    @Override
    public boolean isEmpty() {
        for(ProducerQueue<E> ref : queueRefs) {
            if(!ref.queue().isEmpty()) return false;
        }
        return true;
    }
}
