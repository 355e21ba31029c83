// Stand-in for the neighbouring base-data module's assist-dimension default values.
package kd.fi.bd.util.flex;

import java.util.HashMap;
import java.util.Map;

public class FlexDefaultValueUtil {

	/**
	 * Default values by flex field for the requested dimensions. The store holds no default-value
	 * configuration (by org, account or user), so no dimension has one and the map is empty.
	 */
	public static Map<String, Object> getDefaultValue(FlexDefaultValueParam param) {
		return new HashMap<>();
	}
}
