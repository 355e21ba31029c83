package kd.fi.gl.synvoucher;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目映射（gl_accountmap）缓存：来源科目表的科目主数据ID → 目标科目表中映射到的科目ID。
 */
public class AccountMapCache {

	private final Map<String, Map<Long, Long>> cache = new HashMap<>(4);

	/**
	 * The mapping of the destination org from the source to the destination account table, keeping
	 * only target accounts valid on the date. Never null; empty when nothing is mapped.
	 */
	public Map<Long, Long> getAccountMap(long destOrgId, long srcAccountTableId, long srcOrgId,
			long destAccountTableId, Date date) {
		String key = destOrgId + "_" + srcAccountTableId + "_" + srcOrgId + "_" + destAccountTableId + "_" + date;
		return cache.computeIfAbsent(key, k -> {
			QFilter[] filters = new QFilter[] { new QFilter("org", "=", destOrgId),
					new QFilter("srcaccounttable", "=", srcAccountTableId),
					new QFilter("destaccounttable", "=", destAccountTableId),
					new QFilter("destaccount.startdate", "<=", date), new QFilter("destaccount.enddate", ">=", date) };
			Map<Long, Long> map = new HashMap<>(16);
			for (DynamicObject row : QueryServiceHelper.query("gl_accountmap",
					"srcaccount.masterid srcmasterid, destaccount.id destaccountid", filters)) {
				map.put(row.getLong("srcmasterid"), row.getLong("destaccountid"));
			}
			return map;
		});
	}
}
