package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's array helpers.
 */
public class ArrayUtils {

    public static long[] toPrimitive(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
