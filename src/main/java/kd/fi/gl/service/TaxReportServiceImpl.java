/*
 * Computes per-project amounts from financial reports (income statement, balance sheet, cash flow)
 * for tax reporting. getTaxReportAmount serves only the "gl_income" form, going through
 * getIncomeProjectAmount, which finds the child leaf orgs, reads the base currency precision,
 * collects balances and matches them to edit-menu projects by row position.
 * getTaxReportAmountByRule maps a form id to a report type, then for each request bean resolves a
 * period per account book and calls getCashFlowData or getProjectAmountByType, wrapping each
 * result through setInfo. No state is kept between calls, and every call queries the data again.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

public class TaxReportServiceImpl implements TaxReportService {
    
    @Override
    public Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId, long periodId, long[] taxProjectIds,
                String taxTypeFormId) {
        Map<Long, List<BigDecimal>> resultMap = new HashMap<>();
        // Any form id other than "gl_income" returns the empty map built above, never null.
        if ("gl_income".equals(taxTypeFormId)) {
            resultMap = getIncomeProjectAmount(orgId, orgViewId, bookTypeId, accTableId, periodId, taxProjectIds);
        }        
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans, String taxTypeFormId)
            throws ParseException {
        long orgId = 0;
        List<Map<String, Object>> resultList = new ArrayList<>(taxReportBeans.size());
        if (!CollectionUtils.isEmpty(taxReportBeans)) {
            String type = "";
            // Form ids outside these three cases leave type as the empty string, so those requests
            // go through getProjectAmountByType with an empty type.
            switch (taxTypeFormId) {
            case "gl_balancesheet":
                type = "balancesheet";
                break;
            case "gl_showincome":
                type = "income";
                break;
            case "gl_cashflowstat":
                type = "cashflowstat";
                break;
            default:
                break;
            }
            for (Map<String, Object> bean : taxReportBeans) {
                // A bean missing any of org, periodDate or orgView is skipped silently and adds
                // nothing to the result list.
                if (bean.containsKey("org") && bean.containsKey("periodDate") && bean.containsKey("orgView")) {
                    orgId = (Long)bean.get("org");
                    // periodDate must be a yyyy-MM-dd string; a value that cannot be parsed stops
                    // the whole call with ParseException, even if earlier beans were already
                    // processed.
                    Date periodDate = new SimpleDateFormat("yyyy-MM-dd").parse((String)bean.get("periodDate"));
                    long orgView = (Long)bean.get("orgView");
                    Map<Long, String> taxProjects = (Map<Long, String>)bean.get("taxProjects");
                    // With no bookType, each account book of the org whose period type has a
                    // period covering the date adds one result entry. Books with no such period
                    // are skipped, so a bean can add zero entries.
                    if (!bean.containsKey("bookType")) {
                        //无核算账簿类型，会计期间取主组织下所有账簿对应当前核算账簿的会计期间的（年度，期间）
                        List<AccountBookInfo> accInfo = AccSysUtil.getAllBookInfoFromAccSys(orgId);
                        for (AccountBookInfo acc : accInfo) {
                            DynamicObject period = GLUtil.getPeriodByDate(periodDate, acc.getPeriodTypeId());
                            if(period == null) {
                                continue;
                            }
                            Long periodId = period.getLong("id");
                            long bookTypeId = acc.getBookTypeId();
                            Map<Long, List<BigDecimal>> resultMap;
                            // Cash flow data is keyed only by org, book type and period, so the
                            // account table and taxProjects are not used on this branch.
                            if (type.equals("cashflowstat")) {
                                resultMap = getCashFlowData(orgId, bookTypeId, periodId);
                             }else {
                                 resultMap = getProjectAmountByType(orgId, orgView, bookTypeId, acc.getAccountTableId(), periodId, taxTypeFormId, taxProjects, type);
                             }
                            resultList.add(setInfo(orgId, orgView, bookTypeId, acc.getBookTypeNum(), resultMap));
                        }
                    }
                    else {
                        // With an explicit bookType, a date outside the book's periods is an error
                        // rather than a silent skip.
                        long bookTypeId = (Long)bean.get("bookType");
                        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                        DynamicObject period = GLUtil.getPeriodByDate(periodDate, accountBook.getPeriodTypeId());
                        if (period == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("传入的期间：%1$s，不在账簿%2$s可用期间内。",
                                    "TaxReportServiceImpl_0", "fi-gl-mservice", new Object[0]), bean.get("periodDate"), accountBook.getBookTypeNum()));
                        }
                        Long periodId = period.getLong("id");
                        Map<Long, List<BigDecimal>> resultMap;
                        if (type.equals("cashflowstat")) {
                            resultMap = getCashFlowData(orgId, bookTypeId, periodId);
                        }else {
                            resultMap = getProjectAmountByType(orgId, orgView, bookTypeId, accountBook.getAccountTableId(), periodId, taxTypeFormId, taxProjects, type);
                        }
                        resultList.add(setInfo(orgId, orgView, bookTypeId, accountBook.getBookTypeNum(), resultMap));
                    }
                }
            }
        }
        return resultList;
    }


    /**
     * 获取现金流量数据
     */
    private Map<Long, List<BigDecimal>> getCashFlowData(Long org, Long bookType, Long period) {
        // Asks the cash flow service for amount and yearamount grouped by cash flow item, limited
        // to items the org may use. Each returned row becomes a two-element list [amount,
        // yearamount] keyed by its cfitem id. A later row with the same cfitem replaces an earlier
        // one.
        CashflowServiceImpl cashflowService = new CashflowServiceImpl();
        Map<Long, List<BigDecimal>> result = new HashMap<>(16);
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(org);
        param.setBookTypeId(bookType);
        param.setPeriodId(period);
        param.addSelector("org");
        param.addSelector("amount");
        param.addSelector("yearamount");
        param.addGroupBy("cfitem");
        Set<Long> masterIds = getCashFlowItemMasterIds(org);
        // The set of master ids becomes a primitive array for the query parameter; an empty set
        // gives an empty array.
        long[] cfitemIds = ArrayUtils.toPrimitive(masterIds.toArray(new Long[masterIds.size()]));
        param.setCfitemIds(cfitemIds);
        List<Map<String, Object>> cashFlowAmountData = cashflowService.getCashFlowAmountData(param);
        if (!CollectionUtils.isEmpty(cashFlowAmountData)) {
            for (Map<String, Object> map : cashFlowAmountData) {
                List<BigDecimal> itemAmount = new ArrayList<>(2);
                itemAmount.add((BigDecimal)map.get("amount"));
                itemAmount.add((BigDecimal)map.get("yearamount"));
                Long itemId = (Long)map.get("cfitem");
                result.put(itemId, itemAmount);
            }
        }
        return result;
    }
    
    /**
     * 获取组织可用的现金流量项目主数据id
     */
    private Set<Long> getCashFlowItemMasterIds(Long orgId) {
        Set<Long> masterIds = new HashSet<>(16);
        // The base-data filter limits the query to cash flow items assigned to or shared with the
        // org. Only masterid is read from each row.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        DynamicObjectCollection cashflowitems = QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist", new QFilter[] {baseDataFilter});
        if(cashflowitems==null||cashflowitems.size()==0) {
            return masterIds;
        }
        for(DynamicObject cashflowitem : cashflowitems) {
            masterIds.add(cashflowitem.getLong("masterid"));
        }
        return masterIds;
    }    
    
    /**
     * 获取利润表指定项目数据
     */
    private Map<Long, List<BigDecimal>> getIncomeProjectAmount(long orgId, long orgViewId, long bookTypeId, long accTableId, long periodId, long[] taxProjectIds) {
        Map<Long, List<BigDecimal>> resultMap = new HashMap<>();
        Set<Long> childOrgSet = new HashSet<>();
        Set<Long> bookTypes = new HashSet<>();
        bookTypes.add(bookTypeId);
        // Fills childOrgSet with the leaf orgs under orgId in the given org view, for the income
        // form and this book type.
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, "gl_showincome", bookTypes, childOrgSet);
        long deafaultOrgId = 0;
        if (!childOrgSet.isEmpty()) {
            // The book is looked up with the first leaf org in HashSet order, so with several leaf
            // orgs the choice is arbitrary; with none, org id 0 is used.
            deafaultOrgId = childOrgSet.iterator().next();
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        long basecurrencyId = bookInfo.getBaseCurrencyId();
        long periodTypeId = bookInfo.getPeriodTypeId();
        
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("id", "=", basecurrencyId));
        DataSet currencySet = queryDataSet("bd_currency", "amtprecision", filters);
        // The base currency's amount precision is passed to collectBal for rounding the collected
        // balances.
        int amtprecision = currencySet.iterator().next().getInteger("amtprecision");
        currencySet.close();
        
        List<List<BigDecimal>> detailAmountList = TaxReportFormHelper.collectBal(Collections.singletonList(orgId), childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,"income",2,amtprecision);
        //利润表本期发生额直接取详细金额档的数据
        if (detailAmountList == null || detailAmountList.isEmpty()) {
            return resultMap;
        }
        // 从利润表编辑菜单中获取项目
        DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdit(childOrgSet, accTableId, "income",
                new QFilter("booktype", "=", bookTypeId).toArray());
        // projectList keeps the edit-menu row order, so index i pairs with row i of the amount
        // list built below.
        List<Long> projectList = new ArrayList<>();
        if (collection != null && collection.size() > 0) {// edit菜单中有数据
            for (DynamicObject row : collection) {
                projectList.add(row.getLong("project"));
            }
        }
        List<List<BigDecimal>> allAmountList = new ArrayList<>();
        //分录多行相同的值处理后处理
        Map<Integer, List<BigDecimal>> rowToAmountMap = TaxReportFormHelper.getIncomeIndexAmount(detailAmountList);
        List<Integer> indexList = new ArrayList<>(rowToAmountMap.size());
        for (Map.Entry<Integer, List<BigDecimal>> entry : rowToAmountMap.entrySet()) {
            indexList.add(entry.getKey());
        }
        // Example: with three detail rows and a map holding only key 2, allAmountList becomes
        // [detail[0], map[2], detail[2]].
        for(int i = 0; i < detailAmountList.size(); i++) {
            if(indexList.contains(i+1)) {
                allAmountList.add(rowToAmountMap.get(i+1));
            } else {
                allAmountList.add(detailAmountList.get(i));
            }
            
        }
        // Only requested ids found in the edit menu are returned; indexOf takes the first
        // occurrence of a duplicated project. Example: projectList [10, 20] and taxProjectIds [20,
        // 30] give {20: allAmountList[1]}.
        if (taxProjectIds != null && taxProjectIds.length > 0) {
            List<Long> taxProjectList = new ArrayList<>(taxProjectIds.length);
            for (long id : taxProjectIds) {
                taxProjectList.add(id);
            }
            for (Long id : taxProjectList) {
                if (projectList.contains(id)) {
                    int rowIndex = projectList.indexOf(id);
                    resultMap.put(id, allAmountList.get(rowIndex));
                }
            }
        }
        else {
            // With no requested ids, every edit-menu project is mapped to the amount row at its
            // own position.
            for (int i = 0; i < projectList.size(); i++) {
                Long id = projectList.get(i);
                resultMap.put(id, allAmountList.get(i));
            }
        }
        return resultMap;
    }
    
    private DataSet queryDataSet(String entityName, String sel, List<QFilter> filters) {
        // Uses the class name as the query source key. The DataSet holds query resources, so each
        // caller closes it after reading.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,sel, filters.toArray(new QFilter[] {}), null);
    }
    
    /**
     * 获取三大报表项目的数据
     */
    private Map<Long, List<BigDecimal>> getProjectAmountByType(Long orgId, long orgViewId, long bookTypeId, long accTableId, long periodId,String taxTypeFormId,
            Map<Long, String> taxProjects, String type) {
        Set<Long> childOrgSet = new HashSet<>(16);
        Set<Long> bookTypes = new HashSet<>(16);
        bookTypes.add(bookTypeId);
        // Unlike the income path, the leaf orgs are resolved for the caller's form id rather than
        // a fixed form.
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, taxTypeFormId, bookTypes, childOrgSet);
        long deafaultOrgId = 0;
        if(!childOrgSet.isEmpty()) {
            deafaultOrgId = childOrgSet.iterator().next();
        }
        // Precision 2 stays in effect when no account book is found for the default org and book
        // type.
        int amtprecision = 2;
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        if(bookInfo != null) {
            //精度
            long basecurrencyId = bookInfo.getBaseCurrencyId();
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("id", "=", basecurrencyId));
            DataSet currencySet = queryDataSet("bd_currency", "amtprecision", filters);
            amtprecision = currencySet.iterator().next().getInteger("amtprecision");
            currencySet.close();
        }
        // The balances come back already keyed by project, limited to taxProjects, so no
        // row-to-project matching is needed here.
        return TaxReportFormHelper.collectBal(Collections.singletonList(orgId), childOrgSet, bookTypeId, accTableId, 0, periodId, type, null, amtprecision, true, taxProjects);
    }
    
    
    
    /**
     * 设置信息
     */
    private Map<String, Object> setInfo(long orgId, long orgViewId, long bookTypeId, String bookTypeNumber, Map<Long, List<BigDecimal>> amountMap) {
        // Builds one result entry describing org, book type and view with its project amounts. The
        // book type name is added only when a bd_accountbookstype record exists, so readers must
        // allow for a missing bookTypeName.
        Map<String, Object> map = new HashMap<>(1);
        map.put("org", orgId);
        map.put("bookType", bookTypeId);
        map.put("bookTypeNumber", bookTypeNumber);
        map.put("orgView", orgViewId);
        map.put("projectAmount", amountMap);
        // This runs one query per result entry, so a request spanning many books issues as many
        // lookups.
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "name", new QFilter("id", "=", bookTypeId).toArray());//账簿类型名称
        if (bookType != null) {
            map.put("bookTypeName", bookType.getString("name"));
        }
        return map;
    }
    
}
