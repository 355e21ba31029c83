/*
 * Builds, once in the constructor, the lookups that a floating-account query needs for a list of
 * formulas. These are ids for org, book type and currency numbers, account books, a resolved
 * period and account table per formula, the accounts each formula names together with their direct
 * children and leaf descendants, assist types, assist value ids, and one DataSet per assist flex
 * field. Each init step reads maps filled by the steps before it, so the constructor's call order
 * must be kept. Formulas are keyed by their formula key, and books by org number and book type
 * number joined with "*". initCurrentAccount also writes matched account rows back into each
 * formula's own account map.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.ReClassUtils;

public class AcctFloatContext {
    /**
     * Logs the elapsed time of the account, assist-value and hg steps, and logs the contents of
     * the maps only while DebugTrace.enable() is true.
     */
    private final Log log = LogFactory.getLog("AcctFloatContext");

    /**
     * Supplies comYear and comPeriod, which initPeriodMap uses to turn relative formula periods
     * into real ones, and the refParamMap that queryAssistValueId reads. Replacing it through the
     * setter after construction changes no map that is already built.
     */
    private AcctFloatQueryParam acctFloatQueryParam;

    /**
     * Maps each org number to its id, built from the distinct org numbers of all formulas. Steps
     * that use getOrDefault treat a number missing here as id 0, and then either skip that org or
     * drop its org filter.
     */
    private Map<String, Long> orgNumberToIdMap;

    /**
     * Maps each book type number to its id, built the same way. A book type missing here makes
     * initAccountTable skip the formula.
     */
    private Map<String, Long> bookTypeNumberToIdMap;

    /**
     * Holds one account book row per "org number*book type number" key, carrying the period type
     * and the default account table. The value is null when no book was loaded for the pair.
     */
    private Map<String, DynamicObject> accountBookMap;

    /**
     * Holds the resolved bd_period row per formula key. A formula whose relative period falls
     * outside its year, or whose book has no period type, has no usable entry, and every later
     * account step skips it.
     */
    private Map<String, DynamicObject> periodMap;

    /**
     * Maps formula key to account number to account row. It holds only the accounts that
     * initCurrentAccount matched and found valid at the period's end date; a formula with no match
     * has no entry.
     */
    private Map<String, Map<String, DynamicObject>> formulaToAccountsMap;

    /**
     * Holds the account table id per formula key: the table in force for the formula's period, or
     * else the book's own table. The id stays 0 when both lookups give nothing.
     */
    private Map<String, Long> accountTableIdMap;

    private Map<String, Long> currencyNumberToIdMap;

    /**
     * Maps account id to master id, for every account gathered by the account steps.
     */
    private Map<Long, Long> accountIdToMasterIdMap;

    /**
     * Maps an account id to the ids of its direct children that are valid at the period end. After
     * dealDetailAccount, an account with no such child maps to a set holding only itself.
     */
    private Map<Long, Set<Long>> directChildAccountMap;

    /**
     * Maps an account id to the ids of the leaf accounts under it by long number. An account with
     * no such leaf gets a set holding only itself from dealDetailAccount.
     */
    private Map<Long, Set<Long>> allDetailedAccountMap;

    /**
     * Maps an assist number to its bd_asstacttype row, limited to flexid 2; a number with no row
     * is absent here.
     */
    private Map<String, DynamicObject> assistMap;

    /**
     * Maps an account id to the flex fields of its check items, taken from every bd_accountview
     * row read for that account.
     */
    private Map<Long, Set<String>> accountIdToFlexFieldMap;

    /**
     * Maps a flex field to the entity its values are read from: gl_assist_txt for check items
     * whose valuetype equals MANUAL_DIMENSION, and gl_assist_bd otherwise. If one flex field
     * appears with both kinds, the row read last decides.
     */
    private Map<String, String> flexFieldToAssistEntityMap;

    /**
     * Maps org number and assist number to a map from each requested value number to its ids. For
     * a MANUAL_DIMENSION assist, the only id of a value is the value number itself.
     */
    private Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable;

    /**
     * Maps org number and assist number to a map from each range text, kept exactly as written in
     * the formula, to the ids that text covers.
     */
    private Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable;

    /**
     * Maps account id to account number, keeping the first number seen for an id across all org
     * and account table cells.
     */
    private Map<Long, String> accountIdToNumberMap;

    /**
     * Maps a flex field to a DataSet of hg and assval rows, with assval aliased to the flex field
     * name. The DataSets are built once in initHgByFlexField and stored without being read.
     */
    private Map<String, DataSet> flexFieldToHgMap;

    /**
     * Holds the reverse of assistValueNumberToIdTable: org number and assist number to a map from
     * value id to the value numbers that resolve to it. It covers MANUAL_DIMENSION values and the
     * numbers listed in refParamMap.
     */
    private Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable;

    /**
     * Caches the group standard id per "entity id*standard number" for queryAssistValByGroup. A
     * standard that is not found is stored as 0 and reused without a new query.
     */
    private Map<String, Long> standardMap;

    /**
     * Caches group-detail DataSets per entity*standardId*groupNumber.
     */
    private Map<String, DataSet> groupMap;

    /**
     * Checked values: "2" and "3" for valuetype, "5" for ctrlstrategy.
     */
    private static final String AUXILIARY_DATA_TYPE = "2";
    private static final String MANUAL_DIMENSION = "3";
    private static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";
    /**
     * Lists the fields loaded for each account row in getAccountDynTable. The account steps read
     * id, number, startdate, enddate, longnumber, level, isleaf and accounttable.id from them.
     */
    private static final String[] selectFields = new String[]
        {"id", "org.id", "accounttable.id", "number", "startdate", "enddate", "parent", "longnumber", "level", "isleaf",
            "dc"};

    public AcctFloatContext(AcctFloatQueryParam acctFloatQueryParam, List<AcctFloatQueryFormula> formulas) {
        this.acctFloatQueryParam = acctFloatQueryParam;
        // Each id map is built from the distinct numbers across all formulas, so one lookup per
        // entity serves every formula.
        this.orgNumberToIdMap = ReClassUtils.numbersToIds("bos_org",
            formulas.stream().map(AcctFloatQueryFormula::getOrgNumber).collect(Collectors.toSet()), null);
        this.bookTypeNumberToIdMap = ReClassUtils.numbersToIds("bd_accountbookstype",
            formulas.stream().map(AcctFloatQueryFormula::getBookTypeNumber).collect(Collectors.toSet()), null);
        this.currencyNumberToIdMap = ReClassUtils.numbersToIds("bd_currency",
            formulas.stream().map(AcctFloatQueryFormula::getCurrency).collect(Collectors.toSet()), null);
        // The period step needs accountBookMap, because a formula's period type comes from its
        // book, so initBookInfos must run first.
        initBookInfos(formulas);
        initPeriodMap(acctFloatQueryParam.getComYear(), acctFloatQueryParam.getComPeriod(), formulas);
        // The account table depends on the resolved period, and initAccountMap reads both
        // accountTableIdMap and periodMap, so these two steps follow initPeriodMap in this order.
        initAccountTable(formulas);
        initAccountMap(formulas);
        // initAssistMap fills assistMap, which initAssistValueId needs for valuetype and
        // valuesource. initHgByFlexField runs last because it reads both value-id tables and the
        // flexFieldToAssistEntityMap built inside initAccountMap.
        initAssistMap(formulas);
        initAssistValueId(formulas);
        initHgByFlexField(formulas);
    }

    /**
     * Builds a UNION of two selects. The first takes accounts with status 'C' joined to their
     * use-org rows for the given orgs; the second takes accounts whose control strategy equals
     * CTRL_STRATEGY_GLOBAL_SHARE, with the use org fixed at 0. Both halves are narrowed to the
     * given account tables when any are given. A UNION takes its column names from the first
     * select, so rows from the second half also read as useorgid.
     */
    private static SqlBuilder getSqlBuilder(Collection<Long> orgIds, Collection<Long> accountTableIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(
                "SELECT c.fid id, u.fuseorgid useorgid, c.faccounttableid accounttableid, c.fctrlstrategy ctrlstrategy FROM T_BD_ACCOUNT AS c LEFT JOIN T_BD_ACCOUNT_U AS u ON u.fdataid = c.fid WHERE",
                new Object[0]).append("c.fstatus='C'", new Object[0]);
        if (CollectionUtils.isNotEmpty(accountTableIds)) {
            sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
        }
        sql.append("AND", new Object[0]).appendIn("u.fuseorgid", orgIds.toArray());
        sql.append("UNION ", new Object[0]).append(
            "SELECT c.fid id, 0 as fuseorgid, c.faccounttableid accounttableid, c.fctrlstrategy ctrlstrategy  FROM T_BD_ACCOUNT as c where c.fctrlstrategy = '5'",
            new Object[0]);
        if (CollectionUtils.isNotEmpty(accountTableIds)) {
            sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
        }
        return sql;
    }

    /**
     * Loads, in one cached query, the books for every resolved org id and book type id, indexes
     * them by org number and book type number, and stores one entry per formula. Because the query
     * crosses all orgs with all book types, a pair that no formula asked for can be loaded but is
     * never keyed. Example: a formula with org A and book type B gets the key "A*B".
     */
    private void initBookInfos(List<AcctFloatQueryFormula> formulas) {
        this.accountBookMap = new HashMap<>(formulas.size());
        Set<Long> orgIdSet = new HashSet<>(8);
        Set<Long> bookTypeIdSet = new HashSet<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            orgIdSet.add(this.orgNumberToIdMap.get(formula.getOrgNumber()));
            bookTypeIdSet.add(this.bookTypeNumberToIdMap.get(formula.getBookTypeNumber()));
        }
        Collection<DynamicObject> accountBookInfos = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
            "org.number, bookstype.number, bookstype.id, accounttable.id, periodtype_id",
            new QFilter[] {new QFilter("org", "in", orgIdSet),
                new QFilter("bookstype", "in", bookTypeIdSet)}).values();
        // The row key is the org number and the column key is the book type number; a second book
        // for the same pair replaces the first.
        Table<String, String, DynamicObject> accountBoonInfoTable = HashBasedTable.create();
        for (DynamicObject accountBookInfo : accountBookInfos) {
            accountBoonInfoTable.put(accountBookInfo.getString("org.number"),
                accountBookInfo.getString("bookstype.number"), accountBookInfo);
        }
        for (AcctFloatQueryFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            String bookTypeNumber = formula.getBookTypeNumber();
            // Table.get returns null for a pair with no loaded book, and that null is stored under
            // the key.
            this.accountBookMap.put(orgNumber + "*" + bookTypeNumber,
                accountBoonInfoTable.get(orgNumber, bookTypeNumber));
        }
    }

    /**
     * Resolves one bd_period row per formula. Period types come from each formula's book, and all
     * periods of those types are read in one query and grouped per type into a
     * year-by-period-number table. A period at or below zero counts back from comPeriod and can
     * cross into the prior year, where it counts from that year's highest period number. Example:
     * formula period -4 with comPeriod 3 gives -1 and year comYear - 1; if that year's highest
     * period is 12, -1 becomes period 11.
     */
    private void initPeriodMap(int comYear, int comPeriod, List<AcctFloatQueryFormula> formulas) {
        this.periodMap = new HashMap<>(formulas.size());
        Map<String, Long> periodTypeIdMap = new HashMap<>(formulas.size());
        for (AcctFloatQueryFormula formula : formulas) {
            // A formula whose book has no period type is left out here, so it gets no period
            // below.
            Long periodTypeId = formula.getPeriodTypeId(this.accountBookMap);
            if (periodTypeId != null) {
                periodTypeIdMap.put(formula.getFormulaKey(), periodTypeId);
            }
        }
        String selectFields = StringUtils.join(new String[] {"periodyear", "periodnumber", "id", "begindate", "enddate",
            "periodtype", "isadjustperiod"}, ",");
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", selectFields,
            new QFilter[] {new QFilter("periodtype", "in", periodTypeIdMap.values())});
        Map<Long, Table<Integer, Integer, DynamicObject>> bookTypeToPeriodMap = new HashMap<>(periodTypeIdMap.size());
        for (DynamicObject period : periods) {
            Table<Integer, Integer, DynamicObject> periodTable = bookTypeToPeriodMap.computeIfAbsent(
                    period.getLong("periodtype"), key -> HashBasedTable.create());
            // Adjustment periods are kept only when numbered above 12, so an adjustment row
            // numbered 12 or lower cannot take the cell of the regular period with the same year
            // and number.
            if (period.getInt("periodnumber") > 12 || !period.getBoolean("isadjustperiod")) {
                periodTable.put(period.getInt("periodyear"),
                        period.getInt("periodnumber"), period);
            }
        }
        for (AcctFloatQueryFormula formula : formulas) {
            // dealPeriod runs first because dealYear needs the resolved period to decide whether
            // to step back a year.
            int period = dealPeriod(formula.getPeriod(), comPeriod);
            int year = dealYear(formula.getYear(), comYear, period);
            Table<Integer, Integer, DynamicObject> periodTable =
                bookTypeToPeriodMap.get(periodTypeIdMap.get(formula.getFormulaKey()));
            if (periodTable != null) {
                Collection<DynamicObject> periodDyns = periodTable.row(year).values();
                // The highest period number of the target year sets how far a non-positive period
                // can count back. A year with no periods gives 0, so any non-positive period is
                // then skipped.
                int maxPeriod = getMaxPeriod(periodDyns);
                // A period at or below the negative of that maximum would land before the year's
                // first period, so the formula gets no entry. Example: with 12 periods, -12 is
                // skipped and -11 becomes period 1.
                if (period <= -maxPeriod) {
                    continue;
                }
                if (period <= 0) {
                    period += maxPeriod;
                }
                // If the year has no row for the resolved number, for example period 13 in a year
                // of 12, null is stored, and later steps treat the formula as having no period.
                this.periodMap.put(formula.getFormulaKey(), periodTable.get(year, period));
            }
        }
    }

    /**
     * Returns the highest periodnumber among the rows, or 0 for an empty collection.
     */
    private int getMaxPeriod(Collection<DynamicObject> periodDyns) {
        int maxPeriod = 0;
        for (DynamicObject periodDyn : periodDyns) {
            if (periodDyn.getInt("periodnumber") > maxPeriod) {
                maxPeriod = periodDyn.getInt("periodnumber");
            }
        }
        return maxPeriod;
    }

    /**
     * Picks each formula's account table: the one AccSysUtil gives for the org, book type and
     * resolved period, or the book's own table when that call returns 0. A formula that lacks a
     * period, or whose org or book type did not resolve, gets no entry, so getAccountListFromTable
     * later finds no accounts for it.
     */
    private void initAccountTable(List<AcctFloatQueryFormula> formulas) {
        this.accountTableIdMap = new HashMap<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            String bookTypeNumber = formula.getBookTypeNumber();
            // getOrDefault with 0 lets the single check below also cover numbers that never
            // resolved.
            Long orgId = this.orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            Long bookTypeId = this.bookTypeNumberToIdMap.getOrDefault(bookTypeNumber, 0L);
            DynamicObject period = this.periodMap.get(formula.getFormulaKey());
            if (period == null || orgId == 0L || bookTypeId == 0L) {
                continue;
            }
            long periodId = period.getLong("id");
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (acctTableId == 0L) {
                DynamicObject bookInfo = this.accountBookMap.get(orgNumber + "*" + bookTypeNumber);
                if (bookInfo != null) {
                    acctTableId = bookInfo.getLong("accounttable.id");
                }
            }
            this.accountTableIdMap.put(formula.getFormulaKey(), acctTableId);
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initAccountTable accountTableIdMap:" + this.accountTableIdMap);
        }
    }

    private void initAccountMap(List<AcctFloatQueryFormula> formulas) {
        long startTime = System.currentTimeMillis();
        Table<Long, Long, List<DynamicObject>> accountDynTable =
            getAccountDynTable(this.orgNumberToIdMap.values(), this.accountTableIdMap.values(), selectFields);
        initAccountIdToNumber(accountDynTable);
        List<DynamicObject> accountDynList = new ArrayList<>(8);
        // Fills the account maps in a fixed order over one shared list: current accounts first,
        // then their direct children, then leaf descendants matched against both.
        // dealDetailAccount then gives every collected account a fallback entry.
        // initAllAcctFlexFields reads all three maps, so it must come last.
        initCurrentAccount(formulas, accountDynTable, accountDynList);
        initDirectChildAccount(formulas, accountDynTable, accountDynList);
        initDetailedAccount(formulas, accountDynTable, accountDynList);
        dealDetailAccount(accountDynList);
        initAllAcctFlexFields();
        long endTime = System.currentTimeMillis();
        this.log.info("init accounts cost time：" + (endTime - startTime));
    }

    /**
     * Merges, per org number and assist number, the value numbers and range values asked for by
     * all formulas, so that each pair is resolved once; assists with an empty list are skipped.
     * Example: two formulas of org A asking assist X for [v1] and for [v1, v2] merge into {v1,
     * v2}.
     */
    private void initAssistValueId(List<AcctFloatQueryFormula> formulas) {
        long startTime = System.currentTimeMillis();
        this.assistValueNumberToIdTable = HashBasedTable.create();
        this.assistRangeValToIdTable = HashBasedTable.create();
        Table<String, String, Set<String>> allAssistToValueNumberTable = HashBasedTable.create();
        Table<String, String, Set<String>> allAssistToRangeValueTable = HashBasedTable.create();
        for (AcctFloatQueryFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            Map<String, List<String>> assistToValueNumnerMap = formula.getAssistToValueNumberMap();
            for (Map.Entry<String, List<String>> assistToValueNumnerEntry : assistToValueNumnerMap.entrySet()) {
                String assistNumber = assistToValueNumnerEntry.getKey();
                List<String> valueNumberList = assistToValueNumnerEntry.getValue();
                if (CollectionUtils.isNotEmpty(valueNumberList)) {
                    // A later formula for the same pair adds to the set already stored instead of
                    // replacing it.
                    if (allAssistToValueNumberTable.contains(orgNumber, assistNumber)) {
                        Set<String> allValueNumSet = allAssistToValueNumberTable.get(orgNumber, assistNumber);
                        allValueNumSet.addAll(valueNumberList);

                        continue;
                    }
                    Set<String> allValueNumSet = new HashSet<>(valueNumberList);
                    allAssistToValueNumberTable.put(orgNumber, assistNumber, allValueNumSet);
                }
            }
            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                String assistNumber = assistToRangeValueEntry.getKey();
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                if (CollectionUtils.isNotEmpty(rangeValueList)) {
                    if (allAssistToRangeValueTable.contains(orgNumber, assistNumber)) {
                        Set<String> allRangeValueSet = allAssistToRangeValueTable.get(orgNumber, assistNumber);
                        allRangeValueSet.addAll(rangeValueList);
                        continue;
                    }
                    Set<String> allRangeValueSet = new HashSet<>(rangeValueList);
                    allAssistToRangeValueTable.put(orgNumber, assistNumber, allRangeValueSet);
                }
            }
        }
        queryAssistValueId(allAssistToValueNumberTable);
        queryAssistRangeValueId(allAssistToRangeValueTable);
        long endTime = System.currentTimeMillis();
        this.log.info("init assistValueId cost time：" + (endTime - startTime));
    }

    /**
     * Treats a non-positive period as an offset from comPeriod and keeps a positive one. Example:
     * with comPeriod 5, 0 becomes 5 and -2 becomes 3, while 7 stays 7. The result can still be
     * zero or negative, and initPeriodMap resolves that against the prior year.
     */
    public int dealPeriod(int curPeriod, int comPeriod) {
        if (curPeriod <= 0) {
            curPeriod += comPeriod;
        }
        return curPeriod;
    }

    /**
     * Treats a year of 1000 or less as an offset from comYear, so 0 means comYear and -1 the year
     * before. The year steps back once more when the resolved period is between -11 and 0; a
     * period of -12 or lower keeps the year. Example: formula period -3 with comPeriod 3 gives 0,
     * so the year becomes comYear - 1 and initPeriodMap picks that year's last period.
     */
    public int dealYear(int curYear, int comYear, int period) {
        if (curYear <= 1000) {
            curYear += comYear;
        }
        if (period > -12 && period <= 0) {
            curYear--;
        }
        return curYear;
    }

    /**
     * Collects every assist number the formulas use, whether by value, by range or for all values,
     * and loads their bd_asstacttype rows in one query. Every later assist step passes over a
     * number that has no row here.
     */
    private void initAssistMap(List<AcctFloatQueryFormula> formulas) {
        long startTime = System.currentTimeMillis();
        Set<String> allAssistNumberSet = new HashSet<>();
        for (AcctFloatQueryFormula formula : formulas) {
            allAssistNumberSet.addAll(formula.getAssistToValueNumberMap().keySet());
            allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
            allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        }
        this.assistMap = new HashMap<>(allAssistNumberSet.size());
        QFilter numberQF = new QFilter("number", "in", allAssistNumberSet);
        QFilter flexIdQF = new QFilter("flexid", "=", 2L);
        DynamicObjectCollection assistDyns = QueryServiceHelper.query("bd_asstacttype",
            "number, valuetype, assistanttype, valuesource, flexfield", new QFilter[] {numberQF, flexIdQF});
        for (DynamicObject assistDyn : assistDyns) {
            this.assistMap.put(assistDyn.getString("number"), assistDyn);
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initAssistMap assistMap：" + this.assistMap);
        }
        long endTime = System.currentTimeMillis();
        this.log.info("init assist cost time：" + (endTime - startTime));
    }

    /**
     * Turns the merged value numbers into ids per org number and assist number, filling
     * assistValueNumberToIdTable and its reverse, assistValIdToNumTable; orgs that did not resolve
     * are skipped. An assist whose valuetype equals MANUAL_DIMENSION maps each value number to
     * itself in both tables. Any other assist is resolved through getDetailAssists against its
     * valuesource entity, narrowed by the org's base-data filter and, for AUXILIARY_DATA_TYPE, by
     * its assistanttype group.
     */
    private void queryAssistValueId(Table<String, String, Set<String>> allAssistToValueNumberTable) {
        this.assistValIdToNumTable = HashBasedTable.create();
        for (Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allAssistToValueNumberTable.cellSet()) {
            String orgNumber = allAssistToValueNumberCell.getRowKey();
            long orgId = this.orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            if (orgId == 0L) {
                continue;
            }
            String assistNumber = allAssistToValueNumberCell.getColumnKey();
            DynamicObject assistDyn = this.assistMap.get(assistNumber);
            Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
            if (assistDyn != null) {
                if (MANUAL_DIMENSION.equals(assistDyn.getString("valuetype"))) {
                    Map<String, Set<Object>> valueNumToIdMap = new HashMap<>(valueNumberSet.size());
                    if (this.assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                        valueNumToIdMap = this.assistValueNumberToIdTable.get(orgNumber, assistNumber);
                    }
                    Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                    if (this.assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                        valueIdToNumsMap = this.assistValIdToNumTable.get(orgNumber, assistNumber);
                    }
                    for (String valueNumber : valueNumberSet) {
                        // The value number doubles as its own id; for example, value A1 maps to
                        // {A1}, and id A1 maps back to {A1}.
                        valueNumToIdMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                        valueIdToNumsMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                    }
                    this.assistValueNumberToIdTable.put(orgNumber, assistNumber, valueNumToIdMap);
                    this.assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
                    continue;
                }
                String entityId = assistDyn.getString("valuesource");
                List<QFilter> filters = new ArrayList<>(8);
                // Without a valuesource no org filter is added. With one, the base-data filter for
                // the org is added only when BaseDataServiceHelper returns a filter.
                if (entityId != null) {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                    if (orgFilter != null) {
                        filters.add(orgFilter);
                    }
                }
                if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                    QFilter groupFilter = new QFilter("group", "=", assistDyn.getLong("assistanttype"));
                    filters.add(groupFilter);
                }
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                // Returns a map from value number to id set. A number the helper does not return
                // has no entry, and initHgByFlexField checks for that before reading it.
                Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);
                Map<String, Set<Object>> valNumToIdMap = new HashMap<>(8);
                if (this.assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                    valNumToIdMap = this.assistValueNumberToIdTable.get(orgNumber, assistNumber);
                }
                for (Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
                    valNumToIdMap.put(valueNumToIdsEntry.getKey(), new HashSet<>(valueNumToIdsEntry.getValue()));
                }
                this.assistValueNumberToIdTable.put(orgNumber, assistNumber, valNumToIdMap);
                // The reverse map covers only the value numbers listed under this assist number in
                // refParamMap. The cast requires that entry to be a List of strings, and an assist
                // with no such list keeps only the forward map.
                Map<String, Object> floatValueNumberMap = getAcctFloatQueryParam().getRefParamMap();
                List<String> assistValueNumList = (List<String>)floatValueNumberMap.get(assistNumber);
                if (CollectionUtils.isEmpty(assistValueNumList)) {
                    continue;
                }
                // Each id resolved for a listed number gains that number, so one id can hold
                // several numbers when two listed numbers resolve to it. A listed number that is
                // not among this org's resolved numbers is passed over.
                for (String assistValueNumber : assistValueNumList) {
                    Set<Long> valueIdSet = valueNumToIdsMap.get(assistValueNumber);
                    if (CollectionUtils.isEmpty(valueIdSet)) {
                        continue;
                    }
                    Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                    if (this.assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                        valueIdToNumsMap = this.assistValIdToNumTable.get(orgNumber, assistNumber);
                    }
                    for (Long valueId : valueIdSet) {
                        Set<String> idToValueNumberSet = valueIdToNumsMap.computeIfAbsent(valueId,
                            key -> new HashSet<>(8));
                        idToValueNumberSet.add(assistValueNumber);
                    }
                    this.assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
                }
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_queryAssistValueId assistValueNumberToIdTable：" +
                this.assistValueNumberToIdTable);
            this.log.info("AcctFloatContext_queryAssistValueId assistValIdToNumTable：" + this.assistValIdToNumTable);
        }
    }

    /**
     * Turns each merged range into ids per org number and assist number in
     * assistRangeValToIdTable, after removing the first and last characters of the range text. An
     * assist with a blank valuesource keeps the comma parts themselves as ids. Otherwise, text
     * containing # is resolved through queryAssistValByGroup and any other text as a two-number
     * range over the entity's numbers; master ids are gathered, plus the helper's detail ids when
     * the entity has a parent.
     */
    private void queryAssistRangeValueId(Table<String, String, Set<String>> allAssistToRangeValueTable) {
        this.standardMap = new HashMap<>(8);
        this.groupMap = new HashMap<>(8);
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Table.Cell<String, String, Set<String>> allAssistToRangeValueCell : allAssistToRangeValueTable.cellSet()) {
            String orgNumber = allAssistToRangeValueCell.getRowKey();
            long orgId = this.orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            String assistNumber = allAssistToRangeValueCell.getColumnKey();
            DynamicObject assistDyn = this.assistMap.get(assistNumber);
            Set<String> assistRangeValueSet = allAssistToRangeValueCell.getValue();
            if (assistDyn != null) {
                String entityId = assistDyn.getString("valuesource");
                if (StringUtils.isBlank(entityId)) {
                    Map<String, Set<Object>> rangeValueIdMap = new HashMap<>(8);
                    if (this.assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                        rangeValueIdMap = this.assistRangeValToIdTable.get(orgNumber, assistNumber);
                    }
                    for (String rangeValueNum : assistRangeValueSet) {
                        // Example: the range text [01,05] stays the key and maps to the ids {01,
                        // 05}; only the two ends are kept, not the numbers between them.
                        String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                        Set<Object> rangeValueIdSet = rangeValueIdMap.computeIfAbsent(rangeValueNum,
                            key -> new HashSet<>());
                        rangeValueIdSet.addAll(Arrays.asList(rangeValue.split(",")));
                    }
                    this.assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValueIdMap);
                    continue;
                }
                List<QFilter> filters = new ArrayList<>(8);
                // Unlike value ids, an org that did not resolve is still processed here, only
                // without an org filter.
                if (orgId != 0L) {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                    if (orgFilter != null) {
                        filters.add(orgFilter);
                    }
                }
                if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                    QFilter groupFilter = new QFilter("group", "=", assistDyn.getLong("assistanttype"));
                    filters.add(groupFilter);
                }
                Map<String, Set<Object>> rangeValNumToIdMap = new HashMap<>(8);
                if (this.assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                    rangeValNumToIdMap = this.assistRangeValToIdTable.get(orgNumber, assistNumber);
                }
                for (String rangeValueNum : assistRangeValueSet) {
                    boolean isClassify = rangeValueNum.contains("#");
                    DataSet assistDataSet = null;
                    if (isClassify) {
                        // Text with #, such as S#G, names a group standard and a group, and is
                        // resolved through the group tables instead of a number range.
                        assistDataSet = queryAssistValByGroup(rangeValueNum, entityId);
                    } else {
                        String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                        String[] continueValNum = rangeValue.split(",");
                        // The range needs at least two comma parts, the inclusive lower and upper
                        // numbers; queryContinueNumber ignores any further parts.
                        assistDataSet = queryContinueNumber(Arrays.asList(continueValNum), filters, "masterid", entityId);
                    }
                    Set<Object> rangeValueIdSet = new HashSet<>(8);
                    // Each DataSet, including the copy returned from the group cache, is read once
                    // for masterid and then closed here.
                    if (assistDataSet != null) {
                        for (Row assist : assistDataSet) {
                            rangeValueIdSet.add(Long.valueOf(assist.getLong("masterid")));
                        }
                        assistDataSet.close();
                    }
                    Set<Object> allRangeValIdSet = new HashSet<>(8);
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValIdSet.addAll(rangeValueIdSet);
                    }
                    // When the entity has a parent, the helper's ids for the master ids found are
                    // added. The set is stored under the range text even when it is empty.
                    if (detailHelper.hasParent(entityId)) {
                        Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId,
                            rangeValueIdSet, filters);
                        allRangeValIdSet.addAll(detailAssistIdSet);
                    }
                    rangeValNumToIdMap.put(rangeValueNum, allRangeValIdSet);
                }
                this.assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValNumToIdMap);
            }
        }
    }

    /**
     * Collects the ids of all non-null collected accounts, then makes sure each one has a
     * non-empty set in both the direct-child map and the detailed map, putting the account itself
     * into an empty set. Example: account 10 with no children and no leaves under it ends with
     * {10} in both maps, so any collected account expands to at least one id.
     */
    private void dealDetailAccount(List<DynamicObject> accountDynList) {
        Set<Long> allAccountIdSet = new HashSet<>(8);
        accountDynList.forEach(accountDyn -> {
            if (accountDyn != null) {
                allAccountIdSet.add(accountDyn.getLong("id"));
            }
        });
        for (Long accountId : allAccountIdSet) {
            Set<Long> directChildAccountIdSet = this.directChildAccountMap.computeIfAbsent(accountId,
                key -> new HashSet<>());
            if (directChildAccountIdSet.isEmpty()) {
                directChildAccountIdSet.add(accountId);
            }
            Set<Long> detailedAccountIdSet = this.allDetailedAccountMap.computeIfAbsent(accountId,
                key -> new HashSet<>());
            if (detailedAccountIdSet.isEmpty()) {
                detailedAccountIdSet.add(accountId);
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_dealDetailAccount directChildAccountMap：" + this.directChildAccountMap);
            this.log.info("AcctFloatContext_dealDetailAccount allDetailedAccountMap：" + this.allDetailedAccountMap);
        }
    }

    /**
     * Gathers the ids of every account in formulaToAccountsMap and in both child maps, keys and
     * values alike, and reads them from bd_accountview with their check item fields in one query.
     * An account can therefore appear in several rows. Each row records the master id, adds the
     * flex field to the account's set, and sets the entity that the flex field's values come from.
     */
    private void initAllAcctFlexFields() {
        this.accountIdToMasterIdMap = new HashMap<>(8);
        this.accountIdToFlexFieldMap = new HashMap<>(8);
        this.flexFieldToAssistEntityMap = new HashMap<>(8);
        Set<Long> allAccountIdSet = new HashSet<>(8);
        for (Map.Entry<String, Map<String, DynamicObject>> accountMapEntry : this.formulaToAccountsMap.entrySet()) {
            Map<String, DynamicObject> accountMap = accountMapEntry.getValue();
            Collection<DynamicObject> accounts = accountMap.values();
            for (DynamicObject account : accounts) {
                if (account != null) {
                    allAccountIdSet.add(account.getLong("id"));
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> directChildAccountEntry : this.directChildAccountMap.entrySet()) {
            allAccountIdSet.add(directChildAccountEntry.getKey());
            allAccountIdSet.addAll(directChildAccountEntry.getValue());
        }
        for (Map.Entry<Long, Set<Long>> detailedAccountEntry : this.allDetailedAccountMap.entrySet()) {
            allAccountIdSet.add(detailedAccountEntry.getKey());
            allAccountIdSet.addAll(detailedAccountEntry.getValue());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
            "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
            new QFilter[] {new QFilter("id", "in", allAccountIdSet)}, null);
        for (Row row : dataSet) {
            long accountId = row.getLong("id");
            long masterId = row.getLong("masterid");
            this.accountIdToMasterIdMap.put(accountId, masterId);
            String flexField = row.getString("flexfield");
            Set<String> flexFieldSet = this.accountIdToFlexFieldMap.computeIfAbsent(accountId,
                key -> new HashSet<>());
            flexFieldSet.add(flexField);
            // A MANUAL_DIMENSION value type sends the flex field to gl_assist_txt, and any other
            // value type to gl_assist_bd; a later row for the same flex field overwrites the
            // earlier choice.
            String valueType = row.getString("valuetype");
            if (MANUAL_DIMENSION.equals(valueType)) {
                this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_txt");
                continue;
            }
            this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_bd");
        }
        dataSet.close();
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initAllAcctFlexFields accountIdToMasterIdMap：" + this.accountIdToMasterIdMap);
            this.log.info("AcctFloatContext_initAllAcctFlexFields accountIdToFlexFieldMap：" + this.accountIdToFlexFieldMap);
            this.log.info(
                "AcctFloatContext_initAllAcctFlexFields flexFieldToAssistEntityMap：" + this.flexFieldToAssistEntityMap);
        }
    }

    /**
     * Returns, per org id and account table id, the account rows that org uses in that table. An
     * org's own accounts come from its use-org rows, and accounts with CTRL_STRATEGY_GLOBAL_SHARE
     * are added to every queried org. Rows are loaded from bd_accountview through the cache in one
     * call for all ids, and an empty table is returned when either input is empty.
     */
    private Table<Long, Long, List<DynamicObject>> getAccountDynTable(Collection<Long> orgIds,
        Collection<Long> accountTableIds, String[] selectFields) {
        Table<Long, Long, List<DynamicObject>> accountDynTable = HashBasedTable.create();
        if (CollectionUtils.isNotEmpty(orgIds) && CollectionUtils.isNotEmpty(accountTableIds)) {
            SqlBuilder sqlBuilder = getSqlBuilder(orgIds, accountTableIds);
            Set<Long> allAccountIdSet = new HashSet<>(8);
            Table<Long, Long, Set<Long>> orgAndAcctTableToAcctIDTable = HashBasedTable.create();
            Map<Long, Set<Long>> globalAcctIdMap = new HashMap<>(8);
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet dataSet = DB.queryDataSet("AcctFloatContext.queryAccounts", DBRoute.of("fi"), sqlBuilder)) {
                for (Row row : dataSet) {
                    Long accountId = row.getLong("id");
                    Long useOrgId = row.getLong("useorgid");
                    Long accountTableId = row.getLong("accounttableid");
                    String ctrlStrategy = row.getString("ctrlstrategy");
                    // A global-share row ("5") is added, once every row is read, to the cell of
                    // every queried org for its account table, whether or not the org has its own
                    // row for that table; its useorgid of 0 is never used as a key.
                    if (CTRL_STRATEGY_GLOBAL_SHARE.equals(ctrlStrategy)) {
                        globalAcctIdMap.computeIfAbsent(accountTableId, key -> new HashSet<>(8)).add(accountId);
                    } else {
                        if (!orgAndAcctTableToAcctIDTable.contains(useOrgId, accountTableId))
                            orgAndAcctTableToAcctIDTable.put(useOrgId, accountTableId, new HashSet<>(8));
                        orgAndAcctTableToAcctIDTable.get(useOrgId, accountTableId).add(accountId);
                    }
                    allAccountIdSet.add(accountId);
                }
            }
            // Example: org ids {1, 2} and a global account 9 in table 7 put 9 into cells (1, 7)
            // and (2, 7), creating each cell when the org has none.
            globalAcctIdMap.forEach((accountTableId, accountIds) -> orgIds.forEach(orgId -> {
                if (!orgAndAcctTableToAcctIDTable.contains(orgId, accountTableId)) {
                    orgAndAcctTableToAcctIDTable.put(orgId, accountTableId, new HashSet<>(8));
                }
                orgAndAcctTableToAcctIDTable.get(orgId, accountTableId).addAll(accountIds);
            }));
            String fieldsString = StringUtils.join(selectFields, ",");
            // Makes one cached load for every id found, keyed by id; the lists below are built
            // from it.
            Map<Object, DynamicObject> idToAccountDynMap = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                fieldsString, new QFilter[] {new QFilter("id", "in", allAccountIdSet)});
            // Each list holds rows in the id set's iteration order, and an id the load did not
            // return becomes a null element.
            for (Table.Cell<Long, Long, Set<Long>> accountIdCell : orgAndAcctTableToAcctIDTable.cellSet()) {
                Set<Long> accountIdSet = accountIdCell.getValue();
                long orgId = accountIdCell.getRowKey();
                long accountTableId = accountIdCell.getColumnKey();
                accountDynTable.put(orgId, accountTableId,
                    accountIdSet.stream().map(x -> idToAccountDynMap.get(x))
                        .collect(Collectors.toList()));
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_getAccountDynTable accountDynTable：" + accountDynTable);
        }
        return accountDynTable;
    }

    /**
     * Looks up the formula's cell by its org id and account table id. The list returned is the
     * table's own list, shared by every formula with the same org and account table.
     */
    private List<DynamicObject> getAccountListFromTable(String orgNumber, String formulaKey,
        Table<Long, Long, List<DynamicObject>> accountDynTable) {
        // Table.get returns null when the org, or the formula's account table, has no cell; that
        // gives an empty list.
        Long orgId = this.orgNumberToIdMap.get(orgNumber);
        Long accountTableId = this.accountTableIdMap.get(formulaKey);
        List<DynamicObject> accountDynList = accountDynTable.get(orgId, accountTableId);
        return accountDynList == null ? Collections.emptyList() : accountDynList;
    }

    /**
     * Maps each account id to its number once, keeping the first; a global account seen under
     * several orgs is added only once.
     */
    private void initAccountIdToNumber(Table<Long, Long, List<DynamicObject>> accountDynTable) {
        this.accountIdToNumberMap = new HashMap<>(8);
        for (List<DynamicObject> accDys : accountDynTable.values()) {
            for (DynamicObject acc : accDys) {
                this.accountIdToNumberMap.computeIfAbsent(acc.getLong("id"), key -> acc.getString("number"));
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initAccountIdToNumber accountIdToNumberMap：" + this.accountIdToNumberMap);
        }
    }

    /**
     * Matches each formula's accounts within its org and account table cell, keeping only those
     * valid at the period's end date. Exact numbers are the keys already in the formula's account
     * map, and ranges come from its continue number set and match through isRangeAccountNum. Each
     * match goes into the formula's own map, into formulaToAccountsMap and onto the shared list; a
     * formula without a period is skipped.
     */
    private void initCurrentAccount(List<AcctFloatQueryFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        this.formulaToAccountsMap = new HashMap<>(formulas.size());
        for (AcctFloatQueryFormula formula : formulas) {
            DynamicObject periodDyn = this.periodMap.get(formula.getFormulaKey());
            if (periodDyn == null) {
                continue;
            }
            Date periodEndDate = periodDyn.getDate("enddate");
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(),
                accountDynTable);
            // Only keys present before matching are tested; a number with no valid account keeps
            // whatever value the formula already held for it.
            Set<String> allAccountNumberSet = formula.getAccountNumberToDynMap().keySet();
            if (!allAccountNumberSet.isEmpty() && !accountDynList.isEmpty()) {
                for (DynamicObject accountDyn : accountDynList) {
                    String accountNumber = accountDyn.getString("number");
                    Date accountStartDate = accountDyn.getDate("startdate");
                    Date accountEndDate = accountDyn.getDate("enddate");
                    if (allAccountNumberSet.contains(accountNumber) &&
                        isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
                        formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
                        Map<String, DynamicObject> accountNumberToDynMap =
                            this.formulaToAccountsMap.computeIfAbsent(formula.getFormulaKey(), key -> new HashMap<>(8));
                        accountNumberToDynMap.put(accountNumber, accountDyn);
                        accountList.add(accountDyn);
                    }
                }
            }
            // An account that falls inside several ranges is put again for each one, so the shared
            // list can hold it more than once.
            Set<String> accountContinueNumberSet = formula.getAccountContinueNumberSet();
            if (!accountContinueNumberSet.isEmpty() && !accountDynList.isEmpty()) {
                for (DynamicObject accountDyn : accountDynList) {
                    for (String continueNum : accountContinueNumberSet) {
                        String accountNumber = accountDyn.getString("number");
                        Date accountStartDate = accountDyn.getDate("startdate");
                        Date accountEndDate = accountDyn.getDate("enddate");
                        if (isRangeAccountNum(accountNumber, continueNum) &&
                            isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
                            formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
                            Map<String, DynamicObject> accountNumberToDynMap =
                                this.formulaToAccountsMap.computeIfAbsent(formula.getFormulaKey(), key -> new HashMap<>(8));
                            accountNumberToDynMap.put(accountNumber, accountDyn);
                            accountList.add(accountDyn);
                        }
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initCurrentAccount formulaToAccountsMap：" + this.formulaToAccountsMap);
        }
    }

    /**
     * For each formula, finds in its org and account table cell the accounts one level below one
     * of its matched accounts by long number, valid at the period end. Each is recorded as a
     * direct child of the first matched account it fits, and each child also joins the shared
     * list.
     */
    private void initDirectChildAccount(List<AcctFloatQueryFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        this.directChildAccountMap = new HashMap<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            Set<DynamicObject> allCurAccountSet = new HashSet<>(formula.getAccountNumberToDynMap().values());
            DynamicObject periodDyn = this.periodMap.get(formula.getFormulaKey());
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(),
                accountDynTable);
            // All three inputs must be present; a formula with no matched accounts adds nothing
            // here.
            if (CollectionUtils.isNotEmpty(allCurAccountSet) && periodDyn != null &&
                CollectionUtils.isNotEmpty(accountDynList)) {
                Date periodEndDate = periodDyn.getDate("enddate");
                for (DynamicObject accountDyn : accountDynList) {
                    if (accountDyn != null) {
                        Date accountStartDate = accountDyn.getDate("startdate");
                        Date accountEndDate = accountDyn.getDate("enddate");
                        for (DynamicObject curAccount : allCurAccountSet) {
                            if (curAccount != null) {
                                String curAcctLongNumber = curAccount.getString("longnumber");
                                String longNumber = accountDyn.getString("longnumber");
                                int curAcctLevel = curAccount.getInt("level");
                                int level = accountDyn.getInt("level");
                                if (isDirectChildAccount(curAcctLongNumber, longNumber, curAcctLevel, level) &&
                                    isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
                                    Long directChildAccountId = accountDyn.getLong("id");
                                    Long accountId = curAccount.getLong("id");
                                    Set<Long> directChildAccountIdSet = this.directChildAccountMap
                                        .computeIfAbsent(accountId, key -> new HashSet<>());
                                    directChildAccountIdSet.add(directChildAccountId);
                                    accountList.add(accountDyn);
                                    // break stops at the first matched account that fits, so
                                    // within one formula a child is recorded under one parent.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initDirectChildAccount directChildAccountMap：" + this.directChildAccountMap);
        }
    }

    /**
     * Records, for each account on the shared list, the leaf accounts of the formula's cell that
     * lie under it by long-number prefix, share its account table and are valid at the period end.
     * Formulas with no matched accounts or no period are skipped.
     */
    private void initDetailedAccount(List<AcctFloatQueryFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        this.allDetailedAccountMap = new HashMap<>(8);
        Set<DynamicObject> accountSet = new HashSet<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            DynamicObject periodDyn = this.periodMap.get(formula.getFormulaKey());
            if (formula.getAccountNumberToDynMap().isEmpty() || periodDyn == null) {
                continue;
            }
            Date periodEndDate = periodDyn.getDate("enddate");
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(),
                accountDynTable);
            for (DynamicObject accountDyn : accountDynList) {
                String longNumber = accountDyn.getString("longnumber");
                Date accountStartDate = accountDyn.getDate("startdate");
                Date accountEndDate = accountDyn.getDate("enddate");
                boolean isLeaf = accountDyn.getBoolean("isleaf");
                for (DynamicObject curAccountDyn : accountList) {
                    if (curAccountDyn != null) {
                        String curLongNumber = curAccountDyn.getString("longnumber");
                        Long curAccountId = curAccountDyn.getLong("id");
                        // A leaf's long number starts with itself, so a current account that is a
                        // leaf is recorded as its own detailed account. Matching runs against
                        // every account of the same account table collected so far, both current
                        // accounts and direct children.
                        boolean isLeafAndMatchPeriod = (isLeaf && longNumber.startsWith(curLongNumber) &&
                            curAccountDyn.getLong("accounttable.id") == accountDyn.getLong("accounttable.id") &&
                            isCurPeriod(accountStartDate, accountEndDate, periodEndDate));
                        if (isLeafAndMatchPeriod) {
                            Set<Long> accountIdSet =
                                this.allDetailedAccountMap.computeIfAbsent(curAccountId, key -> new HashSet<>(8));
                            accountIdSet.add(accountDyn.getLong("id"));
                            accountSet.add(accountDyn);
                        }
                    }
                }
            }
        }
        // Leaves join the shared list only after every formula has run, so newly found leaves
        // never act as parents during this pass.
        accountList.addAll(accountSet);
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatContext_initDetailedAccount allDetailedAccountMap：" + this.allDetailedAccountMap);
        }
    }

    /**
     * Returns true when longNumber extends the current long number and sits exactly one level
     * lower. Example: current 1001 at level 1 matches 100101 at level 2, but not 10010101 at level
     * 3 or 2001 at level 2.
     */
    private boolean isDirectChildAccount(String curAcctLongNumber, String longNumber, int curAcctLevel, int level) {
        return (longNumber.startsWith(curAcctLongNumber) && level == curAcctLevel + 1);
    }

    /**
     * Is inclusive on both ends, so an account that starts or ends on the check date counts as
     * valid; all three dates must be non-null.
     */
    private boolean isCurPeriod(Date startDate, Date endDate, Date checkDate) {
        return (startDate.compareTo(checkDate) <= 0 && endDate.compareTo(checkDate) >= 0);
    }

    /**
     * Builds one DataSet per flex field used by any formula's assists. Value ids and range ids
     * gathered for the same flex field across all formulas are merged into one set, and an
     * all-value assist clears that set and marks the flex field. Each flex field is then read from
     * its entity with asstype equal to the flex field; assval is limited to the gathered ids only
     * when there are some and the field is not marked.
     */
    private void initHgByFlexField(List<AcctFloatQueryFormula> formulas) {
        long startTime = System.currentTimeMillis();
        this.flexFieldToHgMap = new HashMap<>(8);
        Map<String, Set<Object>> allFlexFieldToValueMap = new HashMap<>(8);
        Set<String> allValueFlexFieldSet = new HashSet<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            Map<String, List<String>> assistToValueNumnerMap = formula.getAssistToValueNumberMap();
            for (Map.Entry<String, List<String>> assistToValueNumnerEntry : assistToValueNumnerMap.entrySet()) {
                String assistNumber = assistToValueNumnerEntry.getKey();
                List<String> valueNumberList = assistToValueNumnerEntry.getValue();
                DynamicObject assistDyn = this.assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    // A value number with no stored ids, such as one the helper did not resolve or
                    // one belonging to an org that did not resolve, adds nothing.
                    Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
                    for (String valueNumber : valueNumberList) {
                        if (this.assistValueNumberToIdTable.get(orgNumber, assistNumber) != null &&
                            CollectionUtils.isNotEmpty(this.assistValueNumberToIdTable.get(orgNumber, assistNumber)
                                .get(valueNumber))) {
                            assistValueIdSet.addAll(this.assistValueNumberToIdTable.get(orgNumber, assistNumber)
                                .get(valueNumber));
                        }
                    }
                    Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField,
                        key -> new HashSet<>());
                    allAssistValueIdSet.addAll(assistValueIdSet);
                }
            }
            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                String assistNumber = assistToRangeValueEntry.getKey();
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                DynamicObject assistDyn = this.assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    Set<Object> assistValueIdSet = new HashSet<>(rangeValueList.size());
                    for (String rangeValue : rangeValueList) {
                        // queryAssistRangeValueId stores a set for every range value of an assist
                        // found in assistMap, so these lookups find one.
                        assistValueIdSet.addAll(
                            this.assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
                    }
                    Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField,
                        key -> new HashSet<>());
                    allAssistValueIdSet.addAll(assistValueIdSet);
                }
            }
            Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = this.assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    // An assist requested with all values turns off this flex field's assval filter
                    // below, whatever ids other formulas gather, so every value is read.
                    allFlexFieldToValueMap.put(flexField, new HashSet<>());
                    allValueFlexFieldSet.add(flexField);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> allFlexFieldToValueEntry : allFlexFieldToValueMap.entrySet()) {
            String flexField = allFlexFieldToValueEntry.getKey();
            Set<Object> allAssistValueIdSet = allFlexFieldToValueEntry.getValue();
            // A flex field seen on no loaded account's check items reads gl_assist_bd, so a formula
            // naming it finds no rows instead of lacking an hg DataSet.
            String entityId = this.flexFieldToAssistEntityMap.getOrDefault(flexField, "gl_assist_bd");
            if (StringUtils.isNotEmpty(entityId)) {
                List<QFilter> filters = new ArrayList<>(8);
                filters.add(new QFilter("asstype", "=", flexField));
                if (CollectionUtils.isNotEmpty(allAssistValueIdSet) && !allValueFlexFieldSet.contains(flexField)) {
                    filters.add(new QFilter("assval", "in", allAssistValueIdSet));
                }
                // The select aliases assval to the flex field name, so for flex field f the
                // columns are hg and f.
                String selectFields = "hg, assval " + flexField;
                DataSet hg = queryHgByFlexField(entityId, selectFields, filters, null);
                // Each flex field is read once from the merged map, so a later formula cannot add
                // a second DataSet for it.
                this.flexFieldToHgMap.put(flexField, hg);
            }
        }
        long endTime = System.currentTimeMillis();
        this.log.info("init hg cost time：" + (endTime - startTime));
    }

    /**
     * Turns the filter list into an array and passes it to QueryServiceHelper under this class's
     * name; orderBys is passed through unchanged.
     */
    public DataSet queryHgByFlexField(String entityId, String selectFields, List<QFilter> filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), entityId, selectFields,
            filters.toArray(new QFilter[0]), orderBys);
    }

    /**
     * Reads rows of entityName whose number lies between the first two items inclusive, on top of
     * the given filters, ordered by number. The filters are copied into a new list, so the
     * caller's list is not changed.
     */
    private DataSet queryContinueNumber(List<String> assistNumbers, List<QFilter> filters, String sel,
        String entityName) {
        String startNumber = assistNumbers.get(0);
        String endNumber = assistNumbers.get(1);
        QFilter filterMin = new QFilter("number", ">=", startNumber);
        QFilter filterMax = new QFilter("number", "<=", endNumber);
        List<QFilter> filterList = new ArrayList<>(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        return QueryServiceHelper.queryDataSet("AcctFloatContext.queryContinueNumber", entityName, sel,
            filterList.toArray(new QFilter[0]), "number");
    }

    /**
     * Resolves a standard#group text to the master ids of the entity's group-detail rows. The
     * standard id is read by number from the entity's groupstandard table and cached in
     * standardMap, and queryLeafCategory expands the group part into the named groups and all
     * groups under them. Example: entity xx_abc with S#G reads xx_abcgroupstandard for S and the
     * abc field of xx_abcgroupdetail.
     */
    private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // Drops the entity id's prefix up to its underscore to name the group-detail field,
        // selected as masterid. For example, "xx_abc" gives "abc".
        String groupKey = entityId.substring(entityId.indexOf('_') + 1);
        // The text must contain # with a group part after it, or reading the second element fails.
        String[] categoryList = categoryNumber.split("#");
        String standardNumber = categoryList[0];
        long standardId = 0L;
        if (this.standardMap.get(entityId + "*" + standardNumber) == null) {
            DataSet standardSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId + "groupstandard",
                "id", new QFilter[] {new QFilter("number", "=", standardNumber)}, null);
            // If several standards share the number the last row read wins; if none is found the
            // id stays 0.
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardSet.close();
            this.standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = this.standardMap.get(entityId + "*" + standardNumber);
        }
        String groupNumber = categoryList[1];
        DataSet assistDataSet = null;
        // The group-detail DataSet is cached per entity, standard and group number; each caller reads its own copy.
        if (this.groupMap.get(entityId + "*" + standardId + "*" + groupNumber) == null) {
            // The group filter includes non-leaf groups as well as leaves, since queryLeafCategory
            // returns both.
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            QFilter groupIdFilter = new QFilter("group", "in", allGroupIds);
            QFilter standardIdFilter = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            assistDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId + "groupdetail", sel,
                new QFilter[] {groupIdFilter, standardIdFilter}, null);
            this.groupMap.put(entityId + "*" + standardId + "*" + groupNumber, assistDataSet);
        } else {
            assistDataSet = this.groupMap.get(entityId + "*" + standardId + "*" + groupNumber);
        }
        // The cached DataSet itself is never read; each call returns a copy, which the caller
        // closes.
        return assistDataSet.copy();
    }

    /**
     * Finds the ids of the groups named by the text and of all groups below them in the entity's
     * group table. Text in brackets is read as an inclusive two-number range, and any other text
     * as a comma list of numbers. A bracketed text without exactly two parts queries nothing and
     * gives an empty set.
     */
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        entityId = entityId + "group";
        String[] assistContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assistContinueNumbers = categoryNumber.split(",");
            if (assistContinueNumbers.length == 2) {
                dataSet = queryContinueNumber(Arrays.asList(assistContinueNumbers),
                    new ArrayList<>(), sel, entityId);
            }
        } else {
            String[] categoryList = categoryNumber.split(",");
            QFilter numberFilter = new QFilter("number", "in", categoryList);
            dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, sel, new QFilter[] {numberFilter},
                null);
        }
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();
        // Every group found is kept, leaf or not; the non-leaf ones seed the walk down the tree.
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        getAllLeaf(noLeafIds, entityId, allIds);
        return allIds;
    }

    /**
     * Adds every row id to allIds, adds the non-leaf ids to noLeafIds as well, then closes the
     * DataSet. A null DataSet leaves both sets unchanged.
     */
    private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
        if (childSet == null) {
            return;
        }
        for (Row row : childSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                allIds.add(id);
                continue;
            }
            allIds.add(id);
            noLeafIds.add(id);
        }
        childSet.close();
    }

    /**
     * Walks down one level per call: it queries the children of the current non-leaf ids, clears
     * the set, refills it with the children that are not leaves, and recurses, stopping when a
     * level has none. Example: group A with child B, whose child C is a leaf, takes two queries
     * and adds B and then C.
     */
    private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if (noLeafIds.isEmpty()) {
            return;
        }
        QFilter parentFilter = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, sel,
            new QFilter[] {parentFilter}, null);
        noLeafIds.clear();
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * Reads the range text, without its first and last characters, as two comma-separated bounds.
     * The number must lie between them by string comparison and have the same length as the lower
     * bound. Example: [1001,1099] matches 1050, but not 100 (below), 10500 (wrong length) or 1100
     * (above).
     */
    private boolean isRangeAccountNum(String accountNum, String rangeNum) {
        String[] rangeNums = rangeNum.substring(1, rangeNum.length() - 1).split(",");
        return (rangeNums.length == 2 && accountNum.compareTo(rangeNums[0]) >= 0 &&
            accountNum.compareTo(rangeNums[1]) <= 0 && accountNum.length() == rangeNums[0].length());
    }

    public AcctFloatQueryParam getAcctFloatQueryParam() {
        return this.acctFloatQueryParam;
    }

    public void setAcctFloatQueryParam(AcctFloatQueryParam acctFloatQueryParam) {
        this.acctFloatQueryParam = acctFloatQueryParam;
    }

    public Map<String, Long> getOrgNumberToIdMap() {
        return this.orgNumberToIdMap;
    }

    /**
     * Replacing this map after construction changes only later reads of the field; the account and
     * assist maps built from the old map stay as they were.
     */
    public void setOrgNumberToIdMap(Map<String, Long> orgNumberToIdMap) {
        this.orgNumberToIdMap = orgNumberToIdMap;
    }

    public Map<String, Long> getBookTypeNumberToIdMap() {
        return this.bookTypeNumberToIdMap;
    }

    public void setBookTypeNumberToIdMap(Map<String, Long> bookTypeNumberToIdMap) {
        this.bookTypeNumberToIdMap = bookTypeNumberToIdMap;
    }

    public Map<String, DynamicObject> getAccountBookMap() {
        return this.accountBookMap;
    }

    public void setAccountBookMap(Map<String, DynamicObject> accountBookMap) {
        this.accountBookMap = accountBookMap;
    }

    /**
     * Keys are formula keys; a formula whose period did not resolve is either missing or mapped to
     * null, and both read the same through get.
     */
    public Map<String, DynamicObject> getPeriodMap() {
        return this.periodMap;
    }

    public void setPeriodMap(Map<String, DynamicObject> periodMap) {
        this.periodMap = periodMap;
    }

    /**
     * Holds only formulas with at least one matched account. The returned map is the field itself,
     * so changes made through it are seen by this context.
     */
    public Map<String, Map<String, DynamicObject>> getFormulaToAccountsMap() {
        return this.formulaToAccountsMap;
    }

    public void setFormulaToAccountsMap(Map<String, Map<String, DynamicObject>> formulaToAccountsMap) {
        this.formulaToAccountsMap = formulaToAccountsMap;
    }

    public Map<String, Long> getAccountTableIdMap() {
        return this.accountTableIdMap;
    }

    public void setAccountTableIdMap(Map<String, Long> accountTableIdMap) {
        this.accountTableIdMap = accountTableIdMap;
    }

    public Map<String, Long> getCurrencyNumberToIdMap() {
        return this.currencyNumberToIdMap;
    }

    public void setCurrencyNumberToIdMap(Map<String, Long> currencyNumberToIdMap) {
        this.currencyNumberToIdMap = currencyNumberToIdMap;
    }

    public Map<Long, Long> getAccountIdToMasterIdMap() {
        return this.accountIdToMasterIdMap;
    }

    public void setAccountIdToMasterIdMap(Map<Long, Long> accountIdToMasterIdMap) {
        this.accountIdToMasterIdMap = accountIdToMasterIdMap;
    }

    public Map<Long, Set<Long>> getDirectChildAccountMap() {
        return this.directChildAccountMap;
    }

    public void setDirectChildAccountMap(Map<Long, Set<Long>> directChildAccountMap) {
        this.directChildAccountMap = directChildAccountMap;
    }

    public Map<Long, Set<Long>> getAllDetailedAccountMap() {
        return this.allDetailedAccountMap;
    }

    public void setAllDetailedAccountMap(Map<Long, Set<Long>> allDetailedAccountMap) {
        this.allDetailedAccountMap = allDetailedAccountMap;
    }

    public Map<String, DynamicObject> getAssistMap() {
        return this.assistMap;
    }

    public void setAssistMap(Map<String, DynamicObject> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<Long, Set<String>> getAccountIdToFlexFieldMap() {
        return this.accountIdToFlexFieldMap;
    }

    public void setAccountIdToFlexFieldMap(Map<Long, Set<String>> accountIdToFlexFieldMap) {
        this.accountIdToFlexFieldMap = accountIdToFlexFieldMap;
    }

    public Map<String, String> getFlexFieldToAssistEntityMap() {
        return this.flexFieldToAssistEntityMap;
    }

    public void setFlexFieldToAssistEntityMap(Map<String, String> flexFieldToAssistEntityMap) {
        this.flexFieldToAssistEntityMap = flexFieldToAssistEntityMap;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() {
        return this.assistValueNumberToIdTable;
    }

    public void setAssistValueNumberToIdTable(Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable) {
        this.assistValueNumberToIdTable = assistValueNumberToIdTable;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() {
        return this.assistRangeValToIdTable;
    }

    public void setAssistRangeValToIdTable(Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable) {
        this.assistRangeValToIdTable = assistRangeValToIdTable;
    }

    public Map<Long, String> getAccountIdToNumberMap() {
        return this.accountIdToNumberMap;
    }

    public void setAccountIdToNumberMap(Map<Long, String> accountIdToNumberMap) {
        this.accountIdToNumberMap = accountIdToNumberMap;
    }

    /**
     * The DataSets are built once per flex field in the constructor; setting a new map builds
     * none.
     */
    public Map<String, DataSet> getFlexFieldToHgMap() {
        return this.flexFieldToHgMap;
    }

    public void setFlexFieldToHgMap(Map<String, DataSet> flexFieldToHgMap) {
        this.flexFieldToHgMap = flexFieldToHgMap;
    }

    public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() {
        return this.assistValIdToNumTable;
    }

    public void setAssistValIdToNumTable(Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable) {
        this.assistValIdToNumTable = assistValIdToNumTable;
    }
}
