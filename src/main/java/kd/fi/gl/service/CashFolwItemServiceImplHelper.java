/*
 * Turns a JSON request of acctcf formulas into serialized parameters that open the cash flow
 * report gl_rpt_cashflow, filtered to each formula's org, book, period and assist values.
 * getLinkParam parses every formula, groups the valid ones by org@booktype@year@period, and
 * gathers per-org cash item numbers, assist value numbers and group codes into nested maps. The
 * private helpers then fill those maps in bulk with ids, and they must run in the order
 * getLinkParam calls them, since later lookups read what earlier ones wrote. For each group it
 * resolves the period, logs the cash flow rows joined with assist data, checks each formula's ids
 * with getFormulaListFilters, and builds one report parameter per passing formula. The JSON result
 * holds pageParam, the parameter list, and error, which maps rebuilt formula text to a message;
 * messages keyed by formula id go only to the log.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.bcmbussiness.FormulaInfo;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * Its fields are written while getLinkParam runs, and numberGroupDetailMap is read back by a later
 * step of the same call.
 */
public class CashFolwItemServiceImplHelper {

    private static final Log log = LogFactory.getLog(CashFolwItemServiceImplHelper.class);

    /**
     * These column names are used both in the cash flow select list and in the filter strings
     * built by getFormulaListFilters; assgrp is also the left side of every assist join.
     */
    private static final String cfitem = "cfitem";//现金流量项目字段
    private static final String assgrp = "assgrp";//核算维度组字段
    public static final String amount = "amount";//原币总金额
    public static final String yearAmount = "yearamount";//原币年初金额

    /**
     * Maps an assist type number to its assistanttype id. getAssistNumMap fills it only for types
     * whose valuetype is "2", and getOrgAssistNumDtMap then limits value lookups for those types
     * to that group. Nothing in the class removes entries, so they persist across calls on the
     * same instance.
     */
    private Map<String,Long> numberGroupDetailMap = new HashMap<>();

    /**
     * These are the only two calculation types accepted at index 3 of a formula list; any other
     * value rejects the formula.
     */
    private final static String LJ = "LJ";
    private final static String FS = "FS";

    //组织number组织id
    Map<String,Long> orgNumIdMap = new HashMap<>(8);
    //维度number、核算维度类型、核算维度值来源
    Map<String,String[]> assistNumMap = new HashMap<>(8);
    //按组织分维度字段数据集
    Map<String,Map<String,DataSet>> orgAssistNumDtMap = new HashMap<>(8);
    //币别number币别id
    Map<String,Long> currencyNumToIdMap = new HashMap<>(8);

    /**
     * Collects the currency number at index 6 of every formula that passes the calculation type
     * check.
     */
    Set<String> currencySet = new HashSet<>(8);

    /**
     * Collects the org number of every formula that has one, including formulas rejected later for
     * their calculation type or period.
     */
    Set<String> orgNumSet = new HashSet<>(8);

    /**
     * 解析acctcf取数公式，生成现金流量报表的联查参数
     * @param formula 取数公式参数（json）
     * @return 联查参数及错误信息（json）
     */
    public String getLinkParam(String formula){

        // The method returns this object serialized with pageParam and error keys. A blank input
        // is the one exception: it returns a bare localized message instead.
        JSONObject resultJson = new JSONObject();//返回结果

        // Messages keyed by formula id. They reach only the log, through printErrorMessageLog, and
        // a later put for the same id replaces an earlier one.
        Map<String,String> errorInfoMap = new HashMap<>();//错误message集合

        long beforeTime = System.currentTimeMillis();
        log.info("start query cashflow："+beforeTime);
        log.info("cashflow param："+formula);

        if(StringUtils.isBlank(formula)) {
            log.info("This formula is empty : " + formula);
            return ResManager.loadKDString("取数参数为空", "CashFolwItemServiceImplHelper_0", "fi-gl-mservice");
        }

        // Ids of formulas rejected while parsing; they are written to the log at the end.
        List<String> errorFormula = new ArrayList<>();//不满足联查条件的公式id集合

        // Messages keyed by the formula text that buildFormula rebuilds; this is the map returned
        // under error.
        Map<String,String> errorMessageMap = new HashMap<>(8);

        List<String> params = new ArrayList<>(8);//报表联查参数集合

        // One global id tags every dataset dump of this call, so the log lines of one request can
        // be matched.
        long onlyFlag = DB.genGlobalLongId();

        // Every space is removed before parsing, including spaces inside org, item or value
        // numbers.
        formula = formula.replace(" ","");//删除空格

        Map<String,Object> acctMap = null;

        try {
            // The JSON must hold commParam, with an org number and integer fy and period, plus
            // param, which maps each formula id to a list of strings. An IOException in this block
            // is logged, and the method still returns the entries gathered so far.
            acctMap = (Map<String, Object>) JSONUtils.cast(formula, Map.class);
            Map<String,Object> comParam =  (Map<String, Object>)acctMap.get("commParam");
            int fy = (Integer)comParam.get("fy");
            String orgNumber = (String) comParam.get("org");
            int period = (Integer)comParam.get("period");

            Map<String,Object>  acctFormulas = (Map)acctMap.get("param");

            Map<String,Map<String,Long>> assistNumValNumMap = new HashMap<>();//核算维度根基础资料编码获取对应的辅助资料类型

            //key = 组织@账簿@年@期间；value = 公式明细的list
            //用此集合以及上面两个map的key集合批量获取存在的对象，便于后续循环公式判断对象是否存在
            Map<String,Set<FormulaInfo>>  keyFormulaInfosMap = new HashMap<>();

            //1、分析取数公式，构建组织 --> 现金流量属性项目number集合的查询基础
            Map<String,Map<String,Set<Long>>> orgCashNumIdsMap = new HashMap<>();
            //2、分析取数公式，构建组织 --> 核算维度 --> 资料编码集合 的查询基础
            Map<String,Map<String,Map<String,Set<Long>>>> orgAssistMap = new HashMap<>();
            //3、分析取数公式，构建组织 --> 核算维度 --> 分类标准 --> 分类编码
            Map<String,Map<String,Map<String,Map<String,Set<String>>>>> orgAssistGroupMap = new HashMap<>();

            // The main book supplies the book type for any formula whose index 1 is blank. Without
            // one, the whole request fails with a KDBizException, which this method does not
            // catch.
            AccountBookInfo defbook = getMainBook(orgNumber);//获取组织的主账簿
            if(defbook == null){
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型", "CashFolwItemServiceImplHelper_1", "fi-gl-mservice"));
            }

            // Each formula list is read by position: 0 org, 1 book type, 2 item and assist string,
            // 3 calculation type, 4 year, 5 period, 6 currency. A blank org falls back to the
            // request org.
            for(Map.Entry<String,Object>  formulaEntry:acctFormulas.entrySet()){
                StringBuilder keySb = new StringBuilder();
                String formulaId =  formulaEntry.getKey();
                List<String> formulaList = (List<String>)formulaEntry.getValue();
                //无组织则无法联查
                String orgNum = StringUtils.isBlank(formulaList.get(0)) ? orgNumber : formulaList.get(0);
                // Reached only when both the formula org and the request org are blank.
                if(StringUtils.isBlank(orgNum)){
                    errorFormula.add(formulaId);
                    log.info("this formula org is empty : "+formulaId);
                    continue;
                }

                orgNumSet.add(orgNum);

                //校验账簿类型
                String bookTypeNum;
                if(StringUtils.isBlank(formulaList.get(1))){
                    bookTypeNum = defbook.getBookTypeNum();
                }else{
                    bookTypeNum = formulaList.get(1);
                    log.info("This bookTypeNum book is: " + bookTypeNum);
                }

                String acctStr = formulaList.get(2);
                String calType = formulaList.get(3);

                // A rejected formula gets only an errorInfoMap entry, so it shows in the log but
                // not in the returned error map.
                if(StringUtils.isEmpty(calType) || !(LJ.equals(calType) || FS.equals(calType))){
                    errorInfoMap.put(formulaId, ResManager.loadKDString("公式取数类型设置错误，只能是'LJ'或者'FS'", "CashFolwItemServiceImplHelper_3", "fi-gl-mservice"));
                    errorFormula.add(formulaId);//错误的计算方式
                    continue;
                }

                String currencyNum = formulaList.get(6);

                currencySet.add(currencyNum);

                //计算年度和期间
                int yearNum = 0;
                int periodNum = 0;

                // A non-empty scopePeriod marks a request spanning several periods. In that case a
                // formula with a blank or "0" period is rejected with a message in the returned
                // error map, while formulas with an explicit period still pass.
                List<Integer> scopePeriod = (List<Integer>) comParam.get("scopePeriod");
                //跨期取数暂不支持
                if (StringUtils.isBlank(formulaList.get(5)) || "0".equals(formulaList.get(5))) {
                    if(scopePeriod != null && !scopePeriod.isEmpty()) {
                        errorMessageMap.put(buildFormula(formulaList),ResManager.loadKDString("acctcf季度取数暂不支持联查","CashFolwItemServiceImplHelper_2","fi-gl-mservice"));
                        errorFormula.add(formulaId);//跨期取数
                        continue;
                    }
                }

                // Relative values resolve against the request. With fy 2024 and period 3, a period
                // field of "-4" gives periodNum -1, and dealYear then gives 2023 because -1 lies
                // in (-12, 0]. getPeriodId later turns -1 into period 11 of a 12-period 2023.
                periodNum = dealPeriod(formulaList.get(5), period);
                yearNum = dealYear(formulaList.get(4), fy, periodNum);

                // Formulas that share org, book type, year and period share one key, so the period
                // lookup and the cash flow query run once per key rather than once per formula.
                keySb.append(orgNum).append("@");
                keySb.append(bookTypeNum).append("@");
                keySb.append(yearNum).append("@").append(periodNum);

                // This check runs before the formula is stored, so a formula reaching 12 or more
                // periods back is dropped. dealYear steps back only one year, and only for
                // periodNum between -11 and 0.
                if (periodNum <= -12) {
                    errorInfoMap.put(formulaId, ResManager.loadKDString("期间负数不能小于等于-12", "CashFolwItemServiceImplHelper_4", "fi-gl-mservice"));
                    errorFormula.add(formulaId);
                    continue;
                }

                String key = keySb.toString();

                // FormulaInfo is built from the raw list. Its getters for the cash item number,
                // assist values and group values are read later by getFormulaListFilters.
                FormulaInfo info = new FormulaInfo(formulaList,key,formulaId);
                Set<FormulaInfo> infos = keyFormulaInfosMap.computeIfAbsent(key,e->new HashSet<>());
                infos.add(info);

                //合规范围内的公式转换成对象后，进行另外的处理
                //分析取数公式，构建现金流量项目、核算维度的查询基础
                String[] acctStrs = acctStr.split("\\|");
                // The per-org maps are created here, so every grouped formula's org has an entry
                // in orgAssistMap and orgAssistGroupMap; getCashJoinAssistSet and
                // getFormulaListFilters rely on that.
                Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.computeIfAbsent(orgNum, e -> new HashMap<>());
                // valNumIdMap and groupIdMap point at the last assist seen in this formula. They
                // stay null until a non-empty assist number appears, so any value entry before it
                // is ignored.
                Map<String, Set<Long>> valNumIdMap = null;
                Map<String, Map<String, Map<String, Set<String>>>> groupNumAndGroupIdMap = orgAssistGroupMap.computeIfAbsent(orgNum, e -> new HashMap<>());
                Map<String, Map<String, Set<String>>> groupIdMap = null;
                for (int i = 0; i < acctStrs.length; i++) {

                    //第一位是现金流量项目编码
                    if (i == 0) {
                        String itemNum = acctStrs[0];
                        // The org entry is created even when the item number is empty, so
                        // getOrgNumIdMap still looks this org up.
                        Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent(orgNum, e -> new HashMap<>());
                        if (StringUtils.isEmpty(itemNum)) {
                            continue;
                        }
                        // Starts an empty id set that setOrgCashNumIdsMapId fills. A number with
                        // no match keeps the empty set, and getFormulaListFilters then rejects the
                        // formula.
                        cashNumIdsMap.computeIfAbsent(itemNum, e -> new HashSet<>());
                    } else if (i % 2 != 0) {

                        if (StringUtils.isEmpty(acctStrs[i])) {
                            continue;
                        }

                        // Only the keys of assistNumValNumMap are used: they are the assist
                        // numbers that getAssistNumMap looks up.
                        assistNumValNumMap.put(acctStrs[i], new HashMap<>());

                        //核算维度
                        valNumIdMap = assistNumAndValNumIdMap.computeIfAbsent(acctStrs[i], e -> new HashMap<>());//根据维度number获取对象
                        groupIdMap = groupNumAndGroupIdMap.computeIfAbsent(acctStrs[i], e -> new HashMap<>());

                    } else {

                        if (StringUtils.isEmpty(acctStrs[i])) {
                            continue;
                        }

                        //核算维度值或分类编码
                        String[] valueStrings = acctStrs[i].split("#");
                        switch (valueStrings.length) {
                            case 1://核算维度值number
                                String[] valueNums = valueStrings[0].split(",");
                                if (valNumIdMap != null) {
                                    // Every value number in this entry shares this one placeholder
                                    // set. getOrgAssistNumDtMap replaces it through putAll for
                                    // each number it finds, and a number never found keeps the set
                                    // holding 0.
                                    HashSet<Long> valIds = new HashSet<>(8);
                                    valIds.add(0L);
                                    //设置一个初始值为0（无效数值），便于后续判断是否属于分类编码（也可能是核算维度为空，取数公式中没有核算维度的项目）
                                    for (String valueNum : valueNums) {
                                        valNumIdMap.put(valueNum, valIds);
                                    }
                                }
                                break;
                            case 2://核算维度类型下的按分类编码下钻的number
                                String groupStandard = valueStrings[0];
                                String groupString = valueStrings[1];
                                if (groupIdMap != null) {
                                    Map<String, Set<String>> groupMap = groupIdMap.computeIfAbsent(groupStandard, e -> new HashMap<>());
                                    String[] groups = groupString.split(",");
                                    for (String group : groups) {
                                        // Each group code starts with an empty member set, which
                                        // setOrgAssistMapByGroup fills with member numbers;
                                        // getFormulaListFilters treats a set that is still empty
                                        // as a group without members.
                                        groupMap.put(group, new HashSet<>());
                                    }
                                }
                        }
                    }
                }
            }

            //取得后续需要进行批量判空或者进行基础资料替换逻辑的集合后，分别通过集合整理数据，并进行基础信息的id替换

            orgNumIdMap = getOrgNumIdMap(orgCashNumIdsMap);//组织number == id

            // Every org the grouped formulas name was looked up, with or without a cash item
            // number. If none is found, the response has an empty pageParam and the errors
            // collected so far.
            if(orgNumIdMap.isEmpty()){
                log.info("this formula org not find");
                resultJson.put("pageParam",params);
                resultJson.put("error",errorMessageMap);
                return resultJson.toJSONString();
            }

            //核算维度根据编码获取详细信息（维度字段、核算维度值来源）
            Map<String,String[]> assistNumMap = getAssistNumMap(assistNumValNumMap);
            //项目批量查询完成后，通过级次判断，确定上查的最大级次以及对应的基础数据id，便于后期进行单级次的基础资料的数据掌握
            Map<String,Integer> itemLevelMap = new HashMap<>(8);

            // Fills item ids and the deepest item level per org. Only orgs found by getOrgNumIdMap
            // are filled, so the items of an unknown org keep empty sets.
            setOrgCashNumIdsMapId(orgNumIdMap,orgCashNumIdsMap,itemLevelMap);//设置获取map后，补充为对应的基础资料id

            // This must run before getOrgAssistNumDtMap. It adds group member numbers as
            // placeholder values to orgAssistMap, and that later step turns every value number
            // into ids and builds the assist datasets from them.
            setOrgAssistMapByGroup(orgAssistGroupMap,orgAssistMap,assistNumMap);//设置分类编码下钻的核算维度

            //按组织集合批量获取核算维度对应的数据集
            Map<String,Map<String,DataSet>> orgAssistNumDtMap = getOrgAssistNumDtMap(orgAssistMap,orgNumIdMap,assistNumMap);

            //查询字段
            CashFlowQueryExecutor cashFlowQueryExecutor = CashFlowQueryExecutor.getInstance();
            // Builds the select list cfitem, assgrp, yearamount, amount once, for all keys.
            StringBuilder selectedFields = new StringBuilder();
            selectedFields.append(cfitem).append(',').append(assgrp).append(',').append(yearAmount).append(',').append(amount);

            for(Map.Entry<String,Set<FormulaInfo>> entry:keyFormulaInfosMap.entrySet()){
                //key = 组织@账簿@年@期间
                String key = entry.getKey();
                String[] keysplits = key.split("@");
                String orgNum = keysplits[0];
                String booktypeNum = keysplits[1];

                // The book is rebuilt from the org and book type numbers of the key. Its period
                // type, start period, account table and base currency feed the checks and the
                // report filter below.
                AccountBookInfo book =  new AccountBookInfo(orgNum, booktypeNum);

                Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.get(orgNum);

                // A periodId of 0 means the year and period were not found for the book's period
                // type.
                long periodId = getPeriodId(Integer.parseInt(keysplits[2]), Integer.parseInt(keysplits[3]), book.getPeriodTypeId());

                if(periodId == 0L){
                    // Every formula under the key gets this message in the returned error map,
                    // keyed by its rebuilt text.
                    entry.getValue().forEach(formulaInfo->errorMessageMap.put(buildFormula(formulaInfo.getFormulaStr()),ResManager.loadKDString("查询的期间不存在。", "CashFolwItemServiceImplHelper_14", "fi-gl-mservice")));
                    continue;
                }

                if (periodId < book.getStartPeriodId()) {
                    // Rejects a resolved period earlier than the book's start period, for example
                    // a relative period that reaches back before the book began.
                    entry.getValue().forEach(formulaInfo->errorMessageMap.put(buildFormula(formulaInfo.getFormulaStr()),ResManager.loadKDString("查询的期间不能小于启用期间。", "CashFolwItemServiceImplHelper_15", "fi-gl-mservice")));
                    continue;
                }

                //查询现金流量数据并关联核算维度
                DataSet cashSet = getCashJoinAssistSet(cashFlowQueryExecutor,selectedFields.toString(),book,periodId,orgCashNumIdsMap,orgAssistNumDtMap,orgAssistMap,orgNum);

                // The dump iterates and closes the dataset it receives, so it gets a copy and the
                // original is closed right after. The joined rows are only logged; none of them
                // feed the report parameters.
                dumpDataSet(onlyFlag,cashSet.copy(),key);
                cashSet.close();

                // Each formula under the key yields at most one report parameter, in the set's
                // iteration order.
                for(FormulaInfo info:entry.getValue()){

                    String calType = info.getCalType();

                    // Repeats the calculation type check made during parsing.
                    if(!(LJ.equals(calType) || FS.equals(calType))){
                        continue;
                    }

                    // Only the error flag of the tuple is read. A true flag means a cash item,
                    // assist type or assist value was not resolved, and its message is already in
                    // errorInfoMap.
                    Tuple2<Boolean,List<String>> tuple = getFormulaListFilters(info,orgCashNumIdsMap.get(orgNum),
                            assistNumMap,assistNumAndValNumIdMap,errorInfoMap,orgAssistGroupMap.get(orgNum));

                    if(tuple.t1){//报错
                        continue;
                    }

                    // Takes the first view id the set returns, or 0 when the org has none.
                    Set<Long> mainViewIds= AccSysUtil.getViewByOrg(orgNumIdMap.get(orgNum));

                    Long defaultViewId = 0L;//默认组织视图
                    if (mainViewIds.size() > 0) {
                        defaultViewId = mainViewIds.iterator().next();
                    }

                    //帐户级次
                    QFilter accLevelFilter = new QFilter("accounttable_id" , "=", book.getAccountTableId());

                    // Rows are sorted by level descending, so the first row holds the deepest
                    // account level of the book's account table; an empty result gives level 1.
                    DynamicObjectCollection levelCollection = QueryServiceHelper.query("bd_accountview", "level",new QFilter[] {accLevelFilter}, "level desc");

                    int accLevel =  levelCollection.isEmpty() ? 1 : levelCollection.get(0).getInt("level");

                    log.info("query account level size : " + levelCollection.size());

                    ReportShowParameter formShowParameter = new ReportShowParameter();

                    //单个公式的取数参数集，**此处参数在涉及到多组织维度值从excel获取时，需要按单个公式查询**
                    FilterInfo filter = new FilterInfo();

                    //维度
                    if (!info.getAssistNumValsMap().isEmpty()){
                        List<FilterItemInfo> filterItems = new ArrayList<>(8);
                        // showassist is set only when the formula names assist values.
                        filter.addFilterItem("showassist", true);
                        //按核算维度值id添加维度过滤
                        for(Map.Entry<String,Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()){
                            String assistNum = assistEntry.getKey();
                            Set<String> valueNumSet = assistEntry.getValue();
                            String[] assistFlexAndType = assistNumMap.get(assistNum);
                            //核算维度类型
                            String flexFiled = assistFlexAndType[0];

                            for(String valueNum : valueNumSet){
                                // This is never null here: a value number without an entry would
                                // have set the error flag and skipped the formula. A number that
                                // was never found passes with the placeholder set holding 0.
                                Set<Long> assistVal = assistNumAndValNumIdMap.get(assistNum).get(valueNum);
                                // Adds one in-filter per value number, carrying every id that
                                // number resolved to.
                                filterItems.add(new FilterItemInfo(flexFiled, assistVal, "in"));
                            }

                        }

                        filter.setFlexFilterItems(filterItems);

                    }

                    //取数期间
                    QFilter periodFilter = new QFilter("id" , "=", book.getStartPeriodId());

                    // The dates come from the book's start period, while startperiod and endperiod
                    // below both carry the resolved periodId.
                    DynamicObjectCollection periodCollecttion = QueryServiceHelper.query("bd_period", "begindate,enddate",new QFilter[] {periodFilter});

                    Date begindate = periodCollecttion.get(0).getDate("begindate");
                    Date enddate = periodCollecttion.get(0).getDate("enddate");

                    filter.addFilterItem("datebegin", begindate);
                    filter.addFilterItem("dateend", enddate);

                    //查询组织

                    filter.addFilterItem("org", orgNumIdMap.get(orgNum));
                    filter.addFilterItem("booktype", book.getBookTypeId());
                    filter.addFilterItem("periodtype", book.getPeriodTypeId());
                    filter.addFilterItem("startperiod", periodId);
                    filter.addFilterItem("endperiod", periodId);
                    // itemlevel is the deepest cash item level among this org's matched items, as
                    // found by setOrgCashNumIdsMapId.
                    filter.addFilterItem("itemlevel", itemLevelMap.get(orgNum));
                    filter.addFilterItem("accounttable", book.getAccountTableId());
                    filter.addFilterItem("orgview", defaultViewId);
                    filter.addFilterItem("accountlevel", accLevel);
                    // The currency filter is set to the book's base currency rather than to the
                    // formula's currency at index 6.
                    filter.addFilterItem("currency", book.getBaseCurrencyId());

                    // 组织效力时间暂时不管，不影响查询条件

                    ReportQueryParam queryParam = new ReportQueryParam();
                    queryParam.setFilter(filter);

                    OpenStyle openStyle = new OpenStyle();
                    openStyle.setShowType(ShowType.MainNewTabPage);

                    formShowParameter.setOpenStyle(openStyle);
                    formShowParameter.setFormId("gl_rpt_cashflow");
                    formShowParameter.setQueryParam(queryParam);
                    // Each parameter is the report show parameter serialized to JSON; it opens
                    // gl_rpt_cashflow in a new main tab.
                    params.add(ReportShowParameter.toJsonString(formShowParameter));

                }

            }
            // The assist datasets are closed only after every key is done, because
            // getCashJoinAssistSet joins the same datasets for each key of an org.
            orgAssistNumDtMap.values().forEach(assistNumDtMap -> assistNumDtMap.values().forEach(DataSet::close));

        } catch (IOException e) {
            log.error("get cashflow report exception: "+e.getMessage(),e);
        }

        //此处params长度为0也需要明确返回
        resultJson.put("pageParam",params);
        resultJson.put("error",errorMessageMap);

        log.info("this query result pageParam size : " + params.size()+"thses formulas don't meet query criteria : "+ JSON.toJSON(errorFormula));
        printErrorMessageLog(errorInfoMap);
        return resultJson.toJSONString();
    }

    /**
     * 获取当前取数公式的过滤条件Filter，用于后续从数据集中获取余额
     * @param info
     * @param cashNumIdsMap 现金流量项目key = number - id的map
     * @param assistNumMap key = number - String[]{维度字段，核算维度值来源}
     * @param assistNumAndValNumIdMap 核算维度number - 值numberid
     * @return tuple t1 => 是否出现错误，若此处有错误，则此项目的取数公式直接不执行，t2=>过滤条件集合
     */
    private Tuple2<Boolean,List<String>> getFormulaListFilters(FormulaInfo info, Map<String, Set<Long>> cashNumIdsMap, Map<String, String[]> assistNumMap,Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap,
                                                           Map<String,String> errorInfoMap,Map<String,Map<String,Map<String,Set<String>>>> assistGroupMap){

        // Filters are SQL-like strings: first the cash item filter, then one per assist. For
        // example, ids 5 and 7 with assist ids 101 and 102 give [cfitem in (5,7), <field> in (101,
        // 102)].
        List<String> filters = new ArrayList<>();
        StringBuilder filtersb = new StringBuilder();

        boolean continueFlag = false;//此标记为true时，跳过本次循环的公式执行

        //项目过滤
        Set<Long> curCashItemIds = cashNumIdsMap.get(info.getCashItemNum());
        //现金流量属性不存在，则直接报错
        if(curCashItemIds == null || curCashItemIds.isEmpty()){
            // An item number that matched nothing keeps the empty set left by
            // setOrgCashNumIdsMapId, so it fails here as well.
            continueFlag = true;
            errorInfoMap.put(info.getFormulaId(),ResManager.loadKDString("公式的现金流量项目设置错误", "CashFolwItemServiceImplHelper_5", "fi-gl-mservice"));
        }else {
            filtersb.append(cfitem).append(" in (");
            int i = 0;
            for (Long itemid : curCashItemIds) {
                if (i++ != 0) {
                    filtersb.append(',');
                }
                filtersb.append(itemid);
            }
            filtersb.append(")");
        }
        // The filter is added even on error, as an empty string, so the item filter always sits at
        // index 0.
        filters.add(filtersb.toString());

        //仅当分类不存在成员时进行核算维度的是否为空判断
        Set<String> groupEmptyMemberToAssistSet = new HashSet<>();
        for(Map.Entry<String, Map<String, Set<String>>> groupValsMapEntry : info.getGroupValsMap().entrySet()){
            String assistNum = groupValsMapEntry.getKey();
            Map<String, Set<String>> groupStandardToGroupMap = groupValsMapEntry.getValue();
            for(Map.Entry<String, Set<String>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
                String groupStandardNum = groupStandardToGroupMapEntry.getKey();
                Set<String> groupNums = groupStandardToGroupMapEntry.getValue();
                for (String groupNum : groupNums) {
                    // assistGroupMap comes from setOrgAssistMapByGroup, which filled each
                    // requested group's set with its member numbers or left it empty.
                    Set<String> assistMemberNumSet = assistGroupMap.get(assistNum).get(groupStandardNum).get(groupNum);
                    // A group with no members does not set the error flag. It marks the assist, so
                    // a 0 id is added to that assist's filter below, and it records a message.
                    if(assistMemberNumSet.isEmpty()){
                        groupEmptyMemberToAssistSet.add(assistNum);
                        errorInfoMap.put(info.getFormulaId(), String.format("%1$s%2$s%3$s", ResManager.loadKDString("公式的","CashflowServiceImpl_3","fi-gl-mservice"), groupNum,ResManager.loadKDString("分类，不存在核算维度成员","CashflowServiceImpl_6","fi-gl-mservice")));
                        continue;
                    }else{
                        // Merges the group's member numbers into the formula's own assist value
                        // set. This changes the FormulaInfo, so the report filters that
                        // getLinkParam builds afterwards also cover these members.
                        info.getAssistNumValsMap().get(assistNum).addAll(assistMemberNumSet);
                    }
                }
            }
        }

        //维度
        for(Map.Entry<String,Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()){
            String assistNum = assistEntry.getKey();

            //先判断有几位维度，将各个维度过滤用括号括起来，然后再通过in集合
            String[] assistInfo = assistNumMap.get(assistNum);//维度信息（维度字段，值来源）
            // An assist number that bd_asstacttype did not return has no entry in assistNumMap.
            if(assistInfo == null){
                continueFlag = true;
                errorInfoMap.put(info.getFormulaId(), String.format("%1$s%2$s%3$s", ResManager.loadKDString("公式的","CashFolwItemServiceImplHelper_6","fi-gl-mservice"), assistNum,ResManager.loadKDString("不存在","CashFolwItemServiceImplHelper_7","fi-gl-mservice")));
                continue;
            }

            Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMap.get(assistNum);

            Set<String> valNums = assistEntry.getValue();

            int i = 0;

            StringBuilder filterStr = new StringBuilder();

            for(String valNum : valNums){

                Set<Long> valId = valNumIdMap.get(valNum);

                if(valId == null){
                    continueFlag = true;//核算维度值id不存在，跳过本公式
                    errorInfoMap.put(info.getFormulaId(), String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("公式的","CashFolwItemServiceImplHelper_8","fi-gl-mservice"), assistNum,ResManager.loadKDString("的","CashFolwItemServiceImplHelper_9","fi-gl-mservice"),valNum,ResManager.loadKDString("不存在","CashFolwItemServiceImplHelper_10","fi-gl-mservice")));
                    continue;
                }

                if(i++ != 0){
                    filterStr.append(',');
                }

                // The brackets of the id set's string form are stripped, so a set of 101 and 102
                // becomes "101, 102", in the set's iteration order.
                filterStr.append(valId.toString().substring(1, valId.toString().length()-1));

            }

            //当前核算维度上的分类编码存在组织内或其下的核算维度成员不存在的情况，这种情况下，此维度下导入id按【0】。（0指无效核算维度值，不存在的核算维度也标为0，等查询结果返回上来后，剔除0的情况后再把结果进行替换）
            if(groupEmptyMemberToAssistSet.contains(assistNum)){
                if(i++ != 0){
                    filterStr.append(',');
                }
                filterStr.append(0);
            }

            //无维度值时，取维度不为0的数据
            if(filterStr.length() != 0){
                filters.add(assistInfo[0]+" in ("+filterStr+")");
            }else{
                filters.add(assistInfo[0]+" <> 0");
            }
        }

        return new Tuple2<>(continueFlag,filters);
    }

    /**
     * Writes one log line with the request id, key, column count, field aliases and every row,
     * printing nulls as "null". It iterates ds fully and closes it, so pass a copy when the
     * dataset is still needed.
     */
    private void dumpDataSet(long onlyFlag,DataSet ds,String key){

        int cols = ds.getRowMeta().getFieldCount();

        StringBuilder cashFlowLog = new StringBuilder();
        cashFlowLog.append(ResManager.loadKDString("唯一标识：","CashFolwItemServiceImplHelper_11","fi-gl-mservice")).append(onlyFlag);
        cashFlowLog.append(ResManager.loadKDString(" acctcf现金流量数据：key值","CashFolwItemServiceImplHelper_12","fi-gl-mservice")).append(key);
        cashFlowLog.append(';').append(cols).append(ResManager.loadKDString("列;","CashFolwItemServiceImplHelper_13","fi-gl-mservice"));

        //字段名称
        for (int i = 0; i < cols; i++) {
            cashFlowLog.append(ds.getRowMeta().getFieldAlias(i));
            cashFlowLog.append(",");
        }
        // Drops the comma after the last alias and ends the header with ";".
        cashFlowLog.deleteCharAt(cashFlowLog.length() - 1).append(";");

        //字段值
        for (Row row : ds) {
            for (int i = 0; i < cols; i++) {
                Object value = row.get(i);
                if (value == null){
                    cashFlowLog.append("null");
                }else{
                    cashFlowLog.append(value);
                }
                cashFlowLog.append(',');
            }
            // Rows are separated by the two characters "/" and "t", not by a tab.
            cashFlowLog.deleteCharAt(cashFlowLog.length() - 1).append("/t");
        }
        ds.close();

        log.info(cashFlowLog.toString());

    }

    /**
     * 查询现金流量数据，并左关联各核算维度的数据集
     */
    private DataSet getCashJoinAssistSet(CashFlowQueryExecutor cashFlowQueryExecutor, String select, AccountBookInfo book, long periodId, Map<String,Map<String,Set<Long>>> orgCashNumIdsMap,
                                         Map<String,Map<String,DataSet>> orgAssistNumDtMap, Map<String,Map<String,Map<String,Set<Long>>>> orgAssistMap,String orgNum){

        // Joins the ids of every cash item that any formula of this org named, so one query per
        // key serves all of that org's formulas.
        Map<String,Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(orgNum);
        Set<Long> itemIds = new HashSet<>();
        for(Map.Entry<String,Set<Long>> cashNumIdsMapentry : cashNumIdsMap.entrySet()){
            itemIds.addAll(cashNumIdsMapentry.getValue());
        }

        //当期取数，年度也取当期
        DataSet cashSet = cashFlowQueryExecutor.getCashFlow(this.getClass().getName(), select, new long[]{book.getOrgId()}, book.getBookTypeId(),
                periodId, periodId, new QFilter(cfitem,"in",itemIds).toArray());//此处为粗筛

        //核算维度字段，按维度逐个左关联
        Map<String,DataSet> assistNumDtMap = orgAssistNumDtMap.get(orgNum);

        for(Map.Entry<String,DataSet> dtEntry : assistNumDtMap.entrySet()){
            DataSet dt=dtEntry.getValue();
            // Each assist dataset selects hg and then assval aliased to the flex field name.
            // Dropping the first field keeps hg out of the joined columns, leaving only the flex
            // field to add.
            List<String> dtFields=GLServiceUtils.getFieldsByDs(dt);
            //删掉核算组合字段
            dtFields.remove(0);
            // Left joins keep cash rows that have no assist match, and each join adds that
            // assist's flex field column to the cash fields.
            cashSet=cashSet.leftJoin(dt).on("assgrp","hg")
                    .select(GLServiceUtils.getFieldsByDs(cashSet).toArray(new String[0]),dtFields.toArray(new String[0]))
                    .finish();
        }

        return cashSet;

    }

    //根据年度和期间号获取期间id
    private Long getPeriodId(int year, int periodNum, long periodTypeId) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", year);
        filters.add(fperiodTypeId);
        filters.add(ffy);

        // For zero or less, all non-adjustment periods of the year are read, so the count back
        // below starts from the last regular period.
        if(periodNum <= 0){
            QFilter fnotAdjustPeriod  = new QFilter("isadjustperiod","=",'0');
            filters.add(fnotAdjustPeriod);
        }else if (periodNum > 0) {
            QFilter fperiod = new QFilter("periodnumber", "=", periodNum);
            filters.add(fperiod);
        }

        //参数未校验是否包含年初调整期
        DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_period","periodyear, periodnumber, id",
                filters.toArray(new QFilter[0]), null);
        Map<String,Long> periodIdsMap = new HashMap<>(8);
        //year - maxperiod
        Map<Integer,Integer> yearMaxPeriodMap = new HashMap<>(8);
        for (Row row : periodSet) {
            int periodYear = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            // The keys use the requested year, which equals periodyear because of the filter.
            periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));

            // 期数应该连续 存一个指定年度下的最大期间数,获取该年度的倒数期间时用
            int maxTepPeriod = yearMaxPeriodMap.computeIfAbsent(periodYear,x->1);
            if(periodNumber > maxTepPeriod){
                yearMaxPeriodMap.put(periodYear,periodNumber);
            }
        }
        periodSet.close();

        // 0 marks "not found"; getLinkParam reports it as a missing period.
        if(periodIdsMap.isEmpty()){
            return 0L;
        }

        int maxPeriod = yearMaxPeriodMap.get(year);

        // Non-positive numbers count back from the year's last regular period. With 12 periods, 0
        // gives 12 and -1 gives 11. This needs all regular periods of the year to be read, which is
        // why periodnumber is only filtered for positive numbers.
        if (periodNum <= 0) {
            periodNum = maxPeriod + periodNum;
        }

        // A result below 1 is possible when the year has fewer regular periods than the count
        // back. It has no key, so 0 is returned.
        return periodIdsMap.get(year + "," + periodNum) == null ? 0L : periodIdsMap.get(year + "," + periodNum);


    }

    /**
     * Joins filter strings with " and ": [a, b] gives "a and b", and an empty list gives an empty
     * string.
     */
    private String getDataSetFilterstr(List<String> filters){
        StringBuilder sb = new StringBuilder();
        for(String filter:filters){
            if (sb.length() != 0) {
                sb.append(" and ");
            }

            sb.append(filter);
        }

        return sb.toString();
    }

    /**
     * 处理期间
     * @param periodStr
     * @param comPeriod
     * @return
     */
    public int dealPeriod(String periodStr, int comPeriod) {
        // Blank means the request period itself, and non-positive values are offsets from it. With
        // comPeriod 5, "0" gives 5, "-2" gives 3, and "-7" gives -2, a period in the previous
        // year.
        periodStr = StringUtils.isBlank(periodStr) ? "0" : periodStr;

        if (periodStr == null) {
            return 0;
        }
        // Non-numeric text throws NumberFormatException, which getLinkParam does not catch.
        int period = Integer.parseInt(periodStr);
        if (period <= 0) {
            period += comPeriod;
        }
        return period;
    }

    /**
     * 处理年度
     * @param yearStr
     * @param comFy
     * @param period
     * @return
     */
    public int dealYear(String yearStr, int comFy, int period) {
        // Values up to 1000 are offsets from comFy: blank or "0" means the request year and "-1"
        // the year before. Larger values are taken as absolute years.
        yearStr = StringUtils.isBlank(yearStr) ? "0" : yearStr;
        int year = Integer.parseInt(yearStr);
        if (year <= 1000) {
            year += comFy;
        }

        // A period in (-12, 0] lies in the previous year, so the year steps back once; fy 2024
        // with period -1 gives 2023. getPeriodId then counts back from that year's last regular
        // period.
        if (period > -12 && period <= 0) {
            year -= 1;
        }

        return year;
    }

    private void setOrgAssistMapByGroup( Map<String,Map<String,Map<String,Map<String,Set<String>>>>> orgAssistGroupMap,
                               Map<String,Map<String,Map<String,Set<Long>>>> orgAssistMap,Map<String, String[]> assistNumMap){
        //先查一遍分类标准，便于后续分类获取具体成员
        Map<String, Long> groupStandardIdMap = new HashMap<>();//groupStandard分类标准、分类标准ID
        //维度+分类标准-->分类编码、分类id
        Map<String,Map<String,Long>> groupStandardToGroupIdMap = new HashMap<>();
        // Group id to member numbers, accumulated across all orgs and assists of this call.
        Map<Long, Set<String>> groupToAssistMemberNumMap = new HashMap<>();//分类id-->成员number的信息

        for(Map.Entry<String,Map<String,Map<String,Map<String,Set<String>>>>> orgAssistGroupMapEntry : orgAssistGroupMap.entrySet()){
            String orgNum=orgAssistGroupMapEntry.getKey();
            Map<String,Map<String,Map<String,Set<String>>>> assistGroupMap = orgAssistGroupMapEntry.getValue();
            for(Map.Entry<String,Map<String,Map<String,Set<String>>>> assistGroupMapEntry:assistGroupMap.entrySet()){
                String assistNum=assistGroupMapEntry.getKey();
                String[] assistNumAndSource=assistNumMap.get(assistNum);
                // An assist number unknown to bd_asstacttype is skipped, and its groups stay
                // empty.
                if(assistNumAndSource == null){
                    continue;
                }
                // Index 1 is the value source entity. The group standard, group and group detail
                // entity names are made by appending suffixes to it.
                String entityId = assistNumAndSource[1];
                Map<String,Map<String,Set<String>>> groupStandardToGroupMap=assistGroupMapEntry.getValue();

                for(Map.Entry<String,Map<String,Set<String>>> groupStandardToGroupMapEntry:groupStandardToGroupMap.entrySet()) {

                    String  groupStandardNum = groupStandardToGroupMapEntry.getKey();

                    if (groupStandardIdMap.get(entityId + "_" + groupStandardNum) == null) {
                        DataSet groupStandardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId + "groupstandard", "id",
                                new QFilter[]{new QFilter("number", "=", groupStandardNum)}, null);
                        for (Row row : groupStandardDataSet) {
                            // If several standards match the number, the last row read wins.
                            groupStandardIdMap.put(entityId + "_" + groupStandardNum, row.getLong("id"));
                        }
                        groupStandardDataSet.close();
                    }

                    // Queried again when this org or assist asks for groups the cached ids lack.
                    if(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum)==null || !groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).keySet().containsAll(groupStandardToGroupMapEntry.getValue().keySet())){
                        Long groupStandardId = groupStandardIdMap.get(entityId + "_" + groupStandardNum);
                        QFilter groupStandardQF = new QFilter("standard", "in", groupStandardId);
                        QFilter groupNumsQF = new QFilter("number", "in", groupStandardToGroupMapEntry.getValue().keySet());
                        DataSet assistDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId + "group", "id,number", new QFilter[]{groupStandardQF, groupNumsQF}, null);
                        Map<String, Long> groupIdMap = new HashMap<>();
                        for (Row row : assistDataSet) {
                            groupIdMap.put(row.getString("number"), row.getLong("id"));
                        }
                        assistDataSet.close();
                        // The fresh lookup replaces the cached map with one holding only this
                        // request's group codes.
                        groupStandardToGroupIdMap.put(entityId + "_" + groupStandardNum,groupIdMap);
                    }

                    // Members are loaded for every group id in the cache entry for this value
                    // source and standard.
                    Set<Long> groupIdSet=new HashSet<>(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).values());
                    // The value source's prefix up to its underscore is dropped, so "bd_abc"
                    // becomes "abc", to name the member field on the group detail entity.
                    String selectProperties =entityId.substring(entityId.indexOf('_') + 1)+".number,group.id";
                    DynamicObject[] assistMembers = BusinessDataServiceHelper.load(entityId+"groupdetail",selectProperties,new QFilter[]{new QFilter("group.id", "in", groupIdSet)});

                    for(DynamicObject assistMember:assistMembers){

                        long groupId = assistMember.getLong("group.id");
                        String assistMemberNum = assistMember.getString(entityId.substring(entityId.indexOf('_') + 1)+".number");
                        HashSet<Long> valIds = new HashSet<>(8);
                        valIds.add(0L);
                        // Each member becomes a value number of the assist with the placeholder
                        // set holding 0, so getOrgAssistNumDtMap resolves it like any value number
                        // written in a formula.
                        orgAssistMap.get(orgNum).get(assistNum).put(assistMemberNum,valIds);

                        Set<String> assistMemberNumSet=groupToAssistMemberNumMap.computeIfAbsent(groupId,e->new HashSet<>());
                        assistMemberNumSet.add(assistMemberNum);
                    }

                    // Fills each requested group code's member set. A code with no group id or no
                    // members gets nothing added and stays empty.
                    for(Map.Entry<String,Set<String>> groupNumMapEntry:groupStandardToGroupMapEntry.getValue().entrySet()){
                        String groupNum = groupNumMapEntry.getKey();
                        Long groupId = groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).get(groupNum);
                        groupNumMapEntry.getValue().addAll(groupToAssistMemberNumMap.get(groupId)==null?new HashSet<>():groupToAssistMemberNumMap.get(groupId));
                    }

                }
            }
        }

    }


    /**
     * 找到组织number组织id的映射关系
     * @param orgCashNumIdsMap
     * @return
     */
    private Map<String,Long> getOrgNumIdMap(Map<String,Map<String,Set<Long>>> orgCashNumIdsMap){
        Map<String,Long> orgNumIdMap = new HashMap<>();
        // Looks up every org key of orgCashNumIdsMap in bos_org by number. Unknown numbers are
        // absent from the result, and a number that occurs twice keeps the last id read.
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number", new QFBuilder("number", "in", orgCashNumIdsMap.keySet()).toArray(), null);
        try {
            for (Row row : dt) {
                String number = row.getString("number");
                long orgId = row.getLong("id");
                orgNumIdMap.put(number, orgId);
            }
        }finally {
            dt.close();
        }

        return orgNumIdMap;
    }

    /**
     * 项目number==>id
     * @param orgNumIdMap
     * @param orgCashNumIdsMap
     */
    private void setOrgCashNumIdsMapId(Map<String,Long> orgNumIdMap,Map<String,Map<String,Set<Long>>> orgCashNumIdsMap,Map<String,Integer> itemLevelMap){
        for(Map.Entry<String,Long> entry:orgNumIdMap.entrySet()){
            String number = entry.getKey();
            long orgId = entry.getValue();
            Map<String,Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(number);

            if(cashNumIdsMap != null){

                // Restricts gl_cashflowitem to the rows the platform's base data filter allows for
                // this org.
                QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
                QFilter[] qfs = new QFilter[]{qids,new QFilter("number", "in", cashNumIdsMap.keySet())};

                // Stores masterid rather than id, and reads rows by level descending.
                DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", "masterid,number,level", qfs, "level desc");

                try {
                    for (Row row : dt) {
                        Set<Long> ids = cashNumIdsMap.get(row.getString("number"));
                        // Several rows with the same number add several master ids to that
                        // number's set.
                        ids.add(row.getLong("masterid"));

                        // Because of the descending order, the first row sets the org's maximum
                        // level and the >= check skips the rest; levels 3, 2, 2 store 3.
                        Integer itemLevel = Integer.valueOf(row.getString("level"));
                        if(itemLevelMap.containsKey(number) ){
                            if(itemLevelMap.get(number) >= itemLevel){
                                continue;
                            }
                        }
                        itemLevelMap.put(number,itemLevel);
                    }
                } finally {
                    dt.close();
                }

            }
        }

    }

    /**
     * 根据核算维度number获取维度字段和核算维度值来源
     * @return
     */
    private Map<String,String[]> getAssistNumMap(Map<String,Map<String,Long>> assistNumValNumMap){
        Map<String,String[]> assistNumMap = new HashMap<>();
        // Reads every assist type named in the formulas, selecting the fields kept below.
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "number,valuetype,assistanttype,valuesource,flexfield", new QFilter("number","in",assistNumValNumMap.keySet()).toArray(), null,-1);

        try {
            for (Row row : dt) {
                String number = row.getString("number");
                String valType = row.getString("valuetype");
                // For types with valuetype "2", the assistanttype is recorded so their values are
                // later limited to that group.
                if ("2".equals(valType)) {
                    numberGroupDetailMap.put(number,row.getLong("assistanttype"));
                }

                // Index 0 is the flex field name used in filters and joins; index 1 is the value
                // source entity.
                assistNumMap.put(number, new String[]{row.getString("flexfield"), row.getString("valuesource")});
            }
        } finally {
            dt.close();
        }
        return assistNumMap;
    }

    /**
     * 返回组织 --- 维度 --- 维度值数据集
     * @return
     */
    private Map<String,Map<String,DataSet>> getOrgAssistNumDtMap(Map<String,Map<String,Map<String,Set<Long>>>> orgAssistMap,Map<String,Long> orgNumIdMap,Map<String, String[]> assistNumMap){

        Map<String,Map<String,DataSet>> orgAssistNumDtMap = new HashMap<>();

        //返回assist到asval的map
        for(Map.Entry<String,Map<String,Map<String,Set<Long>>>> entry : orgAssistMap.entrySet()){
            //维度id对应的数据集
            String orgNum = entry.getKey();

            // The entry is created before the org id check, so every org in orgAssistMap gets one,
            // possibly empty.
            Map<String,DataSet> assistNumDtMap = orgAssistNumDtMap.computeIfAbsent(orgNum,e->new HashMap<>());

            Map<String,Map<String,Set<Long>>> assistNumAndValNumIdMap = entry.getValue();

            //因为核算的维度值可以超出当前组织的范围，查询需要限制当前组织的数据范围
            // An unknown org has no id; its formulas then get a period error.
            if (!orgNumIdMap.containsKey(orgNum)) continue;
            long orgId=orgNumIdMap.get(orgNum);

            for(Map.Entry<String,Map<String,Set<Long>>> assistNumAndValNumIdMapEntry : assistNumAndValNumIdMap.entrySet()){

                String assistNum = assistNumAndValNumIdMapEntry.getKey();

                Map<String,Set<Long>> valNumIdMap = assistNumAndValNumIdMapEntry.getValue();

                //维度的类型名称和基础资料类型名
                String[] assistInfo = assistNumMap.get(assistNum);//从方法统一获取
                if(assistInfo == null){
                    continue;
                }
                String valuesource = assistInfo[1];

                // Limits value lookups to the base data this org may use, plus the group filter
                // for valuetype "2" types.
                QFilter qids = BaseDataServiceHelper.getBaseDataFilter(valuesource, orgId);
                List<QFilter> qFilters=new ArrayList<>(8);
                qFilters.add(qids);
                if(numberGroupDetailMap.get(assistNum) != null){
                    qFilters.add(new QFilter("group", "=", numberGroupDetailMap.get(assistNum)));
                }
                // queryDetailAssist returns ids per value number. putAll overwrites the
                // placeholder sets of the numbers it found, while missing numbers keep the set
                // holding 0.
                Map<String,Set<Long>> valNumberDetailMap= queryDetailAssist(valuesource, valNumIdMap.keySet(), qFilters,orgId);//将明细和bd的数据整合
                valNumIdMap.putAll(valNumberDetailMap);

                Set<Long> valIds = new HashSet<>(8);
                // All ids, placeholders included, go into one set for the assist data query.
                valNumIdMap.values().stream().forEach(c->valIds.addAll(c));

                // Selects hg, and assval aliased to the flex field name, from gl_assist_bd rows of
                // this assist type whose value is among the ids. The dataset stays open until
                // getLinkParam closes it.
                assistNumDtMap.put(assistNum,QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd", "hg,assval "+assistInfo[0], new QFilter[]{new QFilter("asstype","=",assistInfo[0]),new QFilter("assval", "in", valIds)}, null));

            }

        }

        return orgAssistNumDtMap;
    }

    /**
     * 维度对应的基础资料和明细资料一起获取
     */
    private Map<String,Set<Long>> queryDetailAssist(String entityId, Set<String> numbers,List<QFilter> filter,long orgId){
        // orgId is not passed on; the org limit comes from the base data filter in the filter
        // list.
        MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
        return helper.getDetailAssists(entityId,numbers,filter);
    }

    //根据单个组织获取主账簿
    private AccountBookInfo getMainBook(String comOrgNumber) {

        AccountBookInfo book = null;
        long orgId = 0L;

        // A blank number skips the query, leaving orgId at 0 and the result null.
        if (!StringUtils.isBlank(comOrgNumber)) {
            QFilter filter = new QFilter("number", "=", comOrgNumber);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(filter);
            DataSet querySet = queryDataSet("bos_org", "number, id", qFilters);
            try {
                // If several orgs share the number, the last one read wins.
                while (querySet.hasNext()) {
                    orgId = querySet.next().getLong("id");
                }
            } finally {
                if (querySet != null) {
                    querySet.close();
                }
            }
        }
        if (orgId != 0L) {
            QFilter qorg = new QFilter("org", "=", orgId);
            // accounttype "1" on the book type selects the main book; if several books match, the
            // first primary key is used.
            QFilter qbooktype = new QFilter("bookstype.accounttype", "=", "1");

            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[]{qorg, qbooktype},
                    null, -1);

            if (!ids.isEmpty()) {
                book = new AccountBookInfo((long)ids.get(0));
            }
        }

        return book;

    }

    // 查询数据集
    private DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // The query runs under a fixed algo key string instead of the class name used elsewhere.
        return QueryServiceHelper.queryDataSet("BCMBalanceParamParseUtils.queryDataSet", entityName, selFields, filters.toArray(new QFilter[0]), null);
    }

    private void printErrorMessageLog(Map<String,String> errorInfoMap) {
        StringBuilder logSb = new StringBuilder();
        // Writes one line of id:message pairs, each ended by ";". With no errors only the prefix
        // is logged.
        logSb.append("error formula and message : ");
        for (Map.Entry<String, String> errorInfoEntry : errorInfoMap.entrySet()) {
            logSb.append(errorInfoEntry.getKey()).append(":").append(errorInfoEntry.getValue()).append(";");
        }
        log.info(logSb.toString());
    }


    /**
     * Rebuilds the acctcf call text used as the key of the returned error map. Year and period, at
     * positions 4 and 5, stay unquoted and every other field is quoted, so [A, , X, FS, 0, -1, C]
     * gives acctcf("A","","X","FS",0,-1,"C"). A null or empty list gives an empty string.
     */
    private String buildFormula(List<String> paramFields) {
        StringBuilder formulaStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paramFields)) {
            formulaStr.append("acctcf(");
            for (int i = 0; i < paramFields.size(); i++) {
                // 0、机构1、账簿类型 2、科目 3、计算类型 6、币别
                if (i == 4 || i == 5) {
                    formulaStr.append(paramFields.get(i)).append(",");
                } else {
                    formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");
                }
            }
            return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
        }
        return formulaStr.toString();
    }


}
