/*
 * Serves two kinds of cash flow queries. The JSON entry point parses a CashflowQueryParam into the
 * shared queryParam field and lets getCashFlow read current-period or year amounts, optionally
 * inner-joined to an assist group data set, grouped, summed and mapped from master ids back to the
 * requested item ids. The BCM entry point parses a formula map and groups the formulas by an org,
 * book type and period key. It resolves orgs, cash flow items, assist dimensions, groups and
 * members through base data queries, then joins each key's cash rows to the member data sets and
 * sums amount or yearamount per formula into a JSON map of formula id to value and type.
 * queryParam must be set before getCashFlowAmount or getCashFlowYearAmount run, and
 * numberGroupDetailMap is filled by getAssistNumMap before getOrgAssistNumDtMap reads it.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.bcmbussiness.FormulaInfo;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 总账现金流量接口服务实现类
 */

public class CashflowServiceImpl implements CashflowService {

    private static final Log log = LogFactory.getLog(CashflowServiceImpl.class);
    /**
     * Key under which getCashFlow puts the requested org id into every result row.
     */
    private static final String org="org";

    /**
     * Cash flow item field: selected, filtered on and joined on against master ids; its values in
     * cash rows are master ids.
     */
    private static final String cfitem="cfitem";

    /**
     * Assist group id field of cash rows; the BCM path joins it to the "hg" column of
     * gl_assist_bd, the JSON path to the "id" column of the assist data set.
     */
    private static final String assgrp="assgrp";

    /**
     * Always added to the selected fields in getCashFlow, so results are kept apart per currency.
     */
    private static final String currency="currency";

    /**
     * Period amount field; it is both a selector the caller may send and the sum field used for FS
     * formulas.
     */
    public static final String amount="amount";

    /**
     * Year-to-date amount field; summed for LJ formulas and picked by the JSON entry point when no
     * "amount" selector is present.
     */
    public static final String yearAmount="yearamount";
    /**
     * 累计
     */
    private static final String LJ = "LJ";
    /**
     * 发生
     */
    private static final String FS = "FS";
    /**
     * Maps an assist type number to its assistanttype value, recorded only for types whose
     * valuetype is "2". getOrgAssistNumDtMap turns it into a "group" filter. Entries stay in place
     * for the life of this instance.
     */
    private Map<String,Long> numberGroupDetailMap =new HashMap<>();

    /**
     * Parameter read by the long-based getCashFlowAmount and getCashFlowYearAmount and by
     * getCashFlow for assgrp, groupBy, selector and cfitemAssgrp, which is why both data methods
     * assign it before delegating.
     */
    private CashflowQueryParam queryParam;

    /**
     * 总账现金流量接口
     * @param param
     * @return
     */
    public String getCashFlowAmount(String param) {
        try {
            log.info("总账现金流量接口参数："+param);
            // Stored in the field, not kept local, because the delegated overloads read it back
            // from there.
            queryParam = JSONUtils.cast(param,CashflowQueryParam.class);
            List<Map<String, Object>> data = null;
            // "amount" wins when both selectors are present. When neither is present, data stays
            // null and the JSON text of null is returned.
            if(queryParam.getSelector().contains(amount)){
                data = getCashFlowAmountData(queryParam);
            }else if(queryParam.getSelector().contains(yearAmount)){
                data =getCashFlowYearAmountData(queryParam);
            }
            log.info("总账现金流量接口结果："+data);
            return JSONUtils.toString(data);
        } catch (IOException e) {
            // Only the IOException declared by the JSON calls is wrapped here; runtime exceptions
            // pass through unchanged.
            throw  new BOSException(e);
        }
    }

    /**
     * acctcf现金流量取数接口(用BCM接取数的方式取数)
     * @param param
     * @return
     */
    public String getCashFlowAmountFromBCM(String param){
        try {
            // Random id written into every log line of this call, so the cash data dumps and
            // filter logs of one request can be matched.
            long onlyFlag = DB.genGlobalLongId();
            // Expected shape: "commParam" holds Integer fy and period plus the org number, and
            // "param" maps each formula id to a list of strings. A value of another type fails its
            // cast and ends in the BOSException below.
            Map<String ,Object> acctMap = (Map<String ,Object>)JSONUtils.cast(param,Map.class);
            Map<String ,Object> comParam = (Map<String ,Object>)acctMap.get("commParam");
            int fy = (Integer)comParam.get("fy");
            String orgNumber =(String)  comParam.get("org");
            int period = (Integer) comParam.get("period");
            //获取默认主账簿
            AccountBookInfo defbook = getMainBook(orgNumber);
            
            //公式列表
            Map<String, Object> acctFormulas =(Map<String, Object>) acctMap.get("param");
            //存放取数的辅助核算号码和辅助核算编码
            Map<String, Map<String, Long>> assistNumValNumMap =new HashMap<>();
            // 存放按key分组的公式参数
            Map<String, Set<FormulaInfo>> keyFormulaInfosMap = new HashMap<>();
            // 存放组织编码与现金流量项目号码、ID
            Map<String, Map<String, Set<Long>>> orgCashNumIdsMap = new HashMap<>();

            // 存放组织编码与辅助核算维度成员ID
            Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap = new HashMap<>();
            //存放组织编码与辅助核算下的分组
            Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap =new HashMap<>();


            log.info("唯一标识："+onlyFlag+" 总账acctcf取数参数：组织"+orgNumber+"年"+fy+"月"+period+"公式参数"+param);
            // 记录错误信息,key = formulaid, value = 错误提示信息
            Map<String, String> errorInfoMap = new HashMap<>();
            // 遍历公式，分类存放公式，便于后面查询基础资料信息
            for (Map.Entry<String, Object> entry : acctFormulas.entrySet()) {
                // Each formula gets a grouping key; formulas with equal keys share one cash flow
                // query further down.
                StringBuilder keySb = new StringBuilder();
                String formulaId = entry.getKey();
                List<String> formula = (List<String>)entry.getValue();
                // Index 0 is the org number; a blank value falls back to the org of commParam.
                String orgNum = StringUtils.isEmpty(formula.get(0)) ? orgNumber : formula.get(0);
                String booktypeNum=null;
                // Index 1 is the book type number. A blank value takes the default book's type,
                // and without a default book the formula only gets an error entry and is dropped.
                if (StringUtils.isEmpty(formula.get(1))) {
                    if (defbook == null) {
                        errorInfoMap.put(formulaId,
                                ResManager.loadKDString("公式获取不到账簿类型编码", "CashflowServiceImpl_21", "fi-gl-mservice",
                                        new Object[0]));
                        continue;
                    }
                    booktypeNum = defbook.getBookTypeNum();
                } else {
                    booktypeNum = formula.get(1);
                }
                // Index 2 holds the item and assist text split further down, and index 3 holds the
                // calculation type.
                String acctStr = formula.get(2);
                String calType = formula.get(3);
                // An invalid type is recorded but the formula is still keyed; it is skipped later
                // when the type is neither LJ nor FS, so its error message stays the result.
                if(StringUtils.isEmpty(calType)||!(LJ.equals(calType)||FS.equals(calType))){
                    errorInfoMap.put(formulaId,ResManager.loadKDString("公式取数类型设置错误，只能是'LJ'或者'FS'","CashflowServiceImpl_1", "fi-gl-mservice"));
                }
                int startPeriod=0;
                int endPeriod=0;
                int startYear=0;
                int endYear=0;
                // 期间区间
                List<Integer> scopePeriod =(List<Integer>) comParam.get("scopePeriod");
                // Since && binds tighter than ||, a single period is used when index 5 holds a
                // non-zero period, or when commParam has no scopePeriod at all.
                if (StringUtils.isNotBlank(formula.get(5)) && !"0".equals(formula.get(5)) || scopePeriod ==null ||scopePeriod.isEmpty()){
                    // Worked case: index 5 "-4" with commParam period 3 gives -1, dealYear then
                    // moves to the previous year, and getPeriodId later resolves -1 to the
                    // second-to-last regular period of that year.
                    startPeriod = dealPeriod(formula.get(5), period);
                    startYear = dealYear(formula.get(4), fy,startPeriod);
                    endPeriod=startPeriod;
                    // Single-period keys look like "org@book@year@period@". split("@") drops the
                    // trailing empty part, so they yield four parts and the keysplits.length check
                    // below treats them as one period.
                    keySb.append(orgNum).append("@");
                    keySb.append(booktypeNum).append("@");
                    keySb.append(startYear).append("@").append(startPeriod).append("@");
                } else {
                    // The range comes from the first two scopePeriod entries, and both periods are
                    // taken as absolute numbers.
                    startPeriod=scopePeriod.get(0);
                    endPeriod=scopePeriod.get(1);

                    // Here index 4 is taken as an absolute year without the offset rule of
                    // dealYear, and the range never crosses a year because endYear equals
                    // startYear.
                    startYear=StringUtils.isNotBlank(formula.get(4)) && !"0".equals(formula.get(4)) ? Integer.parseInt(formula.get(4)) : fy;
                    endYear=startYear;

                    if(LJ.equals(formula.get(3)))
                    {
                    	//累计取数时以结束期间作为起始期间
                    	startPeriod=endPeriod;
                    }
                    // Range keys have six parts, org@book@year@start@year@end; keysplits.length
                    // above 4 marks them later. With LJ the start equals the end, e.g.
                    // "O1@B1@fy@6@fy@6".
                    keySb.append(orgNum).append("@");
                    keySb.append(booktypeNum).append("@");
                    keySb.append(startYear).append("@").append(startPeriod).append("@");
                    keySb.append(endYear).append("@").append(endPeriod);
                }
                // The error is recorded but the formula stays keyed. Such periods also resolve to
                // no period id, because getPeriodId's count back goes below 1.
                if(startPeriod<=-12 || endPeriod<=-12)
                {
                	 errorInfoMap.put(formulaId, ResManager.loadKDString("期间负数不能小于等于-12", "CashFolwItemServiceImplHelper_4", "fi-gl-mservice"));
                }

                String key = keySb.toString();
                FormulaInfo info = new FormulaInfo(formula, key, formulaId);
                // FormulaInfo is kept in a set per key, so each key later runs a single cash query
                // for all of its formulas.
                Set<FormulaInfo> infos = keyFormulaInfosMap.computeIfAbsent(key, k -> new HashSet<>());
                infos.add(info);

                // The text splits on "|". Index 0 is the cash item number, odd indexes are assist
                // type numbers, and each following even index holds that assist's members, e.g.
                // "CI01|A1|M1,M2|A2|STD#G1,G2".
                String[] acctStrs = acctStr.split("\\|");
                // 缓存当前公式所有的辅助核算号码和辅助核算维度编码
                Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap =
                        orgAssistMap.computeIfAbsent(orgNum, k -> new HashMap<>());

                // Points at the member map of the last non-empty assist number seen. It stays null
                // until one is seen, so member text before any assist is ignored.
                Map<String, Set<Long>> valNumIdMap = null;

                // 缓存所有的核算维度下对应的分组基础资料
                Map<String, Map<String, Map<String, Set<String>>>> groupNumAndGroupIdMap=
                        orgAssistGroupMap.computeIfAbsent(orgNum, k -> new HashMap<>());

                Map<String, Map<String, Set<String>>> groupIdMap= null;

                for (int i = 0; i < acctStrs.length; i++) {
                    if (i == 0) {
                        // 备注:没有现金流量项目照样取值
                        String itemNum = acctStrs[0];
                        // The per-org map is created even when the item number is blank, so
                        // getOrgNumIdMap still resolves the org and getCashJoinAssistSet finds a
                        // map for it.
                        Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent(orgNum, k -> new HashMap<>());
                        if (!StringUtils.isEmpty(itemNum)) {
                            cashNumIdsMap.computeIfAbsent(itemNum, k -> new HashSet<>());
                        }
                    } else if (i % 2 != 0) {
                        if (!StringUtils.isEmpty(acctStrs[i])) {
                            // Only the key set of this map is used, to look up the assist types in
                            // bd_asstacttype.
                            assistNumValNumMap.put(acctStrs[i], new HashMap<>());
                            valNumIdMap = assistNumAndValNumIdMap.computeIfAbsent(acctStrs[i], k -> new HashMap<>());
                            groupIdMap = groupNumAndGroupIdMap.computeIfAbsent(acctStrs[i], k -> new HashMap<>());
                        }
                    } else {
                        if (!StringUtils.isEmpty(acctStrs[i])) {
                            //按#拆分：一段为核算维度成员，两段为分组标准和分组
                            String[] valueStrings = acctStrs[i].split("#");
                            switch (valueStrings.length) {
                                case 1:
                                    String[] valueNums = valueStrings[0].split(",");
                                    if (valNumIdMap != null) {
                                        // One placeholder set holding 0 is shared by all member
                                        // numbers of this list until getOrgAssistNumDtMap replaces
                                        // the entries it can resolve.
                                        HashSet<Long> valIds = new HashSet<>(8);
                                        valIds.add(0L);
                                        for (String valueNum : valueNums) {
                                            valNumIdMap.put(valueNum, valIds);
                                        }
                                    }
                                    break;
                                case 2:
                                    String groupStandard = valueStrings[0];
                                    String groupString = valueStrings[1];
                                    if (groupIdMap != null) {
                                        // Each group starts with an empty set of member numbers;
                                        // setOrgAssistMapByGroup fills it in place.
                                        Map<String, Set<String>> groupMap = groupIdMap.computeIfAbsent(groupStandard, k -> new HashMap<>());
                                        String[] groups = groupString.split(",");
                                        for (String group : groups) {
                                            groupMap.put(group, new HashSet<>());
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            printKeyToFormulaLog(keyFormulaInfosMap);
            // Every org the grouped formulas name is looked up here, with or without a cash flow item.
            Map<String, Long> orgNumIdMap = getOrgNumIdMap(orgCashNumIdsMap);
            // 重建现金流量项目ID映射关系
            setOrgCashNumIdsMapId(orgNumIdMap, orgCashNumIdsMap);
            // Besides returning [flexfield, valuesource] per assist number, this call fills
            // numberGroupDetailMap, which getOrgAssistNumDtMap reads, so the order of these calls
            // matters.
            Map<String, String[]> assistNumMap = getAssistNumMap(assistNumValNumMap);

            //获取辅助核算对应维度下的数据
            setOrgAssistMapByGroup(orgAssistGroupMap,orgAssistMap,assistNumMap);
            // 获取每个组织在每种辅助核算下包含的核算维度成员结果集
            Map<String, Map<String, DataSet>> orgAssistNumDtMap = getOrgAssistNumDtMap(orgAssistMap, orgNumIdMap, assistNumMap);
            CashFlowQueryExecutor cashFlowQueryExecutor = CashFlowQueryExecutor.getInstance();
            StringBuilder selectedFields = new StringBuilder();
            // One select string, "cfitem,assgrp,yearamount,amount", serves every formula, so LJ
            // and FS formulas of a key can share one data set.
            selectedFields.append(cfitem).append(',').append(assgrp).append(',').append(yearAmount).append(',').append(amount);

            // 构建返回结果
            Map<String, Map<String, Object>> resultMap = new HashMap<>(acctFormulas.size());
            for (Map.Entry<String, Set<FormulaInfo>> entry : keyFormulaInfosMap.entrySet()) {
                String key = entry.getKey();
                String[] keysplits = key.split("@");
                // 1. 根据组织编码和账簿类型编码,查询账簿以及关联组织id
                String orgNum = keysplits[0];
                String booktypeNum = keysplits[1];
                AccountBookInfo book;
                // The default book is reused only for the commParam org with a matching book type;
                // any other key builds its book from the org and book type numbers.
                if (orgNum.equals(orgNumber) && defbook != null && defbook.getBookTypeNum().equals(booktypeNum)) {
                    book = defbook;
                } else {
                    book = new AccountBookInfo(orgNum, booktypeNum);
                }
                if (book != null) {
                    Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.get(orgNum);
                    // 获取期间id
                    long startPeriodId = getPeriodId(Integer.parseInt(keysplits[2]),
                            Integer.parseInt(keysplits[3]), book.getPeriodTypeId());
                    long endPeriodId = startPeriodId;
                    if (keysplits.length > 4) {
                        endPeriodId = getPeriodIdWithAdjustPeriod(Integer.parseInt(keysplits[4]),
                                Integer.parseInt(keysplits[5]), book.getPeriodTypeId());
                    }
                    // Holds cash rows for every item of this org, left-joined with one flex field
                    // column per assist dimension. The per-formula item and assist filters are
                    // applied below.
                    DataSet cashSet = getCashJoinAssistSet(cashFlowQueryExecutor, selectedFields.toString(),
                            book, startPeriodId, endPeriodId, orgCashNumIdsMap, orgAssistNumDtMap, orgAssistMap, orgNum);

                    // 记录现金流量数据
                    dumpDataSet(onlyFlag, cashSet.copy(), key);

                    List<String> filterListLog = new ArrayList<>();
                    // 根据公式key，获取对应所有公式的过滤条件
                    for (FormulaInfo info : entry.getValue()) {
                        String calType = info.getCalType();
                        String sumField = null;
                        // LJ sums the year-to-date column and FS the period column; any other type
                        // was already recorded as an error.
                        if (LJ.equals(calType)) {
                            sumField = yearAmount;
                        } else if (FS.equals(calType)) {
                            sumField = amount;
                        } else {
                            continue;
                        }
                        Tuple2<Boolean, List<String>> tuple = getFormulaListFilters(info, orgCashNumIdsMap.get(orgNum),
                                assistNumMap, assistNumAndValNumIdMap, errorInfoMap, orgAssistGroupMap.get(orgNum));

                        // A formula with any error flag gets no value; the error text recorded in
                        // errorInfoMap becomes its result below.
                        if (tuple.t1 || tuple.t2.isEmpty()) {
                            continue;
                        }
                        String filterStr = getDataSetFilterstr(tuple.t2);
                        // 根据公式过滤条件，获取每个公式的结果集
                        DataSet bcmBalSet = cashSet.copy().filter(filterStr)
                                .groupBy().sum(sumField).finish().select(sumField + " value").addField("'" + info.getFormulaId() + "'", "formulaid");

                        // 存放过滤条件，为后面记录过滤条件使用
                        filterListLog.add(filterStr);
                        // 获取每个公式的结果
                        getResultMap(bcmBalSet, resultMap);
                    }
                    // Every formula worked on its own copy, so the source set is closed once after
                    // the loop.
                    cashSet.close();
                    dumpFilterLog(onlyFlag, key, filterListLog.toString());
                }
            }
            // The member data sets were joined only through copies for each key, so they are
            // closed once after all keys.
            orgAssistNumDtMap.values().forEach(assistNumDtMap -> assistNumDtMap.values().forEach(DataSet::close));
            // Runs once all keys are read, also when no formula got a key. Only ids without an
            // entry get the error, and an id that already holds a value keeps it.
            for (Map.Entry<String, String> errorEntry : errorInfoMap.entrySet()) {
                String acctKeyId = errorEntry.getKey();
                Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, k -> new HashMap<>());
                if (acctValMap.isEmpty()) {
                    acctValMap.put("v", errorEntry.getValue());
                    acctValMap.put("type", -1);
                }
            }
            String resultStr = JSONUtils.toString(resultMap);
            log.info("总账acctcf取数结果："+resultStr);
            return resultStr;
        } catch (Exception e) {
            // Any failure, including bad casts of the input map, is logged with this call's text
            // and rethrown as BOSException.
            log.info(ResManager.loadKDString("总账acctcf重分类取数异常信息：", "AcctBalParseAction_7", "fi-gl-mservice")+GLUtil.printError(e));
            throw new BOSException(e);
        }
    }


    /**
     * Converts a period text into a number; zero or a negative value counts from the commParam
     * period. Examples with comPeriod 5: "-2" gives 3, blank or "0" gives 5, "-7" gives -2, which
     * dealYear and getPeriodId treat as a period of the previous year.
     */
    public int dealPeriod(String periodStr, int comPeriod) {
        periodStr = StringUtils.isBlank(periodStr) ? "0": periodStr;
        if (periodStr == null) {
            return 0;
        }
        int period = Integer.parseInt(periodStr);
        // Only values of zero or less are offsets; positive values are returned as they are.
        if (period <= 0) {
            period += comPeriod;
        }
        return period;
    }

    /**
     * Values up to 1000 are offsets from the commParam year, so "0" or blank gives fy and "-1"
     * gives fy-1; larger values are taken as absolute years.
     */
    public int dealYear(String yearStr, int comFy,int period) {
        yearStr = StringUtils.isBlank(yearStr) ? "0": yearStr;
        int year = Integer.parseInt(yearStr);
        if (year <= 1000) {
            year += comFy;
        }
        // A period in (-12, 0] lies in the year before. For example, period -2 moves fy to fy-1,
        // and getPeriodId then counts back from the last regular period of that year.
        if(period>-12 && period<=0)year--;
        return year;
    }

    /**
     *
     * @param onlyFlag
     *            (可用于区分每次记录的日志)
     * @param ds
     *            数据
     * @param key
     *            每条公式的key
     */
    private void dumpDataSet(long onlyFlag, DataSet ds, String key) {
        // The data set is consumed by the row loop below and closed after it.
        int cols = ds.getRowMeta().getFieldCount();
        // Builds a single log line: id, key, column count, column aliases and then every row with
        // comma-separated values.
        StringBuilder cashFlowLog = new StringBuilder();
        cashFlowLog.append(ResManager.loadKDString("唯一标识：", "dumpDataSet_1", "fi-gl-mservice"));
        cashFlowLog.append(onlyFlag);
        cashFlowLog.append(ResManager.loadKDString(" acctcf现金流量数据：key值", "dumpDataSet_2", "fi-gl-mservice"));
        cashFlowLog.append(key);
        cashFlowLog.append(';');
        cashFlowLog.append(cols);
        cashFlowLog.append(ResManager.loadKDString("列;", "dumpDataSet_3", "fi-gl-mservice"));
        for (int i = 0; i < cols; i++) {
            cashFlowLog.append(ds.getRowMeta().getFieldAlias(i));
            cashFlowLog.append(",");
        }
        // Drops the comma after the last alias before the row part starts.
        cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
        cashFlowLog.append(";");
        for (Row row : ds) {
            for (int i = 0; i < cols; i++) {
                cashFlowLog.append(row.get(i));
                cashFlowLog.append(',');
            }
            cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
            cashFlowLog.append("/t");
        }
        ds.close();
        log.info(cashFlowLog.toString());
    }

    /**
     * 记录过滤条件
     * @param onlyFlag
     * @param key
     * @param filterStr
     */
    private void dumpFilterLog(long onlyFlag, String key, String filterStr) {
        log.info("唯一标识："+onlyFlag+" acctcf现金流量数据：key值" + key + ";各个公式过滤条件：" + filterStr);
    }

    /**
     * 获取每个公式最终的结果 Map<String, Map<String, Object>>
     * 其中：key = formulaid, value = Map<String, Object> 结果集
     * 结果集：key = (v | type), value = 取数结果(v)对应的类型(type) 1 : 金额 -1 : 提示类型
     * @param dataSet
     * @param resultMap 返回结果
     *
     */
    private void getResultMap(DataSet dataSet, Map<String, Map<String, Object>> resultMap) {
        // Rows with a null value add nothing. The first value for a formula id creates the entry
        // with type 1, and later values are added to it.
        Map<String, Object> acctValMap;
        for (Row row : dataSet) {
            String acctKeyId = row.getString("formulaid");
            BigDecimal value = row.getBigDecimal("value");
            if (value != null) {
                acctValMap = resultMap.computeIfAbsent(acctKeyId, k -> new HashMap<>());
                if (acctValMap.isEmpty()) {
                    acctValMap.put("v", value);
                    acctValMap.put("type", 1);
                } else {
                    Object cur = acctValMap.get("v");
                    // Only BigDecimal values are summed; an entry holding anything else is left as
                    // it is.
                    if (cur instanceof BigDecimal) {
                        BigDecimal resultVal = value.add((BigDecimal)cur);
                        acctValMap.put("v", resultVal);
                    }
                }
            }

        }
        // The data set is consumed by the loop and closed here, so callers pass a set they no
        // longer need.
        dataSet.close();
    }

    /**
     * 获取组织编码和ID映射关系
     * @param orgCashNumIdsMap
     * @return
     */
    private Map<String, Long> getOrgNumIdMap(Map<String, Map<String, Set<Long>>> orgCashNumIdsMap) {
        // 组织编码和ID映射关系
        Map<String, Long> orgNumIdMap = new HashMap<>();
        // Queries bos_org for all org numbers gathered from the formulas; numbers without a match
        // get no entry in the result.
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org",
                "id,number", new QFBuilder("number", "in", orgCashNumIdsMap.keySet()).toArray(), null);
        try {
            while (dt.hasNext()) {
                Row row = dt.next();
                String number = row.getString("number");
                long orgId = row.getLong("id");
                orgNumIdMap.put(number, orgId);
            }
        } finally {
            if(dt!=null) {
                dt.close();
            }
        }
        return orgNumIdMap;
    }


    /**
     * 按现金流量项目号码查询并填充对应的ID
     * @param orgNumIdMap
     * @param orgCashNumIdsMap
     */
    private void setOrgCashNumIdsMapId(Map<String, Long> orgNumIdMap,
                                       Map<String, Map<String, Set<Long>>> orgCashNumIdsMap) {
        // Iterates only the orgs found by number, so the item sets of unknown orgs stay empty.
        for (Map.Entry<String, Long> entry : orgNumIdMap.entrySet()) {
            String number = entry.getKey();
            long orgId = entry.getValue();
            Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(number);

            // The base data filter limits items to those usable by the org, and every matching
            // master id of a number is collected, as the cash rows hold master ids. A number with no
            // match keeps an empty set, which getFormulaListFilters reports as an item error.
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
            QFilter[] qfs = new QFilter[] {qids, new QFilter("number", "in", cashNumIdsMap.keySet())};
            DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem",
                    "id,masterid,number", qfs, null);
            try {
                while (dt.hasNext()) {
                    Row row = dt.next();
                    Set<Long> ids = cashNumIdsMap.get(row.getString("number"));
                    // Several rows with one number can all add their master id to that number's
                    // set.
                    ids.add(row.getLong("masterid"));
                }
            } finally {
                if(dt!=null) {
                    dt.close();
                }
            }
        }
    }


    /**
     * 获取所有辅助核算的编码和对应的维度以及辅助核算数据中心
     * @param assistNumValNumMap
     * @return key:编码 value:[维度, 数据中心]
     */
    private Map<String, String[]> getAssistNumMap(Map<String, Map<String, Long>> assistNumValNumMap) {
        // 获取所有辅助核算的编码和对应的维度以及辅助核算数据中心
        Map<String, String[]> assistNumMap = new HashMap<>();
        // Only the assist numbers named in the formulas are queried; a number without a row gets
        // no entry, which later produces "does not exist" errors.
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
                "number,valuetype,assistanttype,valuesource,flexfield",
                new QFilter("number", "in", assistNumValNumMap.keySet()).toArray(), null, -1);
        try {
            while (dt.hasNext()) {
                Row row = dt.next();
                String number = row.getString("number");
                String valType = row.getString("valuetype");
                // Recorded only for value type "2"; getOrgAssistNumDtMap then restricts the member
                // lookup to that group.
                if("2".equals(valType))
                {
                    //值类型为2时，记录该辅助核算对应的分组
                    numberGroupDetailMap.put(number,row.getLong("assistanttype"));
                }
                // Index 0, flexfield, becomes the column name used in joins and filters and the
                // asstype value of gl_assist_bd rows; index 1, valuesource, is the entity id of
                // the member base data.
                assistNumMap.put(number,
                        new String[] {row.getString("flexfield"), row.getString("valuesource")});
            }
        } finally {
            if(dt!=null) {
                dt.close();
            }
        }
        return assistNumMap;
    }

    /**
     * 用于获取每个组织下，每种辅助核算所包含的辅助核算维度成员
     * @param orgAssistMap
     * @param orgNumIdMap
     * @param assistNumMap
     * @return
     */
    private Map<String, Map<String, DataSet>> getOrgAssistNumDtMap(
            Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, Map<String, Long> orgNumIdMap,
            Map<String, String[]> assistNumMap) {
        Map<String, Map<String, DataSet>> orgAssistNumDtMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Set<Long>>>> entry : orgAssistMap.entrySet()) {
            String orgNum = entry.getKey();
            // The map is created before the org check, so getCashJoinAssistSet always finds an
            // entry, possibly empty, for every org that has formulas.
            Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.computeIfAbsent(orgNum, k -> new HashMap<>());
            Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = entry.getValue();
            // An unknown org has no id; its formulas then get an item error.
            if (!orgNumIdMap.containsKey(orgNum)) continue;
            long orgId = orgNumIdMap.get(orgNum);
            for (Map.Entry<String, Map<String, Set<Long>>> assistNumAndValNumIdMapEntry : assistNumAndValNumIdMap
                    .entrySet()) {
                String assistNum = assistNumAndValNumIdMapEntry.getKey();
                Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMapEntry.getValue();
                // Assist numbers missing from bd_asstacttype are skipped here and reported per
                // formula by getFormulaListFilters.
                String[] assistInfo = assistNumMap.get(assistNum);
                if (assistInfo == null) {
                    continue;
                }
                String valuesource=assistInfo[1];
                // Limits members to base data usable by this org, plus the group filter when the
                // assist type is in numberGroupDetailMap.
                QFilter qids = BaseDataServiceHelper.getBaseDataFilter(valuesource, orgId);
                List<QFilter> qFilters = new ArrayList<>(8);
                qFilters.add(qids);
                if(numberGroupDetailMap.get(assistNum) != null){
                    qFilters.add(new QFilter("group", "=", numberGroupDetailMap.get(assistNum)));
                }
                Map<String, Set<Long>> valNumberDetailMap = queryDetailAssist(valuesource, valNumIdMap.keySet(),qFilters);
                // Entries returned by the helper replace the placeholder sets under the same
                // member numbers; numbers it does not return keep the set holding 0.
                valNumIdMap.putAll(valNumberDetailMap);//fill detail number
                // Every gl_assist_bd row of the dimension is fetched, as a formula that names the
                // dimension without members needs any value of it.
                // assval is selected under the flex field name, so after the join the filter
                // strings can refer to that column. hg is the join key.
                assistNumDtMap.put(assistNum,
                        QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd",
                                "hg,assval " + assistInfo[0],
                                new QFilter[] {new QFilter("asstype", "=", assistInfo[0])},
                        null));
            }
        }
        return orgAssistNumDtMap;
    }

    private Map<String, Set<Long>> queryDetailAssist(String entityId, Set<String> numbers, List<QFilter> filter) {
        MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
        return helper.getDetailAssists(entityId, numbers, filter);
    }

    private DataSet getCashJoinAssistSet(CashFlowQueryExecutor cashFlowQueryExecutor, String select,
                                         AccountBookInfo book, long startPeriodId, long endPeriodId, Map<String, Map<String, Set<Long>>> orgCashNumIdsMap,
                                         Map<String, Map<String, DataSet>> orgAssistNumDtMap, Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, String orgNum) {
        // Item ids of every formula of this org are merged, so one query covers them all and each
        // formula narrows by its own item later.
        Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(orgNum);
        Set<Long> itemIds = new HashSet<>();
        for (Map.Entry<String, Set<Long>> cashNumIdsMapentry : cashNumIdsMap.entrySet()) {
            itemIds.addAll(cashNumIdsMapentry.getValue());
        }
        // 获取现金流量项目
        DataSet cashSet = cashFlowQueryExecutor.getCashFlow(this.getClass().getName(), select, new long[] {book.getOrgId()},
                book.getBookTypeId(), startPeriodId, endPeriodId, new QFilter(cfitem, "in", itemIds).toArray());

        Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.get(orgNum);
        for (Map.Entry<String, DataSet> dtEntry : assistNumDtMap.entrySet()) {
            DataSet dt = dtEntry.getValue();
            List<String> dtFields = GLServiceUtils.getFieldsByDs(dt);
            // Removes the first field, hg, so only the flex field column is added to the cash rows
            // by each join.
            dtFields.remove(0);
            // A left join keeps cash rows that have no assist match. A copy is joined, so the
            // stored member set can be reused by the next key.
            cashSet = cashSet.leftJoin(dt.copy()).on(assgrp, "hg")
                    .select(GLServiceUtils.getFieldsByDs(cashSet).toArray(new String[0]), dtFields.toArray(new String[0]))
                    .finish();
        }
        return cashSet;
    }

    /**
     * Returns a flag that any error was recorded for this formula, plus filter strings to be
     * joined with " and ". The first element is always the cash item filter.
     */
    private Tuple2<Boolean, List<String>> getFormulaListFilters(FormulaInfo info, Map<String, Set<Long>> cashNumIdsMap,
            Map<String, String[]> assistNumMap, Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap,
            Map<String, String> errorInfoMap, Map<String, Map<String, Map<String, Set<String>>>> assistGroupMap) {
        List<String> filters = new ArrayList<>();
        StringBuilder filtersb = new StringBuilder();
        boolean continueFlag = false;
        // 获取现金流量的过滤条件

        Set<Long> curCashItemIds = cashNumIdsMap.get(info.getCashItemNum());
        // Item ids come from setOrgCashNumIdsMapId. For example, ids {101, 205} give "cfitem in
        // (101,205)", in set iteration order.
        if (null != curCashItemIds && !curCashItemIds.isEmpty()) {
            // 如果公式的现金流量项目不为空，则加入到过滤条件，如果为空则记录错误
            filtersb.append(cfitem).append(" in (");
            int i = 0;
            for (Long itemid : curCashItemIds) {
                if (i++ != 0) {
                    filtersb.append(',');
                }
                filtersb.append(itemid);
            }
            filtersb.append(")");
        } else {
            // 未找到现金流量项目，跳过该公式
            continueFlag = true;
            errorInfoMap.put(info.getFormulaId(),ResManager.loadKDString("公式的现金流量项目设置错误", "CashflowServiceImpl_2", "fi-gl-mservice"));
        }
        filters.add(filtersb.toString());

        // 将核算维度下的分组成员也添加到过滤条件中
        Set<String> groupEmptyMemberToAssistSet=new HashSet<>();
        // Expands the groups named with "#": each group's member numbers, filled by
        // setOrgAssistMapByGroup, are added to the formula's member numbers for that assist.
        for( Map.Entry<String, Map<String, Set<String>>> groupValsMapEntry: info.getGroupValsMap().entrySet())
        {
            String assistNum=groupValsMapEntry.getKey();
            Map<String, Set<String>> groupStandardToGroupMap=groupValsMapEntry.getValue();
            for( Map.Entry<String, Set<String>> groupStandardToGroupMapEntry: groupStandardToGroupMap.entrySet())
            {
                String groupStandardNum=groupStandardToGroupMapEntry.getKey();
                Set<String> groupNums=groupStandardToGroupMapEntry.getValue();
                for(String groupNum: groupNums){
                    Set<String> assistMemberNumSet = assistGroupMap.get(assistNum).get(groupStandardNum).get(groupNum);
                    // An empty group records an error but does not set the flag; instead a 0 is
                    // added to that assist's id list below.
                    if(assistMemberNumSet.isEmpty()) {
                        groupEmptyMemberToAssistSet.add(assistNum);
                        errorInfoMap.put(info.getFormulaId(),
                                String.format("%1$s%2$s%3$s", ResManager.loadKDString("公式的", "CashflowServiceImpl_3", "fi-gl-mservice"), groupNum,
                                        ResManager.loadKDString("分类，不存在核算维度成员", "CashflowServiceImpl_6", "fi-gl-mservice")));
                    }else{
                        // The member numbers are added to the formula's own member map, so the id
                        // lookup below filters on them like listed members.
                        info.getAssistNumValsMap().get(assistNum).addAll(assistMemberNumSet);
                    }
                }
            }
        }

        // 获取核算维度的过滤条件和核算维度下指定的核算维度成员
        for (Map.Entry<String, Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()) {
            String assistNum = assistEntry.getKey();
            String[] assistInfo = assistNumMap.get(assistNum);
            if (assistInfo == null) {
                // 核算维度不存在，直接跳过
                continueFlag = true;
                errorInfoMap.put(info.getFormulaId(),
                        String.format("%1$s%2$s%3$s", ResManager.loadKDString("公式的", "CashflowServiceImpl_3", "fi-gl-mservice"), assistNum, ResManager.loadKDString("不存在", "CashflowServiceImpl_4", "fi-gl-mservice")));
                continue;
            }
            Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMap.get(assistNum);
            Set<String> valNums = assistEntry.getValue();
            int i = 0;
            StringBuilder filterStr = new StringBuilder();
            // Unknown member numbers set the flag and are left out of the list; the remaining ones
            // are still added.
            for (String valNum : valNums) {
                Set<Long> valId = valNumIdMap.get(valNum);
                if (valId == null) {
                    // 核算维度下的核算维度成员不存在，跳过
                    continueFlag = true;
                    errorInfoMap.put(info.getFormulaId(),
                            String.format("%1$s%2$s%3$s%4$s%5$s",ResManager.loadKDString("公式的", "CashflowServiceImpl_3", "fi-gl-mservice"), assistNum,
                                    ResManager.loadKDString("的", "CashflowServiceImpl_5", "fi-gl-mservice"),
                                    valNum,ResManager.loadKDString("不存在", "CashflowServiceImpl_4", "fi-gl-mservice")));
                    continue;
                }
                if (i++ != 0) {
                    filterStr.append(',');
                }
                // Set.toString gives "[7, 9]" and the substring strips the brackets, so {7, 9}
                // adds "7, 9" and a placeholder {0} adds "0".
                filterStr.append(valId.toString().substring(1, valId.toString().length() - 1));
            }
            // The empty-group marker adds 0 to the list, e.g. "7, 9, 0" or just "0" when no other
            // member was given.
            if(groupEmptyMemberToAssistSet.contains(assistNum))
            {
                if (i++ != 0) {
                    filterStr.append(',');
                }
                filterStr.append(0);
            }
            if(filterStr.length()!=0){
                // For example, flex field F1 with ids 7 and 9 gives "F1 in (7, 9)", matching the
                // column added by the left joins.
                filters.add(assistInfo[0] + " in (" + filterStr.toString() + ")");
            }else{
                // 未指定核算维度成员时，只要求该维度有值
                filters.add(assistInfo[0] + " <> 0");
            }
        }
        return new Tuple2<>(continueFlag, filters);
    }

    /**
     * Joins the parts with " and ", e.g. ["cfitem in (101)", "F1 in (7)"] gives "cfitem in (101)
     * and F1 in (7)".
     */
    private String getDataSetFilterstr(List<String> filters) {
        StringBuilder sb = new StringBuilder();
        for (String filter : filters) {
            if (sb.length() != 0) {
                sb.append(" and ");
            }
            sb.append(filter);
        }
        return sb.toString();
    }

    /**
     * 根据年和期间获取期间ID
     * @param year
     * @param periodNum
     * @param periodTypeId 期间类型
     * @return
     */
    private Long getPeriodId(int year, int periodNum, long periodTypeId) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", year);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        // For zero or less, adjustment periods are filtered out, so the count back below starts
        // from the last regular period.
        if (periodNum <= 0) {
            // The char '0' is the filter value for the adjustment flag, so only regular periods of
            // the year are returned.
            QFilter fnotAdjustPeriod = new QFilter("isadjustperiod", "=", '0');
            filters.add(fnotAdjustPeriod);
        } else if (periodNum > 0) {
            // Positive numbers are matched exactly, so at most the rows of that one period number
            // come back.
            QFilter fperiod = new QFilter("periodnumber", "=", periodNum);
            filters.add(fperiod);
        }
        DataSet periodSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "periodyear, periodnumber, id, isadjustperiod", filters.toArray(new QFilter[0]), null);
        // 存放key:year,periodnumber
        // key:value=year,periodnumber-id
        Map<String, Long> periodIdsMap = new HashMap<>(8);
        // 存放每年的最大期间
        Map<Integer, Integer> yearMaxPeriodMap = new HashMap<>(8);
        for (Row row : periodSet) {
            int periodYear = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            // Rows flagged as adjustment with a number below 13 are ignored even when the filter
            // let them through.
            if ((periodNumber < 13) && row.getBoolean("isadjustperiod")) {
                // 过滤掉期间号小于13的调整期
                continue;
            }
            // The map key uses the requested year, which every returned row has because of the
            // year filter.
            periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
            // 默认最大期间为1
            int maxTepPeriod = yearMaxPeriodMap.computeIfAbsent(periodYear, x -> 1);
            if (periodNumber > maxTepPeriod) {
                yearMaxPeriodMap.put(periodYear, periodNumber);
            }
        }
        periodSet.close();
        // With no period rows the id is 0, which the cash query gets as its period id.
        if (periodIdsMap.isEmpty()) {
            // 无结果
            return 0L;
        }
        int maxPeriod = yearMaxPeriodMap.get(year);
        if (periodNum <= 0) {
            // Relative period: 0 is the last regular period of the year and -1 the one before.
            periodNum = maxPeriod + periodNum;
        }
        return periodIdsMap.get(year + "," + periodNum) == null ? 0L : periodIdsMap.get(year + "," + periodNum);
    }

    private long getPeriodIdWithAdjustPeriod(int year, int periodNum, long periodTypeId) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", year);
        filters.add(fperiodTypeId);
        filters.add(ffy);

        // Unlike getPeriodId, every period of the year is read, adjustment periods included, and
        // period numbers are matched as given.
        DataSet periodSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "periodyear, periodnumber, id, isadjustperiod", filters.toArray(new QFilter[0]), null);

        // 当前最后一个非调整期key:year,max(periodnumber)
        String maxNoAdjustPeriodKey ="";
        // 若有调整期为最大期间，找到最后一个调整期key：year,max(periodnumber)
        String maxAdjustPeriodKey ="";
        Long maxAdjustPeriodId = 0L;
        Map<String ,Long> periodIdsMap = new HashMap<>(8);

        for (Row row :periodSet){
            int periodNumber = row.getInteger("periodnumber");
            // When a regular and an adjustment period share a number, the adjustment row's id
            // wins, whatever their order.
            if(!periodIdsMap.containsKey(year+","+periodNumber) || (row.getBoolean("isadjustperiod") != null&&row.getBoolean("isadjustperiod"))){
                // 如果不存在或者调整期间为true
                periodIdsMap.put(year+","+periodNumber,row.getLong("id"));
            }
            // Tracks the highest adjustment period number and its id, and separately the highest
            // regular period number.
            if(row.getBoolean("isadjustperiod") != null&&row.getBoolean("isadjustperiod")){
                if(!StringUtils.isBlank(maxAdjustPeriodKey) && Integer.parseInt(maxAdjustPeriodKey.split(",")[1])>=periodNumber){
                   continue;
                }
                maxAdjustPeriodKey=year+","+periodNumber;
                maxAdjustPeriodId =row.getLong("id");
            } else {
                if(!StringUtils.isBlank(maxNoAdjustPeriodKey) && Integer.parseInt(maxNoAdjustPeriodKey.split(",")[1])>=periodNumber) {
                    continue;
                }
                maxNoAdjustPeriodKey = year+","+periodNumber;
            }
        }
        periodSet.close();
        // Worked case: regular periods 1 to 12 and adjustment period 13 make key "year,12" map to
        // period 13's id, so a range ending at 12 also covers 13.
        if(StringUtils.isNotBlank(maxAdjustPeriodKey) && StringUtils.isNotBlank(maxNoAdjustPeriodKey) && Integer.parseInt(maxAdjustPeriodKey.split(",")[1]) > Integer.parseInt(maxNoAdjustPeriodKey.split(",")[1])){
            //非调整期的最大期间小于调整期的最大期间，把最大非调整期间的id改为最大调整期间的id
            periodIdsMap.put(maxNoAdjustPeriodKey,maxAdjustPeriodId);
        }
        // A period number with no row gives 0.
        return periodIdsMap.get(year+","+periodNum) == null ? 0L : periodIdsMap.get(year+","+periodNum);
    }

    /**
     * 查询组织下主账簿
     * @param comOrgNumber
     * @return
     */
    private AccountBookInfo getMainBook(String comOrgNumber) {
        AccountBookInfo book = null;
        long orgId=0L;
        // A blank org number skips the lookup and yields no book. If several orgs share the
        // number, the id of the last row is used.
        if(!StringUtils.isBlank(comOrgNumber)) {
            QFilter filter = new QFilter("number","=",comOrgNumber);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(filter);
            DataSet querySet = queryDataSet("bos_org","number, id",qFilters);
            try {
                while (querySet.hasNext()) {
                    Row row = querySet.next();
                    orgId=row.getLong("id");
                }
            }finally {
                if(querySet!=null) {
                    querySet.close();
                }
            }
        }
        if (orgId != 0) {
            QFilter qorg = new QFilter("org", "=", orgId);
            // Only books of the org whose book type has accounttype "1" are considered; the first
            // primary key returned is used.
            QFilter qbooktype = new QFilter("bookstype.accounttype", "=", "1");
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] {qorg, qbooktype},null, -1);
            if (!ids.isEmpty()) {
                book = new AccountBookInfo((long)ids.get(0));
            }
        }
        return book;
    }

    private DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // Same query helper as elsewhere, but registered under a fixed name instead of this
        // class's name.
        return QueryServiceHelper.queryDataSet("BCMBalanceParamParseUtils.queryDataSet", entityName, selFields, filters.toArray(new QFilter[0]), null);
    }



    /**
     * 执行本期现金流量接口
     * @param param
     * @return
     */
    public List<Map<String,Object>> getCashFlowAmountData(CashflowQueryParam param) {
        // Stores the parameter so the long-based overload, which only takes ids, can read its
        // assist and grouping options.
        queryParam = param;
        log.info("执行本期现金流量接口");
        return getCashFlowAmount(param.getOrgId(),param.getBookTypeId(),param.getPeriodId(),param.getCfitemIds());
    }

    /**
     * 执行本年现金流量接口
     * @param param
     * @return
     */
    public List<Map<String,Object>> getCashFlowYearAmountData(CashflowQueryParam param) {
        queryParam =param;
        log.info("执行本年现金流量接口");
        return getCashFlowYearAmount(param.getOrgId(),param.getBookTypeId(),param.getPeriodId(),param.getCfitemIds());
    }

    /**
     * 查询本期现金流量
     * @param orgId
     * @return
     */
    @Override
    public List<Map<String,Object>> getCashFlowAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds) {
        // Both long-based overloads call getCashFlow with the same arguments; the amount column is
        // chosen there from the selector list, not by which overload ran.
        return getCashFlow(orgId, bookTypeId, periodId,cfitemIds,queryParam.getAssgrp());
    }

    /**
     * 查询本年现金流量
     * @param orgId
     * @return
     */
    @Override
    public List<Map<String,Object>> getCashFlowYearAmount(long orgId,long bookTypeId,long periodId,long[] cfitemIds) {
        return getCashFlow(orgId, bookTypeId, periodId,cfitemIds,queryParam.getAssgrp());
    }

    /**
     * Returns one map per grouped row, holding the selected fields, the org id and each amount
     * column. It returns null when there are neither item ids nor an assist item map.
     */
    public List<Map<String,Object>> getCashFlow(long orgId, long bookTypeId,long periodId, long[] cfitemIds,Map<String,Object> assgrpMap) {
        log.info("总账现金流量接口参数：orgid:"+orgId+"bookTypeId:"+bookTypeId+"periodId:"+periodId+"cfitemIds:"+cfitemIds+"assgrpMap:"+assgrpMap);
        List<Map<String,Object>> list = new ArrayList<>();
        // The groupBy fields are appended to the selector list taken from queryParam, so that list
        // itself grows.
        List<String> groupByList =queryParam.getGroupBy();
        List<String> selectors = queryParam.getSelector();
        selectors.addAll(groupByList);
        if (selectors != null && !selectors.isEmpty()) {
            // cfitem and currency are always selected, because the master id mapping and later
            // grouping need them.
            if (!selectors.contains(cfitem)) {
                selectors.add(cfitem);
            }
            if (!selectors.contains(currency)) {
                selectors.add(currency);
            }
        } else {
            selectors = new ArrayList<>(3);
            selectors.add(cfitem);
            selectors.add(currency);
        }
        //设置查询的金额数据
        List<String> amountVals = new ArrayList<>();
        // Amount columns follow the selectors; with neither present, only the period amount is
        // summed.
        if(selectors.contains(amount))amountVals.add(amount);
        if(selectors.contains(yearAmount))amountVals.add(yearAmount);
        if(amountVals.isEmpty())amountVals.add(amount);
        List<QFilter> filters = new ArrayList<>();
        DataSet assgrpDs = null;
        List<String> flexFields = null;
        Set<Long> allAssIds = null;
        Map<Long, Long> cfitemIdToMasterIdMap = null;
        Map<Long, List<Map<String, Long>>> cfitemAssgrpMap = queryParam.getCfitemAssgrp();
        // The assist path runs when a single assist map or a per-item assist map was sent; assgrp
        // is then selected for the join.
        if (!assgrpMap.isEmpty() || !cfitemAssgrpMap.isEmpty()) {
            if (!selectors.contains(assgrp)) {
                selectors.add(assgrp);
            }
            if (!assgrpMap.isEmpty()) {
                // The one assist map is copied for every requested item, with blank values set to
                // null. For example, {A="12", B=""} gives {A=12, B=null} for each item id.
                for (long cfitemId : cfitemIds) {
                    List<Map<String, Long>> assgrpList = new ArrayList<>();
                    Map<String, Long> map = new HashMap<>();
                    for (Map.Entry<String, Object> entry : assgrpMap.entrySet()) {
                        Object value = entry.getValue();
                        if (StringUtils.isBlank(value)) {
                            map.put(entry.getKey(), null);
                        } else {
                            map.put(entry.getKey(), Long.parseLong(value.toString()));
                        }
                    }
                    assgrpList.add(map);
                    cfitemAssgrpMap.put(cfitemId, assgrpList);
                }
            }
            // The helper returns the matching assist group ids, the flex field names, an assist
            // data set and the item id to master id map under fixed keys.
            Map<String, Object> assgrpIdSetMap = GLServiceUtils.getAssFilterAndAssDs(cfitemAssgrpMap, "gl_cashflowitem");
            allAssIds = (Set<Long>)assgrpIdSetMap.get("assIds");
            flexFields = (List<String>)assgrpIdSetMap.get("flexFields");
            assgrpDs = (DataSet) assgrpIdSetMap.get("assDs");
            cfitemIdToMasterIdMap = (HashMap<Long, Long>) assgrpIdSetMap.get("acctIdToMasterId");
            // The ids are pushed into the query only for sets of fewer than 1000; otherwise
            // matching relies on the inner join below.
            if (allAssIds != null && !allAssIds.isEmpty() && allAssIds.size() < 1000) {
                QFilter fassgrp = new QFilter("assgrp", "in", allAssIds);
                filters.add(fassgrp);
            }
        }
        // Without the assist path, the master ids come from the requested item ids and the query
        // filters on those ids.
        if (cfitemIdToMasterIdMap == null) {
            if (cfitemIds == null || cfitemIds.length == 0) {
                return null;
            }
            QFilter fcfitem = new QFilter("cfitem", "in", cfitemIds);
            List<Long> idList = new ArrayList<>(cfitemIds.length);
            for(long id:cfitemIds){
                idList.add(id);
            }
            cfitemIdToMasterIdMap = GLServiceUtils.idToMasterIDMap(idList, "gl_cashflowitem");
            filters.add(fcfitem);
        } else {
            // With the assist path, the items to query are the keys of the per-item assist map,
            // including any copied in above.
            Set<Long> cfitemIdSet = cfitemAssgrpMap.keySet();
            QFilter fcfitem = new QFilter("cfitem", "in", cfitemIdSet);
            filters.add(fcfitem);
        }
        if (cfitemIdToMasterIdMap == null) {
            return null;
        }
        DataSet ds = null;
        flexFields = flexFields == null ? new ArrayList<>() : flexFields;
        try {
            CashFlowQueryExecutor cashFlowQueryExecutor=CashFlowQueryExecutor.getInstance();
            StringBuilder selectstr = new StringBuilder();
            // Flex fields are removed from the cash selection because they come from the assist
            // data set in the join.
            selectors.removeAll(flexFields);
            for (String sel : selectors) {
                if (selectstr.length() != 0) {
                    selectstr.append(',');
                }
                selectstr.append(sel);
            }
            // The same period id is used as start and end, so a single period is read.
            ds = cashFlowQueryExecutor.getCashFlow(this.getClass().getName(),selectstr.toString(),  new long[] {orgId},
                    bookTypeId, periodId, periodId, filters.toArray(new QFilter[0]));
            if (assgrpDs != null&&!flexFields.isEmpty()) {
                // 辅助核算过滤
                List<String> dsFields = GLServiceUtils.getFieldsByDs(ds);
                // The inner join on item master id and assist group id keeps only cash rows whose
                // item and assist combination is in the assist data set.
                ds = ds.join(assgrpDs, JoinType.INNER).on(cfitem, "masterid").on(assgrp, "id")
                        .select(dsFields.toArray(new String[0]), flexFields.toArray(new String[0])).finish();
            }
            if (ds != null) {
                // A group field written as "expression alias" is grouped by its alias, e.g.
                // "cfitem.number num" groups by "num".
                List<String> aliasList = new ArrayList<>(groupByList.size());
                for(String groupField:groupByList) {
                    String[] gStrs = groupField.split(" ");
                    String nameField = gStrs[0];
                    if (gStrs.length == 2) {
                        nameField =gStrs[1];
                    }
                    aliasList.add(nameField);
                }
                GroupbyDataSet gds =ds.groupBy(aliasList.toArray(new String[0]));
                for(String amountVal:amountVals){
                    ds=gds.sum(amountVal).finish();
                }
                List<String> dsFields = GLServiceUtils.getFieldsByDs(ds);
                for (Row row : ds) {
                    Map<String,Object> map = new HashMap<String,Object>(dsFields.size()+2);
                    for (String field : dsFields) {
                        Object val = row.get(field);
                        // Cash rows hold master ids, so each is mapped back by a linear scan to a
                        // requested item id; if several ids share a master, the last one in map
                        // order wins.
                        if (cfitem.equals(field)) {
                            long masterId = row.getLong(field);
                            if (masterId != 0) {
                                for (Map.Entry<Long, Long> entry : cfitemIdToMasterIdMap.entrySet()) {
                                    if (masterId == entry.getValue()) {
                                        masterId = entry.getKey();
                                        val = masterId;
                                    }
                                }
                            }
                        }
                        map.put(field, val);
                    }
                    map.put(org,orgId);//组织id(pk)
                    for(String amountVal:amountVals) {
                        // Amount values are written again from the row as BigDecimal, replacing
                        // whatever the field loop put under those names.
                        map.put(amountVal, row.getBigDecimal(amountVal));
                    }
                    list.add(map);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        log.info("总账现金流量接口结果：list:"+list.toString());
        return list;
    }


    /**
     * Joins the parts with commas, e.g. ("a", "b", "c") gives "a,b,c"; at least one string is
     * required because the first one is read without a check.
     */
    public String genUniqueKey(String ...strings){
        StringBuilder key =new StringBuilder();
        key.append(strings[0]);
        for(int i =1; i<strings.length; i++){
            key.append(",");
            key.append(strings[i]);
        }
        return  key.toString();
    }


    /**
     *
     * @param orgAssistGroupMap 映射关系（分组内容 用于填补核算维度下的核算维度） key:组织编码 -> 核算维度 -> 分组标准 -> 分组号码 -> 核算维度维度下的核算维度成员的号码
     * @param orgAssistMap 现金流量中核算维度对应的核算维度内容 key: 组织编码 ->  核算维度 -> 核算维度成员的号码 -> 核算维度成员ids
     * @param assistNumMap 辅助核算的dimension
     */
    private void setOrgAssistMapByGroup(Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap,
                                        Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, Map<String, String[]> assistNumMap) {
        // These three caches live for one call and are shared across orgs and assists, keyed by
        // entity id and group standard number, so repeated standards are queried once.
        Map<String, Long> groupStandardIdMap =new HashMap<>();//分组标准id映射 key:维度_分组标准号码 value:分组标准id
        Map<String, Map<String, Long>> groupStandardToGroupIdMap = new HashMap<>();//分组标准对应的分组id的映射 key:维度_分组标准号码 value: 分组号码->分组id
        Map<Long, Set<String>> groupToAssistMemberNumMap = new HashMap<>();//分组id对应的分组成员的号码 key:分组id value: 该分组下的核算维度成员的号码

        //遍历orgAssistGroupMap
        for(Map.Entry<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMapEntry:orgAssistGroupMap.entrySet()){
            String orgNum = orgAssistGroupMapEntry.getKey();
            Map<String, Map<String, Map<String, Set<String>>>> assistGroupMap = orgAssistGroupMapEntry.getValue();
            for(Map.Entry<String, Map<String, Map<String, Set<String>>>> assistGroupMapEntry:assistGroupMap.entrySet()){
                String assistNum = assistGroupMapEntry.getKey();
                String[] assistNumAndSource = assistNumMap.get(assistNum);
                if(assistNumAndSource == null) {
                    continue;
                }
                // Entity ids from valuesource build the group entity names by suffix, e.g.
                // entityId + "groupstandard", entityId + "group" and entityId + "groupdetail".
                String entityId = assistNumAndSource[1];//entityId eg:bos_user
                Map<String, Map<String, Set<String>>> groupStandardToGroupMap = assistGroupMapEntry.getValue();
                for(Map.Entry<String, Map<String, Set<String>>> groupStandardToGroupMapEntry:groupStandardToGroupMap.entrySet()){
                    String groupStandardNum = groupStandardToGroupMapEntry.getKey();
                    if(groupStandardIdMap.get(entityId + "_" + groupStandardNum) == null){
                        // Looks up the standard id by number; if several rows match, the last id
                        // is kept.
                        DataSet groupStandardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityId + "groupstandard","id",
                                new QFilter[] {new QFilter("number","=", groupStandardNum)}, null);
                        for (Row row : groupStandardDataSet) {
                            groupStandardIdMap.put(entityId + "_" + groupStandardNum, row.getLong("id"));
                        }
                        groupStandardDataSet.close();
                    }

                    // Queried again when this org or assist asks for groups the cached ids lack.
                    if(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum)==null || !groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).keySet().containsAll(groupStandardToGroupMapEntry.getValue().keySet())){
                        Long groupStandardId = groupStandardIdMap.get(entityId + "_" + groupStandardNum);
                        QFilter groupStandardQF = new QFilter("standard", "in", groupStandardId);
                        QFilter groupNumsQF = new QFilter("number", "in", groupStandardToGroupMapEntry.getValue().keySet());
                        DataSet groupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityId + "group","id,number",
                                new QFilter[] {groupStandardQF, groupNumsQF}, null);
                        Map<String, Long> groupIdMap = new HashMap<>();
                        for (Row row : groupDataSet) {
                            groupIdMap.put(row.getString("number"), row.getLong("id"));
                        }
                        groupDataSet.close();
                        groupStandardToGroupIdMap.put(entityId + "_" + groupStandardNum, groupIdMap);
                    }

                    //获取该分组标准下对应的分组包含的核算维度成员
                    Set<Long> groupIdSet=new HashSet<>(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).values());
                    // Drops the entity id's prefix up to its underscore, e.g. "bos_user" gives
                    // "user.number", read from "bos_usergroupdetail".
                    String selectProperties = entityId.substring(entityId.indexOf('_') + 1) + ".number,group.id";
                    //此处是分组信息，去分组详情获取维度内容
                    DynamicObject[] assistMembers = BusinessDataServiceHelper.load(entityId + "groupdetail",selectProperties, new QFilter[] {new QFilter("group.id", "in", groupIdSet)});
                    for(DynamicObject assistMember: assistMembers)
                    {
                        long groupId = assistMember.getLong("group.id");
                        String assistMemberNum = assistMember.getString(entityId.substring(entityId.indexOf('_') + 1) + ".number");
                        HashSet<Long> valIds = new HashSet<>(8);
                        valIds.add(0L);
                        // Each member number gets its own placeholder set holding 0 in the org's
                        // member map, so getOrgAssistNumDtMap resolves it to ids like a listed
                        // member.
                        orgAssistMap.get(orgNum).get(assistNum).put(assistMemberNum, valIds);

                        //建立分组id与核算维度成员号码的映射关系
                        Set<String> assistMemberNumSet = groupToAssistMemberNumMap.computeIfAbsent(groupId, k -> new HashSet<>());
                        assistMemberNumSet.add(assistMemberNum);
                    }

                    // Fills the member set of each requested group in place. A group number
                    // without an id or without members keeps an empty set, which
                    // getFormulaListFilters reports as an error.
                    for(Map.Entry<String, Set<String>> groupNumMapEntry: groupStandardToGroupMapEntry.getValue().entrySet()){
                        String groupNum = groupNumMapEntry.getKey();
                        Long groupId = groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).get(groupNum);
                        groupNumMapEntry.getValue().addAll(groupToAssistMemberNumMap.get(groupId) == null ? new HashSet<>() : groupToAssistMemberNumMap.get(groupId));

                    }

                }
            }
        }

    }

    /**
     * Writes each key with its formula ids as "key:{id1,id2};" in one log line.
     */
    private void printKeyToFormulaLog(Map<String, Set<FormulaInfo>> keyFormulaInfosMap) {
        StringBuilder logSb = new StringBuilder();
        logSb.append("keyFormulaInfosMap = ");
        for (Map.Entry<String, Set<FormulaInfo>> keyFormulaInfosEntry : keyFormulaInfosMap.entrySet()) {
            logSb.append(keyFormulaInfosEntry.getKey()).append(":{");
            for (FormulaInfo formulaInfo : keyFormulaInfosEntry.getValue()) {
                logSb.append(formulaInfo.getFormulaId()).append(",");
            }
            // Removes the trailing comma after the last formula id of a key before closing its
            // brace.
            logSb.delete(logSb.length() - 1, logSb.length()).append("};");
        }
        log.info(logSb.toString());
    }
}
