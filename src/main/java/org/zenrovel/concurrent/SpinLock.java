/*
 * A non-reentrant spin lock whose AtomicInteger holds 0 when free and 1 when held, so a thread
 * that calls lock twice spins on itself. The acquiring loops retry a weak acquire CAS from 0 to 1
 * and call Thread.onSpinWait between attempts. unlock writes 0 with release ordering, pairing with
 * that acquire.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class SpinLock implements Lock {
    
    private AtomicInteger lockState = new AtomicInteger(0);
    
    @Override
    public void lock() {
        while(!lockState.weakCompareAndSetAcquire(0, 1)) {
            Thread.onSpinWait();
        }
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // The interrupt is checked only after a failed CAS, so an interrupted thread can still
        // take a free lock without throwing.
        while(!lockState.weakCompareAndSetAcquire(0, 1)) {
            if(Thread.interrupted()) {
                throw new InterruptedException();
            }
            Thread.onSpinWait();
        }
    }

    @Override
    public boolean tryLock() {
        // A strong CAS, because there is only one attempt and a spurious failure would wrongly
        // report a free lock as busy.
        return lockState.compareAndSet(0, 1);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        long startTime = System.nanoTime();
        final long timeNano = unit.toNanos(time);
        while(!lockState.weakCompareAndSetAcquire(0, 1)) {
            if(Thread.interrupted()) {
                throw new InterruptedException();
            }
            long now = System.nanoTime();
            if(now - startTime >= timeNano) {
                return false;
            }
            Thread.onSpinWait();
        }
        return true;
    }

    @Override
    public void unlock() {
        // a weak CAS may fail spuriously, so release with a plain store
        lockState.setRelease(0);
    }
    
    @Override
    public Condition newCondition() {
        return null;
    }
}
