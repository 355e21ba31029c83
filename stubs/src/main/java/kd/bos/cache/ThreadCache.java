package kd.bos.cache;

import java.util.function.Supplier;

/**
 * Stand-in for the platform's per-thread cache. The stand-in keeps nothing: every call computes the value.
 */
public class ThreadCache {

    public static Object get(String key, Supplier<?> supplier) {
        return supplier.get();
    }
}
