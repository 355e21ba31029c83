package kd.fi.gl.util;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * General-ledger helpers shared by the services.
 */
public class GLUtil {

    public static String printError(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }

    /** The data set's column names in order, as a list the caller may change; no row is read. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return GLServiceUtils.getFieldsByDs(dataSet);
    }

    /** The period of that period type whose dates hold the date, adjustment periods left out; null when none. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return getPeriodByDate(date, periodTypeId, false);
    }

    /** The period of that period type whose dates hold the date, among adjustment periods or the others. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, boolean isAdjustPeriod) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and("begindate", "<=", date)
            .and("enddate", ">=", date).and("isadjustperiod", "=", isAdjustPeriod ? "1" : "0");
        return QueryServiceHelper.queryOne("bd_period",
            "id, number, name, periodyear, periodnumber, begindate, enddate, periodtype", filter.toArray());
    }

    /** A cash account: cash, bank or cash equivalent. */
    public static boolean isCashAcct(DynamicObject acct) {
        return acct.getBoolean("iscash") || acct.getBoolean("isbank") || acct.getBoolean("iscashequivalent");
    }

    /** A profit-and-loss account: its account type (bd_accounttype) is of type "6", profit and loss. */
    public static boolean isPLAcct(DynamicObject acct) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype", "type",
            new QFilter("id", "=", acct.getLong("accounttype.id")).toArray());
        return type != null && "6".equals(type.getString("type"));
    }
}
