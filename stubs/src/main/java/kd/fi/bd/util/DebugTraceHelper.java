package kd.fi.bd.util;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the neighbouring module's debug text helper: the value as JSON.
 */
public class DebugTraceHelper {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
