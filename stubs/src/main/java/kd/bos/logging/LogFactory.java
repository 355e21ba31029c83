package kd.bos.logging;

/**
 * Stand-in for the platform's log factory.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
