/*
 * Builds report navigation parameters for general-ledger formulas. getFormulaDef returns the
 * formula definition and catalog JSON bundled as classpath resources. getLinkParam parses a JSON
 * request and groups each acct formula by the book string "org,bookType,year,period". It resolves
 * ids once per book and turns every formula that passes its checks into a serialized
 * ReportShowParameter for a ledger or assist-balance report, collecting an error message for each
 * formula that fails. Ids resolved for the current book are kept in instance fields that checkBook
 * and getPeriodTypeId read, so those fields must be set before those calls; cash-flow formulas are
 * handed to CashFolwItemServiceImplHelper.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.io.IOUtils;

public class DataCollectMsServiceImpl implements DataCollectMsService {
    private static final Log log = LogFactory.getLog(DataCollectMsServiceImpl.class);
    private static final String FORMULA_NAME = "formulaName";
    private static final String FORMUALS_PARAM = "param";
    private static final String FORMALA_ACCTCF = "acctcf";
    /**
     * Ids of the book being processed, overwritten at the start of each book-string iteration in
     * getLinkParam and read by checkBook and getPeriodTypeId; a value of 0 is treated by checkBook
     * as "not resolved".
     */
    private long acctOrgId;
    private long bookTypeId;
    private long acctTableId;
    /**
     * Upper-cased fetch types for which the link filter gets showqty=true, so the opened report
     * also shows quantities.
     */
    private final static String[] SHOW_TY = new String[]{"QC", "QY", "QJF", "QDF", "QJL", "QDL"};

    /**
     * Reads both resource files through the context class loader and closes each stream in its own
     * finally block. It returns a JSON map holding the two texts only when both are non-empty; if
     * either resource is missing or empty, an empty map is serialized instead.
     */
    @Override
    public String getFormulaDef() throws IOException {
        InputStream formula_def_list = null;
        String formula_def = "";
        InputStream formula_catalog_list = null;
        String formula_catalog = "";

        try {
            formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_list.json");
            if (formula_def_list != null) {
                formula_def = IOUtils.toString(formula_def_list);
            }
        } finally {
            if (formula_def_list != null) {
                formula_def_list.close();
            }
        }

        try {
            formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_catalog_list.json");
            if (formula_catalog_list != null) {
                formula_catalog = IOUtils.toString(formula_catalog_list);
            }
        } finally {
            if (formula_catalog_list != null) {
                formula_catalog_list.close();
            }
        }

        Map<String, String> configMap = new HashMap<>();
        // Both entries are required together, so a caller never gets a catalog without definitions
        // or the reverse.
        if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * Takes the request JSON and returns JSON with "pageParam" and "error", except for acctcf
     * requests, whose helper result is returned as is. For ACCT requests each formula entry's
     * parameter list is read by position: 0 org number, 1 book type number, 2 account/assist list,
     * 3 fetch type, 4 year, 5 period, 6 currency number and, optionally, 7 a reclass setting.
     */
    @Override
    public String getLinkParam(String formula) {
        JSONObject resultJson = new JSONObject();
        long beforeTime = System.currentTimeMillis();
        log.info("总账重分类取数开始：" + beforeTime);
        log.info("总账重分类取数参数：" + formula);
        // A blank request returns only a localized message string, not the JSON result shape.
        if (StringUtils.isBlank(formula)) {
            return ResManager.loadKDString("取数参数为空", "DataCollectMsServiceImpl_0", "fi-gl-mservice", new Object[0]);
        }
        List<String> errorFormula = new ArrayList<>();
        Map<String, String> errorMessageMap = new HashMap<>(8);
        List<String> params = new ArrayList<>(8);
        try {
            // All spaces are removed before parsing, including any inside values, and the stripped
            // text is what the parsers and the top-level error key see.
            formula = formula.replace(" ", "");
            Map<String, Object> acctMap = JSONUtils.cast(formula, Map.class);
            //总账重分类
            if ("ACCT".equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                ReClassParam reClassParam = new ReClassParam(formula);
                printLog(reClassParam);
                AcctUtil acctUtil = new AcctUtil();
                //组织编码
                String comOrgNumber = reClassParam.getOrgNumber();
                //主账簿类型
                Map<String, Long> mainBookTypeMap = getMainBookType();
                String mainBookTypeNumber = "";
                // Only the first key of the HashMap is used, so when several book types have
                // accounttype 1 the choice depends on map iteration order rather than on the
                // request.
                if (mainBookTypeMap.size() > 0) {
                    mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
                }
                if (StringUtils.isBlank(mainBookTypeNumber)) {
                    log.info("Don't get mainBook for current org: " + comOrgNumber);
                    throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型",
                            "DataCollectMsServiceImpl_1", "fi-gl-mservice", new Object[0]));
                }
                //年度
                int comFy = reClassParam.getFy();
                //期间
                int comPeriod = reClassParam.getPeriod();
                //范围期间
                List<Integer> scopePeriods = reClassParam.getScopePeriods();
                //所有acct map key为acct function value 为acct function中的参数数组
                Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
                Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());
                //拼接 orgnumber,booktypenumber,year,period（年度期间有可能为#例如#-1 拼接逗号分隔）
                //循环总账的forumla找出对应的会计簿字符串set
                Set<String> bookStrSet = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);
                // Each distinct book string is resolved once, and every formula is then matched
                // against it, so the loop below runs over all formulas for every book.
                for (String bookStr : bookStrSet) {
                    ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(mainBookTypeNumber, reClassParam, bookStr);
                    // These fields must be assigned before checkBook and getPeriodTypeId run for
                    // this book, because both methods read them instead of taking parameters.
                    acctOrgId = numberIDParam.getOrgId();
                    //主账簿id
                    bookTypeId = numberIDParam.getBookTypeId();
                    //科目表
                    acctTableId = numberIDParam.getAcctTableId();

                    // An empty string means the org, book type and account table all resolved;
                    // otherwise every formula of this book gets the message below.
                    String bookErrorMessage = checkBook(bookStr);
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        //acct 公式对应的会计簿
                        ReportShowParameter formShowParameter = new ReportShowParameter();
                        FilterInfo filter = new FilterInfo();
                        //key
                        String acctKeyId = entry.getKey();
                        //参数
                        List<String> paramFields = (List<String>) entry.getValue();
                        //组织编码
                        String tmpOrgNumber = paramFields.get(0);
                        if (StringUtils.isBlank(tmpOrgNumber)) {
                            tmpOrgNumber = comOrgNumber;
                        }
                        //账簿类型编码
                        String tmpBookTypeNumber = paramFields.get(1);
                        if (StringUtils.isBlank(tmpBookTypeNumber)) {
                            tmpBookTypeNumber = mainBookTypeNumber;
                        }
                        // A blank or "0" period takes the second element of scopePeriods, which
                        // must hold at least two entries; this substitution has to match
                        // getBookStrSet exactly or no formula will match its book.
                        String periodParam = paramFields.get(5);
                        if (StringUtils.isBlank(periodParam) || periodParam.equals("0")) {
                            if (CollectionUtils.isNotEmpty(scopePeriods)) {
                                periodParam = String.valueOf(scopePeriods.get(1));
                            }
                        }
                        // Example: fields ["", "", "1001", "QM", "#", "-1"] with request org "100"
                        // and main book type "01" give "100,01,#,-1", and only the book string
                        // equal to it processes this formula.
                        String acctFormulaBook = tmpOrgNumber + "," +
                                tmpBookTypeNumber + "," + paramFields.get(4)
                                + "," + periodParam;
                        if (!bookStr.equals(acctFormulaBook)) {
                            continue;
                        }
                        if (!StringUtils.isEmpty(bookErrorMessage)) {
                            setErrorMessage(resultMap, bookErrorMessage, entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("check this fomula org and booktype is falied : " + entry.getKey());
                            continue;
                        }
                        String acctToAssistList = paramFields.get(2);
                        //科目和辅助核算结构
                        Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                        Set<Long> accountIds = new HashSet<>(8);
                        // The assist map is parsed first, but a blank account list is then
                        // rejected for this formula without using that map.
                        if (StringUtils.isBlank(acctToAssistList)) {
                            setErrorMessage(resultMap, ResManager.loadKDString("当前公式没有科目，请检查！！！", "DataCollectMsServiceImpl_2", "fi-gl-mservice", new Object[0]), entry.getKey());
                            errorFormula.add(entry.getKey());
                            continue;
                        }
                        DynamicObjectCollection levelCollection = new DynamicObjectCollection();

                        //科目层级
                        int accLevel = 0;
                        // With assist data the levels come from the parsed account ids. Otherwise
                        // the comma-separated account numbers are looked up in this book's account
                        // table, and their ids become the query accounts. Sorting by level
                        // descending puts the deepest level first, and that level is used as
                        // accountlevel.
                        if (!assistToAcctMap.isEmpty()) {
                            QFilter levelFilter = new QFilter("id", "in", assistToAcctMap.keySet());
                            levelCollection = QueryServiceHelper.query("bd_accountview", "level", new QFilter[]{levelFilter}, "level desc");
                        } else {
                            QFilter levelFilter = new QFilter("number", "in", Arrays.asList(acctToAssistList.split(",")));
                            levelFilter.and("accounttable.id", "=", acctTableId);
                            levelCollection = QueryServiceHelper.query("bd_accountview", "id,level", new QFilter[]{levelFilter}, "level desc");
                            for (DynamicObject dynamicObject : levelCollection) {
                                accountIds.add(dynamicObject.getLong("id"));
                            }
                            if (levelCollection.isEmpty()) {
                                log.info("query Acc is Failed ,No those Acc ");
                                errorFormula.add(entry.getKey());
                                // A formula whose account numbers match nothing is only logged and
                                // listed in errorFormula; no entry is added to resultMap for it.
                                continue;
                            }
                        }
                        accLevel = levelCollection.get(0).getInt("level");
                        boolean hasNullAssistValue = false;
                        //跳转表单
                        String formId = "gl_rpt_generalledger";
                        //辅助核算查询条件
                        List<FilterItemInfo> assistFilterItems = new ArrayList<>(assistToAcctMap.size());

                        // Any account with assist dimensions switches the target to the
                        // assist-balance report. The values of each dimension are flattened into
                        // one "in" filter item, so nested collections contribute their elements
                        // and plain values are added directly.
                        for (Map.Entry<Long, Map<String, Set<Object>>> acctAssistEntry : assistToAcctMap.entrySet()) {

                            Map<String, Set<Object>> value = acctAssistEntry.getValue();
                            //存在辅助核算 跳转的是辅助余额表 没有则是普通明细表
                            if (!acctAssistEntry.getValue().isEmpty()) {
                                formId = "gl_assisttotal";
                                for (Map.Entry<String, Set<Object>> assist : value.entrySet()) {
                                    Set<Object> assVals = assist.getValue();
                                    Set<Object> allAssists = new HashSet<>(8);
                                    for (Object assVal : assVals) {
                                        if (assVal instanceof Collection) {
                                            allAssists.addAll((Collection) assVal);
                                        } else {
                                            allAssists.add(assVal);
                                        }
                                        // Once a value is null the flag stays set, so after the
                                        // loops it records whether any value was null. A null
                                        // value comes from parseAssistStr adding the lookup of an
                                        // unknown value number.
                                        hasNullAssistValue = hasNullAssistValue || assVal == null;
                                    }
                                    assistFilterItems.add(new FilterItemInfo(assist.getKey(), allAssists, "in"));
                                }
                            }
                        }
                        //辅助核算  #  不支持联查
                        if (isLinkUnsupported(errorFormula, errorMessageMap, entry, paramFields, acctToAssistList, hasNullAssistValue)) {
                            // The unsupported case is written straight into errorMessageMap under
                            // the rebuilt formula, not into resultMap.
                            continue;
                        }
                        // The fetch type is upper-cased so the checks against BCMBalanceIndexParam
                        // lists and SHOW_TY ignore case.
                        String fetchType = paramFields.get(3);
                        if (StringUtils.isBlank(fetchType)) {
                            setErrorMessage(resultMap, ResManager.loadKDString("取数类型不能为空", "DataCollectMsServiceImpl_3", "fi-gl-mservice", new Object[0]), entry.getKey());
                            errorFormula.add(entry.getKey());
                            continue;
                        }
                        fetchType = fetchType.toUpperCase();

                        //损益科目分段  分段结转发生额（结转到本年利润科目的 分段结转发生额）
                        boolean issubstractpl = false;
                        // Fetch types in the sub-PL list add issubstractpl=true to the filter, and
                        // those in SHOW_TY add showqty=true.
                        if (BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType)) {
                            issubstractpl = true;
                        }
                        //联查时是否联查核算维度数量
                        boolean showqty = false;
                        if (Arrays.asList(SHOW_TY).contains(fetchType)) {
                            showqty = true;
                        }
                        // The original period field is read again. A blank or "0" period with
                        // scope periods present is reported as unsupported for linking, so
                        // formulas grouped under a substituted scope period stop here.
                        periodParam = paramFields.get(5);
                        if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                            errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString("acct季度取数暂不支持联查", "DataCollectMsServiceImpl_15", "fi-gl-mservice", new Object[0]));
                            continue;
                        }
                        // dealPeriod resolves the period text against the request period, and the
                        // year is resolved after it because dealYear takes the resolved period
                        // into account.
                        int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);
                        int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
                        // Resolved periods of -12 or lower are rejected before the period id
                        // lookup.
                        if (periodNumber <= -12) {
                            setErrorMessage(resultMap, ResManager.loadKDString("期间负数不能小于-12", "DataCollectMsServiceImpl_4", "fi-gl-mservice", new Object[0]), entry.getKey());
                            errorFormula.add(entry.getKey());
                            continue;
                        }
                        // Period ids are keyed by "year,period", and the same id is used as start
                        // and end, so the report covers exactly one period.
                        Long startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodNumber);
                        Long endPeriodId = startPeriodId;
                        if (null == startPeriodId) {
                            setErrorMessage(resultMap, ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "DataCollectMsServiceImpl_5", "fi-gl-mservice", new Object[0]), entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("don't get period :" + entry.getKey());
                            continue;
                        }
                        //期间类型 根据组织id和账簿id获取期间类型
                        int periodTypeId = 0;


                        // The period type comes from the accounting book row for the current org
                        // and book type, and stays 0 when no row exists.
                        periodTypeId = getPeriodTypeId(periodTypeId);

                        String currencyNumber = paramFields.get(6);
                        long currencyId = 0L;
                        if (!StringUtils.isBlank(currencyNumber)) {
                            // An unknown currency number is sent as id 0. A blank currency selects
                            // the base currency by the literal "basecurrency".
                            currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                            filter.addFilterItem("currency", currencyId);
                        } else {
                            // 本位币
                            filter.addFilterItem("currency", "basecurrency");
                        }

                        Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                        Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>();
                        int acctReClass = reClassParam.getAcctReClass();
                        // Fetch types outside the reclass list use every parsed account with
                        // assist style 2 and its leaf accounts. Reclass fetch types use the
                        // request's reclass setting, which field 7 may override as an integer.
                        // acctReClassDeal then fills the style and reclass-account maps, and all
                        // reclass account ids are added to the query accounts.
                        if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                            //如果是BALANCE NUM 等不用考虑重分类的公式
                            Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                            Set<Long> acctIds = assistToAcctMap.keySet();
                            for (Long acctId : acctIds) {
                                acctToAssistStyleMap.put(acctId, 2);
                                acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                            }
                            accountIds.addAll(acctIds);
                        } else {
                            if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                // A non-numeric field 7 throws here and is reported through the
                                // outer catch as a failure of the whole request.
                                acctReClass = Integer.parseInt(paramFields.get(7));
                            }
                            acctUtil.acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);
                            //取数科目ID

                            int type = 0;

                            for (Map.Entry<Long, Set<Long>> acctToRCAcctIdsEntry : acctToRCAcctIdsMap.entrySet()) {
                                type = acctToAssistStyleMap.get(acctToRCAcctIdsEntry.getKey());

                                Set<Long> accIds = acctToRCAcctIdsEntry.getValue();
                                accountIds.addAll(accIds);
                            }
                        }

                        // An empty style map is reported as the organization lacking permission on
                        // the accounts; the first "|" segment of the account list is named in the
                        // message.
                        if (acctToAssistStyleMap.isEmpty()) {
                            String[] accountValues = acctToAssistList.split("\\|");
                            String acctsStr = accountValues[0];
                            Map<String, Object> message = new HashMap<>(8);
                            message.put("type", -1);
                            message.put("v", String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限", "DataCollectMsServiceImpl_6", "fi-gl-mservice", new Object[0]), tmpOrgNumber, acctsStr));
                            resultMap.put(entry.getKey(), message);
                            errorFormula.add(entry.getKey());
                            continue;
                        }
                        // 组织
                        filter.addFilterItem("org", acctOrgId);
                        // 账簿类型
                        filter.addFilterItem("booktype", bookTypeId);
                        // 期间类型
                        filter.addFilterItem("periodtype", periodTypeId);
                        //开始期间
                        filter.addFilterItem("startperiod", startPeriodId);
                        //结束期间
                        filter.addFilterItem("endperiod", endPeriodId);
                        // 科目表
                        filter.addFilterItem("accounttable", numberIDParam.getAcctTableId());
                        // 科目
                        filter.addFilterItem("account", accountIds, "in");
                        // 科目等级
                        filter.addFilterItem("accountlevel", accLevel);
                        if (issubstractpl) {
                            filter.addFilterItem("issubstractpl", issubstractpl);
                        }
                        if (showqty) {
                            filter.addFilterItem("showqty", showqty);
                        }
                        if (!assistFilterItems.isEmpty()) {
                            filter.setFlexFilterItems(assistFilterItems);
                        }
                        // The filter is wrapped into a report show parameter that opens in a new
                        // main tab with the chosen form id, and the serialized form is the value
                        // collected in pageParam.
                        ReportQueryParam queryParam = new ReportQueryParam();
                        queryParam.setFilter(filter);
                        OpenStyle openStyle = new OpenStyle();
                        openStyle.setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setOpenStyle(openStyle);
                        formShowParameter.setQueryParam(queryParam);
                        formShowParameter.setFormId(formId);
                        params.add(ReportShowParameter.toJsonString(formShowParameter));
                    }

                }
                // The errors recorded per formula key are returned under the rebuilt formula text.
                for (Map.Entry<String, Map<String, Object>> error : resultMap.entrySet()) {
                    errorMessageMap.put(buildFormula((List<String>) paramMap.get(error.getKey())), String.valueOf(error.getValue().get("v")));
                }
                log.info("this query result pageParam size : " + params.size() + "thses formulas don't meet query criteria : " + JSON.toJSON(errorFormula));
            }
            //cashflow item
            if (FORMALA_ACCTCF.equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                // Cash-flow requests return the helper's own result directly and skip the
                // pageParam/error assembly below.
                CashFolwItemServiceImplHelper cashFolwItemServiceImplHelper = new CashFolwItemServiceImplHelper();
                return cashFolwItemServiceImplHelper.getLinkParam(formula);
            }
        } catch (Exception e) {
            // This also catches a request with no formulaName, because calling toString on the
            // missing value throws before any branch runs.
            log.error("parse formula exception: " + e.getMessage(), e);
            // A failure of the whole request is returned under the request text, so the caller
            // sees its message.
            errorMessageMap.put(formula, String.valueOf(e.getMessage()));
        }
        // In the result, pageParam is a list of report show parameter JSON strings, and error maps
        // rebuilt formula text, or the request text when the request failed, to a message.
        resultJson.put("pageParam", params);
        resultJson.put("error", errorMessageMap);
        return resultJson.toJSONString();
    }

    /**
     * 辅助核算  #  不支持联查
     */
    private boolean isLinkUnsupported(List<String> errorFormula, Map<String, String> errorMessageMap, Map.Entry<String, Object> entry, List<String> paramFields, String acctToAssistList, boolean hasNullAssistValue) {
        // The unsupported case needs a null assist value and a non-blank third "|" segment in the
        // account list. When both hold, it records the message under the rebuilt formula, lists
        // the key in errorFormula and returns true so the caller skips the formula.
        if (StringUtils.isNotBlank(acctToAssistList) && hasNullAssistValue) {
            String[] accountValues = acctToAssistList.split("\\|");
            if (accountValues.length > 2 && StringUtils.isNotBlank(accountValues[2])) {
                errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString("当前公式格式暂不支持联查", "DataCollectMsServiceImpl_14", "fi-gl-mservice", new Object[0]));
                errorFormula.add(entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * 根据组织id和账簿id获取期间类型
     */
    private int getPeriodTypeId(int periodTypeId) {
        // Formats the current acctOrgId and bookTypeId into the SQL and reads fperiodtypeid. If
        // several rows match, the last one read wins, and if none match, the passed-in default is
        // returned.
        try (DataSet resDataSet = DB.queryDataSet("DataCollectMsServiceImpl", DBRoute.of("gl"),
                String.format("select forgid,fbookstypeid,faccounttableid,fperiodtypeid from t_bd_accountbooks  where forgid = %s and fbookstypeid = %s", acctOrgId, bookTypeId))) {
            while (resDataSet.hasNext()) {
                Row row = resDataSet.next();
                periodTypeId = row.getInteger("fperiodtypeid");
            }
        }
        return periodTypeId;
    }

    /**
     * Stores the localized message under "v" with numeric type -1, replacing any earlier message
     * for the same formula key.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, String errorMessage, String key) {
        Map<String, Object> message = new HashMap<>();
        message.put("v", ResManager.loadKDString(errorMessage,
                "BCMBalanceParamParseUtils", "DataCollectMsServiceImpl_8", new Object[0]));
        message.put("type", -1);
        resultMap.put(key, message);
    }

    /**
     * Collects the distinct "org,bookType,year,period" strings for all formulas, filling blank org
     * or book type from the request defaults and substituting scopePeriods' second element for a
     * blank or "0" period. If a default is also blank, the formula gets an error entry with string
     * type "-1" and adds no book string. The set deduplicates, so formulas sharing a book are
     * resolved once.
     */
    private Set<String> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber,
                                      List<Integer> scopePeriods, Map<String, Map<String, Object>> resultMap) {
        Set<String> bookStrSet = new HashSet<>(paramMap.size());
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            List<String> paramFields = (List<String>) entry.getValue();
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip = ResManager.loadKDString("找不到组织", "DataCollectMsServiceImpl_9",
                            "fi-gl-mservice", new Object[0]);
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                } else {
                    tmpOrgNumber = comOrgNumber;
                }
            }

            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("找不到账簿类型", "DataCollectMsServiceImpl_10",
                            "fi-gl-mservice", new Object[0]);
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                } else {
                    tmpBookTypeNumber = comBookTypeNumber;
                }
            }

            String periodParam = paramFields.get(5);
            if (StringUtils.isBlank(periodParam) || periodParam.equals("0")) {
                if (CollectionUtils.isNotEmpty(scopePeriods)) {
                    periodParam = String.valueOf(scopePeriods.get(1));
                }
            }

            String bookStr = tmpOrgNumber
                    + ","
                    + tmpBookTypeNumber
                    + "," + paramFields.get(4)
                    + "," + periodParam;


            bookStrSet.add(bookStr);
        }
        return bookStrSet;
    }

    /**
     * Loads book types with accounttype "1" as a number-to-id map; the DataSet is closed after
     * iteration.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>();
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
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


    /**
     * Logs the formula map in chunks. More than 1000 entries logs only the empty header. Otherwise
     * the first chunk holds 101 entries, because logCount starts at 1 and the entry that triggers
     * the flush is appended first. Later chunks hold 102, because the count restarts at 0. The
     * remainder is logged at the end under the current index.
     */
    private void printLog(ReClassParam reClassParam) {
        log.info("REACCT，report param：" + reClassParam.getAcctReClass() + ",orgNum：" + reClassParam.getOrgNumber() + ",period：" + reClassParam.getPeriod());
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        if (paramMap.size() > 1000) {
            log.info("REACCT FORMULA：" + logBuilder);
            return;
        }
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (logCount > 100) {
                logBuilder.append(entry);
                log.info("REACCT FORMULA" + logIndex + "：" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
                continue;
            }
            logBuilder.append(entry);
            logCount++;
        }
        if (logIndex == 1) {
            log.info("REACCT FORMULA：" + logBuilder);
        } else {
            log.info("REACCT FORMULA" + logIndex + "：" + logBuilder);
        }
    }

    /**
     * Relies on the id fields set for the current book and checks them in order org, book type,
     * then account table. Only the first unresolved one is reported, using the org and book type
     * numbers taken from the first two comma parts of the book string.
     */
    private String checkBook(String bookStr) {
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];
        if (acctOrgId == 0l) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "DataCollectMsServiceImpl_11",
                    "fi-gl-mservice", new Object[0]), orgNumber);
        } else if (bookTypeId == 0l) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应组织信息;", "DataCollectMsServiceImpl_12",
                    "fi-gl-mservice", new Object[0]), bookTypeNumber);
        } else if (acctTableId == 0l) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织:%1$s和账簿类型:%2$s，未建立账簿;", "DataCollectMsServiceImpl_13",
                    "fi-gl-mservice", new Object[0]), orgNumber, bookTypeNumber);
        }
        return bookErrorMessage;
    }

    /**
     * Rebuilds display text for error keys: year (4) and period (5) are left unquoted and every
     * other field is quoted. Example: ["100","01","1001","QM","0","-1"] becomes
     * acct("100","01","1001","QM",0,-1). A null or empty list gives "".
     */
    private String buildFormula(List<String> paramFields) {
        StringBuilder formulaStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paramFields)){
            formulaStr.append("acct(");
            for (int i = 0; i < paramFields.size(); i++) {
                if (i == 4 || i == 5) {
                    formulaStr.append(paramFields.get(i)).append(",");
                } else {
                    formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");

                }

            }
            // Removes the trailing comma left by the last field before closing the parenthesis.
            return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
        }
        return formulaStr.toString();
    }
}
