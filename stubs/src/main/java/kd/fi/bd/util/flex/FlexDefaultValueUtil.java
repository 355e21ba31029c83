// Stand-in for the neighbouring base-data module's assist-dimension default values, over bd_flexdefaultvalue.
package kd.fi.bd.util.flex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexDefaultValueUtil {

	/**
	 * Default values by flex field of the requested dimensions that have one, for the org, account table and
	 * account master id of the param.
	 */
	public static Map<String, Object> getDefaultValue(FlexDefaultValueParam param) {
		Map<String, Object> values = new HashMap<>();
		QFilter filter = new QFilter("org", "=", param.orgId).and("accounttable", "=", param.accountTableId)
				.and("accountmasterid", "=", param.accountMasterId).and("flexfield", "in", param.flexFields);
		for (DynamicObject row : QueryServiceHelper.query("bd_flexdefaultvalue", "flexfield, value", filter.toArray())) {
			values.put(row.getString("flexfield"), row.get("value"));
		}
		return values;
	}
}
