// Stand-in of the host platform (not the real host): only what the project calls.
// A fixed pool of daemon threads named after the pool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            @Override
            public void execute(Runnable task) {
                pool.execute(task);
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return pool.submit(task);
            }
        };
    }
}
