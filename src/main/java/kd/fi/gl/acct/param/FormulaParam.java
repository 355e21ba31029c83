/*
 * Accumulates one balance-formula amount from query rows and returns it either as a number or as
 * an error text. The constructor works out the balance field indexes and the reclass,
 * debit-balance and contra flags from the fetch type. addValue is then called once per Row: it
 * either sums straight into amtResult or, for reclass fetch types, routes the amount by the
 * account's assist style into per-account or per-combination totals. getAmtResult runs at the end,
 * folds those grouped totals in by sign and applies the formula's direction factor.
 */
package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;

public class FormulaParam {
	private String key;  
	private String fetchType;
	/**
	 * Index array looked up from BCMBalanceIndexParam by fetch type and passed to
	 * rowCountByFetchType to get each row's amount; it is null when the fetch type is not
	 * supported.
	 */
	private Object[] balFieldIndex;
	private BigDecimal amtResult;//查询的最终结果
	private String formulaDc;//含符号公式的借贷方向
	private boolean isBalDc;    //是否为余额公式
	private String errorMsg;	//字段异常 - 返回异常

	private boolean isReclass;  //是否需要重分类
	private boolean isLeafAcctSum; //重分类辅助末级科目汇总
	/**
	 * True when the reclass keeps debit balances (positive amounts) and false for credit balances
	 * (negative amounts); it is only set for reclass fetch types.
	 */
	private boolean isJBal;	
	/**
	 * Sums per leaf account before any sign filter, so offsetting rows net out first.
	 */
	private Map<String, BigDecimal> leafAcctToAmtMap = new HashMap<>(32);	//<acctid, amt>
	private Map<String, Integer> leafAcctToStyleMap;	//<acctId, style>
	private boolean contraAccount = false;		//隐含参数C：取对冲科目
	/**
	 * Keyed by a map of flex field values (assist style 2) or by the hg id (style 3); equal maps
	 * share one total.
	 */
	Map<Map<String,Object>,BigDecimal> assgrpToAmountMap = new HashMap<>(64); //对冲辅助项组合下的汇集值
	
	private Set<String> allFlexs = new HashSet<>(8);	//核算项目编号

	public FormulaParam(String key, String fetchType, int acctReClass, String formulaDc, Set<String> allFlexs,
						Map<String,Integer> leafAcctToStyleMap, boolean isBaseCurrency, String contraAccount) {
		super();
		this.key = key;
		this.fetchType = fetchType;
		this.formulaDc = formulaDc;
		this.allFlexs = allFlexs;
		
		// This must follow the fetchType assignment, because the reclass, balance-direction and
		// field-index lookups all read it.
		this.isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
		if(isReclass) {	//重分类去除借贷类型
			this.leafAcctToStyleMap = leafAcctToStyleMap;
			this.isLeafAcctSum = (acctReClass == 4 || acctReClass == 5);	//负债重分类 || 费用重分类
			this.isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);	//获取借余时为true
		}
		//本位币及原币――是否在balance数据中，直接后置于Fetchtype后即可
		setBalFieldIndex(isBaseCurrency);
		isBalDc();
		isContraAccount(contraAccount);
	}

	private void isBalDc() {
		this.isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	private void isContraAccount(String contraAccount) {
		// The check ignores case, so "y" also enables contra mode; any other value, including
		// null, leaves it false.
		if("Y".equalsIgnoreCase(contraAccount)) {
			this.contraAccount = true;
		}
		
	}
	
	public void setAllFlexs(Set<String> allFlexs) {
		this.allFlexs = allFlexs;
	}

	@SuppressWarnings("unchecked")
	private void setBalFieldIndex(boolean isBaseCurrency) {
		String baseCurrencySuffix = "";
		if(isBaseCurrency) {
			baseCurrencySuffix = "_L";
		}
		// For base currency the key gets an _L suffix, so fetch type AB is looked up as AB_L.
		balFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex().get(fetchType + baseCurrencySuffix);
		// Fallback for fetch types that already carry a leading L: LAB is retried as AB_L. This
		// reads the first character, so fetchType must not be empty.
		if(balFieldIndex == null && "L".equalsIgnoreCase(fetchType.substring(0, 1))) {//取保留本位币 balanceXX_L，传入取数类型加L
			String lfetchType = fetchType.substring(1);
			balFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex().get(lfetchType + "_L");
		}
		// An unresolved index turns the whole parameter into an error: addValue ignores every row
		// and getAmtResult returns this message instead of a number.
		if(balFieldIndex == null) {
			errorMsg = String.format("%1$s%2$s", fetchType, ResManager.loadKDString("取数类型不支持","FormulaParam_0",
	                "fi-gl-mservice", new Object[0]));//保留本位币时传入取数类型（如：YB），其中字段无此字段
		}
	}
	
	public void addValue(Row rowData) {
		if(errorMsg != null) return;
		// amtResult is created only on the first row, so getAmtResult can tell "no rows" (null)
		// apart from a zero total.
		this.amtResult = amtResult == null? new BigDecimal("0"):amtResult;
		BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(rowData, balFieldIndex);
		
		if(!isReclass) {
			amtResult = amtResult.add(amtRow);
		} else {
			reClassAmt(rowData, amtRow);
		}
		
	}
	
	private void reClassAmt(Row rowData, BigDecimal amtRow) {
		//leafAcctToStyleMap、allFlexs、contraAccount
		String leafAcctId = rowData.getString("account");
		// Every account that reaches this line needs an entry in leafAcctToStyleMap; a missing
		// entry fails when it is unboxed to int.
		int assistStyle = leafAcctToStyleMap.get(leafAcctId);
		if(contraAccount) {//F(acct,assgrp)+C,取对冲科目，根据需要展示的视图，辅助末级汇总，或者核算项目组合
			// A fresh map is built for each row; for a style other than 2 or 3 it stays empty, so
			// all such rows share the empty-map key.
			Map<String, Object> flexMap = new HashMap<>(8);
			if(assistStyle == 1) {//末级科目,获取对冲科目（辅助末级）的汇总值
				BigDecimal amtAcct = leafAcctToAmtMap.computeIfAbsent(leafAcctId, x -> new BigDecimal("0"));
				amtAcct = amtAcct.add(amtRow);
				leafAcctToAmtMap.put(leafAcctId, amtAcct);
			} else {
				//组织核算项目科目汇总组合，辅助核算取hg，核算项目
				if(assistStyle == 2) {
					for(String f: allFlexs) {
						flexMap.put(f, rowData.get(f));
					}
				} else if(assistStyle == 3) {
					long hgId = rowData.getLong("hg");
					// The key is only the hg id as text, with a null value, so rows with the same
					// hg merge.
					flexMap.put(hgId + "", null);
				}
				BigDecimal amtAssgrp = assgrpToAmountMap.computeIfAbsent(flexMap, x -> new BigDecimal("0"));
				amtAssgrp = amtAssgrp.add(amtRow);
				assgrpToAmountMap.put(flexMap, amtAssgrp);
			}
		} else {
			if(assistStyle == 1) {//末级科目按科目分组汇总值，用于重新判断余借情况
				BigDecimal amtAcct = leafAcctToAmtMap.computeIfAbsent(leafAcctId, x -> new BigDecimal("0"));
				amtAcct = amtAcct.add(amtRow);
				leafAcctToAmtMap.put(leafAcctId, amtAcct);
			} else if(assistStyle == 2) {//辅助项目，资产重分类直接汇总
				if(isLeafAcctSum) { //核算项目核算维度 && 负债&费用重分类：找到根科目，按照根科目分组，然后重新判断借贷方向
					BigDecimal amtAcct = leafAcctToAmtMap.computeIfAbsent(leafAcctId, x -> new BigDecimal("0"));
					amtAcct = amtAcct.add(amtRow);
					leafAcctToAmtMap.put(leafAcctId, amtAcct);
				} else {//核算项目末级维度 && 资产重分类，执行资产重分类，按借贷方向加，借方规则加到本位币对应科目；贷方规则减对应本位币科目
					// The sign filter here works per row, unlike the grouped styles: for a debit
					// balance, rows +300 and -100 add 300, not the net 200.
					if(isJBal){
						if(amtRow.compareTo(BigDecimal.ZERO) > 0) {	//借方
							amtResult = amtResult.add(amtRow);
						}
					} else if(amtRow.compareTo(BigDecimal.ZERO) < 0)	{//贷方（费用重分类）
						amtResult = amtResult.add(amtRow);
					}
				}
			} else if(assistStyle == 3) {//辅助核算根据实际借贷方向汇总，确定科目的余借情况
				// Style 3 rows use the same per-row sign filter as the asset branch above.
				if(isJBal){
					if(amtRow.compareTo(BigDecimal.ZERO) > 0) {	//借方
						amtResult = amtResult.add(amtRow);
					}
				}else if(amtRow.compareTo(BigDecimal.ZERO) < 0)	{//贷方（收入重分类）
					amtResult = amtResult.add(amtRow);
				}
			}
		}
		
	}

	public Object getAmtResult() {
		// The error text is returned instead of an amount, so callers must check the type of the
		// result.
		if(errorMsg != null) return errorMsg;
		if(amtResult == null) {
			// Grouped totals alone still produce a number; with no rows at all the result is null.
			if(!leafAcctToAmtMap.isEmpty() || !assgrpToAmountMap.isEmpty()) {
				this.amtResult = new BigDecimal("0");
			} else {
				return null;
			}
		}
		// A second call adds the grouped totals again and re-applies the negation and the
		// direction factor, so call this once after the last addValue.
		reClassSum();
		if(isBalDc) {//存在借贷余标识，否则比如qc期初期末不需要
			// formulaDc must parse as a number; for example, -1 turns 500 into -500.
			amtResult = amtResult.multiply(new BigDecimal(formulaDc));
		}
		return amtResult;
	}
	
	/**
		 *  核算项目末级维度 && 负债＆费用重分类：当前汇总辅助项目-末级维度，不好获取重分类原始科目，故不进行结果判断方向。
			核算项目核算维度 && 资产重分类：按照当前所有辅助项目末级维度查询，当前已汇集辅助项目-末级维度的金额，科目无需处理；还需汇集辅助项目-核算维度的金额，
	                    也就是说需要按照辅助项目维度汇总完成，属于重分类之后科目全局汇总，需要判断最终的余借情况之后来取到正确的科目
            核算项目核算维度 && 负债＆费用重分类：按照当前所有辅助项目末级维度查询，当前已汇集辅助项目-末级维度的金额，然后按照根科目分组，然后重新判断金额方向
	                    去还需汇集辅助项目-核算维度的金额，即可根据本位币公式走不需要判定借贷了。
	 */
	private void reClassSum() {
		//根据科目分组，重新判断余额（负债＆费用重分类），或者根据公式借贷重新处理
		// Grouped totals are judged on their net sign: an account with rows +300 and -100 adds 200
		// for a debit balance and nothing for a credit balance.
		List<BigDecimal> amountList = new ArrayList<BigDecimal>(leafAcctToAmtMap.values());//包含末及汇总值、核算项目末级明细值
		//核算项目核算级维度汇集值
		amountList.addAll(assgrpToAmountMap.values());//核算项目核算级维度汇集
		for(BigDecimal amount: amountList) {//按照核算项目核算级维度-多行汇总结果结果汇总
			if(isJBal && (amount.compareTo(BigDecimal.ZERO) > 0)) {					   //获取借余金额-借方
				amtResult = amtResult.add(amount);
			} else if(!isJBal && (amount.compareTo(BigDecimal.ZERO) < 0)) {//获取贷余金额-贷方
				amtResult = amtResult.add(amount);
			}
		}
		// Credit totals are negative, so negating reports them as positive: -500 becomes 500. For
		// non-reclass fetch types both maps stay empty and this method leaves amtResult unchanged.
		if(isReclass && !isJBal) {
			amtResult = amtResult.negate();
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

}
