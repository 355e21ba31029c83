package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Stand-in for the platform's JSON helpers; hands on to fastjson.
 */
public class JSONUtils {

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }
}
