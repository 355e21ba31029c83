/*
 * Parses the floating-account request JSON into shared defaults for every formula. These are the
 * applying organization, fiscal year, period and reclass type from commParam, the ref_param map of
 * floating assist values, the top-level formula name, and the main book type number queried from
 * the book type table. AcctFloatQueryFormula falls back to these values when a formula argument is
 * blank.
 */
package kd.fi.gl.acctfloat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.gl.util.ReClassUtils;

/**
 * 浮动账户基本信息
 *
 */
public class AcctFloatQueryParam {

	private String comOrgNumber;    //应用组织
	private String mainBookTypeNumber;   //主账簿类型

	private int comYear;    //公共参数年
	private int comPeriod;    //公共参数期间
	private int comAcctReClass;   //重分类
	private String formulaName;		//识别公式不同的计算
	private Map<String, Object> commParamMap;	//公共参数
	private Map<String, Object> refParamMap;	//浮动帐户参数
	private Map<String, Object> acctFormulaMap;	//取数函数转换的参数体

	public AcctFloatQueryParam(String param) {
		super();
		init(param);
	}

	/**
	 * A JSON parse failure is rethrown as a KDBizException carrying a localized message.
	 */
	private void init(String param) {
		try {
			Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(param, Map.class);
			acctFormulaMap = (Map<String, Object>) acctMap.get("param");//取数参数
			commParamMap = (Map<String, Object>) acctMap.get("commParam");//公共参数
			// Without commParam nothing else is read, not even ref_param or formulaName, and the
			// book type query is skipped.
			if(commParamMap == null) return;
			// The main book type is the only field that comes from a database query instead of the
			// JSON.
			mainBookTypeNumber = getMainBookType();
			comYear = (int)commParamMap.get("fy");
			comOrgNumber = (String)commParamMap.get("org");
			comPeriod = (int)commParamMap.get("period");
			// A missing accountreclass defaults to 6, the same default ReClassParam uses.
			comAcctReClass = (Integer)commParamMap.getOrDefault("accountreclass", 6);
			refParamMap = (Map<String, Object>) acctMap.get("ref_param");
			// formulaName is read from the top level of the JSON, not from commParam.
			formulaName = (String) acctMap.get("formulaName");
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("取数参数转换失败，请检查参数","AcctFloatQueryParam_0",
					"fi-gl-mservice", new Object[0]));
		}
	}

	private String getMainBookType(){
		String number = "";
		QFilter ftype = new QFilter("accounttype", "=", "1");
		List<QFilter> filters = new ArrayList<>();
		filters.add(ftype);
		// Selects the number of every book type whose accounttype is 1.
		DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
		// Each row overwrites number, so the last row read wins; with no rows the result is an
		// empty string.
		for(Row row : bookTypeSet){
			number = row.getString("number");
		}
		// The DataSet is closed after the loop to release the query result.
		bookTypeSet.close();
		return number;

	}

	public String getComOrgNumber() {
		return comOrgNumber;
	}

	public void setComOrgNumber(String comOrgNumber) {
		this.comOrgNumber = comOrgNumber;
	}

	public String getMainBookTypeNumber() {
		return mainBookTypeNumber;
	}

	public void setMainBookTypeNumber(String mainBookTypeNumber) {
		this.mainBookTypeNumber = mainBookTypeNumber;
	}

	public int getComYear() {
		return comYear;
	}

	public void setComYear(int comYear) {
		this.comYear = comYear;
	}

	public int getComPeriod() {
		return comPeriod;
	}

	public void setComPeriod(int comPeriod) {
		this.comPeriod = comPeriod;
	}

	public int getComAcctReClass() {
		return comAcctReClass;
	}

	public void setComAcctReClass(int comAcctReClass) {
		this.comAcctReClass = comAcctReClass;
	}

	public String getFormulaName() {
		return formulaName;
	}

	public void setFormulaName(String formulaName) {
		this.formulaName = formulaName;
	}

	public Map<String, Object> getCommParamMap() {
		return commParamMap;
	}

	public void setCommParamMap(Map<String, Object> commParamMap) {
		this.commParamMap = commParamMap;
	}

	public Map<String, Object> getRefParamMap() {
		return refParamMap;
	}

	public void setRefParamMap(Map<String, Object> refParamMap) {
		this.refParamMap = refParamMap;
	}

	public Map<String, Object> getAcctFormulaMap() {
		return acctFormulaMap;
	}

	public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
		this.acctFormulaMap = acctFormulaMap;
	}

}
