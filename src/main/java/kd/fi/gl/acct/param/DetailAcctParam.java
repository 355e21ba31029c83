/*
 * One fetch entry: the account number to look for on balance rows, paired with one assist
 * combination.
 */
package kd.fi.gl.acct.param;

import java.util.Map;

/**
 * 一条取数分录：余额行的科目编码和核算维度值组合（维度字段 -> 值ID）。
 */
public class DetailAcctParam {

    private final String acctNumber;
    /**
     * The map is stored as given, not copied.
     */
    private final Map<String, Object> assistGroup;

    public DetailAcctParam(String acctNumber, Map<String, Object> assistGroup) {
        this.acctNumber = acctNumber;
        this.assistGroup = assistGroup;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public Map<String, Object> getAssistGroup() {
        return assistGroup;
    }
}
