package kd.fi.gl.reciprocal;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A write-off (reciprocal) scheme: the accounts whose debits and credits are matched, and the
 * book, orgs and cut-off the matching runs over.
 */
public class ReciprocalScheme {
	private String number;
	private Long org;
	/** Account master ids. */
	private List<Long> accountList;
	private Set<Long> childOrgs;
	private Long bookType;
	/** Entries booked up to this moment count. */
	private Date bookedDate;
	private long periodType;
	private Long accountTableId;
	/** Currency ids; empty means every currency. */
	private List<Long> currencyList;
	private boolean showByamount;

	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public Long getOrg() {
		return org;
	}
	public void setOrg(Long org) {
		this.org = org;
	}
	public List<Long> getAccountList() {
		return accountList;
	}
	public void setAccountList(List<Long> accountList) {
		this.accountList = accountList;
	}
	public Set<Long> getChildOrgs() {
		return childOrgs;
	}
	public void setChildOrgs(Set<Long> childOrgs) {
		this.childOrgs = childOrgs;
	}
	public Long getBookType() {
		return bookType;
	}
	public void setBookType(Long bookType) {
		this.bookType = bookType;
	}
	public Date getBookedDate() {
		return bookedDate;
	}
	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}
	public void setPeriodType(long periodType) {
		this.periodType = periodType;
	}
	public void setAccountTableId(Long accountTableId) {
		this.accountTableId = accountTableId;
	}
	public List<Long> getCurrencyList() {
		return currencyList;
	}
	public void setCurrencyList(List<Long> currencyList) {
		this.currencyList = currencyList;
	}
	public void setShowByamount(boolean showByamount) {
		this.showByamount = showByamount;
	}
}
