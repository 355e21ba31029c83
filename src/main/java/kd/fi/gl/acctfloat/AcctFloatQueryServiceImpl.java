/*
 * Answers a batch of account float-fetch formulas: it parses the request string into formulas,
 * validates them, queries the general-ledger balance for each, and accumulates amounts keyed by
 * combinations of assist-dimension value numbers before serializing everything to JSON. getBalance
 * runs the steps in order: parse, format check, context build, then per formula a lookup check,
 * reclassification mapping, balance query and summing, and finally the result. The per-formula
 * maps of reclass account ids and assist styles come from the reclassification step and feed both
 * the query and the summing, so they must be filled first. Amounts collect inside the formula
 * object's result and bucket maps, and are only netted, signed and turned into string keys in
 * getAmountResult.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

/**
 * 科目浮动取数实现
 */
public class AcctFloatQueryServiceImpl implements AcctQueryExecutor {
	/**
	 * Logger for parameter tracing and the per-step timing lines; the timing and mapping lines are
	 * written on every call, not only when DebugTrace is enabled.
	 */
	private final Log log = LogFactory.getLog("AcctFloatQueryServiceImpl");

	/**
	 * Entry point; returns one JSON object keyed by formula key. Formulas that fail any check keep
	 * their message and are still reported with success false, because getResult walks the full
	 * parsed list rather than the filtered one.
	 */
	@Override
	public String getBalance(String param) {
		// 科目取数公式参数解析
		AcctFloatQueryParam acctFloatQueryParam = new AcctFloatQueryParam(param);
		// 跟踪日志打印参数
		if (DebugTrace.enable()) {
			printLog(acctFloatQueryParam);
		}

		// 解析公式
		List<AcctFloatQueryFormula> formulas = parseFormulas(acctFloatQueryParam);

		// 校验公式格式
		checkFormulaFormat(formulas);
		// Only formulas with no format error reach the context, so the org, book, period, account
		// and assist data the context loads are driven solely by well-formed formulas; the
		// rejected ones stay in the parsed list for reporting.
		List<AcctFloatQueryFormula> legalFormulas = new ArrayList<>(formulas.size());
		formulas.forEach(formula -> {
			if (StringUtils.isBlank(formula.getErrorMsg())) {
				legalFormulas.add(formula);
			}
		});

		// 公式取数上下文生成
		AcctFloatContext ctx = new AcctFloatContext(acctFloatQueryParam, legalFormulas);

		// 遍历公式
		for (AcctFloatQueryFormula formula : legalFormulas) {
			// 校验公式是否正确
			formula.setErrorMsg(checkFormula(ctx, formula));

			// A failed lookup check skips all querying and summing for this formula; its stored
			// message alone decides its entry in the result.
			if (StringUtils.isNotBlank(formula.getErrorMsg())) {
				continue;
			}
			// Fresh maps for each formula: dealReClassAccount fills them, getBalanceByAssist uses
			// the reclass ids to restrict account numbers, and reClassBalance uses both to decide
			// how each row's amount is bucketed.
			Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
			Map<Long, Set<Long>> acctToReClassAcctIdsMap = new HashMap<>();
			// 处理重分类科目
			dealReClassAccount(ctx, formula, acctToAssistStyleMap, acctToReClassAcctIdsMap);

			// 通过核算维度查询余额表
			DataSet balance = getBalanceByAssist(ctx, formula, acctToReClassAcctIdsMap);

			// 重分类汇总
			reClassBalance(ctx, formula, balance, acctToReClassAcctIdsMap, acctToAssistStyleMap);
		}

		// 返回公式取数结果
		return getResult(formulas);
	}

	/**
	 * 参数日志打印
	 */
	private void printLog(AcctFloatQueryParam acctFloatQueryParam) {
		log.info(String.format("ACCT param：%s,org number：%s,period：%s,assist param：%s", acctFloatQueryParam.getComAcctReClass(),
				acctFloatQueryParam.getComOrgNumber(), acctFloatQueryParam.getComPeriod(), acctFloatQueryParam.getRefParamMap()));
		// For more than 1000 formula entries the method logs the header with the still-empty
		// builder and returns without listing any entries.
		Map<String, Object> formulaMap = acctFloatQueryParam.getAcctFormulaMap();
		int logIndex = 1;
		int logCount = 1;
		StringBuilder logBuilder = new StringBuilder();
		if (formulaMap.size() > 1000) {
			log.info("ACCT formula：" + logBuilder);
			return;
		}
		// With logCount starting at 1 it reaches 101 after 100 appends, so the first flush happens
		// on the 101st entry, that chunk carries 101 entries and is labelled formula1; the counter
		// then restarts at 0.
		for (Entry<String, Object> entry : formulaMap.entrySet()) {
			if (logCount > 100) {
				logBuilder.append(entry);
				log.info("ACCT formula" + logIndex + "：" + logBuilder);
				logBuilder = new StringBuilder();
				logIndex++;
				logCount = 0;
			} else {
				logBuilder.append(entry);
				logCount++;
			}
		}
		// If no chunk was flushed the remainder is logged without a number; otherwise it is
		// labelled with the next index.
		if (logIndex == 1) {
			log.info("ACCT formula：" + logBuilder);
		} else {
			log.info("ACCT formula" + logIndex + "：" + logBuilder);
		}

	}

	/**
	 * 公式解析
	 * 
	 * @param acctParam 科目取数参数
	 */
	private List<AcctFloatQueryFormula> parseFormulas(AcctFloatQueryParam acctParam) {
		// Each map value is cast to the formula's raw parameter list; a value that is not a List
		// fails here with ClassCastException. Output order follows the map's iteration order.
		Map<String, Object> formulaMap = acctParam.getAcctFormulaMap();
		ArrayList<AcctFloatQueryFormula> formulas = new ArrayList<>(formulaMap.size());
		for (Entry<String, Object> formulaEntry : formulaMap.entrySet()) {
			String formulaKey = formulaEntry.getKey();
			@SuppressWarnings("unchecked")
			List<String> formulaParam = (List<String>) formulaEntry.getValue();
			formulas.add(new AcctFloatQueryFormula(acctParam, formulaKey, formulaParam));
		}
		return formulas;
	}

	/**
	 * 校验公式格式
	 */
	private void checkFormulaFormat(List<AcctFloatQueryFormula> formulas) {
		// Checks stop at the first failing rule for a formula, so only one message is stored even
		// when several rules would fail.
		for (AcctFloatQueryFormula formula : formulas) {
			// 校验科目格式
			Set<String> accountNumberSet = new HashSet<>(formula.getAccountNumberToDynMap().keySet());
			accountNumberSet.addAll(formula.getAccountContinueNumberSet());
			String errorMsg = checkAccountFormat(accountNumberSet);
			if (StringUtils.isNotBlank(errorMsg)) {
				formula.setErrorMsg(errorMsg);
				continue;
			}

			// 校验核算维度范围值格式
			errorMsg = checkAssistRangeValFormat(formula.getAssistToRangeValueMap());
			if (StringUtils.isNotBlank(errorMsg)) {
				formula.setErrorMsg(errorMsg);
				continue;
			}

			// 校验取数类型格式
			errorMsg = checkFetchTypeFormat(formula.getFetchType());
			if (StringUtils.isNotBlank(errorMsg)) {
				formula.setErrorMsg(errorMsg);
				continue;
			}

		}
	}

	/**
	 * 公式校验
	 * 
	 * @param ctx     公式取数上下文
	 * @param formula 科目取数公式
	 */
	private String checkFormula(AcctFloatContext ctx, AcctFloatQueryFormula formula) {
		// 校验组织
		String errorMsg = checkOrg(ctx.getOrgNumberToIdMap(), formula.getOrgNumber());
		// The checks run in a fixed order and the first message wins; later checks and the query
		// code rely on the earlier ones having passed.
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}

		// 校验账簿类型
		errorMsg = checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBookTypeNumber());
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}

		// 校验账簿
		errorMsg = checkAccountBook(ctx.getAccountBookMap(), formula.getOrgNumber(), formula.getBookTypeNumber());
		// The book is keyed by the org and book-type numbers confirmed just above; both query
		// methods read bookstype.id from this same entry without a null check, so this rule is
		// what guards them.
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}

		// 校验取数期间
		errorMsg = checkPeriod(ctx.getPeriodMap(), formula.getFormulaKey());
		// Periods are keyed by formula key, not by org; both query methods read the period id from
		// this entry, which this check guarantees is present.
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}

		// 校验科目
		errorMsg = checkAccount(formula.getAccountNumberToDynMap(), formula.getOrgNumber());
		// Every account number must resolve; getBalanceDc later reads dc from each account object
		// without a null check, so null entries are rejected here.
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}

		// 校验核算维度
		errorMsg = checkAssist(formula, ctx.getAssistMap());
		// Every assist number, in any of the three forms, must resolve; dealLeafAcctNumbers,
		// sumBalanceByAssist and buildAssistValueKeys call getString on assistMap entries without
		// null checks.
		return errorMsg;
	}

	/**
	 * 重分类科目处理
	 */
	private void dealReClassAccount(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Integer> acctToAssistStyleMap,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
		int reClassType = formula.getReClassType();
		Map<String, DynamicObject> accountNumberMap = formula.getAccountNumberToDynMap();
		Set<Long> accountIdSet = new HashSet<>(accountNumberMap.size());
		for (Entry<String, DynamicObject> accountDynEntry : accountNumberMap.entrySet()) {
			DynamicObject accountDyn = accountDynEntry.getValue();
			// Only resolved accounts contribute ids; for formulas that reached this point all do,
			// since checkAccount rejects null entries.
			if (accountDyn != null) {
				accountIdSet.add(accountDyn.getLong("id"));
			}
		}

		// 不需要重分类
		if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType())) {
			// Without a reclassifying fetch type every account gets style 2 and maps to all its
			// detailed accounts. sumBalanceNoReClass never reads the style, but the reclass ids
			// still decide which account numbers the balance filter keeps.
			Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
			for (Long accountId : accountIdSet) {
				acctToAssistStyleMap.put(accountId, 2);
				acctToReClassAcctIdsMap.put(accountId, allDetailedAccountMap.get(accountId));
			}
		} else {
			// Only value-number dimensions are passed, so dimensions given as ranges or as
			// all-values do not count as selected in acctReClassDeal.
			acctReClassDeal(reClassType, accountIdSet, acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx,
					formula.getAssistToValueNumberMap().keySet());
		}
		log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToReClassAcctIdsMap：" + acctToReClassAcctIdsMap);
		log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToAssistStyleMap：" + acctToAssistStyleMap);
	}

	/***
	 * 通过核算维度获取查询余额数据集
	 */
	private DataSet getBalanceByAssist(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
		long startTime = System.currentTimeMillis();
		// Dimensions in all three forms are counted: one value dimension, one range and one
		// all-value dimension give 3 and take the ORM path, while any total of 2 or less takes the
		// join path.
		int assistSize = formula.getAssistToValueNumberMap().size() + formula.getAssistToRangeValueMap().size()
				+ formula.getAllValueAssistNumberSet().size();
		DataSet balance;
		// 三个核算维度及以上取数方式
		if (assistSize > 2) {
			balance = queryBalanceByORM(ctx, formula, acctToReClassAcctIdsMap);
		} else {
			// 一到两个核算维度的取数方式
			balance = queryBalanceJoinAssist(ctx, formula, acctToReClassAcctIdsMap);
		}
		long endTime = System.currentTimeMillis();
		log.info("get balance cost time：" + (endTime - startTime));
		return balance;
	}
	/**
	 * 重分类科目汇总表数据
	 * 
	 * @param ctx                    科目浮动取数上下文
	 * @param formula                科目取数公式
	 * @param balance                科目经过重分类后的科目余额数据集
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目ID映射集合
	 */
	private void reClassBalance(AcctFloatContext ctx, AcctFloatQueryFormula formula, DataSet balance,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Integer> acctToAssistStyleMap) {
		long startTime = System.currentTimeMillis();
		// 核算维度值ID与编码映射表
		Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
		// Row of the Guava table for this formula's org, mapping assist number to (value id to
		// value numbers); buildAssistValueKeys uses it to turn ids found in balance rows back into
		// value numbers.
		Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
		// 获取balanceFieldIndex：本位币、原币取数类型及位置
		Object[] balanceFieldIndex = getBalanceFieldIndex(formula, ctx.getCurrencyNumberToIdMap());
		// An unsupported fetch type has its message now and nothing to sum.
		if (balanceFieldIndex == null) {
			return;
		}

		// 公式金额汇总
		sumBalanceByAssist(balance, formula, ctx.getAssistMap(), balanceFieldIndex, assistValIdToNumMap, acctToAssistStyleMap,
				acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap(), ctx.getAllDetailedAccountMap());
		long endTime = System.currentTimeMillis();
		log.info("sum balance cost all time：" + (endTime - startTime));
	}

	/**
	 * 返回取数结果
	 * 
	 * @param formulas 科目取数公式
	 */
	private String getResult(List<AcctFloatQueryFormula> formulas) {
		// Output shape is formula key to {v, success, failmsg}, where v is the map from
		// getAmountResult keyed by value numbers joined with '|'. Only the IOException from JSON
		// serialization is caught and rethrown as BOSException.
		try {
			Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
			for (AcctFloatQueryFormula formula : formulas) {
				Map<String, Object> acctValueMap = new HashMap<>(8);
				// A formula can gain an error during summing, when its fetch type is unsupported,
				// so the message is read again here rather than trusting the earlier filtering.
				if (StringUtils.isBlank(formula.getErrorMsg())) {
					acctValueMap.put("v", getAmountResult(formula));
					acctValueMap.put("success", true);
					acctValueMap.put("failmsg", null);
				} else {
					acctValueMap.put("v", null);
					acctValueMap.put("success", false);
					acctValueMap.put("failmsg", formula.getErrorMsg());
				}
				resultMap.put(formula.getFormulaKey(), acctValueMap);
			}
			return JSONUtils.toString(resultMap);
		} catch (IOException e) {
			log.error("acctFloat_getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new BOSException(e);
		}

	}

	/**
	 * 科目编码格式校验
	 */
	private String checkAccountFormat(Set<String> accountNumberSet) {
		// An empty set, from a formula with neither explicit nor continuous account numbers, is
		// the only failing case; any non-empty set passes.
		if (accountNumberSet.isEmpty()) {
			return ResManager.loadKDString("公式科目数参数为空", "AcctFloatQueryServiceImpl_4", "fi-gl-mservice");
		}
		return "";
	}

	/**
	 * 核算维度范围值格式校验
	 */
	private String checkAssistRangeValFormat(Map<String, List<String>> assistToRangeValueMap) {
		for (List<String> rangeValueList : assistToRangeValueMap.values()) {
			for (String rangeValue : rangeValueList) {
				// A range passes if it splits into exactly two parts on either ',' or '#':
				// 'A01,A09' and 'A01#A09' pass, 'A01' fails, and 'A01,' also fails because split
				// drops the trailing empty part and leaves one element.
				if (rangeValue.split(",").length != 2 && rangeValue.split("#").length != 2) {
					return String.format(ResManager.loadKDString("核算维度值：%s，格式不正确", "AcctFloatQueryServiceImpl_8", "fi-gl-mservice"), rangeValue);
				}
			}
		}
		return "";
	}

	/**
	 * 取数类型校验
	 */
	private String checkFetchTypeFormat(String fetchType) {
		// Blank covers null and whitespace-only text; getBalanceFieldIndex later calls
		// substring(0, 1) on the fetch type, which relies on this rule having passed.
		if (StringUtils.isBlank(fetchType)) {
			return ResManager.loadKDString("取数类型不能为空", "AcctFloatQueryServiceImpl_6", "fi-gl-mservice");
		}
		return "";
	}

	/**
	 * 组织校验
	 */
	private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
		// Only membership in the context's org map is tested; the id itself is read later by the
		// query methods.
		if (!orgNumberToIdMap.containsKey(orgNumber)) {
			return String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "AcctFloatQueryServiceImpl_1", "fi-gl-mservice"), orgNumber);
		}
		return "";
	}

	/**
	 * 账簿类型校验
	 */
	private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
		// Same membership test as for orgs, against the context's book-type map.
		if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
			return String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应账簿类型信息;", "AcctFloatQueryServiceImpl_2", "fi-gl-mservice"),
					bookTypeNumber);
		}
		return "";
	}

	/**
	 * 账簿校验
	 * 
	 * @param accountBookMap 编码与账簿映射集合
	 */
	private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
		// Books are keyed as org number plus '*' plus book-type number, for example 'ORG1*BT1';
		// both query methods build the same key.
		DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
		if (accountBookInfo == null) {
			return String.format(ResManager.loadKDString("找不到组织编码：%1$s，账簿类型编码：%2$s，对应的账簿信息", "AcctFloatQueryServiceImpl_3",
					"fi-gl-mservice"), orgNumber, bookTypeNumber);
		}
		return "";
	}

	/**
	 * 取数期间校验
	 * 
	 * @param periodMap   公式取数期间映射集合
	 * @param formulaKey  公式key
	 */
	private String checkPeriod(Map<String, DynamicObject> periodMap, String formulaKey) {
		// An empty period map fails every formula; otherwise only this formula's key is looked up.
		if ((periodMap.isEmpty()) || periodMap.get(formulaKey) == null) {
			return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "AcctFloatQueryServiceImpl_7", "fi-gl-mservice");
		}
		return "";
	}

	/**
	 * 科目校验
	 * 
	 * @param accountNumberToDynMap 科目编码与动态对象映射集合
	 * @param orgNumber             组织编码
	 */
	private String checkAccount(Map<String, DynamicObject> accountNumberToDynMap, String orgNumber) {
		// 科目数为0，表明科目设置不存在
		if (accountNumberToDynMap.isEmpty()) {
			return ResManager.loadKDString("公式设置的科目不存在，请检查公式", "AcctFloatQueryServiceImpl_9", "fi-gl-mservice");
		}
		// Any unresolved account number fails the whole formula, and the message names the first
		// such number in map iteration order.
		for (Entry<String, DynamicObject> accountNumberToDynEntry : accountNumberToDynMap.entrySet()) {
			DynamicObject accountDyn = accountNumberToDynEntry.getValue();
			if (accountDyn == null) {
				return String.format(ResManager.loadKDString("%1$s组织无法解析编码为%2$s的科目，请检查公式", "AcctFloatQueryServiceImpl_5", "fi-gl-mservice"), orgNumber,
						accountNumberToDynEntry.getKey());
			}
		}
		return "";
	}

	/**
	 * 核算维度校验
	 * 
	 * @param formula     科目取数公式
	 * @param assistMap   编码与核算维度映射集合
	 */
	private String checkAssist(AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap) {
		// The three dimension forms are pooled and de-duplicated, so a number used in more than
		// one form is checked once.
		Set<String> allAssistNumber = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
		allAssistNumber.addAll(formula.getAssistToRangeValueMap().keySet());
		allAssistNumber.addAll(formula.getAllValueAssistNumberSet());
		// 核算维度校验
		for (String assistNumber : allAssistNumber) {
			if (assistMap.get(assistNumber) == null) {
				return String.format(ResManager.loadKDString("无法解析编码为：%s的核算维度，请检查公式", "AcctFloatQueryServiceImpl_10", "fi-gl-mservice"),
						assistNumber);
			}
		}
		return "";
	}

	/**
	 * 重分类科目处理：获取重分类后的科目ID及处理方式
	 * 
	 * @param reClassType             规则类型
	 * @param accountIdSet            科目ID集合
	 * @param acctToAssistStyleMap    编码与核算维度处理方式映射集合
	 * @param acctToReClassAcctIdsMap 科目ID与经过重分类后的科目ID映射集合
	 * @param ctx                     科目浮动取数上下文
	 * @param assistNumberSet         核算维度编码集合
	 */
	private void acctReClassDeal(int reClassType, Set<Long> accountIdSet, Map<Long, Integer> acctToAssistStyleMap,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap, AcctFloatContext ctx, Set<String> assistNumberSet) {
		// 直接下级科目映射集合
		Map<Long, Set<Long>> directChildAccountMap = ctx.getDirectChildAccountMap();
		// 所有末级科目映射集合
		Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
		// 科目与核算维度映射集合
		Map<Long, Set<String>> accountToAssistMap = ctx.getAccountIdToFlexFieldMap();
		// 是否选择核算维度
		boolean isSelectAssist = !assistNumberSet.isEmpty();

		// For each account the case sets reclass ids and a style of 1, 2 or 3; selected means the
		// formula has value-number dimensions, otherwise the account's own flex fields decide.
		// Case 1: self with 2, direct children with 1, all detailed with 3. Case 2: all detailed,
		// style 2 if selected else 3. Case 3: direct children with 2, 1 or 3. Case 4: all
		// detailed, 2 if selected else 1. Case 5: direct children, 2 if selected else 1. Case 6:
		// all detailed with 2 if selected, else self with 1.
		switch (reClassType) {
		case 1:
			// Example: with no value dimensions and an account whose flex-field set is empty, the
			// account maps to its direct children with style 1, so reClassAmount nets amounts per
			// child account number before any sign test.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);

				if (isSelectAssist) {
					// 核算维度不为空
					Set<Long> acctIds = new HashSet<>();
					acctIds.add(accountId);
					// The account maps only to itself, so the later account-number filter keeps
					// rows carrying this account's own number; dealLeafAcctNumbers expands it to
					// detailed accounts for the query's account filter.
					acctToReClassAcctIdsMap.put(accountId, acctIds);
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					Set<Long> directLeafIds = directChildAccountMap.get(accountId);

					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 1);
				} else {
					// Style 3 makes reClassAmount apply the debit or credit sign test to each row
					// separately instead of netting per account first.
					Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
					acctToReClassAcctIdsMap.put(accountId, allLeafIds);
					acctToAssistStyleMap.put(accountId, 3);
				}
			}
			break;
		case 2:
			// Every branch uses all detailed accounts; only the style differs, 2 when value
			// dimensions are selected and 3 otherwise, whether or not the account has flex fields.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
				if (isSelectAssist) {
					// 核算维度不为空
					Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
					acctToReClassAcctIdsMap.put(accountId, allLeafIds);
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					// 核算维度需要设置
					Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);

					acctToReClassAcctIdsMap.put(accountId, allLeafIds);
					acctToAssistStyleMap.put(accountId, 3);
				} else {
					Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
					acctToReClassAcctIdsMap.put(accountId, allLeafIds);
					acctToAssistStyleMap.put(accountId, 3);
				}
			}
			break;
		case 3:
			// Direct children in every branch; the style follows the same three-way choice as case
			// 1.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
				Set<Long> directLeafIds = directChildAccountMap.get(accountId);
				if (isSelectAssist) {
					// 核算维度不为空
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 1);
				} else {
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 3);
				}
			}
			break;
		case 4:
			// All detailed accounts in every branch; without selected dimensions the style is 1
			// whether or not the account has flex fields, so amounts net per account number.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
				Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
				acctToReClassAcctIdsMap.put(accountId, allLeafIds);
				if (isSelectAssist) {
					// 核算维度不为空
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					acctToAssistStyleMap.put(accountId, 1);
				} else {
					acctToAssistStyleMap.put(accountId, 1);
				}
			}
			break;
		case 5:
			// Same pattern as case 4 but with direct children instead of all detailed accounts.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
				Set<Long> directLeafIds = directChildAccountMap.get(accountId);
				if (isSelectAssist) {
					// 核算维度不为空
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 1);
				} else {
					acctToReClassAcctIdsMap.put(accountId, directLeafIds);
					acctToAssistStyleMap.put(accountId, 1);
				}
			}
			break;
		case 6:
			// Without selected dimensions the account maps to itself with style 1 regardless of
			// its flex fields.
			for (Long accountId : accountIdSet) {
				// 科目是否设置核算维度
				boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
				if (isSelectAssist) {
					// 核算维度不为空
					Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
					acctToReClassAcctIdsMap.put(accountId, allLeafIds);
					acctToAssistStyleMap.put(accountId, 2);
				} else if (!isContainAssist) {
					Set<Long> acctIds = new HashSet<>();
					acctIds.add(accountId);
					acctToReClassAcctIdsMap.put(accountId, acctIds);
					acctToAssistStyleMap.put(accountId, 1);
				} else {
					Set<Long> acctIds = new HashSet<>();
					acctIds.add(accountId);
					acctToReClassAcctIdsMap.put(accountId, acctIds);
					acctToAssistStyleMap.put(accountId, 1);
				}
			}
			break;
		// Any other type adds no entries for these accounts, so later lookups by their ids in
		// either map return null.
		default:
			break;
		}
	}

	/**
	 * 科目是否设置核算维度
	 * 
	 * @param accountToAssistMap 科目ID与核算维度映射集合
	 * @param accountId          科目ID
	 */
	private boolean acctIsContainAssistMap(Map<Long, Set<String>> accountToAssistMap, long accountId) {
		// A missing entry and an empty set are treated alike: both mean the account has no flex
		// fields.
		boolean isContainAssist = true;
		Set<String> flexFields = accountToAssistMap.get(accountId);
		if (flexFields == null || flexFields.isEmpty()) {
			isContainAssist = false;
		}
		return isContainAssist;
	}

	/**
	 * Balance query for three or more dimensions. Dimension constraints go into the ORM query as
	 * filters on assgrp_<flex> properties registered on a cloned gl_balance type, and each
	 * dimension's value id is selected under a column named by its flex field, the column
	 * buildAssistValueKeys reads.
	 */
	private DataSet queryBalanceByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
		boolean isBaseCurrency = true;
		String currencyNumber = formula.getCurrency();
		// A currency counts as original only if it is non-blank and known to the context; an
		// unknown currency number falls back to the base-currency fields.
		if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
			isBaseCurrency = false;
		}
		// 设置sum：本位币、原币的取数字段
		Set<String> sumFields = new HashSet<>();
		// Base and original currency use different fetch-type field lists; a fetch type with no
		// list leaves sumFields empty.
		Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();
		if (!isBaseCurrency) {
			fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
		}
		String fetchType = formula.getFetchType();
		List<String> fieldList = fetchjtypeFieldMap.get(fetchType);
		if (fieldList != null) {
			sumFields.addAll(fieldList);
		}

		// 是否需要重分类
		boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);

		// 通过核算维度查询科目余额的select
		String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);

		// 组织ID
		Long[] orgIds = new Long[1];
		// A single org per query, taken from the context by the org number checkOrg confirmed.
		orgIds[0] = ctx.getOrgNumberToIdMap().get(formula.getOrgNumber());

		// 账簿类型ID
		DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
		// checkAccountBook has confirmed this entry exists, so it is read without a null check.
		long bookTypeId = accountBookInfo.getLong("bookstype.id");
		// 科目表ID
		Long accountTableId = ctx.getAccountTableIdMap().get(formula.getFormulaKey());
		// 期间
		DynamicObject period = ctx.getPeriodMap().get(formula.getFormulaKey());
		// 期间从(ID)
		long beginPeriodId = period.getLong("id");
		// 期间至(ID)
		long endPeriodId = period.getLong("id");

		// 全部核算维度编码
		Set<String> allAssistNumberSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
		allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
		// 如果需要重分类
		if (isReClass) {
			// All-value dimensions join the set only for reclassifying fetch types; otherwise they
			// get neither a column nor a filter on this path.
			allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
		}
		QueryParam param = buildGetBalanceParamByORM(ctx, formula, acctToReClassAcctIdsMap, isReClass, allAssistNumberSet);
		// 拼接AssGrp子表的核算维度
		Map<String, DynamicObject> assistMap = ctx.getAssistMap();
		StringBuilder assgrpStr = new StringBuilder();
		// Each resolved dimension appends ', assgrp_<flex>.assval <flex>'; for flex field f1 that
		// is ', assgrp_f1.assval f1', exposing the value id under the plain flex name.
		for (String assistNumber : allAssistNumberSet) {
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				assgrpStr.append(",");
				assgrpStr.append(" assgrp_");
				assgrpStr.append(assistDyn.getString("flexfield"));
				assgrpStr.append(".assval ");
				assgrpStr.append(assistDyn.getString("flexfield"));
			}
		}
		selector = selector + assgrpStr;
		if (DebugTrace.enable()) {
			log.info("AcctFloatQueryServiceImpl_queryBalanceByORM getBalance param：" + "selector=" + selector + " ,orgIds=" + Arrays.toString(orgIds)
					+ " ,accountTableId=" + accountTableId + " ,beginPeriodId=" + beginPeriodId + " ,endPeriodId=" + endPeriodId + " ,param=" + param);

		}
		// The query result is then narrowed in memory to rows whose account number belongs to the
		// reclass ids.
		DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);

		// 过滤重分类后科目编码与科目ID映射集合
		balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
		return balance;
	}

	/***
	 * 通过核算维度获取查询余额数据集
	 * 
	 * @param ctx                     科目浮动取数上下文
	 * @param formula                科目取数公式
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目ID映射集合
	 */

	private DataSet queryBalanceJoinAssist(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
		// Used for one or two dimensions: the balance query carries only account, currency and
		// profit-and-loss settings, and the dimensions are applied afterwards in memory by
		// left-joining per-flex-field hg data sets and then dropping rows whose dimension columns
		// are null.
		boolean isBaseCurrency = true;
		String currencyNumber = formula.getCurrency();
		if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
			isBaseCurrency = false;
		}
		// 设置sum：本位币、原币的取数字段
		Set<String> sumFields = new HashSet<>();
		Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();
		if (!isBaseCurrency) {
			fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
		}
		String fetchType = formula.getFetchType();
		List<String> fieldList = fetchjtypeFieldMap.get(fetchType);
		if (fieldList != null) {
			sumFields.addAll(fieldList);
		}

		// 是否需要重分类
		boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);

		// 通过核算维度查询科目余额的select
		String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass);

		// 组织ID
		Long[] orgIds = new Long[1];
		orgIds[0] = ctx.getOrgNumberToIdMap().get(formula.getOrgNumber());

		// 账簿类型ID
		DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
		long bookTypeId = accountBookInfo.getLong("bookstype.id");
		// 科目表ID
		Long accountTableId = ctx.getAccountTableIdMap().get(formula.getFormulaKey());
		// 期间
		DynamicObject period = ctx.getPeriodMap().get(formula.getFormulaKey());
		// 期间从(ID)
		long beginPeriodId = period.getLong("id");
		// 期间至(ID)
		long endPeriodId = period.getLong("id");

		// Unlike the ORM path, this parameter carries no assist filters and no extended entity
		// type.
		QueryParam param = buildGetBalanceParam(ctx, formula, acctToReClassAcctIdsMap);
		if (DebugTrace.enable()) {
			log.info("AcctFloatQueryServiceImpl_queryBalance getBalance param：" + "selector=" + selector + " ,orgIds=" + Arrays.toString(orgIds)
					+ " ,accountTableId=" + accountTableId + " ,beginPeriodId=" + beginPeriodId + " ,endPeriodId=" + endPeriodId + " ,param=" + param);

		}
		// The order after the query matters: the join adds the flex columns that the null filter
		// below reads.
		DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);

		// 使余额表与核算组关联
		balance = balanceJoinAssist(balance, ctx, formula, isReClass, sumFields);

		// 过滤重分类后科目编码与科目ID映射集合
		balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());

		// 过滤核算维度
		balance = filterBalanceByAssist(balance, formula, ctx.getAssistMap());
		return balance;
	}

	/**
	 * 过滤核算维度
	 * 
	 * @param balance 科目余额数据集
	 * @param formula 科目取数公式
	 * @param assistMap 编码与核算维度映射集合
	 */
	private DataSet filterBalanceByAssist(DataSet balance, AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap) {
		// Combined with the left joins, this removes balance rows whose hg had no match in a
		// dimension's filtered data set, which is how value and range constraints take effect on
		// the join path.
		Set<String> allAssistNumberSet = new HashSet<>(8);
		allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
		allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
		allAssistNumberSet.addAll(formula.getAssistToValueNumberMap().keySet());
		// 核算维度过滤，剔除核算维度值为空的数据
		if (!allAssistNumberSet.isEmpty()) {
			StringBuilder assistFilter = new StringBuilder();
			for (String assistNumber : allAssistNumberSet) {
				DynamicObject assistDyn = assistMap.get(assistNumber);
				if (assistDyn != null) {
					String flexField = assistDyn.getString("flexfield");
					assistFilter.append(flexField).append(" != null").append(" and ");
				}
			}
			if (assistFilter.length() > 0) {
				// Each clause ends in ' and ', so removing the last four characters leaves 'f1 !=
				// null and f2 != null ' with one trailing space; a single field gives 'f1 != null
				// '.
				assistFilter.delete(assistFilter.length() - 4, assistFilter.length());
			}
			return balance.filter(assistFilter.toString());
		}
		return balance;
	}

	/**
	 * 通过核算维度查询科目余额的select
	 * 
	 * @param formula      科目取数公式
	 * @param isBaseCurrency 是否本位币
	 * @param sumFields    汇总字段集合
	 * @param isReClass    是否需要重分类
	 */
	private String buildSelectFields(AcctFloatQueryFormula formula, boolean isBaseCurrency, Set<String> sumFields, boolean isReClass) {
		// A HashSet drops duplicates between the fixed and sum fields, but its iteration order is
		// unspecified, so the column order of the selector is not fixed.
		Set<String> balFields = new HashSet<>();
		balFields.add("org");
		if (!isBaseCurrency) {
			balFields.add("currency");
		}
		balFields.add("account.number account");
		// 'assgrp hg' exposes the assist-group id as column hg, which the join path joins on and
		// the style 3 contra bucket reads.
		if (isReClass || formula.getAssistToValueNumberMap().size() > 0) {
			balFields.add("assgrp hg");
		}

		balFields.addAll(sumFields);
		// toString gives '[a, b, c]'; dropping the first and last characters yields 'a, b, c'.
		String selFields = balFields.toString();
		selFields = selFields.substring(1, selFields.length() - 1);
		return selFields;
	}

	/**
	 * 构造查询余额接口参数：核算维度个数大于两个
	 * 
	 * @param ctx      科目浮动取数上下文
	 * @param formula  科目取数公式
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目集合映射集合
	 * @param isReClass                 是否需要重分类
	 * @param allAssistNumberSet        全部维度编码集合
	 */
	private QueryParam buildGetBalanceParamByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
			boolean isReClass, Set<String> allAssistNumberSet) {
		// Sets the same account, currency and profit-and-loss options as buildGetBalanceParam,
		// then adds the extended entity type and the per-dimension custom filters used by the ORM
		// path.
		QueryParam queryParam = new QueryParam();
		// 生产有多少取多少
		queryParam.setSpecialAccount(false);
		String fetchType = formula.getFetchType();
		// 是否倒减损益
		boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
		queryParam.setSubstractPL(isSubPL);

		// 科目
		Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
		if (!accountNumberSet.isEmpty()) {
			// With value dimensions the account filter narrows to detailed accounts that carry all
			// of those flex fields; without them it is the formula's own account numbers.
			Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula.getAssistToValueNumberMap().keySet(), ctx.getAssistMap(),
					formula.getAccountNumberToDynMap(), acctToReClassAcctIdsMap, ctx.getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(),
					ctx.getAllDetailedAccountMap());
			queryParam.setOnlyLeafAcctBal(false);
			queryParam.setAccountFilter(new QFilter("number", "in", allAccountNumberSet));
		}

		// 添加币别过滤
		boolean isBaseCurrency = true;
		String currencyNumber = formula.getCurrency();
		if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
			isBaseCurrency = false;
		}
		if (!isBaseCurrency) {
			queryParam.setCurrencyIds(new Long[] {ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
		}
		// 构造余额表实体类型
		MainEntityType balanceMainEntityType = getBalMainEntityType(allAssistNumberSet, ctx.getAssistMap());
		if (balanceMainEntityType != null) {
			queryParam.setBalEntityType(balanceMainEntityType);
		}

		// 设置核算维度及核算维度值范围过滤规则 与 科目与核算维度关联过滤规则
		List<QFilter> customFilters = queryParam.getCustomFilter() == null ? new ArrayList<>() : queryParam.getCustomFilter();
		setAssistFilter(formula.getOrgNumber(), customFilters, formula.getAssistToValueNumberMap(), formula.getAssistToRangeValueMap(),
				formula.getAllValueAssistNumberSet(), ctx.getAssistMap(), ctx.getAssistValueNumberToIdTable(), ctx.getAssistRangeValToIdTable(),
				isReClass);

		// 过滤自定义条件
		if (!customFilters.isEmpty()) {
			queryParam.setCustomFilter(customFilters);
		}
		return queryParam;
	}

	/**
	 * 过滤科目
	 * 
	 * @param balance                 科目余额表数据集
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目ID映射集合
	 * @param accountIdToNumberMap    科目ID与编码映射集合
	 */
	private DataSet filterBalanceByAcctNumber(DataSet balance, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
		// Builds an in-memory filter such as account in ("1001","1002") from the numbers of all
		// reclass ids, dropping the last comma before closing the bracket; with no reclass ids the
		// data set is returned unfiltered.
		Set<String> accountNumberSet = getAccountNumber(acctToReClassAcctIdsMap, accountIdToNumberMap);
		if (!accountNumberSet.isEmpty()) {
			StringBuilder accountNumberFilter = new StringBuilder();
			accountNumberFilter.append("account in (");
			accountNumberSet.forEach(number -> accountNumberFilter.append("\"").append(number).append("\"").append(","));
			if (accountNumberFilter.length() > 0) {
				accountNumberFilter.delete(accountNumberFilter.length() - 1, accountNumberFilter.length()).append(")");
			}
			balance = balance.filter(accountNumberFilter.toString());
		}
		return balance;
	}

	/**
	 * 构造查询余额接口参数
	 * 
	 * @param ctx              科目浮动取数上下文
	 * @param formula          科目取数公式
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目ID映射集合
	 */
	private QueryParam buildGetBalanceParam(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
		// Shared by the join path: account, currency and profit-and-loss options only, with no
		// dimension filters.
		QueryParam queryParam = new QueryParam();
		// 生产有多少取多少
		queryParam.setSpecialAccount(false);
		String fetchType = formula.getFetchType();
		// 是否倒减损益
		boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
		queryParam.setSubstractPL(isSubPL);

		// 科目
		Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
		if (!accountNumberSet.isEmpty()) {
			Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula.getAssistToValueNumberMap().keySet(), ctx.getAssistMap(),
					formula.getAccountNumberToDynMap(), acctToReClassAcctIdsMap, ctx.getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(),
					ctx.getAllDetailedAccountMap());
			queryParam.setOnlyLeafAcctBal(false);
			queryParam.setAccountFilter(new QFilter("number", "in", allAccountNumberSet));
		}

		// 添加币别过滤
		boolean isBaseCurrency = true;
		String currencyNumber = formula.getCurrency();
		if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
			isBaseCurrency = false;
		}
		if (!isBaseCurrency) {
			queryParam.setCurrencyIds(new Long[] {ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
		}
		return queryParam;
	}

	/**
	 * 构造余额表实体类型：gl_balance
	 * 
	 * @param allAssistNumberSet 全部核算维度编码集合
	 * @param assistMap     编码与核算维度映射集合
	 */
	private MainEntityType getBalMainEntityType(Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
		// Works on a clone of the cached gl_balance type and adds one property per dimension, so
		// the query parameter can reference assgrp_<flex>.assval and assgrp_<flex>.asstype.
		try {
			MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();
			registerProperty(balEntity, allAssistNumberSet, assistMap);
			return balEntity;
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * 补充余额表实体标识及特殊属性：
	 * gl_balance实体中动态添加属性：
	 * 核算组基础资料字段：assgrp_ + 核算维度标识，别名：fassgrpid；
	 * 文本类型的基础资料字段：gl_assist_txt
	 * 基础资料类型的基础资料字段：gl_assist_bd
	 */
	private void registerProperty(MainEntityType balEntity, Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
		// For flex field f1 the property is named assgrp_f1 with alias fassgrpid; every added
		// property carries that same alias, and the id property of its complex type is aliased
		// fid.
		for (String assistNumber : allAssistNumberSet) {
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn == null) {
				continue;
			}
			String valueSource = assistDyn.getString("valuesource");
			String flexField = assistDyn.getString("flexfield");
			DynamicObjectType type = getFlexDataType(valueSource);
			BasedataProp prop = new BasedataProp();
			prop.setAlias("fassgrpid");
			prop.setName("assgrp_" + flexField);
			prop.setComplexType(type);
			((LongProp) type.getProperties().get("id")).setAlias("fid");
			balEntity.addProperty(prop);
		}
	}

	/**
	 * 获取核算维度实体类型：文本类型gl_assist_txt，基础资料类型gl_assist_bd
	 */
	private DynamicObjectType getFlexDataType(String valueSource) {
		// A blank valuesource selects the text table gl_assist_txt and any other value selects
		// gl_assist_bd; a cloned type is returned, so each registered property gets its own type
		// object.
		String tableName;
		// 文本
		if (StringUtils.isBlank(valueSource)) {
			tableName = "gl_assist_txt";
		} else {
			// 基础类型
			tableName = "gl_assist_bd";
		}
		try {
			return (DynamicObjectType) EntityMetadataCache.getDataEntityType(tableName).clone();
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * 设置核算维度及核算维度值范围过滤规则 与 科目与核算维度关联过滤规则
	 * 
	 * @param orgNumber               公式的组织编码
	 * @param customFilters           自定义过滤条件集合
	 * @param assistToValueNumberMap  核算维度编码与核算维度值集合映射
	 * @param assistToRangeValueMap   核算维度编码与核算维度值范围映射
	 * @param allValueAssistNumberSet 取全部值的核算维度编码集合
	 * @param assistMap               核算维度编码与核算维度动态对象映射集合
	 */
	private void setAssistFilter(String orgNumber, List<QFilter> customFilters, Map<String, List<String>> assistToValueNumberMap,
			Map<String, List<String>> assistToRangeValueMap, Set<String> allValueAssistNumberSet, Map<String, DynamicObject> assistMap,
			Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable,
			Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable, boolean isReClass) {
		// 核算组标识前缀
		String assgrpPrefix = "assgrp_";
		// 设置核算维度值过滤
		for (Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
			// Each value dimension adds a pair of filters, asstype equal to the flex field and
			// assval in the resolved ids. Example: values ['01','02'] where only '01' resolves to
			// {101} give assval in {101, 0}.
			String assistNumber = assistToValueNumberEntry.getKey();
			List<String> assistValueNumberList = assistToValueNumberEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				String flexField = assistDyn.getString("flexfield");
				// 核算维度值ID集合
				Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
				for (String assistValueNumber : assistValueNumberList) {
					Set<Object> valueIdSet = assistValueNumberToIdTable.get(orgNumber, assistNumber).get(assistValueNumber);
					if (CollectionUtils.isNotEmpty(valueIdSet)) {
						assistValueIdSet.addAll(valueIdSet);
					} else {
						// An unresolved value number contributes 0, so a list of only unknown
						// numbers still yields an in-filter instead of falling through to the join
						// branch.
						assistValueIdSet.add(0);
					}
				}
				// The join branch is reached only when the value list itself is empty, since every
				// listed number adds at least one entry.
				if (!assistValueIdSet.isEmpty()) {
					QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
					QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", assistValueIdSet);

					customFilters.add(fflex);
					customFilters.add(fvalue);
				} else {
					// With no listed values the dimension adds a left join on hg restricted by
					// asstype instead of an in-filter on assval.
					customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
							new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
				}
			}
		}
		// 设置核算维度值范围过滤
		for (Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
			String assistNumber = assistToRangeValueEntry.getKey();
			List<String> rangeValueList = assistToRangeValueEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				String flexField = assistDyn.getString("flexfield");
				// 核算维度范围内的值ID集合
				Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
				for (String rangeValue : rangeValueList) {
					// Range strings such as 'A01,A09' are looked up verbatim in the context's
					// range table, which holds the ids already resolved for that range; misses
					// again contribute 0.
					Set<Object> rangeValueIdSet = assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue);
					if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
						allRangeValueIdSet.addAll(rangeValueIdSet);
					} else {
						allRangeValueIdSet.add(0);
					}
				}
				if (!allRangeValueIdSet.isEmpty()) {
					QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
					QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", allRangeValueIdSet);

					customFilters.add(fflex);
					customFilters.add(fvalue);
				} else {
					customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg",
							new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
				}
			}
		}

		// 全部值处理
		if (isReClass) {
			for (String assistNumber : allValueAssistNumberSet) {
				DynamicObject assistDyn = assistMap.get(assistNumber);
				if (assistDyn != null) {
					String flexField = assistDyn.getString("flexfield");
					String valueType = assistDyn.getString("valuetype");

					QFilter flexFilter = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
					QFilter valueFilter = null;
					if ("3".equals(valueType)) {
						// 文本类型
						valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", null);
					} else {
						// 基础类型
						valueFilter = new QFilter(assgrpPrefix + flexField + ".assval", "!=", 0L);
					}

					customFilters.add(flexFilter);
					customFilters.add(valueFilter);
				}
			}
		}
	}

	/**
	 * 使余额表与核算组关联
	 *
	 * @param balance 科目余额表数据集
	 * @param ctx     科目浮动取数上下文
	 * @param formula 科目取数公式
	 * @param isReClass       是否需要重分类
	 * @param sumFiledSet     科目汇总字段集合
	 */
	private DataSet balanceJoinAssist(DataSet balance, AcctFloatContext ctx, AcctFloatQueryFormula formula, boolean isReClass, Set<String> sumFiledSet) {
		// 核算维度标识与核算维度映射集合
		Map<String, DataSet> flexFieldToHgMap = getHgByFlexField(ctx, formula);
		// 核算维度唯一标识集合
		Set<String> flexFields = new HashSet<>();
		// One left join per dimension on hg; each join keeps every existing balance column and
		// adds the dimension's columns other than hg, so after all joins a row carries one value
		// column per flex field.
		for (Entry<String, DataSet> flexFieldToHgEntry : flexFieldToHgMap.entrySet()) {
			String flexField = flexFieldToHgEntry.getKey();
			// 子核算组数据集
			DataSet assistDataSet = flexFieldToHgEntry.getValue().copy();
			if (assistDataSet != null) {
				// Columns are read again on each pass because the previous join added columns.
				List<String> balFields = GLUtil.getDataSetCols(balance);
				flexFields.add(flexField);
				List<String> assistList = GLUtil.getDataSetCols(assistDataSet);
				assistList.remove("hg");
				balance = balance.join(assistDataSet, JoinType.LEFT).on("hg", "hg")
						.select(balFields.toArray(new String[0]), assistList.toArray(new String[0])).finish();
			}
		}
		// For reclassifying fetch types the rows are regrouped on every column except the sum
		// fields and hg, so rows that differed only in hg but share account and dimension values
		// are merged and their sum fields added.
		if (isReClass && !flexFields.isEmpty()) {
			// 合并核算维度ID相同的行
			List<String> balFields = GLUtil.getDataSetCols(balance);
			balFields.removeAll(sumFiledSet);
			// 不压缩核算组字段
			balFields.remove("hg");
			GroupbyDataSet gDataSet = balance.groupBy(balFields.toArray(new String[0]));
			// 添加计算字段
			for (String sumField : sumFiledSet) {
				gDataSet.sum(sumField);
			}
			balance = gDataSet.finish();
		}
		return balance;
	}

	/**
	 * 获得以核算维度为key的核算组标识数据集
	 * 
	 * @param ctx     公式取数上下文
	 * @param formula 科目取数公式
	 */
	private Map<String, DataSet> getHgByFlexField(AcctFloatContext ctx, AcctFloatQueryFormula formula) {
		// Returns, per flex field, a filtered copy of the context's hg data set; copy is called
		// before filtering so the data set held by the shared context is not filtered itself.
		Map<String, DynamicObject> assistMap = ctx.getAssistMap();
		Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
		Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();
		// 核算维度与核算组标识数据集映射集合
		Map<String, DataSet> allFlexFieldToHgMap = ctx.getFlexFieldToHgMap();
		Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);
		String orgNumber = formula.getOrgNumber();
		// 核算维度值
		Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
		for (Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
			String assistNumber = assistToValueNumberEntry.getKey();
			List<String> valueNumberList = assistToValueNumberEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				String flexField = assistDyn.getString("flexfield");
				// 核算维度值ID集合
				Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
				for (String valueNumber : valueNumberList) {
					// Unknown value numbers are skipped here, unlike setAssistFilter which
					// substitutes 0; if none resolve, the in-filter receives an empty set.
					if (assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber) == null) {
						continue;
					}
					assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
				}
				DataSet dataSet = allFlexFieldToHgMap.get(flexField).copy();
				// 过滤掉没有核算维度值的数据集
				Map<String, Object> flexValsMap = new HashMap<>(8);
				flexValsMap.put("var1", assistValueIdSet);
				// The expression 'f1 in var1' binds var1 to the id set through the parameter map.
				// A flex field used in more than one form keeps the data set from the last loop
				// that handles it.
				flexFieldToHgMap.put(flexField, dataSet.filter(flexField + " in var1 ", flexValsMap));
			}

		}

		// 核算维度值范围
		Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
		for (Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
			String assistNumber = assistToRangeValueEntry.getKey();
			List<String> rangeValueList = assistToRangeValueEntry.getValue();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				String flexField = assistDyn.getString("flexfield");
				// 核算维度值范围内的值ID集合
				Set<Object> rangeValueIdSet = new HashSet<>(rangeValueList.size());
				for (String rangeValue : rangeValueList) {
					if (assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue) == null) {
						continue;
					}
					rangeValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
				}

				DataSet dataSet = allFlexFieldToHgMap.get(flexField).copy();
				// 过滤掉没有范围内的核算维度值的数据集
				Map<String, Object> flexValsMap = new HashMap<>(8);
				flexValsMap.put("var1", rangeValueIdSet);
				flexFieldToHgMap.put(flexField, dataSet.filter(flexField + " in var1 ", flexValsMap));
			}
		}

		// 取全部值的核算维度
		Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
		// All-value dimensions are joined unfiltered, so only the null filter applied later
		// constrains them.
		for (String assistNumber : allValueAssistNumberSet) {
			DynamicObject assistDyn = assistMap.get(assistNumber);
			if (assistDyn != null) {
				String flexField = assistDyn.getString("flexfield");
				// 不过滤数据集
				DataSet dataSet = allFlexFieldToHgMap.get(flexField).copy();
				flexFieldToHgMap.put(flexField, dataSet);
			}
		}
		return flexFieldToHgMap;
	}

	/**
	 * 获得核算维度过滤后的末级科目编码列表
	 *
	 * @param assistNumberSet         核算维度编码集合
	 * @param assistMap               编码与核算维度映射集合
	 * @param accountNumberMap        通用科目编码与科目数据集合
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的科目ID映射集合
	 * @param accountIdToFlexFieldMap 科目ID与核算维度映射集合
	 * @param accountIdToNumberMap    科目ID与科目编码映射集合
	 * @param detailAccountIdMap      科目ID与所有末级科目ID映射集合
	 * @return 过滤后的科目编码集合
	 */
	private Set<String> dealLeafAcctNumbers(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap, Map<String, DynamicObject> accountNumberMap,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Set<String>> accountIdToFlexFieldMap, Map<Long, String> accountIdToNumberMap,
			Map<Long, Set<Long>> detailAccountIdMap) {
		// Example: value dimension D1 with flex f1, formula account A reclassified to {A1}, A1's
		// detailed accounts {A11, A12}, A11 carrying {f1, f2} and A12 carrying {f2}: only A11 has
		// every requested flex field, so the result is A11's number.
		if (!assistNumberSet.isEmpty()) {
			Set<String> flexFieldSet = new HashSet<>(assistNumberSet.size());
			for (String assistNumber : assistNumberSet) {
				DynamicObject assistDyn = assistMap.get(assistNumber);
				String flexField = assistDyn.getString("flexfield");
				flexFieldSet.add(flexField);
			}
			Set<Long> allReClassAccountIdSet = new HashSet<>(8);
			for (Entry<String, DynamicObject> accountEntry : accountNumberMap.entrySet()) {
				DynamicObject accountDyn = accountEntry.getValue();
				if (accountDyn != null) {
					Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountDyn.getLong("id"));
					allReClassAccountIdSet.addAll(reClassAccountIdSet);
				}
			}
			// 重分类后的所有末级科目ID集合
			Set<Long> allDetailAccountIdSet = new HashSet<>(8);
			for (Long reClassAccountId : allReClassAccountIdSet) {
				// Reclass ids can be parents, such as direct children or the account itself, so
				// they are expanded once more to detailed accounts before the flex-field test.
				allDetailAccountIdSet.addAll(detailAccountIdMap.get(reClassAccountId));
			}
			// 过滤后的末级科目ID集合
			Set<Long> detailAccountIdSet = new HashSet<>(allDetailAccountIdSet.size());
			for (Long detailAccountId : allDetailAccountIdSet) {
				Set<String> accountToFlexFieldSet = accountIdToFlexFieldMap.get(detailAccountId);
				// A detailed account with no entry in the flex-field map is dropped.
				if (accountToFlexFieldSet != null && accountToFlexFieldSet.containsAll(flexFieldSet)) {
					detailAccountIdSet.add(detailAccountId);
				}
			}
			// 过滤后的末级科目编码集合
			Set<String> accountNumberSet = new HashSet<>(detailAccountIdSet.size());
			for (Long accountId : detailAccountIdSet) {
				accountNumberSet.add(accountIdToNumberMap.get(accountId));
			}
			return accountNumberSet;
		} else {
			// Without value dimensions the formula's own account numbers are returned unchanged.
			return accountNumberMap.keySet();
		}
	}

	/**
	 * 获取科目编码列表
	 */
	private Set<String> getAccountNumber(Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
		// Union of the numbers of every reclass id across all formula accounts; an id absent from
		// the number map adds null to the set.
		Set<String> accountNumberSet = new HashSet<>(8);
		for (Set<Long> accountSet : acctToReClassAcctIdsMap.values()) {
			accountSet.forEach(id -> accountNumberSet.add(accountIdToNumberMap.get(id)));
		}
		return accountNumberSet;
	}

	/**
	 * 获取balanceFieldIndex：本位币、原币取数类型及位置
	 * 
	 * @param formula            科目取数公式
	 * @param currencyNumberToIdMap 币别编码与币别ID映射集合
	 */
	private Object[] getBalanceFieldIndex(AcctFloatQueryFormula formula, Map<String, Long> currencyNumberToIdMap) {
		// The lookup key is the fetch type plus '_L' for base currency, or the bare fetch type for
		// an original currency. Example: base currency with fetch type 'X' looks up 'X_L'; if a
		// type such as 'LX' misses, the leading L or l is dropped and 'X_L' is tried, in either
		// currency mode.
		boolean isBaseCurrency = true;
		String currencyNumber = formula.getCurrency();
		if (StringUtils.isNotBlank(currencyNumber) && currencyNumberToIdMap.get(currencyNumber) != null) {
			isBaseCurrency = false;
		}
		String baseCurrencySuffix = "";
		if (isBaseCurrency) {
			baseCurrencySuffix = "_L";
		}
		// 取数类型
		String fetchType = formula.getFetchType();
		Object[] balanceFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex().get(fetchType + baseCurrencySuffix);
		if (balanceFieldIndex == null && "L".equalsIgnoreCase(fetchType.substring(0, 1))) {
			String lfetchType = fetchType.substring(1);
			balanceFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex().get(lfetchType + "_L");
		}
		// An existing error is not overwritten; a null return makes reClassBalance skip summing
		// for this formula.
		if (balanceFieldIndex == null && StringUtils.isBlank(formula.getErrorMsg())) {
			formula.setErrorMsg(String.format(ResManager.loadKDString("%s取数类型不支持", "FormulaParam_0", "fi-gl-mservice"), fetchType));
		}
		return balanceFieldIndex;
	}

	/**
	 * 公式金额汇总
	 * 
	 * @param balance                     科目余额表数据集
	 * @param formula                     科目取数公式
	 * @param assistMap                   编码与核算维度映射集合
	 * @param balanceFieldIndex           本位币、原币取数类型及位置
	 * @param assistValIdToNumMap         核算维度值ID与核算维度值编码映射集合
	 * @param acctToReClassAcctIdsMap     科目ID与重分类后的末级科目ID映射集合
	 * @param acctToAssistStyleMap        科目ID与核算维度处理方式映射集合
	 * @param accountIdToNumberMap        科目ID与科目编码映射集合
	 * @param allDetailedAccountMap       所有末级科目ID映射集合
	 */
	private void sumBalanceByAssist(DataSet balance, AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap, Object[] balanceFieldIndex,
			Map<String, Map<Object, Set<String>>> assistValIdToNumMap, Map<Long, Integer> acctToAssistStyleMap,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap, Map<Long, Set<Long>> allDetailedAccountMap) {
		long startTime = System.currentTimeMillis();
		// 公式核算维度顺序编码集合
		List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
		// 是否重分类接口参数
		boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType());
		// 核算维度值编码组合与公式结果映射集合
		Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
		// 不需要重分类
		if (!isReClass) {
			sumBalanceNoReClass(balance, resultMap, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap);
		} else {
			// All three dimension forms count here, so the flex-field set covers every dimension
			// column the rows carry; style 2 contra buckets key on all of them.
			Set<String> allAssistNunSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
			allAssistNunSet.addAll(formula.getAssistToRangeValueMap().keySet());
			allAssistNunSet.addAll(formula.getAllValueAssistNumberSet());
			// 所有核算维度标识集合
			Set<String> allFlexFiledSet = new HashSet<>(8);
			for (String assistNumber : allAssistNunSet) {
				DynamicObject assistDyn = assistMap.get(assistNumber);
				allFlexFiledSet.add(assistDyn.getString("flexfield"));
			}
			sumBalanceReClass(balance, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap, formula, acctToAssistStyleMap,
					acctToReClassAcctIdsMap, accountIdToNumberMap, allFlexFiledSet);
		}
		long endTime = System.currentTimeMillis();
		log.info("sum balance cost time：" + (endTime - startTime));
	}

	/**
	 * 不需要重分类的取数公式金额汇总
	 * 
	 * @param balance              科目余额表数据集
	 * @param resultMap            核算维度值编码组合与公式结果映射集合
	 * @param floatAssistNumberList 公式核算维度顺序编码集合
	 * @param balanceFieldIndex    本位币、原币取数类型及位置
	 * @param assistMap            编码与核算维度映射集合
	 * @param assistValIdToNumMap  核算维度值ID与核算维度值编码映射集合
	 */
	private void sumBalanceNoReClass(DataSet balance, Map<Map<String, Object>, BigDecimal> resultMap, List<String> floatAssistNumberList,
			Object[] balanceFieldIndex, Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
		long startTime = System.currentTimeMillis();
		long executeTime = 0l;
		// executeTime counts result-key additions, not milliseconds; a row whose dimension values
		// fall outside the formula's values yields no keys and adds nothing.
		for (Row row : balance) {
			// 构造核算维度组合map<assistNumber,assistValue>
			Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
			// 根据row与取数是否需要反号获取需要汇总的金额
			BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);

			for (Map<String, Object> assistValueKey : assistValueKeys) {
				// Example: rows of 100 and -30 under key {D1=01} leave 70; no sign test is made on
				// this path.
				BigDecimal amount = resultMap.computeIfAbsent(assistValueKey, key -> new BigDecimal("0"));
				amount = amount.add(amtRow);
				resultMap.put(assistValueKey, amount);
				executeTime += 1l;
			}
		}
		long endTime = System.currentTimeMillis();
		log.info("sum balance by no reclass execute time：" + executeTime);
		log.info("sum balance by no reclass cost time：" + (endTime - startTime));
	}

	/**
	 * 需要重分类的取数公式汇总
	 * 
	 * @param balance              科目余额表数据集
	 * @param floatAssistNumberList 公式核算维度顺序编码集合
	 * @param balanceFieldIndex    本位币、原币取数类型及位置
	 * @param assistMap            编码与核算维度映射集合
	 * @param assistValIdToNumMap  核算维度值ID与核算维度值编码映射集合
	 * @param formula              科目取数公式
	 * @param acctToAssistStyleMap 科目ID与核算维度处理方式映射集合
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的末级科目ID映射集合
	 * @param accountIdToNumberMap    科目ID与科目编码映射集合
	 * @param allFlexFiledSet         所有核算维度标识集合
	 */
	private void sumBalanceReClass(DataSet balance, List<String> floatAssistNumberList, Object[] balanceFieldIndex, Map<String, DynamicObject> assistMap,
			Map<String, Map<Object, Set<String>>> assistValIdToNumMap, AcctFloatQueryFormula formula, Map<Long, Integer> acctToAssistStyleMap,
			Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap, Set<String> allFlexFiledSet) {
		long startTime = System.currentTimeMillis();
		// 获取科目编码与核算维度处理方式映射集合
		Map<String, Integer> acctNumToAssistStyleMap = getAssistStyleMap(formula, acctToReClassAcctIdsMap, acctToAssistStyleMap, accountIdToNumberMap);
		long executeTime = 0l;

		for (Row row : balance) {
			// 构造核算维度组合map<assistNumber, assistValue>
			Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
			// 根据row与取数是否需要反号获取需要汇总的金额
			BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);

			// Both bucket maps are created for every key reached here, even when reClassAmount
			// sends the amount elsewhere, so getAmountResult finds non-null maps for these keys.
			for (Map<String, Object> assistValueKey : assistValueKeys) {
				// 核算维度科目与处理维度映射集合
				Map<String, BigDecimal> accountToAmountMap = formula.getCombinationToAmountByAccountMap().computeIfAbsent(assistValueKey,
						key -> new HashMap<>(8));
				// 核算组与处理维度映射集合
				Map<Map<String, Object>, BigDecimal> assgrpToAmountMap = formula.getCombinationToAmountByAssgrpMap().computeIfAbsent(assistValueKey,
						key -> new HashMap<>(8));
				reClassAmount(assistValueKey, row, amtRow, acctNumToAssistStyleMap, accountToAmountMap, assgrpToAmountMap, formula, allFlexFiledSet);
				executeTime += 1l;
			}
		}
		long endTime = System.currentTimeMillis();
		log.info("sum balance by reclass execute time：" + executeTime);
		log.info("sum balance by reclass cost time：" + (endTime - startTime));
	}

	/**
	 * 构建核算维度组合
	 * 
	 * @param floatAssistNumberList 公式核算维度顺序编码集合
	 * @param assistMap             编码与核算维度映射集合
	 * @param row                   科目余额行数据
	 * @param assistValIdToNumMap   核算维度值ID与核算维度值编码映射集合
	 */
	private Set<Map<String, Object>> buildAssistValueKeys(List<String> floatAssistNumberList, Map<String, DynamicObject> assistMap, Row row,
			Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
		// 组合核算维度
		Map<String, Set<Object>> combineAssistMap = new HashMap<>(8);
		// 公式中核算维度的值ID及编码
		for (String assistNumber : floatAssistNumberList) {
			// Dimensions are visited in the formula's float order; the value id is read from the
			// row column named by the flex field, which both query paths produce.
			String flexField = assistMap.get(assistNumber).getString("flexfield");
			// 取得科目余额表中该核算维度的值ID
			Object assistValueId = row.get(flexField);
			Map<Object, Set<String>> valueIdToNumMap = assistValIdToNumMap.get(assistNumber);
			if (valueIdToNumMap != null && !valueIdToNumMap.isEmpty()) {
				// 有核算维度值
				Set<String> valueNumberSet = valueIdToNumMap.get(assistValueId);
				if (CollectionUtils.isNotEmpty(valueNumberSet)) {
					combineAssistMap.put(assistNumber, new HashSet<>(valueNumberSet));
				} else {
					// 核算维度值ID没有在处理维度值内
					return Collections.emptySet();
				}
			} else {
				// 公式中核算维度没有设置值
				return Collections.emptySet();
			}
		}

		// 核算维度组合set
		Set<Map<String, Object>> assistCombinationSet = new HashSet<>(8);
		// Each map that AssistCombination.parts hands to deal is kept; the set removes duplicate
		// combinations.
		AssistCombination.parts(combineAssistMap, new IBiz() {
			@Override
			public void deal(Map<String, Object> params) {
				assistCombinationSet.add(params);
			}
		});
		return assistCombinationSet;
	}

	/**
	 * 获取科目编码与核算维度处理方式映射集合
	 * 
	 * @param formula                 科目取数公式
	 * @param acctToReClassAcctIdsMap 科目ID与重分类后的末级科目ID映射集合
	 * @param acctToAssistStyleMap    科目ID与核算维度处理方式映射集合
	 * @param accountIdToNumberMap    科目ID与科目编码映射集合
	 */
	private Map<String, Integer> getAssistStyleMap(AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap,
			Map<Long, Integer> acctToAssistStyleMap, Map<Long, String> accountIdToNumberMap) {
		// If two formula accounts reclassify to the same account number, the one iterated later
		// sets the style.
		Map<String, Integer> acctNumToAssistStyleMap = new HashMap<>(8);
		for (Entry<String, DynamicObject> accountEntry : formula.getAccountNumberToDynMap().entrySet()) {
			DynamicObject accountDyn = accountEntry.getValue();
			if (accountDyn != null) {
				long accountId = accountDyn.getLong("id");
				Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(accountId);
				Integer assistStyle = acctToAssistStyleMap.get(accountId);
				// An account whose reclass set is empty contributes no style entries.
				if (reClassAccountIdSet.isEmpty()) {
					continue;
				} else {
					reClassAccountIdSet.forEach(id -> {
						acctNumToAssistStyleMap.put(accountIdToNumberMap.get(id), assistStyle);
					});
				}
			}
		}
		return acctNumToAssistStyleMap;
	}

	/**
	 * 分类计算行金额
	 * 
	 * @param assistCombinationMap         核算维度组合
	 * @param rowData                      科目余额数据行
	 * @param amtRow                       要取数的金额
	 * @param acctNumToAssistStyleMap      科目编码与核算维度处理方式映射集合
	 * @param accountToAmountMap           科目与处理维度映射集合
	 * @param assgrpToAmountMap            核算组与处理维度映射集合
	 * @param formula                      科目取数公式
	 * @param allFlexField                 所有核算维度标识
	 */
	private void reClassAmount(Map<String, Object> assistCombinationMap, Row rowData, BigDecimal amtRow,
			Map<String, Integer> acctNumToAssistStyleMap, Map<String, BigDecimal> accountToAmountMap, Map<Map<String, Object>, BigDecimal> assgrpToAmountMap,
			AcctFloatQueryFormula formula, Collection<String> allFlexField) {
		// 核算维度值编码组合与公式结果映射集合
		Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
		// 核算维度值编码组合对应的公式结果
		BigDecimal resultAmount = resultMap.computeIfAbsent(assistCombinationMap, key -> new BigDecimal(0));
		// 科目编码
		String accountNumber = rowData.getString("account");
		// 是否是抵消科目
		boolean contraAccount = formula.isContraAccount();
		// 规则类型
		int reClassType = formula.getReClassType();
		// 是否是J(借方)取数
		boolean isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(formula.getFetchType());
		// 核算维度处理方式
		int assistStyle = acctNumToAssistStyleMap.get(accountNumber);
		// The style lookup unboxes, relying on the account filter having kept only reclass account
		// numbers. Contra accounts never add to the result directly: style 1 nets by account
		// number, style 2 by the row's values for every flex field, style 3 by a key holding only
		// the row's hg id, and any other style by one empty-map key; reClassSum later keeps only
		// buckets whose net sign matches the direction.
		if (contraAccount) {
			Map<String, Object> flexMap = new HashMap<>(8);
			if (assistStyle == 1) {
				BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountNumber, (x) -> new BigDecimal("0"));
				amtAcct = amtAcct.add(amtRow);
				accountToAmountMap.put(accountNumber, amtAcct);
			} else {
				if (assistStyle == 2) {
					for (String flexfield : allFlexField) {
						Object value = rowData.get(flexfield);
						flexMap.put(flexfield, value);
					}
				} else if (assistStyle == 3) {
					// The key is a one-entry map from the hg id to null, so rows sharing an hg id
					// net together.
					String hgId = rowData.getString("hg");
					flexMap.put(hgId, null);
				}
				BigDecimal amtAssgrp = assgrpToAmountMap.computeIfAbsent(flexMap, (x) -> new BigDecimal("0"));
				amtAssgrp = amtAssgrp.add(amtRow);
				assgrpToAmountMap.put(flexMap, amtAssgrp);
			}
		} else if (assistStyle == 1) {
			BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountNumber, (x) -> new BigDecimal("0"));
			amtAcct = amtAcct.add(amtRow);
			accountToAmountMap.put(accountNumber, amtAcct);
		} else if (assistStyle == 2) {
			// Reclass types 4 and 5 net per account even under style 2; other types test each
			// row's sign on its own.
			if (reClassType == 4 || reClassType == 5) {
				BigDecimal amtAcct = accountToAmountMap.computeIfAbsent(accountNumber, (x) -> new BigDecimal("0"));
				amtAcct = amtAcct.add(amtRow);
				accountToAmountMap.put(accountNumber, amtAcct);
			} else {
				// The debit direction keeps positive rows and the credit direction keeps negative
				// rows; zero rows are never added.
				if (isJBal) {
					if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
						resultAmount = resultAmount.add(amtRow);
					}
				} else {
					if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
						resultAmount = resultAmount.add(amtRow);
					}
				}
			}
		} else if (assistStyle == 3) {
			// Style 3 always tests rows one at a time, whatever the reclass type.
			if (isJBal) {
				if (amtRow.compareTo(BigDecimal.ZERO) > 0) {
					resultAmount = resultAmount.add(amtRow);
				}
			} else {
				if (amtRow.compareTo(BigDecimal.ZERO) < 0) {
					resultAmount = resultAmount.add(amtRow);
				}
			}
		}
		// Written back even when nothing was added, so every key reached has a result entry, at
		// zero if need be.
		resultMap.put(assistCombinationMap, resultAmount);
	}

	/**
	 * Combines each key's direct result with its buckets through reClassSum and flattens the key
	 * to value numbers in float order joined by '|', so D1=01 and D2=A give '01|A'. Distinct keys
	 * that flatten to the same string are added together.
	 */
	public Map<String, BigDecimal> getAmountResult(AcctFloatQueryFormula formula) {
		// 核算维度值编码组合与公式结果映射集合
		Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
		// 核算维度值编码组合与科目处理维度映射集合
		Map<Map<String, Object>, Map<String, BigDecimal>> combinationToAmountByAccountMap = formula.getCombinationToAmountByAccountMap();
		// 核算维度值编码组合与核算组处理维度映射集合
		Map<Map<String, Object>, Map<Map<String, Object>, BigDecimal>> combinationToAmountByAssgrpMap = formula.getCombinationToAmountByAssgrpMap();
		// 返回的公式结果
		Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());
		// 自动获取借方科目或贷方科目
		String balanceDc = getBalanceDc(formula);
		// 核算维度顺序编码集合
		List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
		for (Entry<Map<String, Object>, BigDecimal> resultEntry : resultMap.entrySet()) {
			// 核算维度值编码组合
			Map<String, Object> assistCombinationMap = resultEntry.getKey();
			// 核算维度值编码组合对应的公式结果
			BigDecimal resultAmount = resultEntry.getValue();
			// 科目处理维度映射集合
			Map<String, BigDecimal> accountToAmountMap = combinationToAmountByAccountMap.get(assistCombinationMap);
			// 核算组处理维度映射集合
			Map<Map<String, Object>, BigDecimal> assgrpToAmountMap = combinationToAmountByAssgrpMap.get(assistCombinationMap);
			if (resultAmount == null) {
				if (assgrpToAmountMap.isEmpty() && accountToAmountMap.isEmpty()) {
					return null;
				} else {
					// 初始化公式结果
					resultAmount = new BigDecimal("0");
					resultEntry.setValue(resultAmount);
				}
			}
			// 重分类汇总
			resultAmount = reClassSum(assgrpToAmountMap, accountToAmountMap, formula, resultAmount, balanceDc);
			// 返回给取数中心取数结果
			StringBuilder assistKey = new StringBuilder();
			for (String assistNumber : floatAssistNumberList) {
				String assistValueNumber = (String) assistCombinationMap.get(assistNumber);
				assistKey.append(assistValueNumber);
				assistKey.append("|");
			}

			// Removes the trailing '|' left by the loop.
			assistKey.delete(assistKey.length() - 1, assistKey.length());
			assistToResultMap.put(assistKey.toString(),
					assistToResultMap.containsKey(assistKey.toString()) ? assistToResultMap.get(assistKey.toString()).add(resultAmount) : resultAmount);

		}
		return assistToResultMap;
	}

	/**
	 * 自动获取该取数项是借方科目或贷方科目
	 * 
	 * @param formula 核算维度取数公式
	 */
	private String getBalanceDc(AcctFloatQueryFormula formula) {

		// Reads the dc value of every formula account; one distinct value is used as is, mixed
		// values fall back to '1'. reClassSum parses the result with new BigDecimal, so the dc
		// text must be numeric.
		Collection<DynamicObject> accounts = formula.getAccountNumberToDynMap().values();
		Set<String> balanceDcSet = new HashSet<>(8);
		for (DynamicObject account : accounts) {
			String balanceDc = account.getString("dc");
			balanceDcSet.add(balanceDc);
		}
		if (balanceDcSet.size() == 1) {
			return balanceDcSet.iterator().next();
		}
		return "1";
	}

	/**
	 * 重分类汇总
	 * 
	 * @param assgrpToAmountMap  核算组处理维度映射集合
	 * @param accountToAmountMap 科目处理维度映射集合
	 * @param formula           科目取数公式
	 * @param resultAmount       科目浮动取数结果单项
	 * @param balanceDc          自动获取借贷标识
	 */
	private BigDecimal reClassSum(Map<Map<String, Object>, BigDecimal> assgrpToAmountMap, Map<String, BigDecimal> accountToAmountMap,
			AcctFloatQueryFormula formula, BigDecimal resultAmount, String balanceDc) {
		// Applied to every formula, reclassifying or not; for other fetch types the bucket maps
		// are null and only the dc multiplier can change the amount.
		String fetchType = formula.getFetchType();
		// 需要重分类
		boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
		// 是否借方取数
		boolean isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
		boolean isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);
		List<BigDecimal> amountList = new ArrayList<>(8);
		if (assgrpToAmountMap != null) {
			amountList.addAll(assgrpToAmountMap.values());
		}
		if (accountToAmountMap != null) {
			amountList.addAll(accountToAmountMap.values());
		}

		// A bucket counts only if its net sign matches the direction. Example, credit direction:
		// direct result -10 with buckets -50 and 20 gives -60, which the step below negates to 60.
		for (BigDecimal amount : amountList) {
			if (isJBal && amount.compareTo(BigDecimal.ZERO) > 0 || (!isJBal && amount.compareTo(BigDecimal.ZERO) < 0)) {
				resultAmount = resultAmount.add(amount);
			}
		}
		// Credit reclass amounts are accumulated as negatives and returned as positives.
		if (isReClass && !isJBal) {
			resultAmount = resultAmount.negate();
		}
		// Fetch types in the _y set are multiplied by the account-direction factor from
		// getBalanceDc.
		if (isBalDc) {
			resultAmount = resultAmount.multiply(new BigDecimal(balanceDc));
		}
		return resultAmount;
	}
}
