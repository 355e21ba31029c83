/*
 * Holds one parsed floating-account fetch formula. Its positional arguments are resolved against
 * the shared AcctFloatQueryParam, and blank ones fall back to that object's organization, main
 * book type and reclass type. The account-and-assist argument is split into explicit account
 * numbers, account ranges, and per-assist value lists, value ranges, take-all sets and floating
 * assists whose values come from the ref_param map. Three result maps start empty. getPeriodTypeId
 * looks up the book for this formula's organization and book type.
 */
package kd.fi.gl.acctfloat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 浮动账户基本信息
 *
 */
public class AcctFloatQueryFormula {
	
	/**
	 * An assist value equal to this marks a floating assist, whose values are taken from the
	 * reference parameters instead of the formula text.
	 */
	private static final String FLOAT_KEY = "@";
	/**
	 * Only this exact value at argument 8 enables contra mode, and the match is case-sensitive.
	 */
	private static final String CONTRA_KEY = "Y";

	private String formulaKey;    //key
	
	private String orgNumber;    //核算组织
	private String bookTypeNumber;   //账簿类型
	/**
	 * Keys are account numbers, and their values start as null.
	 */
	private Map<String, DynamicObject> accountNumberToDynMap;  //  科目List集合
	private Set<String> accountContinueNumberSet; // 科目连续编码（含[]或#的编码）集合
	private Map<String, List<String>> assistToValueNumberMap;  // 辅助编码与核算维度编码集合
	private Map<String, List<String>> assistToRangeValueMap;  // 辅助编码与核算维度连续编码
	private Set<String> allValueAssistNumberSet; //  辅助编码集合
	/**
	 * Assists given as @; their value lists were copied from the reference map at parse time.
	 */
	private List<String> floatAssistNumberList;  // 浮动核算项目隐藏公式字段集合
	
	private String fetchType;  //    取数类型
	private int year;  //    年
	private int period;  //    期间
	private String currency;  //    币别
	private int reClassType;  //    重分类
	private boolean contraAccount;    // 对冲科目标示

	
	public String getFormulaKey() {
		return formulaKey;
	}
	
	public void setFormulaKey(String formulaKey) {
		this.formulaKey = formulaKey;
	}
	
	public String getOrgNumber() {
		return orgNumber;
	}
	
	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}
	
	public String getBookTypeNumber() {
		return bookTypeNumber;
	}
	
	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}
	
	public Map<String, DynamicObject> getAccountNumberToDynMap() {
		return accountNumberToDynMap;
	}
	
	public void setAccountNumberToDynMap(Map<String, DynamicObject> accountNumberToDynMap) {
		this.accountNumberToDynMap = accountNumberToDynMap;
	}
	
	public Set<String> getAccountContinueNumberSet() {
		return accountContinueNumberSet;
	}

	public void setAccountContinueNumberSet(Set<String> accountContinueNumberSet) {
		this.accountContinueNumberSet = accountContinueNumberSet;
	}

	public Map<String, List<String>> getAssistToValueNumberMap() {
		return assistToValueNumberMap;
	}

	public void setAssistToValueNumberMap(Map<String, List<String>> assistToValueNumberMap) {
		this.assistToValueNumberMap = assistToValueNumberMap;
	}

	public Map<String, List<String>> getAssistToRangeValueMap() {
		return assistToRangeValueMap;
	}

	public void setAssistToRangeValueMap(Map<String, List<String>> assistToRangeValueMap) {
		this.assistToRangeValueMap = assistToRangeValueMap;
	}

	public Set<String> getAllValueAssistNumberSet() {
		return allValueAssistNumberSet;
	}

	public void setAllValueAssistNumberSet(Set<String> allValueAssistNumberSet) {
		this.allValueAssistNumberSet = allValueAssistNumberSet;
	}

	public List<String> getFloatAssistNumberList() {
		return floatAssistNumberList;
	}

	public void setFloatAssistNumberList(List<String> floatAssistNumberList) {
		this.floatAssistNumberList = floatAssistNumberList;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getReClassType() {
		return reClassType;
	}

	public void setReClassType(int reClassType) {
		this.reClassType = reClassType;
	}

	public boolean isContraAccount() {
		return contraAccount;
	}

	public void setContraAccount(boolean contraAccount) {
		this.contraAccount = contraAccount;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Map<Map<String, Object>, BigDecimal> getResultMap() {
		return resultMap;
	}

	public void setResultMap(Map<Map<String, Object>, BigDecimal> resultMap) {
		this.resultMap = resultMap;
	}

	public Map<Map<String, Object>, Map<String, BigDecimal>> getCombinationToAmountByAccountMap() {
		return combinationToAmountByAccountMap;
	}

	public void setCombinationToAmountByAccountMap(Map<Map<String, Object>, Map<String, BigDecimal>> combinationToAmountByAccountMap) {
		this.combinationToAmountByAccountMap = combinationToAmountByAccountMap;
	}

	public Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> getCombinationToAmountByAssgrpMap() {
		return combinationToAmountByAssgrpMap;
	}

	public void setCombinationToAmountByAssgrpMap(Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> combinationToAmountByAssgrpMap) {
		this.combinationToAmountByAssgrpMap = combinationToAmountByAssgrpMap;
	}

	//查询的最终结果--科目维度汇总
	Map<Map<String, Object>,Map<String,BigDecimal>> combinationToAmountByAccountMap;
	//查询的最终结果--核算维度汇总
	Map<Map<String, Object>,Map<Map<String,Object>,BigDecimal>> combinationToAmountByAssgrpMap;
	

	private String errorMsg;	//字段异常 - 返回异常
	private Map<Map<String, Object>, BigDecimal> resultMap;//公式查询的最终结果
	
	public AcctFloatQueryFormula(AcctFloatQueryParam acctParam, String formulaKey, List<String> formulaParam) {
		super();
		this.formulaKey = formulaKey;
		initFormula(acctParam, formulaParam);
	}
	
	private void initFormula(AcctFloatQueryParam acctParam, List<String> formulaParam) {
		// Positions 0 to 6 of formulaParam are always read, so the list needs at least seven
		// entries; positions 7 and 8 are optional. A blank org or book type falls back to the
		// shared parameters.
		this.orgNumber = StringUtils.isNotBlank(formulaParam.get(0))? formulaParam.get(0) : acctParam.getComOrgNumber();
		this.bookTypeNumber = StringUtils.isNotBlank(formulaParam.get(1))? formulaParam.get(1) : acctParam.getMainBookTypeNumber();
		// refParamMap supplies the values for assists marked with @.
		parseAccountAndAssist(formulaParam.get(2), acctParam.getRefParamMap());
		this.fetchType = formulaParam.get(3);
		// A blank year or period becomes 0; non-numeric text throws NumberFormatException.
		this.year = StringUtils.isNotBlank(formulaParam.get(4))? Integer.parseInt(formulaParam.get(4)) : 0;
		this.period = StringUtils.isNotBlank(formulaParam.get(5))? Integer.parseInt(formulaParam.get(5)) : 0;
		this.currency = formulaParam.get(6);
		// Falls back to the shared reclass type, which itself defaults to 6.
		this.reClassType = formulaParam.size() > 7 && StringUtils.isNotBlank(formulaParam.get(7))? Integer.parseInt(formulaParam.get(7)) : acctParam.getComAcctReClass();
		this.contraAccount = formulaParam.size() > 8 && CONTRA_KEY.equals(formulaParam.get(8));
		//resultMap key-核算维度，values值-核算项目辅助码
		resultMap = new HashMap<>(8);

		combinationToAmountByAccountMap = new HashMap<>(8);
		combinationToAmountByAssgrpMap = new HashMap<>(8);

	}
	
	private void parseAccountAndAssist(String accountAndAssistStr, Map<String, Object> floatParam) {//科目与辅助项信息解析
		// Adds a space after every pipe so that String.split keeps trailing empty fields:
		// 1001|dept| becomes 1001| dept| and splits into three parts, the last of which trims to
		// blank. Without this the trailing pair would lose its value, and index + 1 would run past
		// the array.
		accountAndAssistStr = accountAndAssistStr.replaceAll("\\|", "\\| ");
		String[] accountAndAssistSplit = accountAndAssistStr.split("\\|");//"|"需要转义
		// 科目拆分
		String accountStr = accountAndAssistSplit[0];
		this.accountContinueNumberSet = new HashSet<>(8);
		this.accountNumberToDynMap = new HashMap<>(8);
		// A range is kept whole as one entry; otherwise the text is a comma list, so 1001,1002
		// gives two keys.
		if (isContinueNumber(accountStr)) {
			this.accountContinueNumberSet.add(accountStr);
		} else {
			String[] accountNumbers = accountStr.split(",");
			for (String accountNumber : accountNumbers) {
				this.accountNumberToDynMap.put(accountNumber, null);
			}
		}
		// 辅助项拆分
		this.assistToValueNumberMap = new HashMap<>(8);
		this.assistToRangeValueMap = new HashMap<>(8);
		this.allValueAssistNumberSet = new HashSet<>(8);
		this.floatAssistNumberList = new ArrayList<>(8);
		// After the account, the parts come in pairs of assist number then value, so the loop
		// steps by two.
		for (int index = 1; index < accountAndAssistSplit.length; index += 2) {
			// 辅助编码
			String assistNumber = accountAndAssistSplit[index].trim();
			// 辅助编码对应的核算维度编码
			String valueNumber = accountAndAssistSplit[index + 1].trim();
			if (FLOAT_KEY.equals(valueNumber)) {	// 浮动账户符标识，设置隐藏字段，需要获取具体的核算项目值
				// Looks up the assist's value list in the reference map; a missing key stores
				// null.
				this.assistToValueNumberMap.put(assistNumber, (List<String>)floatParam.get(assistNumber));
				this.floatAssistNumberList.add(assistNumber);
			} else {
				// A blank value means every value of that assist, as in dept| with nothing after
				// it.
				if (StringUtils.isBlank(valueNumber)) {	// 核算维度编码为空，包含全部
					this.allValueAssistNumberSet.add(assistNumber);
				} else {
					if (isContinueNumber(valueNumber)) {
						// Several ranges for one assist build up in one list, whereas a later
						// comma list for the same assist replaces the earlier list.
						List<String> rangeValueList = this.assistToRangeValueMap.computeIfAbsent(assistNumber, key -> new ArrayList<>(8));
						rangeValueList.add(valueNumber);
					} else {
						// Copied into an ArrayList so that values can be added later, which the
						// fixed-size Arrays.asList view would reject.
						this.assistToValueNumberMap.put(assistNumber, new ArrayList<>(Arrays.asList(valueNumber.split(","))));
					}
				}			
			}
		}
	}
	
	private boolean isContinueNumber(String valueNumber) {
		// && binds before ||, so [1001] and 1001#1009 count as ranges but 1001,1002 does not.
		return valueNumber.startsWith("[") && valueNumber.endsWith("]") || valueNumber.contains("#");
	}
	
	public Long getPeriodTypeId(Map<String, DynamicObject> accountBookMap) {
		// Books are keyed as org*booktype; an unknown pair gives 0 rather than null.
		DynamicObject accountBook = accountBookMap.get(this.orgNumber + "*" + this.bookTypeNumber);
		if (accountBook != null) {
			return accountBook.getLong("periodtype_id");
		} else {
			return 0L;
		}
	}
}
