/*
 * Creates threads for an executor, each named after the pool plus a running number and given the
 * daemon flag chosen at construction.
 */
package sg.bigo.ads.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names each thread it makes after its pool: "poolName-N". */
public final class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(0);
    private final String poolName;
    private final boolean isDaemon;

    public NamedThreadFactory(String poolName, boolean isDaemon) {
        this.poolName = poolName;
        this.isDaemon = isDaemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts at 1 and gives unique numbers even when threads are created
        // concurrently, so the first two threads are poolName-1 and poolName-2.
        Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
        thread.setDaemon(isDaemon);
        return thread;
    }
}
