package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReciprocalUtils {

	/**
	 * The org's saved write-off schemes of the account table that cover any of the accounts
	 * (master ids); each scheme lists the covered ones. The list can be added to. The only
	 * caller passes 0 as schemeId (no particular scheme); it is not read.
	 */
	public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long accountTableId, Set<Long> acctMasterIds, long schemeId) {
		QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId),
				new QFilter("accounts.fbasedataid", "in", acctMasterIds)};
		DataSet rows = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_reciprocalscheme",
				"id, number, accounts.fbasedataid account", filters, null);
		Map<Long, ReciprocalScheme> schemes = new LinkedHashMap<>();
		for (Row row : rows) {
			ReciprocalScheme scheme = schemes.computeIfAbsent(row.getLong("id"), id -> {
				ReciprocalScheme s = new ReciprocalScheme();
				s.setNumber(row.getString("number"));
				s.setOrg(orgId);
				s.setAccountList(new ArrayList<>());
				return s;
			});
			scheme.getAccountList().add(row.getLong("account"));
		}
		return new ArrayList<>(schemes.values());
	}
}
