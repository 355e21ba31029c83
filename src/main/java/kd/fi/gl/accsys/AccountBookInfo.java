/*
 * Reads one gl_accountbook row into plain fields: id, org, book type and its number, account
 * table, period type, base currency and start period. Each public constructor queries either by
 * book id or by org and book type numbers, then hands the row to the package constructor. When the
 * row is null, every field keeps its default.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One account book (gl_accountbook) of an org and book type. A book that is not found leaves its ids at 0.
 */
public class AccountBookInfo {

    /**
     * Field list shared with AccSysUtil's queries; the alias booktypenumber is the name the row
     * constructor reads.
     */
    static final String FIELDS = "id, org, bookstype, bookstype.number booktypenumber, accounttable, periodtype, "
        + "basecurrency, startperiod";

    private long id;
    private long orgId;
    private long bookTypeId;
    private String bookTypeNum;
    private long accountTableId;
    private long periodTypeId;
    private long baseCurrencyId;
    private long startPeriodId;

    public AccountBookInfo(long bookId) {
        this(QueryServiceHelper.queryOne("gl_accountbook", FIELDS, new QFilter("id", "=", bookId).toArray()));
    }

    public AccountBookInfo(String orgNumber, String bookTypeNumber) {
        this(QueryServiceHelper.queryOne("gl_accountbook", FIELDS,
            new QFilter("org.number", "=", orgNumber).and("bookstype.number", "=", bookTypeNumber).toArray()));
        // When no book matches, the requested book type number is kept while the id stays 0, which
        // AccSysUtil reads as no book.
        if (bookTypeNum == null) {
            bookTypeNum = bookTypeNumber;
        }
    }

    AccountBookInfo(DynamicObject book) {
        if (book != null) {
            id = book.getLong("id");
            orgId = book.getLong("org");
            bookTypeId = book.getLong("bookstype");
            bookTypeNum = book.getString("booktypenumber");
            accountTableId = book.getLong("accounttable");
            periodTypeId = book.getLong("periodtype");
            baseCurrencyId = book.getLong("basecurrency");
            startPeriodId = book.getLong("startperiod");
        }
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }
}
