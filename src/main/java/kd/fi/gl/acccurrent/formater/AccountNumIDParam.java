package kd.fi.gl.acccurrent.formater;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.util.ReClassUtils;

/**
 * Lookups for one batch of aging formulas: the accounts of the account table in force at the
 * booked date, their leaves and dimensions, and the dimensions and values the formulas name.
 * Formula faults are collected per formula key.
 */
public class AccountNumIDParam {
	private final Map<String, String> errorInfoMap = new HashMap<>();
	private final Set<Long> allLeafMasterIds = new HashSet<>();
	private final Map<String, Long> acctNumberToIdMap = new HashMap<>();
	private final Map<Long, Set<String>> acctToFlexsMap = new HashMap<>();
	private final Map<Long, Set<Long>> acctToLeafMasterIds = new HashMap<>();
	private final Map<String, String> assistToFlexMap = new HashMap<>();
	private final Map<String, Map<String, Long>> assistValNumberToIdMap = new HashMap<>();

	public AccountNumIDParam(Long orgId, Long bookTypeId, Long accountTableId, List<AcccurrentFormula> formulas, Date bookedDate) {
		loadAccounts(orgId, accountTableId, bookedDate);
		Set<String> assistNumbers = new HashSet<>();
		for (AcccurrentFormula formula : formulas) {
			String[] parts = AccountNumberIDFormater.splitParts(formula.getAcctAssistListStr());
			for (int i = 1; i < parts.length; i += 2) {
				assistNumbers.add(parts[i]);
			}
		}
		loadAssists(orgId, assistNumbers);
		for (AcccurrentFormula formula : formulas) {
			for (Long acctId : AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), this, formula.getKey()).keySet()) {
				allLeafMasterIds.addAll(acctToLeafMasterIds.get(acctId));
			}
		}
	}

	private void loadAccounts(Long orgId, Long accountTableId, Date bookedDate) {
		QFilter[] filters = {new QFilter("accounttable", "=", accountTableId), new QFilter("startdate", "<=", bookedDate),
				new QFilter("enddate", ">=", bookedDate), BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
		DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
				"id, number, masterid, parent, isleaf, checkitementry.asstactitem.flexfield flexfield", filters, null);
		Map<Long, Long> parentMap = new HashMap<>();
		Map<Long, Long> leafToMasterId = new HashMap<>();
		for (Row row : rows) {
			Long id = row.getLong("id");
			acctNumberToIdMap.put(row.getString("number"), id);
			acctToLeafMasterIds.computeIfAbsent(id, k -> new HashSet<>());
			Set<String> flexs = acctToFlexsMap.computeIfAbsent(id, k -> new HashSet<>());
			if (row.getString("flexfield") != null) {
				flexs.add(row.getString("flexfield"));
			}
			parentMap.put(id, row.getLong("parent"));
			if (row.getBoolean("isleaf")) {
				leafToMasterId.put(id, row.getLong("masterid"));
			}
		}
		// Every account up the parent chain of a leaf collects the leaf's master id.
		for (Map.Entry<Long, Long> leaf : leafToMasterId.entrySet()) {
			for (Long acctId = leaf.getKey(); acctToLeafMasterIds.containsKey(acctId); acctId = parentMap.get(acctId)) {
				acctToLeafMasterIds.get(acctId).add(leaf.getValue());
			}
		}
	}

	private void loadAssists(Long orgId, Set<String> assistNumbers) {
		if (assistNumbers.isEmpty()) {
			return;
		}
		for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "number, flexfield, valuesource",
				new QFilter[] {new QFilter("number", "in", assistNumbers)})) {
			String valueSource = type.getString("valuesource");
			assistToFlexMap.put(type.getString("number"), type.getString("flexfield"));
			assistValNumberToIdMap.put(type.getString("number"), ReClassUtils.numbersToIds(valueSource, null,
					Collections.singletonList(BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId))));
		}
	}

	/** Formula key to the message of its fault. */
	public Map<String, String> getErrorInfoMap() {
		return errorInfoMap;
	}
	/** Master ids of the leaf accounts of every formula; the caller may remove from it. */
	public Set<Long> getAllLeafMasterIds() {
		return allLeafMasterIds;
	}
	public Map<String, Long> getAcctNumberToIdMap() {
		return acctNumberToIdMap;
	}
	public Map<Long, Set<String>> getAcctToFlexsMap() {
		return acctToFlexsMap;
	}
	/** Account id to the master ids of its leaf accounts (a leaf has its own). */
	public Map<Long, Set<Long>> getAcctToLeafMasterIds() {
		return acctToLeafMasterIds;
	}
	public Map<String, String> getAssistToFlexMap() {
		return assistToFlexMap;
	}
	/** Assist number to (value number to value id). */
	public Map<String, Map<String, Long>> getAssistValNumberToIdMap() {
		return assistValNumberToIdMap;
	}
}
