/*
 * Built once per fetch book string. It resolves the numbers used by the formulas to ids through a
 * series of queries. First the organization, book type and currencies are resolved, then the
 * dimensions and their values, then the account book. If an account book is found, the periods are
 * loaded next, followed by the accounts valid at the book period's end date. A dimension must be
 * resolved before accounts are grouped by dimensions, and the end date must be known before
 * accounts are filtered. Every getter returns the live map, so later steps read from it and write
 * to it directly.
 */
package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * 一个取数账簿（"组织编码,账簿类型编码,年度,期间"）的编码与ID对照：组织、账簿类型、科目表、期间、币别、
 * 科目（编码、范围、核算维度、下级与末级）、核算维度及其值、维度值的核算组数据集，以及各公式的错误信息。
 * 查不到的编码在对照表中没有键。
 */
public class ReClassNumberIDParam {

    private long orgId;
    private long bookTypeId;
    private long acctTableId;
    private Map<String, Map<String, Object>> errorInfoMap = new HashMap<>(16);
    // "年度,期间" -> 期间ID；期间 <= 0 时为该年度最后一期往前数
    private final Map<String, Long> periodIdsMap = new HashMap<>(64);
    /**
     * Holds only actual periods, keyed "year,number".
     */
    private final Map<String, Long> seasonPeriodIdMap = new HashMap<>(64);
    private final Map<String, Long> currencyNumberToIdsMap = new HashMap<>(8);
    private final Map<String, Long> acctNumberToIdsMap = new HashMap<>(64);
    private final Map<Long, String> acctIdToNumberMap = new HashMap<>(64);
    private final Map<Long, String> acctIdToDcMap = new HashMap<>(64);
    private final Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(8);
    private final Map<String, Set<Long>> flexsToAcctIdsMap = new HashMap<>(8);
    private final Map<Long, Set<String>> acctToFlexsMap = new HashMap<>(64);
    private final Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<>(64);
    private final Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(64);
    private final Map<String, String> assistToFlexMap = new HashMap<>(8);
    // "维度编码*值编码" -> 值ID
    private final Map<String, Object> assistValNumberToObjMap = new HashMap<>(16);
    // "维度编码*范围" -> 值ID集合
    private final Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);
    // 维度字段 -> (hg, 维度字段) 数据集
    private final Map<String, DataSet> flexToIDHgSet = new HashMap<>(8);

    public ReClassNumberIDParam(String mainBookTypeNumber, ReClassParam reClassParam, String bookStr) {
        // bookStr needs at least four comma-separated fields. The -1 limit keeps trailing empty
        // fields, so blank positions still exist as empty strings.
        String[] book = bookStr.split(",", -1);
        // A blank book type falls back to the main book type number.
        String bookTypeNumber = StringUtils.isBlank(book[1]) ? mainBookTypeNumber : book[1];
        // An unknown number gives id 0, and the later queries use that 0.
        orgId = ReClassUtils.numbersToIds("bos_org", Collections.singleton(book[0]), null).getOrDefault(book[0], 0L);
        bookTypeId = ReClassUtils.numbersToIds("bd_accountbookstype", Collections.singleton(bookTypeNumber), null).getOrDefault(bookTypeNumber, 0L);

        // 公式用到的科目范围、核算维度及值、币别
        Set<String> acctRanges = new HashSet<>();
        Map<String, Set<String>> assistToValues = new HashMap<>();
        Set<String> currencyNumbers = new HashSet<>();
        // Each value is read as a list of strings: position 6 holds the currency number, and
        // position 2 holds the account part followed by dimension/value pairs, all separated by
        // "|".
        for (Object value : reClassParam.getAcctFormulaMap().values()) {
            List<String> fields = (List<String>) value;
            currencyNumbers.add(fields.get(6));
            // A null account field becomes a single empty part, so the loop over dimension pairs
            // is skipped.
            String[] parts = fields.get(2) == null ? new String[] {""} : fields.get(2).split("\\|");
            if (AcctUtil.isContinueNumber(parts[0])) {
                acctRanges.add(parts[0]);
            }
            // Worked example: "1001|AT01|A,B" splits into ["1001","AT01","A,B"]. At i = 1 the
            // dimension AT01 gets the values A and B, when isContinueNumber does not accept "A,B".
            for (int i = 1; i < parts.length; i += 2) {
                // The dimension gets an entry even if it has no value part, so it is still looked
                // up and still counts in initAccount.
                Set<String> values = assistToValues.computeIfAbsent(parts[i].trim(), k -> new HashSet<>());
                if (i + 1 < parts.length && AcctUtil.isContinueNumber(parts[i + 1].trim())) {
                    values.add(parts[i + 1].trim());
                } else if (i + 1 < parts.length) {
                    for (String number : parts[i + 1].split(",")) {
                        values.add(number.trim());
                    }
                }
            }
        }
        // Currencies that cannot be found are simply missing from the map.
        currencyNumberToIdsMap.putAll(ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null));
        // The dimensions are resolved before the accounts because initAccount reads
        // assistToFlexMap.
        initAssist(assistToValues);

        DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable, periodtype",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        // When no account book exists, acctTableId stays 0 and the period and account maps stay
        // empty.
        if (accountBook == null) {
            return;
        }
        acctTableId = accountBook.getLong("accounttable");
        // The end date is computed first, because it limits which accounts are loaded.
        Date endDate = initPeriod(accountBook.getLong("periodtype"), book, reClassParam);
        initAccount(endDate, acctRanges, assistToValues.keySet());
    }

    /**
     * 期间：调整期只保留编号大于12的。endDate 为取数账簿期间的结束日期，取不到时为 null。
     */
    private Date initPeriod(long periodTypeId, String[] book, ReClassParam reClassParam) {
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, periodyear, periodnumber, isadjustperiod, enddate",
            new QFilter[] {new QFilter("periodtype", "=", periodTypeId)});
        Map<Integer, Integer> maxPeriods = new HashMap<>(8);
        Map<Long, Date> endDates = new HashMap<>(64);
        for (DynamicObject period : periods) {
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            // Adjustment periods are kept only when their number is above 12; every regular period
            // is kept.
            if (number > 12 || !period.getBoolean("isadjustperiod")) {
                seasonPeriodIdMap.put(year + "," + number, period.getLong("id"));
                // Tracks the highest kept period number for each year.
                maxPeriods.merge(year, number, Math::max);
                endDates.put(period.getLong("id"), period.getDate("enddate"));
            }
        }
        periodIdsMap.putAll(seasonPeriodIdMap);
        for (Map.Entry<Integer, Integer> max : maxPeriods.entrySet()) {
            // Adds relative keys. For a year whose last period is 12, p runs from −11 to 0:
            // "year,0" maps to period 12 and "year,-11" to period 1.
            for (int p = 1 - max.getValue(); p <= 0; p++) {
                periodIdsMap.put(max.getKey() + "," + p, seasonPeriodIdMap.get(max.getKey() + "," + (max.getValue() + p)));
            }
        }
        try {
            int period = dealPeriod(book[3], reClassParam.getPeriod());
            // Worked example: a period of "-2" with a current period of 1 gives −1. dealYear then
            // moves to the previous year, so the lookup is that year's "year,-1", its
            // second-to-last period. A key that is not in the map gives a null date.
            return endDates.get(periodIdsMap.get(dealYear(book[2], reClassParam.getFy(), period) + "," + period));
        } catch (NumberFormatException e) {
            // A period or year that is not numeric gives null, and then initAccount does not
            // filter accounts by date.
            return null;
        }
    }

    /**
     * 科目表中组织可用、取数期间有效的已审核科目，及其核算维度、直接下级和末级。
     */
    private void initAccount(Date endDate, Set<String> acctRanges, Set<String> assistNumbers) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", acctTableId));
        // Only accounts with status "C" are loaded.
        filters.add(new QFilter("status", "=", "C"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        if (endDate != null) {
            filters.add(new QFilter("startdate", "<=", endDate));
            // The account must have started on or before the end date and end strictly after it.
            filters.add(new QFilter("enddate", ">", endDate));
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id, number, longnumber, level, isleaf, dc",
            filters.toArray(new QFilter[0]));
        for (DynamicObject account : accounts) {
            long id = account.getLong("id");
            String number = account.getString("number");
            acctNumberToIdsMap.put(number, id);
            acctIdToNumberMap.put(id, number);
            acctIdToDcMap.put(id, account.getString("dc"));
            // Each account is added to every range it falls in, so ranges may share ids.
            for (String range : acctRanges) {
                if (isInRange(number, range)) {
                    acctRangeKeyToIdsMap.computeIfAbsent(range, k -> new HashSet<>()).add(id);
                }
            }
            Set<Long> directLeafs = new HashSet<>();
            Set<Long> allLeafs = new HashSet<>();
            String longNumber = account.getString("longnumber");
            for (DynamicObject child : accounts) {
                // A descendant is any other loaded account whose longnumber begins with this
                // account's longnumber.
                if (child != account && child.getString("longnumber").startsWith(longNumber)) {
                    // Only accounts exactly one level deeper count as direct children.
                    if (child.getInt("level") == account.getInt("level") + 1) {
                        directLeafs.add(child.getLong("id"));
                    }
                    // Leaf accounts at any depth below are collected.
                    if (child.getBoolean("isleaf")) {
                        allLeafs.add(child.getLong("id"));
                    }
                }
            }
            // 末级科目的下级和末级都是它本身
            if (account.getBoolean("isleaf")) {
                directLeafs.add(id);
                allLeafs.add(id);
            }
            // Every loaded account gets an entry in both maps, even if the set is empty.
            acctToDirectLeafMap.put(id, directLeafs);
            acctToAllLeafMap.put(id, allLeafs);
        }
        DynamicObjectCollection checkItems = QueryServiceHelper.query("bd_accountview", "id, checkitementry.asstactitem.flexfield flexfield",
            new QFilter[] {new QFilter("id", "in", acctIdToNumberMap.keySet())});
        for (DynamicObject checkItem : checkItems) {
            // computeIfAbsent registers the account even when the row has a null flexfield.
            Set<String> flexs = acctToFlexsMap.computeIfAbsent(checkItem.getLong("id"), k -> new HashSet<>());
            if (checkItem.getString("flexfield") != null) {
                flexs.add(checkItem.getString("flexfield"));
            }
        }
        // 公式只写核算维度时，取带全部这些维度的科目
        Set<String> flexs = new HashSet<>();
        for (String assistNumber : assistNumbers) {
            // Dimension numbers that were not found in initAssist are ignored.
            if (assistToFlexMap.containsKey(assistNumber)) {
                flexs.add(assistToFlexMap.get(assistNumber));
            }
        }
        for (Map.Entry<Long, Set<String>> acctFlexs : acctToFlexsMap.entrySet()) {
            // An account qualifies only if it carries every dimension the formula names; accounts
            // with more dimensions also qualify.
            if (!flexs.isEmpty() && acctFlexs.getValue().containsAll(flexs)) {
                flexsToAcctIdsMap.computeIfAbsent(flexsKey(flexs), k -> new HashSet<>()).add(acctFlexs.getKey());
            }
        }
    }

    /**
     * 范围 "[a,b]"：编码长度与 a 相同且 a <= 编码 <= b。
     */
    private static boolean isInRange(String number, String range) {
        if (!range.startsWith("[") || !range.endsWith("]")) {
            return false;
        }
        // Worked example: for "[1001,1122]", "1002" is in range; "10021" is out because its length
        // differs; "1200" is out because it compares after "1122". The comparison is by text, not
        // by number.
        String[] bounds = range.substring(1, range.length() - 1).split(",");
        return bounds.length == 2 && number.length() == bounds[0].length() && number.compareTo(bounds[0]) >= 0 && number.compareTo(bounds[1]) <= 0;
    }

    /**
     * 核算维度：字段、值编码与范围对应的值ID（手工录入的文本值就是它本身），以及每个维度字段的核算组数据集。
     */
    private void initAssist(Map<String, Set<String>> assistToValues) {
        // One query loads all the dimensions the formulas name, and each matching dimension is
        // processed in turn.
        DynamicObjectCollection assists = QueryServiceHelper.query("bd_asstacttype", "number, flexfield, valuetype, valuesource, assistanttype",
            new QFilter[] {new QFilter("number", "in", assistToValues.keySet())});
        for (DynamicObject assist : assists) {
            String assistNumber = assist.getString("number");
            String flex = assist.getString("flexfield");
            String valueType = assist.getString("valuetype");
            assistToFlexMap.put(assistNumber, flex);
            // Dimensions with value type "3" read their group data from gl_assist_txt; all others
            // read it from gl_assist_bd.
            flexToIDHgSet.put(flex, QueryServiceHelper.queryDataSet(getClass().getName(), "3".equals(valueType) ? "gl_assist_txt" : "gl_assist_bd",
                "hg, assval " + flex, new QFilter[] {new QFilter("asstype", "=", flex)}, null));
            Set<String> numbers = new HashSet<>();
            for (String value : assistToValues.get(assistNumber)) {
                // Values that isContinueNumber does not accept are treated as single numbers to
                // look up.
                if (!AcctUtil.isContinueNumber(value)) {
                    numbers.add(value);
                } else if ("3".equals(valueType)) {
                    continue;
                } else if (value.startsWith("[") && value.split(",").length == 2) {
                    // 范围内的值；"标准#分组" 的分组取值不支持
                    String[] bounds = value.substring(1, value.length() - 1).split(",");
                    Set<Object> ids = new HashSet<>();
                    for (DynamicObject row : QueryServiceHelper.query(assist.getString("valuesource"), "id",
                        new QFilter[] {new QFilter("number", ">=", bounds[0]), new QFilter("number", "<=", bounds[1]), groupFilter(assist)})) {
                        ids.add(row.getLong("id"));
                    }
                    // A range that matched nothing is not stored, so it has no key.
                    if (!ids.isEmpty()) {
                        assistValRangeNumberToObjsMap.put(assistNumber + "*" + value, ids);
                    }
                }
            }
            if ("3".equals(valueType)) {
                // For a text dimension, the value number is itself the stored value.
                numbers.forEach(number -> assistValNumberToObjMap.put(assistNumber + "*" + number, number));
                continue;
            }
            // No lookup runs when there are no single numbers.
            if (numbers.isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(groupFilter(assist));
            // Numbers that are not found get no entry in the map.
            ReClassUtils.numbersToIds(assist.getString("valuesource"), numbers, filters)
                .forEach((number, id) -> assistValNumberToObjMap.put(assistNumber + "*" + number, id));
        }
    }

    /**
     * 辅助资料（valuetype 2）只取该维度的分组。
     */
    private static QFilter groupFilter(DynamicObject assist) {
        // Returns null for value types other than "2".
        return "2".equals(assist.getString("valuetype")) ? new QFilter("group", "=", assist.getLong("assistanttype")) : null;
    }

    /**
     * 核算维度组合的键：各维度字段按名称排序，每个后跟 "*"。
     */
    public static String flexsKey(Set<String> flexs) {
        // Worked example: {"f2","f1"} gives "f1*f2*". The sort makes the key the same whatever
        // order the set iterates in.
        StringBuilder key = new StringBuilder();
        for (String flex : new TreeSet<>(flexs)) {
            key.append(flex).append('*');
        }
        return key.toString();
    }

    /**
     * 期间参数：空为 0；<= 0 为相对当前期间的偏移。结果 <= 0 时指上一年度往前数。
     */
    public int dealPeriod(String periodParam, int comPeriod) {
        // A value that is not numeric throws NumberFormatException. Worked example:
        // dealPeriod("-2", 5) gives 3, and dealPeriod("4", 5) gives 4.
        int period = Integer.parseInt(StringUtils.isBlank(periodParam) ? "0" : periodParam);
        return period <= 0 ? period + comPeriod : period;
    }

    /**
     * 年度参数：空为 0；<= 1000 为相对当前年度的偏移。期间在 (-12, 0] 时年度减一。
     */
    public int dealYear(String yearParam, int comFy, int period) {
        int year = Integer.parseInt(StringUtils.isBlank(yearParam) ? "0" : yearParam);
        // Worked example: "1" means the current year plus 1. A value above 1000 is taken as an
        // absolute year.
        if (year <= 1000) {
            year += comFy;
        }
        // This matches the relative keys in periodIdsMap: a period from −11 to 0 points into the
        // previous year. −12 or below leaves the year as it is.
        return period > -12 && period <= 0 ? year - 1 : year;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public Map<String, Map<String, Object>> getErrorInfoMap() {
        return errorInfoMap;
    }

    /**
     * Replaces the whole map reference rather than merging into it.
     */
    public void setErrorInfoMap(Map<String, Map<String, Object>> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    public Map<String, Long> getPeriodIdsMap() {
        return periodIdsMap;
    }

    public Map<String, Long> getSeasonPeriodIdMap() {
        return seasonPeriodIdMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {
        return currencyNumberToIdsMap;
    }

    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    public Map<Long, String> getAcctIdToNumberMap() {
        return acctIdToNumberMap;
    }

    public Map<Long, String> getAcctIdToDcMap() {
        return acctIdToDcMap;
    }

    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    public Map<String, Set<Long>> getFlexsToAcctIdsMap() {
        return flexsToAcctIdsMap;
    }

    public Map<Long, Set<String>> getAcctToFlexsMap() {
        return acctToFlexsMap;
    }

    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        return acctToDirectLeafMap;
    }

    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    public Map<String, DataSet> getFlexToIDHgSet() {
        return flexToIDHgSet;
    }
}
