package org.zenrovel.concurrent;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.LockSupport;

/**
 * ThreadParker - 支持超时唤醒的线程停车器
 * 
 * 适用于需要超时唤醒的场景（如调度器）
 */
public class ThreadParker {
    
    /**
     * Handle on parkedThread for atomic swaps and for setOpaque writes.
     */
    private static final VarHandle PARKED_VH;
    
    static {
        try {
            PARKED_VH = MethodHandles.lookup()
                .findVarHandle(ThreadParker.class, "parkedThread", Thread.class);
        } catch (Exception e) {
            throw new Error(e);
        }
    }
    
    // 当前正在停车的线程，其他线程可以通过 unpark 唤醒它
    private volatile Thread parkedThread;

    /**
     * Left in parkedThread by an unpark that found no waiter, so the next park returns at once.
     */
    private static final Thread PERMIT = new Thread();
    
    /**
     * 让当前线程停车固定时间（可被 unpark 提前唤醒）
     */
    public void parkNanos(long ns) {
        Thread current = Thread.currentThread();
        
        // 标记当前线程为 parked，其他线程可以通过 unpark() 唤醒它；先前的 unpark 留下的许可使其不再等待
        if (PARKED_VH.getAndSet(this, current) != PERMIT) {
            // 使用 LockSupport.parkNanos(this, ns) 等待超时
            LockSupport.parkNanos(this, ns);
        }
        
        // 清除 parked 标记
        PARKED_VH.setOpaque(this, null);
    }
    
    /**
     * 让当前线程停车（可被 unpark 唤醒）
     */
    public void park() {
        Thread current = Thread.currentThread();
        
        if (PARKED_VH.getAndSet(this, current) != PERMIT) {
            // 使用 LockSupport.park 的阻塞特性
            LockSupport.park(this);
        }
        
        PARKED_VH.setOpaque(this, null);
    }
    
    /**
     * 唤醒正在停车的线程
     */
    public void unpark() {
        // getAndSet makes sure each published waiter is unparked at most once, even if several
        // threads call unpark together; with no waiter it leaves the permit for the next park.
        Thread t = (Thread) PARKED_VH.getAndSet(this, PERMIT);
        if (t != null && t != PERMIT) {
            // A thread that already woke before this unpark keeps the permit, so its next
            // LockSupport park on that thread may return at once.
            LockSupport.unpark(t);
        }
    }
}
