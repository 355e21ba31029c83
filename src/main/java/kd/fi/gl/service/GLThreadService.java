/*
 * Runs submitted tasks on a shared pool of four daemon threads named gl-acct. Being daemon
 * threads, they don't keep the JVM alive, and tasks beyond four wait in the pool's queue.
 */
package kd.fi.gl.service;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Worker pool of the fetch services.
 */
public class GLThreadService {

    private static final ExecutorService ACCT_POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "gl-acct");
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> computeAcct(Callable<T> task) {
        return ACCT_POOL.submit(task);
    }
}
