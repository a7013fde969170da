/*
 * Keeps elements in a fixed array of slots, where null marks a free slot; offer claims a free slot
 * by CAS from null to the element, and poll takes an item by CAS from the item to null. Each
 * thread has its own ShuffleCursor holding a random order of 32-slot block starts. Every offer,
 * poll and peek probes linearly from the position the cursor supplies, wrapping at capacity, for
 * at most capacity slots. After a success the cursor remembers the next slot while it stays inside
 * the block of the last start. size, isEmpty, contains and the iterator scan the array without
 * locking, so their results can be stale under concurrent changes.
 */
package org.zenrovel.concurrent;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ThreadLocalRandom;

//本类提供无锁的无序高并发容器，面向多生产多消费模式。
//每个线程拥有独立打乱的起始位置序列（以 32 个槽位为一块），从起始位置开始线性探测空槽或元素，以此分散线程间的竞争。
public class ConcurrentUnorderedBag<E> extends AbstractQueue<E> implements Queue<E> {

    private static final VarHandle SLOTS_VH = MethodHandles.arrayElementVarHandle(Object[].class);

    private final Object[] slots;
    private final int capacity;

    // 线程局部游标 (Per-Thread Shuffled Cursor)
    // 每个线程拥有独立的、经过打散的扫描顺序，减少线程间扫描位置的重叠
    private final ThreadLocal<ShuffleCursor> threadCursor;

    /**
     * 预计算的分块起始位置洗牌器
     */
    private static class ShuffleCursor {
        final int[] order;  // 预先洗好的物理起始偏移量序列
        int cursor = 0;
        final int step = 32; // 每块 32 个引用槽位

        private int prev=-1;
        private int val;

        ShuffleCursor(int capacity) {
            // 步长越小，打散粒度越细。这里设定为 32；容量不足一块时按一块处理
            int buckets = Math.max(1, capacity / step);
            this.order = new int[buckets];
            for (int i = 0; i < buckets; i++) {
                // Only whole 32-slot blocks get a start: with capacity 100 the starts are 0, 32
                // and 64, and slots 96..99 are reached only by probing past a block; below 32 the
                // single start is 0.
                order[i] = i * step;
            }

            // 使用 Fisher-Yates 算法进行 O(N) 随机打乱
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            for (int i = buckets - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                int temp = order[index];
                order[index] = order[i];
                order[i] = temp;
            }
        }

        /**
         * Example with val = 64: index 71 gives (71 ^ 64) >>> 5 = 0 and is kept, while index 96
         * gives (96 ^ 64) >>> 5 = 1 and resets prev to -1. The shift of 5 matches step = 32, so
         * the two must change together.
         */
        private void setPrev(int prev){
            //仅当 prev 与本次起始位置在同一块内时保留，否则置为 -1
            this.prev = (prev ^ val) >>> 5 == 0? prev : -1;
        }

        // 有上次保留的位置则从该位置继续，否则取下一个洗牌后的起始位置
        int next() {
            // While prev is kept, val is not refreshed, so the block test keeps comparing against
            // the start last drawn from order.
            if(prev>=0){
                return prev;
            }
            val = order[cursor++];
            // cursor wraps to 0 after the last entry, so a thread cycles through its same
            // permutation over and over.
            cursor = (cursor >= order.length) ? 0 : cursor;

            return val;
        }
    }

    public ConcurrentUnorderedBag(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("Capacity must be > 0");
        this.capacity = capacity;
        // 保持数组最简洁，无任何前缀占位
        this.slots = new Object[capacity];

        // 每个线程首次访问时，独立生成随机游标
        this.threadCursor = ThreadLocal.withInitial(() -> new ShuffleCursor(capacity));
    }

    @Override
    public boolean offer(E e) {
        if (e == null) throw new NullPointerException();
        VarHandle.acquireFence();
        // 获取当前线程的专属打散初始位置
        ShuffleCursor sc = threadCursor.get();
        int index = sc.next();

        // 从这个位置开始向后线性探测
        for (int i = 0; i < capacity; i++) {
            // The volatile CAS publishes the element to the thread that takes it, and fails only
            // when the slot is taken.
            if ((boolean) SLOTS_VH.compareAndSet(slots, index, null, e)) {
                // The saved position is the slot after the one just filled, so this thread's next
                // operation starts probing there.
                index++;
                index = (index == capacity) ? 0 : index;
                sc.setPrev(index);

                VarHandle.releaseFence();
                return true;
            }
            index++;
            index = (index == capacity) ? 0 : index;
        }
        return false;
    }

    @Override
    public E poll() {
        VarHandle.acquireFence();
        // 同样从自己的专属位置开始获取
        ShuffleCursor sc = threadCursor.get();
        int index = sc.next();


        for (int i = 0; i < capacity; i++) {
            // A slot read as null is skipped without retrying; the volatile CAS takes the item only
            // if it is still there.
            E item = (E) SLOTS_VH.getAcquire(slots, index);
            if (item != null) {
                if ((boolean) SLOTS_VH.compareAndSet(slots, index, item, null)) {
                    index++;
                    index = (index == capacity) ? 0 : index;
                    sc.setPrev(index);
                    VarHandle.releaseFence();
                    return item;
                }
            }

            index++;
            index = (index == capacity) ? 0 : index;
        }
        return null;
    }


    @Override
    public E peek() {
        VarHandle.acquireFence();
        // 同样从自己的专属位置开始获取
        ShuffleCursor sc = threadCursor.get();
        int index = sc.next();
        for (int i = 0; i < capacity; i++) {
            E item = (E) SLOTS_VH.getAcquire(slots, index);
            if (item != null) {
                // peek saves the item's own slot rather than the one after it, because the item
                // stays in place.
                sc.setPrev(index);
                return item;
            }
            index++;
            index = (index == capacity) ? 0 : index;
        }
        return null;
    }

    // =====================================================================
    // 观察者方法 (弱一致性，结果可能在并发修改下过期)
    // =====================================================================

    @Override
    public int size() {
        int count = 0;
        // 获取屏障后逐个读取槽位
        VarHandle.acquireFence();
        for (int i = 0; i < capacity; i++) {
            if (SLOTS_VH.get(slots, i) != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isEmpty() {
        // 同样加上获取屏障
        VarHandle.acquireFence();
        for (int i = 0; i < capacity; i++) {
            if (SLOTS_VH.get(slots, i) != null) return false;
        }
        return true;
    }

    @Override
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            // Slots are cleared one at a time, so an offer that runs at the same time can land in
            // a slot already cleared and survive the clear.
            SLOTS_VH.set(slots, i, null);
        }
        VarHandle.releaseFence();
    }

    @Override
    public boolean contains(Object o) {
        if (o == null) return false;
        VarHandle.acquireFence();
        for (int i = 0; i < capacity; i++) {
            if (o.equals(SLOTS_VH.getAcquire(slots, i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int currentIndex = 0;
            // The first item is fetched when the iterator is created, and each next fetches the
            // one after, so hasNext reports an item found in advance that may have been polled
            // since.
            private E nextItem = advance();

            private E advance() {
                while (currentIndex < capacity) {
                    E item = (E) SLOTS_VH.getAcquire(slots, currentIndex++);
                    if (item != null) {
                        return item;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return nextItem != null;
            }

            @Override
            public E next() {
                if (nextItem == null) throw new NoSuchElementException();
                E result = nextItem;
                nextItem = advance();
                return result;
            }
        };
    }
}
