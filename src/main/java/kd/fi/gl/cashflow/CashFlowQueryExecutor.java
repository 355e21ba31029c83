/*
 * Runs gl_cashflow queries through one shared instance. It always filters by org, book type and an
 * inclusive period range, then appends the caller's own conditions.
 */
package kd.fi.gl.cashflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量数据查询（gl_cashflow：每期每个组织、账簿类型、现金流量项目主数据id、核算维度组合、币别的本期金额和本年累计金额）
 */
public class CashFlowQueryExecutor {

    private static final CashFlowQueryExecutor INSTANCE = new CashFlowQueryExecutor();

    public static CashFlowQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * 查询组织、账簿类型在起止期间（含）内的现金流量数据，cfitem为现金流量项目的主数据id
     */
    public DataSet getCashFlow(String algoKey, String selectFields, long[] orgIds, long bookTypeId,
                               long startPeriodId, long endPeriodId, QFilter[] filters) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        // Period ids follow the calendar, so the range is an id range.
        qFilters.add(new QFilter("period", ">=", startPeriodId));
        qFilters.add(new QFilter("period", "<=", endPeriodId));
        // A null filter array adds nothing, and extra conditions only narrow the fixed ones.
        if (filters != null) {
            qFilters.addAll(Arrays.asList(filters));
        }
        // No order-by is passed, so this query does not set the row order.
        return QueryServiceHelper.queryDataSet(algoKey, "gl_cashflow", selectFields, qFilters.toArray(new QFilter[0]), null);
    }
}
