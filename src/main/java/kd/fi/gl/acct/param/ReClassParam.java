/*
 * Parses a JSON request into the organization, fiscal year, period, reclass type and period range
 * that the reclass query uses, and keeps the raw param and commParam maps for callers.
 */
package kd.fi.gl.acct.param;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;

public class ReClassParam {
	private String orgNumber;
	private int fy;
	private int period;
	private int acctReClass;
	/**
	 * This field is not read from the JSON; it stays null until setFormulaName is called.
	 */
	private String formulaName;		//识别公式不同的计算
	private Map<String, Object> commParamMap;	//公共参数
	private Map<String, Object> acctFormulaMap;	//取数函数转换的参数体
	private List<Integer> scopePeriods;	//时间范围-期间列表
	
	/**
	 * The input must be a JSON object, and parse errors propagate as IOException.
	 */
	public ReClassParam(String acctParamStr) throws IOException {
		Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(acctParamStr, Map.class);
		acctFormulaMap = (Map<String, Object>) acctMap.get("param");//取数参数
		commParamMap = (Map<String, Object>) acctMap.get("commParam");//公共参数
		// Without commParam, the numeric fields stay 0 and the others stay null instead of
		// failing.
		if(commParamMap == null) return;
		
		// fy and period must be integers in the JSON; a missing key fails when it is unboxed.
		fy = (int)commParamMap.get("fy");
		orgNumber = (String)commParamMap.get("org");
		period = (int)commParamMap.get("period");
		// The reclass type defaults to 6 when the key is absent.
		acctReClass = (Integer)commParamMap.getOrDefault("accountreclass", 6);
		scopePeriods = (List<Integer>)commParamMap.get("scopePeriod");
	}
	
	public String getOrgNumber() {
		return orgNumber;
	}
	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}
	public int getFy() {
		return fy;
	}
	public void setFy(int fy) {
		this.fy = fy;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int period) {
		this.period = period;
	}
	public int getAcctReClass() {
		return acctReClass;
	}
	public void setAcctReClass(int acctReClass) {
		this.acctReClass = acctReClass;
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
	public Map<String, Object> getAcctFormulaMap() {
		return acctFormulaMap;
	}
	public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
		this.acctFormulaMap = acctFormulaMap;
	}
	public List<Integer> getScopePeriods() {
		return scopePeriods;
	}
	public void setScopePeriods(List<Integer> scopePeriods) {
		this.scopePeriods = scopePeriods;
	}

}
