package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the neighbouring module's general-ledger balance query over gl_balance (one row per org, book type,
 * account table, period, account, assist group and currency). Over a period range the begin amounts come from the
 * first period, the end and year-to-date amounts from the last, and debit and credit are summed. With an account
 * filter, every account it names (in the account table) gets the balances of its leaves; with only-leaf on, only named leaves do.
 * The store keeps no profit-and-loss carry-forward amounts, so substractPL and specialAccount change nothing.
 * Select items: org, currency, account, account.number, assgrp and the amount columns, each with an optional
 * alias; rows are grouped by the non-amount items. A reference property added to the balance type
 * (setBalEntityType) reaches the assist rows of the row's assist group (their hg is the row's assgrp); select items
 * and custom filters may name its properties, and QFilter.join filters narrow its join.
 */
public class BalanceQueryExecutor {

    private static final String[] AMOUNTS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};
    private static final String[] KINDS = {"local", "for", "qty"};

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId,
        long endPeriodId, QueryParam param) {
        List<Object> params = new ArrayList<>();
        StringBuilder inner = new StringBuilder("SELECT b.forgid org, m.faccid account, m.faccnumber accountnumber, "
            + "b.fassgrpid assgrp, b.fassgrpid, b.fcurrencyid currency");
        List<String> amountColumns = new ArrayList<>();
        for (String amount : AMOUNTS) {
            for (String kind : KINDS) {
                String column = amount + kind;
                amountColumns.add(column);
                if (amount.equals("debit") || amount.equals("credit")) {
                    inner.append(", SUM(b.f").append(column).append(") ").append(column);
                } else {
                    inner.append(", SUM(CASE WHEN b.fperiodid = ? THEN b.f").append(column).append(" ELSE 0 END) ")
                        .append(column);
                    params.add(amount.equals("begin") ? startPeriodId : endPeriodId);
                }
            }
        }
        inner.append(" FROM t_gl_balance b JOIN (").append(accounts(accountTableId, param, params))
            .append(") m ON m.fleafid = b.faccountid WHERE b.fbooktypeid = ? AND b.faccounttableid = ?");
        params.add(bookTypeId);
        params.add(accountTableId);
        inner.append(" AND b.forgid IN (").append(marks(orgIds.length)).append(')');
        Collections.addAll(params, (Object[]) orgIds);
        if (param.getCurrencyIds() != null) {
            inner.append(" AND b.fcurrencyid IN (").append(marks(param.getCurrencyIds().length)).append(')');
            Collections.addAll(params, (Object[]) param.getCurrencyIds());
        }
        inner.append(" AND b.fperiodid IN (SELECT p.fid FROM t_bd_period p, t_bd_period s, t_bd_period e")
            .append(" WHERE s.fid = ? AND e.fid = ? AND p.fperiodtypeid = s.fperiodtypeid")
            .append(" AND p.fperiodyear * 100 + p.fperiodnumber BETWEEN s.fperiodyear * 100 + s.fperiodnumber")
            .append(" AND e.fperiodyear * 100 + e.fperiodnumber)")
            .append(" GROUP BY b.forgid, m.faccid, m.faccnumber, b.fassgrpid, b.fcurrencyid");
        params.add(startPeriodId);
        params.add(endPeriodId);

        OrmQuery balance = new OrmQuery("gl_balance");
        if (param.getBalEntityType() != null) {
            for (IDataEntityProperty p : param.getBalEntityType().getProperties()) {
                if (p instanceof BasedataProp && ((BasedataProp) p).getComplexType() != null) {
                    balance.addReference(p.getName(), ((BasedataProp) p).getAlias(),
                        ((BasedataProp) p).getComplexType().getName(), "hg");
                }
            }
        }
        QFilter[] custom = param.getCustomFilter() == null ? null : param.getCustomFilter().toArray(new QFilter[0]);
        balance.joinOn(custom, params);
        StringBuilder select = new StringBuilder();
        StringBuilder groupBy = new StringBuilder();
        for (String item : OrmQuery.split(selectFields)) {
            String[] pathAlias = OrmQuery.pathAlias(item);
            String path = pathAlias[0].toLowerCase();
            String alias = " AS \"" + pathAlias[1] + "\"";
            select.append(select.length() == 0 ? "" : ", ");
            if (amountColumns.contains(path)) {
                select.append("SUM(").append(path).append(')').append(alias);
                continue;
            }
            String column = path.equals("account.number") ? "accountnumber" : path;
            if (path.indexOf('.') > 0 && !path.equals("account.number")) {
                column = balance.column(path);
            } else if (!column.equals("org") && !column.equals("currency") && !column.equals("account")
                && !column.equals("accountnumber") && !column.equals("assgrp")) {
                throw new IllegalArgumentException("unsupported balance field " + pathAlias[0]);
            }
            select.append(column).append(alias);
            groupBy.append(groupBy.length() == 0 ? " GROUP BY " : ", ").append(column);
        }
        String where = balance.where(custom, params);
        return new DataSet("SELECT " + select + " FROM (" + inner + ") t0" + balance.joins() + where + groupBy, params);
    }

    /** Leaf account id -> the account whose balance it counts for (fleafid, faccid, faccnumber). */
    private static String accounts(long accountTableId, QueryParam param, List<Object> params) {
        if (param.getAccountFilter() == null) {
            return "SELECT fid fleafid, fid faccid, fnumber faccnumber FROM T_BD_ACCOUNT";
        }
        OrmQuery named = new OrmQuery("bd_accountview");
        String where = named.where(new QFilter[] {param.getAccountFilter(), new QFilter("accounttable", "=", accountTableId),
            param.isOnlyLeafAcctBal() ? new QFilter("isleaf", "=", "1") : null}, params);
        params.add(accountTableId);
        return "SELECT l.fid fleafid, n.fid faccid, n.fnumber faccnumber FROM (SELECT t0.fid, t0.fnumber, t0.flongnumber FROM "
            + named.from() + where + ") n JOIN T_BD_ACCOUNT l ON l.faccounttableid = ? AND l.fisleaf = '1'"
            + " AND (l.fid = n.fid OR l.flongnumber LIKE n.flongnumber || '%')";
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
