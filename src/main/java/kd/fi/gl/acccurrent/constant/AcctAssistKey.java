package kd.fi.gl.acccurrent.constant;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Account master id plus dimension values (flex field to value). Values are kept as strings, so
 * an id parsed from JSON (Integer or Long) and one read from the store compare equal.
 */
public class AcctAssistKey {
	private final Long accountId;
	private final Map<String, String> flexValues = new TreeMap<>();

	public AcctAssistKey(Long accountId, Map<String, Object> flexValues) {
		this.accountId = accountId;
		flexValues.forEach((flex, val) -> this.flexValues.put(flex, String.valueOf(val)));
	}

	public Long getAccountId() {
		return accountId;
	}
	public Map<String, String> getFlexValues() {
		return flexValues;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AcctAssistKey)) {
			return false;
		}
		AcctAssistKey k = (AcctAssistKey) o;
		return Objects.equals(accountId, k.accountId) && flexValues.equals(k.flexValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, flexValues);
	}
}
