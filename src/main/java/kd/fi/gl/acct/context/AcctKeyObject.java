/*
 * Key for matching formula fetch results with balance rows: two keys are equal when organization,
 * currency, account number and dimension map all match.
 */
package kd.fi.gl.acct.context;

import java.util.Map;
import java.util.Objects;

/**
 * 公式取数的键：组织、币别、科目编码、核算维度值组合。余额行按同样的四项建键来找公式。
 */
public class AcctKeyObject {

    private final long orgId;
    private final long currencyId;
    private final String acctNumber;
    private final Map<String, Object> assgrpMap;

    public AcctKeyObject(long orgId, long currencyId, String acctNumber, Map<String, Object> assgrpMap) {
        this.orgId = orgId;
        this.currencyId = currencyId;
        this.acctNumber = acctNumber;
        this.assgrpMap = assgrpMap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AcctKeyObject)) {
            return false;
        }
        AcctKeyObject k = (AcctKeyObject) o;
        // The dimension maps are compared with Map.equals, so entry order and map class do not
        // matter, only the key/value pairs.
        return orgId == k.orgId && currencyId == k.currencyId && Objects.equals(acctNumber, k.acctNumber) && Objects.equals(assgrpMap, k.assgrpMap);
    }

    @Override
    public int hashCode() {
        // The hash includes the map's hash, so a map must not be changed after its key is placed
        // in a hash collection, or lookups will miss it.
        return Objects.hash(orgId, currencyId, acctNumber, assgrpMap);
    }

    @Override
    public String toString() {
        // Gives a comma-joined text form of the four parts, for example "1,2,1001,{f1=5}".
        return orgId + "," + currencyId + "," + acctNumber + "," + assgrpMap;
    }
}
