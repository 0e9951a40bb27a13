package sg.bigo.ads.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支持线程命名的线程池实现，继承自 {@link ThreadPoolExecutor}。
 * <p>
 * 功能特点：
 * 1. 自定义线程名称（通过 {@link NamedThreadFactory}）
 * 2. 线程池参数可配置（核心线程数、最大线程数）
 * 3. 线程空闲超时设置（10秒）
 * 4. 任务执行监控（记录已提交但未完成的任务数）
 * 5. 实现 AutoCloseable 接口以支持资源自动管理
 * </p>
 * 
 * 线程池配置默认值：
 * - 核心线程数：0（初始不预启动线程）
 * - 线程空闲超时：10秒
 * - 任务队列：无界链表队列（LinkedBlockingQueue）
 *
 * @see ThreadPoolExecutor
 * @see NamedThreadFactory 自定义线程工厂
 */
public final class NamedThreadPoolExecutor extends ThreadPoolExecutor implements AutoCloseable {

    public static final int CORE_POOL_SIZE = 0; // 核心线程数

    /**
     * 已提交但尚未执行完成的任务数量
     * 原子类保证多线程环境下的线程安全
     */
    public final AtomicInteger runningTasks = new AtomicInteger(0);

    /**
     * 构造函数
     * 
     * @param maxPoolSize  最大线程数
     * @param corePoolSize 核心线程数
     * @param poolName     线程池名称（用于区分不同线程池的线程）
     */
    public NamedThreadPoolExecutor(int maxPoolSize, int corePoolSize, String poolName) {
        super(corePoolSize,
                maxPoolSize,
                10L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(poolName, false));
    }
     /**
     * 构造函数
     * @param poolName 线程池名称（用于区分不同线程池的线程）
     * @param maxPoolSize 最大线程数
     * @param isDaemon true为守护线程
     */
    public NamedThreadPoolExecutor(String poolName, int maxPoolSize, boolean isDaemon) {
        // With an unbounded queue, threads beyond the core size are never started. With core 0, a
        // single worker drains the queue and exits after 10000 ms (10 s) idle.
        super(CORE_POOL_SIZE, // 核心线程数（0表示按需创建）
                maxPoolSize,              // 最大线程数
                10000L, // 线程空闲存活时间
                TimeUnit.MILLISECONDS, // 时间单位
                new LinkedBlockingQueue<>(), // 无界任务队列
                new NamedThreadFactory(poolName,isDaemon)); // 自定义线程工厂
    }

    /**
     * 自定义线程池配置的构造函数
     *
     * @param keepAliveUnit   空闲线程存活时间单位
     * @param rejectedHandler 拒绝策略处理器
     */
    public NamedThreadPoolExecutor(TimeUnit keepAliveUnit,
                                   ThreadPoolExecutor.AbortPolicy rejectedHandler) {
        // One worker runs tasks strictly in submission order.
        super(1,
                1,
                30,
                keepAliveUnit,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("H5_res_d",false),
                rejectedHandler);
    }

    /**
     * 重写任务执行后回调
     * 用于更新运行中任务计数器
     * 
     * @param r 已执行的任务
     * @param t 任务执行过程中抛出的异常（null表示正常完成）
     */
    @Override
    public final void afterExecute(Runnable r, Throwable t) {
        this.runningTasks.decrementAndGet(); // 减少运行中任务计数
        super.afterExecute(r, t);
    }

    /**
     * 重写任务提交方法
     * 用于增加运行中任务计数器
     * 
     * @param r 要执行的任务
     */
    @Override
    public final void execute(Runnable r) {
        // Counts before handing off, so the value covers queued tasks as well as running ones;
        // afterExecute lowers it once each task finishes, including when it throws. A rejected
        // task never runs, so its count is taken back.
        this.runningTasks.incrementAndGet(); // 增加运行中任务计数
        try {
            super.execute(r);
        } catch (RuntimeException e) {
            this.runningTasks.decrementAndGet();
            throw e;
        }
    }

    /**
     * 关闭线程池（实现AutoCloseable接口）
     * 调用shutdown()拒绝新任务，并等待已有任务执行完毕；
     * 等待期间被中断时改为shutdownNow()，结束后恢复中断状态
     */
    @Override
    public void close() {
        // Closing an already terminated pool returns at once, so repeated close is harmless.
        boolean terminated = isTerminated();
        if (!terminated) {
            shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // Loops on one-day waits, so close blocks until every task has finished.
                    terminated = awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        // Only the first interrupt calls shutdownNow, which interrupts workers and
                        // drops queued tasks, whose counts are taken back; later interrupts just
                        // keep waiting.
                        runningTasks.addAndGet(-shutdownNow().size());
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                // Restores the swallowed interrupt so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

}
