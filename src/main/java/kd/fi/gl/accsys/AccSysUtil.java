package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lookups of the accounting system: an org's account books and the org views it belongs to.
 */
public class AccSysUtil {

    /** The org's book of that type, or null when it keeps none. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", AccountBookInfo.FIELDS,
            new QFilter("org", "=", orgId).and("bookstype", "=", bookTypeId).toArray());
        return book == null ? null : new AccountBookInfo(book);
    }

    /** The book of the org and book type numbers, or null when there is none. */
    public static AccountBookInfo getBookFromAccSys(String orgNumber, String bookTypeNumber) {
        AccountBookInfo book = new AccountBookInfo(orgNumber, bookTypeNumber);
        return book.getId() == 0L ? null : book;
    }

    /** Every account book of the org. */
    public static List<AccountBookInfo> getAllBookInfoFromAccSys(long orgId) {
        List<AccountBookInfo> books = new ArrayList<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", AccountBookInfo.FIELDS,
            new QFilter("org", "=", orgId).toArray(), "id")) {
            books.add(new AccountBookInfo(book));
        }
        return books;
    }

    /** The org views the org belongs to. */
    public static Set<Long> getViewByOrg(Long orgId) {
        Set<Long> views = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view",
            new QFilter("org", "=", orgId).toArray(), "view")) {
            views.add(row.getLong("view"));
        }
        return views;
    }

    /** The account table of the org's book of that type in force at the period; 0 when the org keeps no such book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        return book == null ? 0L : book.getAccountTableId();
    }
}
