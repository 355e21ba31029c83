package kd.fi.gl.acccurrent.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acccurrent.formater.AccountNumIDParam;

/**
 * Puts one formula into the lookup map that open items are matched against.
 */
public class AccFormulaBuildMap {
	private final AccountNumIDParam numIDParam;
	private final Map<Long, Map<String, Set<Object>>> acctToAssistMap;

	public AccFormulaBuildMap(AccountNumIDParam numIDParam, Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
		this.numIDParam = numIDParam;
		this.acctToAssistMap = acctToAssistMap;
	}

	/**
	 * Adds the formula under one key per leaf account (master id) of its accounts and per
	 * combination of its dimension values, and adds the key's flex fields to valFlexs. A dimension
	 * with no values means any value, so it takes no part in the key.
	 */
	public void buildMap(AcccurrentFormula formula, Map<AcctAssistKey, Set<AcccurrentFormula>> keyMap, Set<Set<String>> valFlexs) {
		for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctToAssistMap.entrySet()) {
			List<Map<String, Object>> combos = new ArrayList<>();
			combos.add(new HashMap<>());
			Set<String> flexs = new HashSet<>();
			for (Map.Entry<String, Set<Object>> assist : entry.getValue().entrySet()) {
				if (assist.getValue().isEmpty()) {
					continue;
				}
				flexs.add(assist.getKey());
				List<Map<String, Object>> next = new ArrayList<>();
				for (Map<String, Object> combo : combos) {
					for (Object val : assist.getValue()) {
						Map<String, Object> flexVals = new HashMap<>(combo);
						flexVals.put(assist.getKey(), val);
						next.add(flexVals);
					}
				}
				combos = next;
			}
			valFlexs.add(flexs);
			for (Long leafMasterId : numIDParam.getAcctToLeafMasterIds().get(entry.getKey())) {
				for (Map<String, Object> combo : combos) {
					keyMap.computeIfAbsent(new AcctAssistKey(leafMasterId, combo), k -> new HashSet<>()).add(formula);
				}
			}
		}
	}
}
