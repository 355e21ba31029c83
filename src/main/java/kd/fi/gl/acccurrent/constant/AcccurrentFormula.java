package kd.fi.gl.acccurrent.constant;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * One aging (current-account) formula: which accounts and dimension values it sums, in which
 * currency, and the aging day range it counts.
 */
public class AcccurrentFormula {
	private String key;
	/** Accounts and dimensions: {@code accounts|assistNo|values|assistNo|values...}. */
	private String acctAssistListStr;
	/** A bd_currency number; "basecurrency" or "" takes the local amount of every currency. */
	private String currencyNumber;
	private boolean localCurrency;
	private int agingDayFrom;
	private int agingDayTo;
	/** Counts items not yet due: the day range is compared negated. */
	private boolean unDue;
	/** Ages by the item's due date instead of its business date. */
	private boolean caculatebyExpireDate;
	/** Date the age is counted to; null means the period end date. */
	private Date expireDate;
	private Map<Long, Map<String, Set<Object>>> acctToAssistMap;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getAcctAssistListStr() {
		return acctAssistListStr;
	}
	public void setAcctAssistListStr(String acctAssistListStr) {
		this.acctAssistListStr = acctAssistListStr;
	}
	public String getCurrencyNumber() {
		return currencyNumber;
	}
	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}
	public boolean isLocalCurrency() {
		return localCurrency;
	}
	public void setLocalCurrency(boolean localCurrency) {
		this.localCurrency = localCurrency;
	}
	public int getAgingDayFrom() {
		return agingDayFrom;
	}
	public void setAgingDayFrom(int agingDayFrom) {
		this.agingDayFrom = agingDayFrom;
	}
	public int getAgingDayTo() {
		return agingDayTo;
	}
	public void setAgingDayTo(int agingDayTo) {
		this.agingDayTo = agingDayTo;
	}
	public boolean isUnDue() {
		return unDue;
	}
	public void setUnDue(boolean unDue) {
		this.unDue = unDue;
	}
	public boolean isCaculatebyExpireDate() {
		return caculatebyExpireDate;
	}
	public void setCaculatebyExpireDate(boolean caculatebyExpireDate) {
		this.caculatebyExpireDate = caculatebyExpireDate;
	}
	public Date getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	public Map<Long, Map<String, Set<Object>>> getAcctToAssistMap() {
		return acctToAssistMap;
	}
	public void setAcctToAssistMap(Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
		this.acctToAssistMap = acctToAssistMap;
	}
}
