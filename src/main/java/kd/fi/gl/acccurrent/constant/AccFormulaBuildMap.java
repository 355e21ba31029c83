package kd.fi.gl.acccurrent.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acct.combination.AssistCombination;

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
			Map<String, Set<Object>> valDims = new HashMap<>();
			for (Map.Entry<String, Set<Object>> assist : entry.getValue().entrySet()) {
				if (!assist.getValue().isEmpty()) {
					valDims.put(assist.getKey(), assist.getValue());
				}
			}
			List<Map<String, Object>> combos = new ArrayList<>();
			if (valDims.isEmpty()) {
				combos.add(new HashMap<>());
			}
			AssistCombination.parts(valDims, combos::add);
			valFlexs.add(new HashSet<>(valDims.keySet()));
			for (Long leafMasterId : numIDParam.getAcctToLeafMasterIds().get(entry.getKey())) {
				for (Map<String, Object> combo : combos) {
					keyMap.computeIfAbsent(new AcctAssistKey(leafMasterId, combo), k -> new HashSet<>()).add(formula);
				}
			}
		}
	}
}
