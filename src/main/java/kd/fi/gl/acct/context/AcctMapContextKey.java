/*
 * Formulas that share book type, start period, end period and account table map to equal keys, so
 * they reuse one query task within an AcctMapContext bucket.
 */
package kd.fi.gl.acct.context;

import java.util.Objects;

/**
 * 查询任务的键：账簿类型、开始期间、结束期间、科目表相同的公式共用一个查询任务。
 */
public class AcctMapContextKey {

    private final long bookTypeId;
    /**
     * The period ids are boxed, so they may be null.
     */
    private final Long startPeriodId;
    private final Long endPeriodId;
    private final long acctTableId;

    public AcctMapContextKey(long bookTypeId, Long startPeriodId, Long endPeriodId, long acctTableId) {
        this.bookTypeId = bookTypeId;
        this.startPeriodId = startPeriodId;
        this.endPeriodId = endPeriodId;
        this.acctTableId = acctTableId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AcctMapContextKey)) {
            return false;
        }
        AcctMapContextKey k = (AcctMapContextKey) o;
        // Objects.equals treats two null period ids as equal, so keys with missing periods still
        // match each other.
        return bookTypeId == k.bookTypeId && acctTableId == k.acctTableId && Objects.equals(startPeriodId, k.startPeriodId) && Objects.equals(endPeriodId, k.endPeriodId);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, which keeps the two consistent.
        return Objects.hash(bookTypeId, startPeriodId, endPeriodId, acctTableId);
    }
}
