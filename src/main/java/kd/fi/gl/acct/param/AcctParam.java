/*
 * Holds the fetch entries for one formula account, filled by BuildAcctParams.
 */
package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式中的一个科目及其取数分录。
 */
public class AcctParam {

    /**
     * The list is mutable and is returned as is, so callers add to it directly.
     */
    private final List<DetailAcctParam> detailAcctPatams = new ArrayList<>(8);

    public List<DetailAcctParam> getDetailAcctPatams() {
        return detailAcctPatams;
    }
}
