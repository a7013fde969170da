package org.zenrovel.concurrent;

/**
 * 线程让出检查点工具类，用于在长时间运行的循环中定期让出CPU
 * <br><br>
 * <b>设计目标：</b>在没有阻塞点的密集计算场景中，防止虚拟线程独占carrier线程，
 * 避免饿死其他虚拟线程。<br>
 * 
 * <b>当前实现：</b>基于时间检查点，按指定时间间隔主动yield。<br>
 * 
 * <b>已知局限（待优化）：</b>
 * <ol>
 *   <li><b>固定时间间隔，不够动态</b>：无法根据实际栈帧数量或yield成功率调整</li>
 *   <li><b>无反馈闭环</b>：不知道yield是否成功，failed yield仍继续循环（浪费CPU）</li>
 * </ol>
 */
public class ThreadYieldCheckpoint {
    
    /**
     * One checkpoint per thread, so prev tracks only the calling thread's last yield and needs no
     * synchronization.
     */
    private static ThreadLocal<YieldCheckpoint> tlyc = ThreadLocal.withInitial(() -> new YieldCheckpoint());
    
    // TODO: 没有使用租约策略，再改一版，内部使用定时更新当前时间的任务来获取时间，然后每次循环直接与租约内时间比较判断
    private static class YieldCheckpoint {
        
        long prev;
        
        private YieldCheckpoint() {
            // Starts counting from creation, so the first yield comes no sooner than one interval
            // after the thread's first checkpoint call.
            prev = System.nanoTime();
        }
        
        /**
        * 执行检查点：判断是否需要主动yield当前线程。
        * <p>
        * 使用时间间隔判断：
        * <ul>
        *   <li>读取当前纳秒时间（单调递增，不受系统时钟调整影响）</li>
        *   <li>计算距离上次yield的时间差</li>
        *   <li>如果时间差 > 间隔，执行yield并更新prev时间戳</li>
        * </ul>
        * </p>
        * 
        * @param intervalns yield间隔（纳秒）
        *                   根据具体场景调整：
        *                   <ul>
        *                     <li>1ms：响应性优先，适合高并发IO密集型</li>
        *                     <li>100ms：吞吐量优先，适合CPU密集型长时间计算</li>
        *                   </ul>
        */
        public void checkpoint(long intervalns) {
            long curr = System.nanoTime();
            // Subtraction copes with nanoTime wraparound; strictly greater, so a gap exactly equal
            // to the interval does not yield. An interval of 0 or below yields on almost every
            // call.
            if(curr - prev > intervalns) {
                // Updated before yielding, so the next interval is measured from this check and
                // not from when the thread runs again.
                prev = curr;
                // TODO: 自旋次数限制，如果失败则睡眠瞬间，再自旋等待
                // TODO: 对于定时下发、健康检查、过期清理这类时间敏感的操作，固定间隔 + 强制yield 是好方案
                // TODO: 通过嗅探策略，定期探针当前系统状态，如fd打开数、队列数等，确定时间粒度，这类型任务为频率检查，与时间敏感型任务配合，互为补充，可以做到像关键节点强制唤醒+FIFO循环获取任务，且如果队列数等大于阈值，可强制在短粒度时间后唤醒中断弃权策略
                // TODO: 如果yield未卸载成功，则对t.parkNanos(1L)，并累积一个计数，阈值后使用 t.parkNanos(0) + Thread.onSpinWait() + 阈值时间处理
                // TODO: 通过将yield放入任务队列，运行到具体的任务才检查当前时间，来达到自适应
                Thread.yield();
            }
        }
        
    }

    
    /**
    * 执行线程让出检查点（指定间隔）。
    * 
    * @param intervalns yield间隔（纳秒）
    * @implNote 仅读取一次当前纳秒时间
    */
    public static void yieldCheckpoint(long intervalns) {
        tlyc.get().checkpoint(intervalns);
    }
    
    /**
     * 执行线程让出检查点（使用默认间隔1ms）。
     * <p>
     * 这是{@link #yieldCheckpoint(long)}的快捷方式。
     * </p>
     */
    public static void yieldCheckpoint() {
        // Default interval is 1 ms, i.e. 1_000_000 ns.
        ThreadYieldCheckpoint.yieldCheckpoint(1_000_000L);
    }

}
