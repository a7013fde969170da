/*
 * Implements Lock as a spin lock on one AtomicInteger, where 0 means free and 1 means held.
 * Acquiring is a CAS from 0 to 1, retried with Thread.yield between attempts. It is not reentrant:
 * a holder that calls lock again spins until the lock is released.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class YieldLock implements Lock {

    private AtomicInteger lockState = new AtomicInteger(0);

    @Override
    public void lock() {
        for (;;) {
            // The weak CAS may fail spuriously, and the loop simply retries it.
            if (lockState.weakCompareAndSetAcquire(0, 1)) return;
            Thread.yield();
        }
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        for (;;) {
            if (lockState.weakCompareAndSetAcquire(0, 1)) return;
            if (Thread.interrupted()) throw new InterruptedException();
            Thread.yield();
        }
    }

    @Override
    public boolean tryLock() {
        // This single attempt uses the strong CAS, so a free lock is never reported as taken.
        return lockState.compareAndSet(0, 1);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        var startTime = System.nanoTime();
        long timeNano = unit.toNanos(time);
        for (;;) {
            if (lockState.weakCompareAndSetAcquire(0, 1)) return true;
            if (Thread.interrupted()) throw new InterruptedException();
            // Elapsed time is taken as a nanoTime difference, which stays correct even if the
            // counter wraps around.
            if (System.nanoTime() - startTime >= timeNano) return false;
            Thread.yield();
        }
    }

    @Override
    public void unlock() {
        // 使用强CAS，避免弱CAS偶发失败导致锁无法释放
        lockState.compareAndSet(1, 0);
    }

    @Override
    public Condition newCondition() {
        return null;
    }
}
