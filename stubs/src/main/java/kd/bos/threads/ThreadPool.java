// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);
}
