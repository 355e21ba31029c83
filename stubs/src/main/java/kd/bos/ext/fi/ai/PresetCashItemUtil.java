// Stand-in for the neighbouring extension module's org helper, over bos_org_structure.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PresetCashItemUtil {

	/** The org's superior orgs, nearest first (the org itself first when includeSelf); empty for a top org. */
	public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
		List<Long> ids = new ArrayList<>();
		if (includeSelf) {
			ids.add(orgId);
		}
		long current = orgId;
		while (true) {
			DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
				new QFilter("org", "=", current).and("parent", "!=", null).toArray());
			if (row == null) {
				return ids;
			}
			current = row.getLong("parent");
			ids.add(current);
		}
	}
}
