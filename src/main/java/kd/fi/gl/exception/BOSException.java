package kd.fi.gl.exception;

/**
 * Unchecked wrapper of a failure inside a service call.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
