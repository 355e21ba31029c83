package kd.bos.logging;

/**
 * Stand-in for the platform's log: messages go to standard error when the system property "kd.log" is "true".
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (Boolean.getBoolean("kd.log")) {
            System.err.println("INFO " + name + " " + message);
        }
    }

    public void info(String format, Object... args) {
        info(String.format(format, args));
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    public void error(String message, Throwable e) {
        error(message + " " + e);
    }
}
