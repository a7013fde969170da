/*
 * A queue that holds at most one element in an AtomicReference, where null means empty. offer
 * succeeds only by swapping null for the element. poll and remove(Object) loop on get plus
 * compareAndSet until they see an empty or non-matching value, or clear the exact value they read.
 * The query methods, toArray and the iterator each read the reference at that moment, so their
 * answers can be stale by the time they return.
 */
package org.zenrovel.concurrent;

import java.lang.reflect.Array;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @Description: 单容量并发队列
 */

//专门为只能持有一个对象的场景设计的并发队列，基于 CAS 实现。
//offer 仅在容器为空时成功，poll 取出并清空容器。

public class ConcurrentSingleQueue<E> extends AbstractQueue<E> implements Queue<E> {

    private AtomicReference<E> obj = new AtomicReference<>();


    public int size() {
        return (obj.get() != null?1:0);
    }

    public boolean isEmpty() {
        E value = obj.get();
        if (value == null)
            return true;
        else
            return false;

    }

    public boolean contains(Object o) {
        E value = obj.get();
        if(value == null){
            return false;
        }else{
            return value.equals(o);
        }
    }

    public Iterator<E> iterator() {

        return new Iterator<E>() {

            int index = 0;
            E last;

            public boolean hasNext() {

                // index starts at 0 and size() is at most 1, so hasNext is true at most once per
                // iterator.
                if (index<size())
                    return true;
                else
                    return false;
            }

            public E next() {

                if (index<size()) {
                    // The value is read again here rather than kept from hasNext, so a concurrent
                    // poll can make next return null.
                    E element = obj.get();
                    last = element;

                    index++;

                    return element;

                } else
                    throw new NoSuchElementException();
            }

            public void remove() {
                if (last != null) {
                    // Clears the value only if it is still the one next returned, so a value
                    // another thread has just set is kept.
                    obj.compareAndSet(last, null);
                    last = null;
                } else
                    throw new IllegalStateException();
            }
        };
    }

    public Object[] toArray() {
        E value = obj.get();
        if(value == null){
            return new Object[]{};
        }else{
            return new Object[]{value};
        }
    }

    public <T> T[] toArray(T[] a) {
        E value = obj.get();
        int size = value != null?1:0;
        // Only an empty array paired with a present value reaches this branch, so the new array
        // has length 1.
        if (a.length < size){
            // Make a new array of a's runtime type, but my contents:
            T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
            result[0] = (T)value;
            return result;
        }
        if (size > 0)
            a[0] = (T)value;
        // As the Collection contract asks, the slot after the content is set to null when the
        // array is longer.
        if (a.length > size)
            a[size] = null;
        return a;
    }

    public boolean remove(Object o) {

        E value;

        do {
            value = obj.get();
            if(value == null){
                return false;
            }else{
                if (o == null) {
                    if (value == null)
                        return true;
                    return false;
                }else{
                    if (o.equals(value)) {
                        // A match goes on to the loop condition, whose CAS clears the value only
                        // if it is still the one read; otherwise the loop reads it again.
                        continue;
                    }else{
                        return false;
                    }
                }
            }
        }while (!obj.compareAndSet(value, null));
        return true;
    }

    public void clear() {
        // set overwrites unconditionally, so an element offered just before is discarded as well.
        obj.set(null);
    }

    public boolean offer(E e) {
        return obj.compareAndSet(null,e);
    }

    public E poll() {

        E value;

        do {

            value = obj.get();

            if (value == null)
                return null;
        }
        while (!obj.compareAndSet(value, null));

        return value;
    }

    public E peek() {
        return obj.get();
    }

}
