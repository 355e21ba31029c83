/*
 * Parses a JSON object into an insertion-ordered field-to-value map. When parsing yields null, the
 * map stays empty instead of failing.
 */
package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 核算维度组合的值（gl_assist.value）：弹性域字段 → 维度值。
 */
public class FlexValueJson {

	private final Map<String, Object> valueMap = new LinkedHashMap<>();

	public FlexValueJson(String json) {
		JSONObject obj = JSONObject.parseObject(json);
		if (obj != null) {
			valueMap.putAll(obj);
		}
	}

	public Map<String, Object> getValueMap() {
		return valueMap;
	}
}
