package kd.fi.gl.acct.combination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 核算维度组合：各维度取值的笛卡尔积
 */
public class AssistCombination {

	/**
	 * Calls biz.deal once per combination {dimension: one value}, each time with a new map. No
	 * dimension gives no combination.
	 */
	public static void parts(Map<String, Set<Object>> dims, IBiz biz) {
		if (dims.isEmpty()) {
			return;
		}
		List<Map<String, Object>> combinations = new ArrayList<>();
		combinations.add(new HashMap<>(dims.size()));
		for (Entry<String, Set<Object>> dim : dims.entrySet()) {
			List<Map<String, Object>> next = new ArrayList<>();
			for (Map<String, Object> combination : combinations) {
				for (Object value : dim.getValue()) {
					Map<String, Object> part = new HashMap<>(combination);
					part.put(dim.getKey(), value);
					next.add(part);
				}
			}
			combinations = next;
		}
		combinations.forEach(biz::deal);
	}
}
