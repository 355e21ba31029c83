package kd.fi.gl.acccurrent.formater;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Parses a formula's account and dimension text, {@code accounts|assistNo|values|assistNo|values...}
 * (the syntax of ACCT formulas).
 */
public class AccountNumberIDFormater {

	/**
	 * Returns account id to (flex field to value ids). Accounts are a comma list or a range
	 * "[a,b]"; an empty account part takes every account that carries exactly the named
	 * dimensions. Values are a comma list, a range "[a,b]", or empty for any value; an unknown
	 * value adds null, which matches nothing. Faults go to the param's error map under formulaKey.
	 */
	public static Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String acctAssistListStr, AccountNumIDParam p, String formulaKey) {
		Map<Long, Map<String, Set<Object>>> acctToAssistMap = new HashMap<>();
		String[] parts = splitParts(acctAssistListStr);
		if (parts.length == 0) {
			p.getErrorInfoMap().put(formulaKey, ResManager.loadKDString("公式科目数参数为空", "AccountNumberIDFormater_0", "fi-gl-mservice"));
			return acctToAssistMap;
		}
		Map<String, Set<Object>> assistMap = new HashMap<>();
		for (int i = 1; i < parts.length; i += 2) {
			String flex = p.getAssistToFlexMap().get(parts[i]);
			if (StringUtils.isBlank(flex)) {
				p.getErrorInfoMap().put(formulaKey, String.format(ResManager.loadKDString("无法解析编码为：%s的核算维度，请检查公式", "AccountNumberIDFormater_1", "fi-gl-mservice"), parts[i]));
				return acctToAssistMap;
			}
			Map<String, Long> valIds = p.getAssistValNumberToIdMap().get(parts[i]);
			String valStr = i + 1 < parts.length ? parts[i + 1] : "";
			Set<Object> vals = new HashSet<>();
			for (String number : numbers(valStr, valIds.keySet())) {
				vals.add(valIds.get(number));
			}
			// A range that covers no value must match nothing, not any value.
			if (vals.isEmpty() && !valStr.isEmpty()) {
				vals.add(null);
			}
			assistMap.put(flex, vals);
		}
		Collection<Long> acctIds;
		if (parts[0].isEmpty()) {
			acctIds = p.getAcctToFlexsMap().entrySet().stream().filter(e -> e.getValue().equals(assistMap.keySet()))
					.map(Map.Entry::getKey).collect(Collectors.toList());
		} else {
			Map<String, Long> numberToId = p.getAcctNumberToIdMap();
			acctIds = numbers(parts[0], numberToId.keySet()).stream().map(numberToId::get)
					.filter(id -> id != null).collect(Collectors.toList());
		}
		if (acctIds.isEmpty()) {
			p.getErrorInfoMap().put(formulaKey, ResManager.loadKDString("公式设置的科目不存在，请检查公式", "AccountNumberIDFormater_2", "fi-gl-mservice"));
		}
		for (Long acctId : acctIds) {
			acctToAssistMap.put(acctId, assistMap);
		}
		return acctToAssistMap;
	}

	/**
	 * The "|"-separated parts, trimmed, keeping empty ones; none for a blank text.
	 */
	static String[] splitParts(String acctAssistListStr) {
		if (StringUtils.isBlank(acctAssistListStr)) {
			return new String[0];
		}
		return Arrays.stream(acctAssistListStr.split("\\|", -1)).map(String::trim).toArray(String[]::new);
	}

	/**
	 * The numbers a token names: for "[a,b]" the known numbers from a to b with a's length,
	 * otherwise the comma list itself.
	 */
	private static Collection<String> numbers(String token, Set<String> known) {
		if (token.startsWith("[") && token.endsWith("]")) {
			String[] range = token.substring(1, token.length() - 1).split(",");
			return known.stream().filter(n -> n.length() == range[0].length()
					&& n.compareTo(range[0]) >= 0 && n.compareTo(range[1]) <= 0).collect(Collectors.toList());
		}
		return token.isEmpty() ? Collections.emptyList() : Arrays.asList(token.split(","));
	}
}
