package kd.bos.orm;

/**
 * Stand-in for the platform's ORM hints: how QFilter.join joins a reference.
 */
public class ORMHint {

    public enum JoinHint {
        LEFT
    }
}
