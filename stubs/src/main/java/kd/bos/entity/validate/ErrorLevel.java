package kd.bos.entity.validate;

/**
 * Stand-in for the platform's error level of an operation message.
 */
public enum ErrorLevel {
    Error
}
