/*
 * Computes aging and current-account balance formulas in batches, grouped by organization number,
 * book type number and booked date. complie resolves currency numbers to ids, then runs each group
 * as a parallel task. Each task finds the account book, takes the end date of the context's
 * default fiscal year and period, picks the account table version and runs a simulated write-off
 * over the leaf accounts. It then sums the matching record balances into a shared result map keyed
 * by formula key. Formulas and the default year and period must be set before complie, and each
 * result holds a decimal or an error message under "v", with a type flag under "type".
 */
package kd.fi.gl.acccurrent.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acccurrent.formater.AccountNumberIDFormater;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.ReciprocalSimulateEngine;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.ReClassUtils;

/**
 * acctage  Batch Mode Acccurrent Data Context
 *
 */
public class BCMAcccurrentContext {
	/**
	 * Turns a millisecond gap into whole days. Integer division truncates toward zero, so 36 hours
	 * counts as 1 day and -36 hours as -1 day.
	 */
	private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Marks a summed amount; updateFormulaAmount keeps adding to entries of this type.
	 */
	private static final int RESULT_TYPE_DECIMAL = 1;
	/**
	 * Marks an error message; updateFormulaAmount never adds amounts to an entry with this type.
	 */
	private static final int RESULT_TYPE_ERROR = -1;
	
	private static final String RESULT_TYPE = "type";
	private static final String RESULT_VAL = "v";
	private static final int INIT_ORG_CAPACITY = 8;
	private static final int INIT_CAPACITY = 1024;
	/**
	 * Once the account/assist key map of one group grows past this many entries, dealFormulaMap
	 * flushes it through updateFormulaAmount, which empties it, bounding memory.
	 */
	private static final int MAPSIZE_MAX = 100000;
	/**
	 * Each distinct batch key becomes one parallel task in complie. The map is a plain HashMap, so
	 * addFormula calls must not overlap each other or complie.
	 */
	private Map<AcccurrentBatchKey, List<AcccurrentFormula>> orgAndFormulaMap = new HashMap<>(INIT_CAPACITY);
	/**
	 * Currency numbers of every added formula, converted to ids at the start of complie.
	 */
	private Set<String> currencyNumbers = new HashSet<>(INIT_ORG_CAPACITY);
	/**
	 * Filled once in complie before any task starts, then only read by isMatch on worker threads.
	 */
	private Map<String, Long> currencyNumberToIdsMap;
	
	private static final Log log = LogFactory.getLog(BCMAcccurrentContext.class);

	public void addFormula(String orgNum, String bookTypeNum,Date bookedDate, AcccurrentFormula formula) {
		AcccurrentBatchKey batchKey=new AcccurrentBatchKey(orgNum, bookTypeNum, bookedDate);
		// The list for a batch key is created on its first formula.
		List<AcccurrentFormula> formulas = orgAndFormulaMap.computeIfAbsent(batchKey, p -> new ArrayList<>(INIT_CAPACITY));
		formulas.add(formula);
		currencyNumbers.add(formula.getCurrencyNumber());
	}
	
	public Map<String, Map<String, Object>> complie() throws Exception {
		
		// A number with no matching currency gets no id, and isMatch then applies no currency
		// filter for that formula.
		currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
		
		List<Future<Boolean>> futures = new ArrayList<>(orgAndFormulaMap.size());
		//多线程处理
		for(Map.Entry<AcccurrentBatchKey, List<AcccurrentFormula>> entry : orgAndFormulaMap.entrySet()) {
			// Each group is submitted to GLThreadService.computeAcct; the futures are kept only to
			// wait and surface failures.
			futures.add(GLThreadService.computeAcct(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					singleOrgComplie(entry.getKey(), entry.getValue());
					return true;
				}
			}));
		}
		
		// Waits in submission order. The first failed task's exception from get is rethrown at
		// once, and later futures are not waited on.
		for(Future<Boolean> future : futures) {
			try {
				future.get();
			}catch(Exception e) {
				throw e;
			}
		}
		
		// The returned map is the live shared result map, holding amounts and errors for every
		// group.
		logInfoTest("resultMap Count:" + resultMap.size());
		return resultMap;
	}
	
	private void singleOrgComplie(AcccurrentBatchKey batchKey, List<AcccurrentFormula> formulas) throws ParseException {
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(batchKey.getOrgNum(), batchKey.getBookTypeNum());
		Long accountTableId=0L;
		// Without a book, every formula in the group gets the same error result and the group is
		// skipped.
		if (bookInfo == null) {
			String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s找不到对应的账簿；", "BCMAcccurrentContext_0", "fi-gl-mservice", new Object[0]),
					batchKey.getOrgNum(),batchKey.getBookTypeNum());
			for (AcccurrentFormula formula : formulas) {
				addErrorRst(formula.getKey(), msg);
			}
			logInfo(msg);
			return;
		}
		
		Long orgId = bookInfo.getOrgId();
		Long bookTypeId = bookInfo.getBookTypeId();
		
		// Uses the context's default year and period with this book's period type. If no period
		// row matches, the date is null, the format call below throws, and the exception is logged
		// and rethrown, failing complie.
		Date periodEndDate = queryPeriodEndDate(defaultFy, defaultPeriod, bookInfo.getPeriodTypeId());
		try{
			//去掉日期中的时间部分
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
			// The format/parse round trip drops the time of day, leaving midnight, so the day
			// differences in isMatch run between day starts.
			periodEndDate = simpleDateFormat.parse(simpleDateFormat.format(periodEndDate));
		}catch(Exception e){
		    logInfoTest(periodEndDate+" periodEndDate parse error");
		    throw e;
		}
		// A booked date in the batch key takes priority; a null one falls back to the period end
		// date.
		Date bookedDate =batchKey.getBookedDate()==null?periodEndDate:batchKey.getBookedDate();
		List<Long> acctTableIds= ReportUtils.getVerAcctTable(orgId, 
					bookInfo.getBookTypeId(), bookInfo.getPeriodTypeId(), bookedDate);
		// Only the first returned account table is used; an empty list throws here.
		accountTableId= acctTableIds.get(0);
		
		logInfo(String.format("org:%s, booktype:%s, accounttable:%s, bookdate:%s",orgId,  bookTypeId, accountTableId, bookedDate));
		
		AccountNumIDParam numIDParam = new AccountNumIDParam(orgId, bookTypeId, accountTableId, formulas,bookedDate);
		// Errors from resolving account numbers are written before any summing, so
		// updateFormulaAmount leaves those formula keys as errors.
		addFormatError(numIDParam);
		
		Set<Long> allLeafMasterIds = numIDParam.getAllLeafMasterIds();
		long pTime = System.currentTimeMillis();
		// buildDefaultReciprocalScheme removes ids from the set it receives.
		DataSet records = queryAcccurrentBal(bookInfo, accountTableId, bookedDate,allLeafMasterIds);
		long aTime = System.currentTimeMillis();
		logInfoTest("queryAcccurrentBal Reciprocal Simulate Time" + (aTime-pTime));
		if(DebugTrace.enable()) {
			// A copy is passed because printLogRecord iterates and closes its dataset, and records
			// is still needed by dealFormulaMap.
			printLogRecord(records.copy());
		}
		
		long pTime1 = System.currentTimeMillis();
		dealFormulaMap(records, formulas, numIDParam, bookInfo, accountTableId, bookedDate,periodEndDate);
		// Closed only after all formulas are processed, because dealFormulaMap takes a fresh copy
		// for every flush.
		records.close();
		long aTime1 = System.currentTimeMillis();
		logInfoTest("dealFormulaMap Formula Map Time：" + (aTime1-pTime1));
	}

	/**
	 * Logs the id and foreign-currency balance of each row, then the row count, and closes the
	 * dataset it was given.
	 */
	private void printLogRecord(DataSet records) {
		StringBuilder sb = new StringBuilder();
		int count=0;
		for(Row record : records) {
			++count;
			sb.append("id:");
			sb.append(record.getLong("id"));
			sb.append("amountbal:");
			sb.append(record.getBigDecimal("amountbalfor"));
			sb.append(',');
		}
		records.close();
		sb.append(String.format("return record size: %s, ", count));
		logInfo(sb.toString());
	}
	
	/**
	 * update amount to current formula
	 */
	private void updateFormulaAmount(Map<AcctAssistKey, Set<AcccurrentFormula>> accountAndFormulaKeyMap, DataSet records, Date defaultExpireDate, Set<Set<String>> valFlexsSet) {
		// Debug-only dump of the inputs; it does not affect the result.
		if(DebugTrace.enable()) {
			if(null!=accountAndFormulaKeyMap && !accountAndFormulaKeyMap.isEmpty()) {
				for(Map.Entry<AcctAssistKey, Set<AcccurrentFormula>> entry : accountAndFormulaKeyMap.entrySet()) {
					log.info("=====BCMAcccurrentContext_updateFormulaAmount_key:{}=====", entry.getKey() == null ? "null" : JSON.toJSONString(entry.getKey()));
					if(entry.getValue() != null) {
						for(AcccurrentFormula acccurrentFormula : entry.getValue()) {
							log.info("=====BCMAcccurrentContext_updateFormulaAmount_acccurrentFormula:{}=====", acccurrentFormula == null ? "null" : JSON.toJSONString(acccurrentFormula));
						}
					}
					logInfo(String.format("updateFormulaAmount param(accountAndFormulaKeyMap) entry: %s - %s",
						entry.getKey() == null ? "null" : SerializationUtils.toJsonString(entry.getKey()),
						(entry.getValue() == null || entry.getValue().isEmpty()) ? "nullOrEmpty" : SerializationUtils.toJsonString(entry.getValue())));
				}
			}
			logInfo("updateFormulaAmount param(defaultExpireDate):" + defaultExpireDate);
			logInfo("updateFormulaAmount param(valFlexsSet):" + SerializationUtils.toJsonString(valFlexsSet));
		}
		
		// Each record is matched against every assist-field set of the pending formulas, and each
		// matching formula gets the record's balance added.
		for(Row record : records) {
			if(DebugTrace.enable()) {
				StringBuilder sb = new StringBuilder();
				sb.append("id:").append(record.getLong("id"));
				sb.append(",assgrp:").append(record.getLong("assgrp"));
				sb.append(",assval:").append(record.getString("assval"));
			    sb.append(",amountbal:").append(record.getBigDecimal("amountbal"));
				sb.append(",amountbalfor:").append(record.getBigDecimal("amountbalfor"));
				sb.append(",bizDate:").append(record.getDate("bizDate"));
				sb.append(",expiredate:").append(record.getDate("expiredate"));
				sb.append(",currencyfor:").append(record.getLong("currencyfor"));
				sb.append(",currencylocal:").append(record.getLong("currencylocal"));
				log.info("ACCTAGE:updateFormulaAmount on ReciprocalRecord :{}" ,sb.toString());
			}
			
			Long accountId = record.getLong("accountid");
			// assval is parsed as a JSON object of assist field name to value.
			JSONObject assValJson = JSONObject.parseObject(record.getString("assval"));
			
			// Builds a key from the account id and the record's values for exactly this field set.
			// With set {customer} and assval {"customer":5,"dept":2}, the key is (accountId,
			// {customer:5}). A record lacking any field of the set cannot match it.
			for(Set<String> valFlexs : valFlexsSet) {
				Map<String, Object> valFlexMap = new HashMap<>(INIT_ORG_CAPACITY);
				boolean isMatchFlex=true;
				for(String flex : valFlexs) {
					if(assValJson.get(flex) == null) {
						isMatchFlex=false;
						break;
					}
					valFlexMap.put(flex, assValJson.get(flex));
				}
				
				if( ! isMatchFlex) {
					if(DebugTrace.enable()) {
						logInfo("updateFormulaAmount isMatchFlex:false on " + SerializationUtils.toJsonString(valFlexs));
					}
					continue;
				}
				
				AcctAssistKey key = new AcctAssistKey(accountId, valFlexMap);
				
				// Only formulas that buildMap registered under an equal key are considered.
				Set<AcccurrentFormula> acctFormulas = accountAndFormulaKeyMap.get(key);
				if(acctFormulas == null) {
					if(DebugTrace.enable()) {
						logInfo("updateFormulaAmount acctFormulas is null on AcctAssistKey:" + SerializationUtils.toJsonString(key));
					}
					continue;
				}
				
				for(AcccurrentFormula acctFormula : acctFormulas) {
					// Currency and aging filters are checked per formula, since formulas sharing a
					// key may differ in currency or aging range.
					if( ! isMatch(record, acctFormula, accountId, defaultExpireDate)) {
						if(DebugTrace.enable()) {
							logInfo(String.format(
								"updateFormulaAmount acctFormula isMatch: false, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
									SerializationUtils.toJsonString(key), SerializationUtils.toJsonString(acctFormula), accountId, defaultExpireDate));
						}
						continue;
					}
					
					if(DebugTrace.enable()) {
						logInfo(String.format(
							"updateFormulaAmount acctFormula isMatch: true, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
								SerializationUtils.toJsonString(key), SerializationUtils.toJsonString(acctFormula), accountId, defaultExpireDate));
					}
					Map<String, Object> result = resultMap.get(acctFormula.getKey());
					// Local-currency balance is used when the formula is flagged local or its
					// currency number is "basecurrency" (any case) or empty. Otherwise the
					// foreign-currency balance is used. A null currency number counts as local
					// only through the flag.
					boolean islocalCurrency =acctFormula.isLocalCurrency()
											|| "basecurrency".equalsIgnoreCase(acctFormula.getCurrencyNumber())
											|| "".equalsIgnoreCase(acctFormula.getCurrencyNumber());
					// The first matching record sets the value and later ones add to it. For
					// example, balances 100 and -30 give 70.
					if(result == null) {
						result = new HashMap<>(INIT_ORG_CAPACITY);
						result.put(RESULT_VAL, islocalCurrency ? record.getBigDecimal("amountbal") : record.getBigDecimal("amountbalfor"));
						result.put(RESULT_TYPE, RESULT_TYPE_DECIMAL);
						resultMap.put(acctFormula.getKey(), result);
					}else if((int) result.get(RESULT_TYPE) != RESULT_TYPE_ERROR) {
						BigDecimal amt = (BigDecimal) result.get(RESULT_VAL);
						result.put(RESULT_VAL , amt.add(islocalCurrency ? record.getBigDecimal("amountbal") : record.getBigDecimal("amountbalfor")));
					}
				}
			}
		}
		// The working map and field sets are emptied so dealFormulaMap can refill them for its
		// next flush without counting the same keys twice.
		records.close();
		
		if(accountAndFormulaKeyMap != null) {
			accountAndFormulaKeyMap.clear();
		}
		valFlexsSet.clear();
	}
	
	
	/**
	 * 过滤币别、账龄
	 * @param record
	 * @param acctFormula
	 * @param accountId
	 * @param defaultExpireDate
	 * @return
	 */
	private boolean isMatch(Row record, AcccurrentFormula acctFormula, Long accountId, Date defaultExpireDate) {
		String currencyNum = acctFormula.getCurrencyNumber();
		// The currency filter applies only when the formula names a currency that resolved to an
		// id; otherwise records in any currency pass.
		if( ! StringUtils.isEmpty(currencyNum)) {
			Long currencyId = currencyNumberToIdsMap.get(currencyNum);
			if(currencyId != null && ! record.getLong("currencyfor").equals(currencyId)) {
				return false;
			}
		}
		
		int ageDayFrom = acctFormula.getAgingDayFrom();
		int ageDayTo = acctFormula.getAgingDayTo();
		// Age is measured from the record's expire date or business date, as the formula chooses,
		// to the formula's expire date or, if it has none, the period end date.
		Date recordDate = acctFormula.isCaculatebyExpireDate() ? record.getDate("expiredate") : record.getDate("bizDate");
		Date expireDate = (acctFormula.getExpireDate() == null ? defaultExpireDate : acctFormula.getExpireDate());
		// A record dated 45 days before the reference date gives diff 45.
		int diff = (int)((expireDate.getTime() - recordDate.getTime()) / MILLIS_PER_DAY);
		// Both bounds are inclusive. For an undue formula with range 1 to 30, the check rejects
		// diff above -1 or below -30, so a record dated 10 days after the reference date (diff
		// -10) matches.
		if(acctFormula.isUnDue()) {
			//未到期：账龄范围按负的天数比较
			if(diff > ageDayFrom * -1 || diff < ageDayTo * -1) {
				return false;
			}
		}else {
			// With range 31 to 60, diff 45 matches and diff 61 does not.
			if(diff < ageDayFrom || diff > ageDayTo) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Empties the given map if it is not null and always returns 0.
	 */
	public int clear(Map<Long, Set<AcccurrentFormula>> accountAndFormulaKeyMap) {
		if(null!=accountAndFormulaKeyMap){
			accountAndFormulaKeyMap.clear();
		}
		return 0;
	}
	
	/**
	 * If several period rows match, the last one read wins; if none match, null is returned.
	 */
	private Date queryPeriodEndDate(int defaultFy, int defaultPeriod, long periodTypeId) {
		List<QFilter> filters = new ArrayList<QFilter>(INIT_ORG_CAPACITY);
		QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
		QFilter ffy = new QFilter("periodyear", "=", defaultFy);
		QFilter fperiod = new QFilter("periodnumber", "=", defaultPeriod);
		filters.add(fperiod);
		filters.add(fperiodTypeId);
		filters.add(ffy);
		DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "enddate", filters.toArray(new QFilter[]{}), null);
		Date endDate = null;
		for (Row row : periodSet) {
			endDate=row.getDate("enddate");
		}
		periodSet.close();
		return endDate;
	}
	
	/**
	 * Copies every error from the number parser into the result map under its formula key.
	 */
	private void addFormatError(AccountNumIDParam numIDParam) {
		Map<String, String> errMap = numIDParam.getErrorInfoMap();
		for(Map.Entry<String, String> entry : errMap.entrySet()) {
			addErrorRst(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * 逐条处理公式取值逻辑
	 * @param records
	 * @param formulas
	 */
	private void dealFormulaMap(DataSet records,List<AcccurrentFormula> formulas, 
			AccountNumIDParam numIDParam,
			AccountBookInfo bookInfo,
			long accountTableId, 
			Date bookedDate,
			Date periodEndDate) {
		// These working collections are shared across all formulas of the group and refilled after
		// each flush.
		Map<AcctAssistKey, Set<AcccurrentFormula>> acctAssistFormulaKeyMap = new HashMap<>(INIT_CAPACITY);
		Set<Set<String>> valFlexs = new HashSet<>(INIT_ORG_CAPACITY);
		
		long pTime = System.currentTimeMillis();
		for(AcccurrentFormula formula : formulas) {	
			// The parsed account-to-assist-values map is also stored on the formula for later use.
			Map<Long, Map<String, Set<Object>>> acctToAssistMap = 
					AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), numIDParam, formula.getKey());
			formula.setAcctToAssistMap(acctToAssistMap);
			
			if(DebugTrace.enable()) {
				logInfo("buildMap on acctToAssistMap:" + SerializationUtils.toJsonString(acctToAssistMap));
			}
			
			AccFormulaBuildMap buildMap = new AccFormulaBuildMap(numIDParam, acctToAssistMap);
			// Adds this formula under each of its account/assist keys and records the assist field
			// sets it uses.
			buildMap.buildMap(formula, acctAssistFormulaKeyMap, valFlexs);
			
			// Flushes when the map exceeds MAPSIZE_MAX. Each flush scans a fresh copy of all
			// records, and totals add up across flushes because results accumulate in resultMap.
			if(acctAssistFormulaKeyMap.size() > MAPSIZE_MAX) {
				long aTime = System.currentTimeMillis();
				logInfoTest("buildMap 10W Formula Map Time："+(aTime-pTime));
				updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate,valFlexs);
				long aTime1 = System.currentTimeMillis();
				logInfoTest("updateFormulaAmount 10W Formula Map Time："+(aTime1-aTime));
			}
		}
		
		// Final flush for formulas not yet covered by a size-triggered flush.
		if( ! acctAssistFormulaKeyMap.isEmpty()) {
			long aTime = System.currentTimeMillis();
			int count = acctAssistFormulaKeyMap.size();
			logInfoTest("buildMap " + count + " Formula Map Time："+(aTime-pTime));
			updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate,valFlexs);
			long aTime1 = System.currentTimeMillis();
			logInfoTest("updateFormulaAmount " + count + " Formula Map Time："+(aTime1-aTime));
		}
	}
	
	/**
	 * 核销模拟
	 */
	private DataSet queryAcccurrentBal(
			AccountBookInfo bookInfo,
			Long accountTableId,Date bookedDate,Set<Long> detailAcctMasterIds) {
		// Builds the schemes, logs each scheme's number, organization and accounts, and returns
		// the simulated write-off records.
		List<ReciprocalScheme> schemes = buildDefaultReciprocalScheme(bookInfo,accountTableId,bookedDate,detailAcctMasterIds);
		
		StringBuilder sb=new StringBuilder();
		for(ReciprocalScheme scheme:schemes){
			sb.append("scheme:");
			sb.append(scheme.getNumber());
			sb.append(",org:");
			sb.append(scheme.getOrg());
			sb.append(",account:");
			sb.append(scheme.getAccountList());
			sb.append(',');
		}
		logInfo(sb.toString());

		return doSimulateWriteOff(schemes);

	}
	
	/**
	 * 构造核销方案：加载已有方案，未被已有方案覆盖的科目生成一个默认方案
	 * @return
	 */
	private List<ReciprocalScheme> buildDefaultReciprocalScheme(
			AccountBookInfo bookInfo,
			Long accountTableId,Date bookedDate,Set<Long> detailAcctMasterIds) {
		Long orgId = bookInfo.getOrgId();
		// Existing write-off schemes of the organization are loaded first; accounts they already
		// cover are not put in the default scheme.
		List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, accountTableId
				, detailAcctMasterIds, 0L);
		//去掉已有方案中包含的科目
		Set<Long> existSchemeAcctIds = new HashSet<>(detailAcctMasterIds.size());
		for(ReciprocalScheme scheme : schemes) {
			existSchemeAcctIds.addAll(scheme.getAccountList());
		}
		detailAcctMasterIds.removeAll(existSchemeAcctIds);
		// Only accounts left uncovered get a default scheme, and none is added when all are
		// covered.
		if(!detailAcctMasterIds.isEmpty()) {
			ReciprocalScheme scheme = new ReciprocalScheme();
			scheme.setOrg(orgId);
			scheme.setAccountList(new ArrayList<>(detailAcctMasterIds));
			schemes.add(scheme);
		}
		
		// Moves the booked date to 23:59:59 of the same day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(bookedDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		bookedDate = calendar.getTime();
		
		// Every scheme, loaded or default, gets the same organization, book type, booked date,
		// period type and account table, with an empty currency list if it had none.
		for(ReciprocalScheme scheme : schemes) {
			scheme.setChildOrgs(Collections.singleton(orgId));
			scheme.setBookType(bookInfo.getBookTypeId());
			scheme.setBookedDate(bookedDate);
			scheme.setPeriodType(bookInfo.getPeriodTypeId());
			scheme.setAccountTableId(accountTableId);
			if(scheme.getCurrencyList() == null) {
				scheme.setCurrencyList(new ArrayList<>(INIT_ORG_CAPACITY));
			}
			scheme.setShowByamount(true);
		}//end for
		
		return schemes;
	}

	/**
	 * Runs the simulation engine over all schemes at once; the caller owns the returned dataset
	 * and must close it.
	 */
	private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes) {
		ReciprocalSimulateEngine engine = new ReciprocalSimulateEngine(schemes);
		long pTime = System.currentTimeMillis();
		DataSet recordsDt = engine.run();
		long aTime = System.currentTimeMillis();
		logInfoTest("engine.run() Reciprocal Simulate Time" + (aTime-pTime));
		return recordsDt;
	}
	
	/**
	 * Replaces any existing entry for the key, including a partial sum.
	 */
	public void addErrorRst(String formulaKey, String msg) {
		Map<String, Object> result = new HashMap<>(INIT_ORG_CAPACITY);
		result.put(RESULT_VAL, msg);
		result.put(RESULT_TYPE, RESULT_TYPE_ERROR);
		resultMap.put(formulaKey, result);
	}
	
	private void logInfo(String msg) {
		log.info("ACCTAGE:" + msg);
	}
	
	private void logInfoTest(String msg) {
		log.info("ACCTAGE Take Up Time:" + msg);
	}
	
	public String getDefaultOrgNumber() {
		return defaultOrgNumber;
	}
	public void setDefaultOrgNumber(String defaultOrgNumber) {
		this.defaultOrgNumber = defaultOrgNumber;
	}
	public String getDefaultBookTypeNumber() {
		return defaultBookTypeNumber;
	}
	public void setDefaultBookTypeNumber(String defaultBookTypeNumber) {
		this.defaultBookTypeNumber = defaultBookTypeNumber;
	}
	public String getDefaultCurNumber() {
		return defaultCurNumber;
	}
	public void setDefaultCurNumber(String defaultCurNumber) {
		this.defaultCurNumber = defaultCurNumber;
	}
	public int getDefaultFy() {
		return defaultFy;
	}
	/**
	 * Read by singleOrgComplie, together with the default period, to choose the period end date.
	 */
	public void setDefaultFy(int defaultFy) {
		this.defaultFy = defaultFy;
	}
	
	public int getDefaultPeriod() {
		return defaultPeriod;
	}
	public void setDefaultPeriod(int defaultPeriod) {
		this.defaultPeriod = defaultPeriod;
	}

	private String defaultOrgNumber;
	private String defaultBookTypeNumber;
	private String defaultCurNumber;
	private int defaultFy;
	private int defaultPeriod;
	/**
	 * Concurrent because every group task writes into it from its own thread.
	 */
	private Map<String, Map<String, Object>> resultMap = new ConcurrentHashMap<String, Map<String, Object>>(INIT_CAPACITY);
	
}
