package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算维度组合（gl_assist）工具。
 */
public class FlexUtils {

	/**
	 * Finds the assist group (gl_assist) holding exactly these dimension values, or creates it with its value rows
	 * (gl_assist_txt for text dimensions, gl_assist_bd for the others). Returns its id, 0 for no values. With
	 * reLoadMasterId, base-data values are turned into the master ids of their records first.
	 */
	public static long saveFlexDataByProperty(Map<FlexProperty, Object> values, boolean reLoadMasterId) {
		if (values.isEmpty()) {
			return 0L;
		}
		Map<String, Object> valueMap = new TreeMap<>();
		for (Map.Entry<FlexProperty, Object> e : values.entrySet()) {
			Object value = e.getValue();
			if (reLoadMasterId && !"3".equals(e.getKey().getValueType())) {
				value = QueryServiceHelper.queryOne(e.getKey().getValueSource(), "masterid",
						new QFilter("id", "=", value).toArray()).get("masterid");
			}
			valueMap.put(e.getKey().getFlexField(), value);
		}
		String json = SerializationUtils.toJsonString(valueMap);
		DynamicObject group = QueryServiceHelper.queryOne("gl_assist", "id", new QFilter("value", "=", json).toArray());
		if (group != null) {
			return group.getLong("id");
		}
		List<DynamicObject> rows = new ArrayList<>();
		DynamicObject newGroup = BusinessDataServiceHelper.newDynamicObject("gl_assist");
		newGroup.set("value", json);
		SaveServiceHelper.save(new DynamicObject[] { newGroup });
		for (Map.Entry<FlexProperty, Object> e : values.entrySet()) {
			DynamicObject row = BusinessDataServiceHelper
					.newDynamicObject("3".equals(e.getKey().getValueType()) ? "gl_assist_txt" : "gl_assist_bd");
			row.set("hg", newGroup.getPkValue());
			row.set("asstype", e.getKey().getFlexField());
			row.set("assval", valueMap.get(e.getKey().getFlexField()));
			rows.add(row);
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		return newGroup.getLong("id");
	}
}
