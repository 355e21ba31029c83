/*
 * Maps a book-type nature to the code stored in its accounttype field.
 */
package kd.fi.gl.enums;

/**
 * 账簿类型的账簿性质（bd_accountbookstype.accounttype）。
 */
public enum AccountBooksType {
	/** 副账簿 */
	DEPUTY_BOOK("2");

	private final String value;

	AccountBooksType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
