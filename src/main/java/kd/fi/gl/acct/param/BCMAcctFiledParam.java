/*
 * Declares string constants used as keys such as "fy", "period", "ACCT" and "org"; the class holds
 * only these values and has no behaviour or state.
 */
package kd.fi.gl.acct.param;

public class BCMAcctFiledParam {
    public static final String FY = "fy";
    public static final String PERIOD = "period";
    public static final String ACCT = "ACCT";
    public static final String ORG = "org";
    public static final String ACCOUNT_RECLASS = "accountreclass";
    public static final String FORMULANAME = "formulaName";
    public static final String COMMPARAM = "commParam";
    public static final String PARAM_ACCT = "param";
    public static final String REF_PARAM = "ref_param";
    public static final String SCOPE_PERIOD = "scopePeriod";
}
