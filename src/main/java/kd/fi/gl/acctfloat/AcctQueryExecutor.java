package kd.fi.gl.acctfloat;

/**
 * 科目取数接口
 */
public interface AcctQueryExecutor {

	/**
	 * 按公式参数(JSON)取数，返回每个公式的取数结果(JSON)
	 */
	String getBalance(String param);
}
