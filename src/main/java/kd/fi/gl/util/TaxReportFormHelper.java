/*
 * Fetches tax report amounts from ledger balances. getBookTypeAndChildLeafOrg first resolves the
 * orgs that carry a book of the wanted type. collectBal then reads the report-edit rows for those
 * orgs. getRowAmounts gathers each row's account entries, and getAccountBal sums the balances per
 * account number across all the orgs. Each row ends with two amounts: the signed sum of its
 * accounts' balances, rounded to the amount precision.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;

/**
 * 税务报表取数：报表编辑（gl_reportedit）的每一行是一个报表项目，按符号汇总所设科目的总账余额。
 * 利润表行取 [本期金额, 本年累计]，资产负债表行取 [期末余额, 年初余额]，均按科目余额方向。
 */
public class TaxReportFormHelper {

    /**
     * Report-edit form; it is queried once for its rows and again for each row's account entries.
     */
    private static final String REPORT_EDIT = "gl_reportedit";

    /**
     * 组织自身有所需类型的账簿时取组织自身，否则取其在组织视图下有该类账簿的末级组织
     */
    public static void getBookTypeAndChildLeafOrg(long orgId, long orgViewId, String formId, Set<Long> bookTypes, Set<Long> childOrgSet) {
        // When the org itself has such a book, its descendants are not examined at all.
        if (!getOrgsWithBook(Collections.singleton(orgId), bookTypes).isEmpty()) {
            childOrgSet.add(orgId);
            return;
        }
        Set<Long> leafOrgs = new HashSet<>();
        Set<Long> parents = Collections.singleton(orgId);
        // Walks down the org view one level at a time: leaf children are collected, and non-leaf
        // children become the next level's parents. The walk stops when a level yields no non-leaf
        // child.
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>();
            QFilter[] filters = {new QFilter("view", "=", orgViewId), new QFilter("parent", "in", parents)};
            for (DynamicObject node : QueryServiceHelper.query("bos_org_structure", "org,isleaf", filters)) {
                (node.getBoolean("isleaf") ? leafOrgs : children).add(node.getLong("org"));
            }
            parents = children;
        }
        // Only leaves that hold a book of one of the types are kept, so childOrgSet may gain
        // nothing.
        childOrgSet.addAll(getOrgsWithBook(leafOrgs, bookTypes));
    }

    private static Set<Long> getOrgsWithBook(Set<Long> orgIds, Set<Long> bookTypes) {
        Set<Long> orgs = new HashSet<>();
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("bookstype", "in", bookTypes)};
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", filters)) {
            orgs.add(book.getLong("org"));
        }
        return orgs;
    }

    /**
     * 报表编辑中组织、科目表、报表类型下的行，按行号排序，每行带报表项目 project
     */
    public static DynamicObjectCollection getIncomeEdit(Set<Long> orgIds, long accTableId, String type, QFilter[] filters) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
        // reject the adds below.
        List<QFilter> editFilters = new ArrayList<>(Arrays.asList(filters));
        editFilters.add(new QFilter("org", "in", orgIds));
        editFilters.add(new QFilter("accounttable", "=", accTableId));
        editFilters.add(new QFilter("type", "=", type));
        return QueryServiceHelper.query(REPORT_EDIT, "id,project", editFilters.toArray(new QFilter[0]), "rowno");
    }

    /**
     * 报表编辑各行的金额，顺序同 getIncomeEdit
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId, long bookTypeId, long accTableId,
            long periodTypeId, long periodId, String type, int amountType, int amtprecision) {
        // Rows come sorted by rowno, and getRowAmounts gives every queried row an entry, so each
        // position in the result holds that row's two amounts.
        DynamicObjectCollection rows = getIncomeEdit(childOrgSet, accTableId, type, new QFilter("booktype", "=", bookTypeId).toArray());
        Map<Long, List<BigDecimal>> rowAmounts = getRowAmounts(rows, childOrgSet, bookTypeId, accTableId, periodTypeId, periodId, type, amtprecision);
        List<List<BigDecimal>> amountList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            amountList.add(rowAmounts.get(row.getLong("id")));
        }
        return amountList;
    }

    /**
     * 所传报表项目的金额，按项目 id 取第一行
     */
    public static Map<Long, List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long bookTypeId, long accTableId, long periodTypeId,
            long periodId, String type, Integer amountType, int amtprecision, boolean isTax, Map<Long, String> taxProjects) {
        QFilter filter = new QFilter("booktype", "=", bookTypeId).and(new QFilter("project", "in", taxProjects.keySet()));
        DynamicObjectCollection rows = getIncomeEdit(childOrgSet, accTableId, type, filter.toArray());
        Map<Long, List<BigDecimal>> rowAmounts = getRowAmounts(rows, childOrgSet, bookTypeId, accTableId, periodTypeId, periodId, type, amtprecision);
        Map<Long, List<BigDecimal>> projectAmounts = new HashMap<>();
        for (DynamicObject row : rows) {
            // putIfAbsent keeps the first row per project in rowno order. Projects without any row
            // are absent from the map.
            projectAmounts.putIfAbsent(row.getLong("project"), rowAmounts.get(row.getLong("id")));
        }
        return projectAmounts;
    }

    /**
     * 按行号（从1起）替换的行金额。Layout rows only sum accounts, so collectBal already gives every row its final
     * amounts and no row is replaced.
     */
    public static Map<Integer, List<BigDecimal>> getIncomeIndexAmount(List<List<BigDecimal>> detailAmountList) {
        return new HashMap<>();
    }

    private static Map<Long, List<BigDecimal>> getRowAmounts(DynamicObjectCollection rows, Set<Long> orgIds, long bookTypeId, long accTableId,
            long periodTypeId, long periodId, String type, int amtprecision) {
        Map<Long, List<BigDecimal>> rowAmounts = new HashMap<>();
        // With no rows, no entry or balance query is made.
        if (rows.isEmpty()) {
            return rowAmounts;
        }
        Set<Long> rowIds = new HashSet<>();
        for (DynamicObject row : rows) {
            rowIds.add(row.getLong("id"));
        }
        // Returns one record per account entry, each carrying its parent row id; rows without
        // entries yield none here.
        DynamicObjectCollection entries = QueryServiceHelper.query(REPORT_EDIT,
                "id,entryentity.account.number account,entryentity.account.dc dc,entryentity.sign sign", new QFilter("id", "in", rowIds).toArray());
        Set<String> accountNumbers = new HashSet<>();
        for (DynamicObject entry : entries) {
            accountNumbers.add(entry.getString("account"));
        }
        Map<String, BigDecimal[]> accountBal = getAccountBal(orgIds, bookTypeId, accTableId, periodTypeId, periodId, type, accountNumbers);
        // Every row starts at [0, 0], so a row whose accounts have no balances still gives zeros.
        for (Long rowId : rowIds) {
            rowAmounts.put(rowId, new ArrayList<>(Arrays.asList(BigDecimal.ZERO, BigDecimal.ZERO)));
        }
        for (DynamicObject entry : entries) {
            BigDecimal[] bal = accountBal.get(entry.getString("account"));
            // Accounts without any balance record add nothing to their row.
            if (bal == null) {
                continue;
            }
            // The factor is sign times the account's direction. With sign 1 and dc -1, a
            // debit-positive balance of -500 adds 500 to the row.
            BigDecimal factor = BigDecimal.valueOf((long) entry.getInt("sign") * entry.getInt("dc"));
            List<BigDecimal> amounts = rowAmounts.get(entry.getLong("id"));
            // Both lists hold two amounts, so index i pairs the current amount with the year
            // amount, or the closing balance with the opening one.
            for (int i = 0; i < amounts.size(); i++) {
                amounts.set(i, amounts.get(i).add(bal[i].multiply(factor)));
            }
        }
        for (List<BigDecimal> amounts : rowAmounts.values()) {
            // HALF_UP at precision 2 turns 12.345 into 12.35; rounding happens only after all
            // accounts are summed.
            amounts.replaceAll(amount -> amount.setScale(amtprecision, RoundingMode.HALF_UP));
        }
        return rowAmounts;
    }

    /**
     * 科目编码 -> 借方为正的 [本期发生, 本年累计发生]（利润表）或 [期末余额, 年初余额]（资产负债表）
     */
    private static Map<String, BigDecimal[]> getAccountBal(Set<Long> orgIds, long bookTypeId, long accTableId, long periodTypeId, long periodId,
            String type, Set<String> accountNumbers) {
        boolean isIncome = "income".equals(type);
        String[] fields = isIncome ? new String[] {"debitlocal", "creditlocal", "yeardebitlocal", "yearcreditlocal"}
                : new String[] {"endlocal", "beginlocal"};
        // Income rows read only the given period. Balance-sheet rows read from the year's first
        // period up to the given one, matching the year-opening column.
        long startPeriodId = isIncome ? periodId : getYearFirstPeriodId(periodTypeId, periodId);
        QueryParam queryParam = new QueryParam();
        // Balances of non-leaf accounts are asked for too, since an entry may name any account
        // number.
        queryParam.setOnlyLeafAcctBal(false);
        queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
        DataSet balSet = BalanceQueryExecutor.getInstance().getBalance("account.number account," + String.join(",", fields),
                orgIds.toArray(new Long[0]), bookTypeId, accTableId, startPeriodId, periodId, queryParam);
        Map<String, BigDecimal[]> accountBal = new HashMap<>();
        for (Row row : balSet) {
            // Several balance records for one account, such as one per org, add into the same
            // array.
            BigDecimal[] bal = accountBal.computeIfAbsent(row.getString("account"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            if (isIncome) {
                // Debit minus credit keeps amounts debit-positive: debit 300 and credit 100 add
                // 200.
                bal[0] = bal[0].add(amount(row, "debitlocal")).subtract(amount(row, "creditlocal"));
                bal[1] = bal[1].add(amount(row, "yeardebitlocal")).subtract(amount(row, "yearcreditlocal"));
            } else {
                bal[0] = bal[0].add(amount(row, "endlocal"));
                bal[1] = bal[1].add(amount(row, "beginlocal"));
            }
        }
        // Closes the data set once all records are read.
        balSet.close();
        return accountBal;
    }

    private static BigDecimal amount(Row row, String field) {
        BigDecimal amount = row.getBigDecimal(field);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * 期间所在年度的第一个期间；期间类型为0时取期间自身的期间类型
     */
    private static long getYearFirstPeriodId(long periodTypeId, long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear,periodtype", new QFilter("id", "=", periodId).toArray());
        // A period type of 0 means the period's own type is used.
        if (periodTypeId == 0) {
            periodTypeId = period.getLong("periodtype");
        }
        QFilter[] filters = {new QFilter("periodtype", "=", periodTypeId), new QFilter("periodyear", "=", period.getInt("periodyear"))};
        // The lowest periodnumber of that year is taken as its first period; an empty result makes
        // get(0) throw IndexOutOfBoundsException.
        return QueryServiceHelper.query("bd_period", "id", filters, "periodnumber").get(0).getLong("id");
    }
}
