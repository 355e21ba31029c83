package kd.bos.util;

/**
 * Stand-in for the platform's collection helpers; the same checks as the ORM's.
 */
public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
