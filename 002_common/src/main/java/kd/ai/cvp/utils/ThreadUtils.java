/*
 * Holds one shared fixed pool of ten threads, which callers reach through get.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 视觉识别公用线程池
 */
public class ThreadUtils {

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cvp-common-pool", 10);

    private ThreadUtils() {
    }

    public static ThreadPool get() {
        return POOL;
    }
}
