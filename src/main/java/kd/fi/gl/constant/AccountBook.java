package kd.fi.gl.constant;

/**
 * 账簿（gl_accountbook）的属性路径。
 */
public class AccountBook {

	/**
	 * The id path of a reference field, e.g. "bookstype.id". It serves both as a select field and
	 * as the key to read the value back.
	 */
	public static String id(String field) {
		return field + ".id";
	}
}
