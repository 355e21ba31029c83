/*
 * Value key that groups aging formulas by org number, book type number and booked date. equals and
 * hashCode use the same three fields through Objects, so any field may be null and two nulls
 * match.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Date;
import java.util.Objects;

/**
 * Formulas computed together: same org number, book type number and booked date (may be null).
 */
public class AcccurrentBatchKey {
	private final String orgNum;
	private final String bookTypeNum;
	private final Date bookedDate;

	public AcccurrentBatchKey(String orgNum, String bookTypeNum, Date bookedDate) {
		this.orgNum = orgNum;
		this.bookTypeNum = bookTypeNum;
		this.bookedDate = bookedDate;
	}

	public String getOrgNum() {
		return orgNum;
	}
	public String getBookTypeNum() {
		return bookTypeNum;
	}
	public Date getBookedDate() {
		return bookedDate;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AcccurrentBatchKey)) {
			return false;
		}
		AcccurrentBatchKey k = (AcccurrentBatchKey) o;
		// Dates compare by exact millisecond instant, so the same day at different times gives
		// different keys.
		return Objects.equals(orgNum, k.orgNum) && Objects.equals(bookTypeNum, k.bookTypeNum)
				&& Objects.equals(bookedDate, k.bookedDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orgNum, bookTypeNum, bookedDate);
	}
}
