/*
 * Turns a report's reclassification balance formulas into per-formula amounts or error entries.
 * parseParam first groups the formulas by an "org,booktype,year,period" key built in
 * getBookStrSet, then submits one GLThreadService task per distinct key. Each task resolves IDs
 * through its own ReClassNumberIDParam, checks every formula that carries its key, collects the
 * valid ones into a BuildAcctMapContext, runs the grouped balance queries and merges amounts and
 * errors into one shared ConcurrentHashMap through setFormulaAmt. parseParam waits on every future
 * before returning that map, and any exception, including the blank main book type case, leaves it
 * wrapped in a BOSException.
 */
package kd.fi.gl.acct.action;

import java.util.ArrayList;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * ACCT重分类取数
 */
public class AcctBalParseAction {
    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);

    /**
     * Logs the report parameters, then the formula entries in batches. logCount starts at 1, so
     * the first batch holds 101 entries; after a reset to 0 the later batches hold 102. Whatever
     * is left is logged at the end under the current logIndex.
     */
    private void printLog(ReClassParam reClassParam) {
        log.info("ACCT重分类取数，报表参数：" + reClassParam.getAcctReClass() + ",组织编码：" + reClassParam.getOrgNumber() + ",期间：" + reClassParam.getPeriod());

        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // 当公式比较多的时候，不打印
        if (paramMap.size() > 1000) {
            log.info("ACCT重分类公式：" + logBuilder);
            return;
        }
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {

            if (logCount > 100) {
                logBuilder.append(entry);
                log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
                continue;
            }

            logBuilder.append(entry);
            logCount++;

        }
        if (logIndex == 1) {
            log.info("ACCT重分类公式：" + logBuilder);
        } else {
            log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
        }

    }

    /**
     * Returns formula key to a value map that holds either the fetched amounts or a "v" message
     * with a "type" code. Rows flagged before threading, per-task errors and query results all end
     * up in the same map.
     */
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        try {
            printLog(reClassParam);

            String comOrgNumber = reClassParam.getOrgNumber();
            // getMainBookType returns a HashMap, so "first" is whichever number that map happens
            // to iterate first, not a defined order.
            Map<String, Long> mainBookTypeMap = getMainBookType();
            String mainBookTypeNumber = "";
            if (mainBookTypeMap.size() > 0) {
                // 取第一个主账簿类型
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
            }
            // When no main book type exists, this exception is caught by the outer catch and
            // rethrown as a BOSException.
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型", "AcctBalParseAction_1", "fi-gl-mservice", new Object[0]));
            }
            int comFy = reClassParam.getFy();
            int comPeriod = reClassParam.getPeriod();
            List<Integer> scopePeriods = reClassParam.getScopePeriods();

            AcctUtil acctUtil = new AcctUtil();
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // Several tasks write this map at the same time, so it has to be a concurrent map.
            Map<String, Map<String, Object>> resultMap = new ConcurrentHashMap<>(paramMap.size());

            // Formulas that cannot resolve an org or book type get their error entry here and
            // produce no key, so no task ever sees them.
            Set<String> bookStrSet = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);
            List<Future<Boolean>> futures = new ArrayList<>(bookStrSet.size());
            // The anonymous Callable can only capture an effectively final local, so the fallback
            // book type is copied here.
            String finalMainBookTypeNumber = mainBookTypeNumber;
            for (String bookStr : bookStrSet) {
                Future<Boolean> future = GLThreadService.computeAcct(new Callable<Boolean>() {

                    @Override
                    public Boolean call() throws Exception {
                        // Every task builds its own ID lookup and its own error map from its key,
                        // so no lookup state is shared between threads.
                        ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(finalMainBookTypeNumber, reClassParam, bookStr);
                        long acctOrgId = numberIDParam.getOrgId();
                        long bookTypeId = numberIDParam.getBookTypeId(); // 账簿类型ID
                        long acctTableId = numberIDParam.getAcctTableId();
                        // This is empty when the org and the book type both resolved. Otherwise
                        // the message is applied to every formula of this key below.
                        String bookErrorMessage = checkBook(bookStr, acctOrgId, bookTypeId);

                        BuildAcctMapContext buildAcctMapContext = new BuildAcctMapContext();

                        // Each task scans all formulas and keeps only those whose rebuilt key
                        // equals bookStr. Each formula is therefore processed by the task created
                        // for its key.
                        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                            try {
                                String acctKeyId = entry.getKey();
                                List<String> paramFields = (List<String>) entry.getValue();
                                // 0：组织编码 1：账簿类型编码 2：ACCTNUMBER
                                // 3：取数类型 4：会计年度编码 5：会计期间编码(包含季度) 6：币别 7：重分类方式 8：对冲科目

                                String tmpOrgNumber = paramFields.get(0);
                                if (StringUtils.isBlank(tmpOrgNumber)) {
                                    tmpOrgNumber = comOrgNumber;
                                }
                                String tmpBookTypeNumber = paramFields.get(1);
                                if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                    tmpBookTypeNumber = finalMainBookTypeNumber;
                                }

                                String periodParam = paramFields.get(5);
                                String fetchType = paramFields.get(3);
                                // A blank or "0" period with a scope takes the scope's end period
                                // for the key. scopePeriods must then hold at least two elements.
                                if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                                    // 取范围的结束期间
                                    periodParam = String.valueOf(scopePeriods.get(1));
                                }

                                // The same defaults are applied as in getBookStrSet so the keys
                                // match. For example, blank org and book type, year "0", blank
                                // period, scope [1,3], org "X" and main type "M" give "X,M,0,3".
                                if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam)) {
                                    continue;
                                }

                                if (!StringUtils.isEmpty(bookErrorMessage)) {
                                    setErrorMessage(resultMap, -1, bookErrorMessage, entry.getKey());
                                    continue;
                                }

                                // 2 ACCTNUMBER
                                String acctToAssistList = paramFields.get(2);
                                // When the account text resolves to no accounts, a type -2 error
                                // is recorded. putIfAbsent keeps the first error recorded for a
                                // formula.
                                Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                                if (DebugTrace.enable()) {
                                    log.info("acctUtil_assistToAcctMap : " + DebugTraceHelper.toString(assistToAcctMap));
                                }
                                if (assistToAcctMap.isEmpty()) {
                                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                    Map<String, Object> message = new HashMap<>(8);
                                    message.put("type", -2);
                                    message.put("v", String.format(ResManager.loadKDString("%1$s组织无法解析编码为%2$s的科目，请检查公式", "AcctBalParseAction_5", "fi-gl-mservice", new Object[0]), tmpOrgNumber, acctToAssistList));
                                    errorInfoMap.putIfAbsent(entry.getKey(), message);
                                    continue;
                                }

                                if (StringUtils.isBlank(fetchType)) {
                                    setErrorMessage(resultMap, -1, ResManager.loadKDString("取数类型不能为空", "AcctBalParseAction_2", "fi-gl-mservice", new Object[0]), entry.getKey());
                                    continue;
                                }
                                fetchType = fetchType.toUpperCase();

                                // 期间存在为季的数据情况
                                periodParam = paramFields.get(5);
                                Long startPeriodId, endPeriodId;
                                if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                                    int startPeriodNumber = scopePeriods.get(0);
                                    int endPeriodNumber = scopePeriods.get(1);
                                    // A blank or "0" year falls back to the report year. A
                                    // non-numeric year throws, and the per-formula catch records
                                    // that as a type -1 error.
                                    int fy = StringUtils.isBlank(paramFields.get(4)) || paramFields.get(4).equals("0") ? comFy : Integer.parseInt(paramFields.get(4));

                                    // Both IDs are looked up in the season map under "fy,number",
                                    // for example "fy,1" and "fy,3" for scope [1,3]. A missing key
                                    // yields null, which is handled further down.
                                    startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + startPeriodNumber);
                                    endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + endPeriodNumber);
                                } else {

                                    // dealPeriod resolves the period field against the report
                                    // period, and dealYear then takes that resolved period into
                                    // account. A single period is fetched, so the end ID equals
                                    // the start ID.
                                    int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);

                                    int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
                                    // The -12 bound is checked only after the year has been
                                    // resolved, and it rejects -12 itself.
                                    if (periodNumber <= -12) {
                                        setErrorMessage(resultMap, -1, ResManager.loadKDString("期间负数不能小于-12", "AcctBalParseAction_3", "fi-gl-mservice", new Object[0]), entry.getKey());
                                        continue;
                                    }

                                    startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodNumber);
                                    endPeriodId = startPeriodId;
                                }

                                if (startPeriodId == null || endPeriodId == null) {
                                    setErrorMessage(resultMap, -1, ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "AcctBalParseAction_4", "fi-gl-mservice", new Object[0]), entry.getKey());
                                    continue;
                                }
                                // The missing-book check comes after the period checks, so a
                                // period error takes precedence for the same formula.
                                if (acctTableId == 0) {
                                    // 未建立账簿的单独处理
                                    setErrorMessage(resultMap, -1, String.format(ResManager.loadKDString("组织:%1$s和账簿类型:%2$s，未建立账簿;", "AcctBalParseAction_10", "fi-gl-mservice", new Object[0]), tmpOrgNumber, tmpBookTypeNumber), entry.getKey());
                                    continue;
                                }

                                // 6 币别
                                String currencyNumber = paramFields.get(6);
                                // A blank or unknown currency number leaves the ID at 0.
                                long currencyId = 0L;
                                if (!StringUtils.isBlank(currencyNumber)) {
                                    currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                                }
                                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>(64);
                                // AcctNumber-AcctIds
                                Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>(64);
                                int acctReClass = reClassParam.getAcctReClass();
                                // 非重分类取数类型
                                if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                                    Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                                    Set<Long> acctIds = assistToAcctMap.keySet();
                                    for (Long acctId : acctIds) {
                                        acctToAssistStyleMap.put(acctId, 2);
                                        acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                                    }
                                } else {
                                    if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                        // 7 重分类方式
                                        acctReClass = Integer.parseInt(paramFields.get(7));
                                    }
                                    acctUtil.acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);
                                }

                                // The contra-account flag defaults to "N" when field 8 is absent
                                // or blank.
                                String contraAccount = "N";
                                if (paramFields.size() > 8 && StringUtils.isNotBlank(paramFields.get(8))) {
                                    // 8 对冲科目
                                    contraAccount = paramFields.get(8);
                                }

                                // An empty style map means no usable account remained. The type -2
                                // message names only the text before the first "|" of the account
                                // field.
                                if (acctToAssistStyleMap.isEmpty()) {
                                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                    String[] accountValues = acctToAssistList.split("\\|");
                                    String acctsStr = accountValues[0];
                                    Map<String, Object> message = new HashMap<>(8);
                                    message.put("type", -2);
                                    message.put("v", String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限", "AcctBalParseAction_15", "fi-gl-mservice", new Object[0]), tmpOrgNumber, acctsStr));
                                    errorInfoMap.putIfAbsent(entry.getKey(), message);
                                    continue;
                                }
                                // This adds the formula to the task-wide context. No query runs
                                // until every formula of this key has been collected.
                                BuildParamMap buildParamMap = new BuildParamMap();
                                buildParamMap.buildContext(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam, fetchType, currencyId, acctOrgId, acctKeyId, bookTypeId, acctTableId, startPeriodId, endPeriodId, acctReClass, contraAccount);
                            } catch (Exception e) {
                                log.info("重分类取数公式异常信息：" + GLUtil.printError(e));
                                Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -1);
                                message.put("v", String.format(ResManager.loadKDString("当前公式： %s 异常  ", "AcctBalParseAction_6", "fi-gl-mservice", new Object[0]), entry) + GLUtil.printError(e));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                            }
                        }
                        // Each account group collected above is queried through the handle, then
                        // the groups are cleared. This step is skipped when no formula reached
                        // buildContext.
                        if (buildAcctMapContext.getAssistAcctGroupMapContext().getSize() > 0) {
                            for (Map.Entry<Set<String>, AcctMapContext> setAcctMapContextEntry : buildAcctMapContext.getAssistAcctGroupMapContext().getGroupMap().entrySet()) {
                                AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                                LoopExcuteAcctMapBalanceQueryHandle handle = new LoopExcuteAcctMapBalanceQueryHandle();
                                handle.handle(buildAcctMapContext, contextValue);
                            }
                            buildAcctMapContext.getAssistAcctGroupMapContext().clear();
                        }
                        // Runs even when every formula failed, so the errors of this key still
                        // reach resultMap.
                        setFormulaAmt(buildAcctMapContext, resultMap, numberIDParam);
                        return true;
                    }
                });
                futures.add(future);
            }
            // Waits in submission order. The first task that failed surfaces from get, escapes
            // through the rethrow to the outer catch and ends the wait.
            for (Future<Boolean> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw e;
                }
            }
            return resultMap;
        } catch (Exception e) {
            log.info(ResManager.loadKDString("重分类取数异常信息：", "AcctBalParseAction_7", "fi-gl-mservice", new Object[0]) + GLUtil.printError(e));
            throw new BOSException(e);
        }
    }

    /**
     * 将计算结果赋值
     */
    private void setFormulaAmt(BuildAcctMapContext buildAcctMapContext, Map<String, Map<String, Object>> resultMap, ReClassNumberIDParam numberIDParam) {
        Map<String, Map<String, Object>> builMap = buildAcctMapContext.getResultMap();
        log.info(ResManager.loadKDString("重分类分批取数结果：", "AcctBalParseAction_18", "fi-gl-mservice", new Object[0]) + builMap.toString());
        resultMap.putAll(builMap);

        // 异常处理
        Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
        for (Map.Entry<String, Map<String, Object>> entry : errorInfoMap.entrySet()) {
            String acctKeyId = entry.getKey();
            Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>(128));
            acctValMap.putAll(entry.getValue());
        }
        log.info(ResManager.loadKDString("重分类取数异常：", "AcctBalParseAction_20", "fi-gl-mservice", new Object[0]) + errorInfoMap.toString());
    }

    /**
     * 存在错误信息，按每条公式只需要一个错误信息
     *
     * @param resultMap 结果集
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, int type, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>(32);
        map.put("v", ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils", "AcctBalParseAction_7", new Object[0]));
        map.put("type", type);
        resultMap.put(key, map);
    }

    /**
     * 账簿类型、组织等基础参数是否有效
     */
    private String checkBook(String bookStr, long acctOrgId, long bookTypeId) {
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        if (acctOrgId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "AcctBalParseAction_8", "fi-gl-mservice", new Object[0]), orgNumber);
        } else if (bookTypeId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应组织信息;", "AcctBalParseAction_9", "fi-gl-mservice", new Object[0]), orgBookTypes[1]);
        }
        return bookErrorMessage;
    }

    /**
     * 组织+账簿类型编码+会计年度+会计期间编码
     */
    private Set<String> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber, List<Integer> scopePeriods, Map<String, Map<String, Object>> resultMap) {
        // 取数账簿，按 组织+账簿类型进行处理
        Set<String> bookStrSet = new HashSet<>(paramMap.size());
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {

            String key = entry.getKey();

            // 0：组织编码 1：账簿类型编码 2：ACCTNUMBER
            // 3：取数类型 4：会计年度编码 5：会计期间编码(包含季度) 6：币别 7：重分类方式
            List<String> paramFields = (List<String>) entry.getValue();

            String tmpOrgNumber = paramFields.get(0);
            // A blank org falls back to the report org. If that is blank too, the formula gets a
            // "-1" message stored as a string and is left out of the key set.
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip = ResManager.loadKDString("找不到组织", "AcctBalParseAction_403", "fi-gl-mservice", new Object[]{});
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpOrgNumber = comOrgNumber;
            }

            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("找不到账簿类型", "AcctBalParseAction_404", "fi-gl-mservice", new Object[]{});
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpBookTypeNumber = comBookTypeNumber;
            }

            String periodParam = paramFields.get(5);
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                // 取范围的结束期间
                periodParam = String.valueOf(scopePeriods.get(1));
            }

            // The year field is used unchanged, so "0" and a blank year produce different keys.
            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
            bookStrSet.add(bookStr);
        }
        return bookStrSet;
    }

    /**
     * Reads the book types whose accounttype equals "1" into a number-to-ID map. If a number
     * occurs twice, the last row read wins. The DataSet is closed once it has been fully iterated.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>(8);
        // 主账簿类型
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        bookTypeSet.close();
        return numberToIdMap;
    }

}
