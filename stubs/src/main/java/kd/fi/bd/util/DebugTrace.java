package kd.fi.bd.util;

/**
 * Stand-in for the neighbouring module's debug switch: on when the system property "kd.debugtrace" is "true".
 */
public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("kd.debugtrace");
    }
}
