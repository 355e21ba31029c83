/*
 * Holds fixed lookup tables that map fetch-type codes to column-expression strings and to the
 * balance columns each expression reads. FETCHJTYPE_BALANCE and FETCHJTYPE_ACCT give a select
 * expression aliased with the code. FETCHJTYPE_DC, FETCHJTYPE_D and FETCHJTYPE_FIELD list the
 * columns for each code. All five are filled once in the static initializer and handed out only as
 * unmodifiable map views.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BCM 公式
 */
public class BCMAcctFiled {

    public static final String FY= "fy";
    public static final String PERIOD = "period";
    public static final String ACCT="ACCT";

    public static final String ORG="org";
    public static final String ACCOUNT_RECLASS="accountreclass";
    public static final String FORMULANAME = "formulaName";
    public static final String COMMPARAM = "commParam";
    public static final String PARAM_ACCT = "param";
    public static final String SCOPE_PERIOD = "scopePeriod";

    /**
     * Code -> expression reading a single column. C, Y, QC and QY flip the sign when dc is '-1';
     * the other codes just select the column under the code's name.
     */
    private static final Map<String, String> FETCHJTYPE_BALANCE = new HashMap<>();
    private static final Map<String, String> FETCHJTYPE_ACCT;
    private static final Map<String, List<String>> FETCHJTYPE_DC;
    private static final Map<String, List<String>> FETCHJTYPE_D;
    private static final Map<String, List<String>> FETCHJTYPE_FIELD;

    static{
        // Example: dc '-1' with beginlocal 200 gives C = -200; any other dc gives 200.
        FETCHJTYPE_BALANCE.put("C", "case when dc=='-1' then -1*beginlocal else beginlocal end as C");
        FETCHJTYPE_BALANCE.put("Y", "case when dc=='-1' then -1*endlocal else endlocal end as Y");
        FETCHJTYPE_BALANCE.put("JF", "debitlocal JF");
        FETCHJTYPE_BALANCE.put("DF", "creditlocal DF");
        FETCHJTYPE_BALANCE.put("JL", "yeardebitlocal JL");
        FETCHJTYPE_BALANCE.put("DL", "yearcreditlocal DL");

        // These six codes repeat the pattern of the six above on the quantity columns (beginqty,
        // endqty, debitqty and so on).
        FETCHJTYPE_BALANCE.put("QC", "case when dc=='-1' then -1*beginqty else beginqty end as QC");
        FETCHJTYPE_BALANCE.put("QY", "case when dc=='-1' then -1*endqty else endqty end as QY");
        FETCHJTYPE_BALANCE.put("QJF", "debitqty QJF");
        FETCHJTYPE_BALANCE.put("QDF", "creditqty QDF");
        FETCHJTYPE_BALANCE.put("QJL", "yeardebitqty QJL");
        FETCHJTYPE_BALANCE.put("QDL", "yearcreditqty QDL");

        FETCHJTYPE_ACCT = new HashMap<>();

        // CY is endlocal minus (yeardebitlocal - yearcreditlocal), sign-flipped when dc is '-1'.
        // For example, endlocal 500, yeardebitlocal 300 and yearcreditlocal 100 give 300, or -300
        // when dc is '-1'.
        String CY="(endlocal-yeardebitlocal+yearcreditlocal)";
        FETCHJTYPE_ACCT.put("CY", "case when dc=='-1' then " + CY +"*-1 else "+CY+" end as CY");

        // JFCY keeps the same base amount only when it is positive. DFCY keeps it only when
        // negative and returns it as a positive number. Neither looks at dc. Example: endlocal
        // 100, yeardebitlocal 300 and yearcreditlocal 50 give 100 - 250 = -150, so JFCY = 0 and
        // DFCY = 150.
        String JFCY="endlocal-(yeardebitlocal-yearcreditlocal)";
        FETCHJTYPE_ACCT.put("JFCY", "case when "+JFCY+">0 then "+JFCY+" else 0 end as JFCY");

        String DFCY="endlocal-(yeardebitlocal-yearcreditlocal)";
        FETCHJTYPE_ACCT.put("DFCY", "case when "+DFCY+"<0 then ("+DFCY+")*-1 else 0 end as DFCY");

        // JC and DC split beginlocal by sign, and JY and DY split endlocal the same way:
        // beginlocal -80 gives JC 0 and DC 80.
        FETCHJTYPE_ACCT.put("JC", "case when beginlocal>0 then beginlocal else 0 end as JC");

        FETCHJTYPE_ACCT.put("DC", "case when beginlocal*-1>0 then beginlocal*-1 else 0 end as DC");

        FETCHJTYPE_ACCT.put("JY", "case when endlocal>0 then endlocal else 0 end as JY");

        FETCHJTYPE_ACCT.put("DY", "case when endlocal*-1>0 then endlocal*-1 else 0 end as DY");

        // FS and SY hold the same expression (debitlocal minus creditlocal), as do LJ and SL for
        // the year columns. Each flips sign when dc is '-1'.
        FETCHJTYPE_ACCT.put("FS", "case when dc=='-1' then (debitlocal-creditlocal)*-1 else debitlocal-creditlocal end as FS");
        FETCHJTYPE_ACCT.put("SY", "case when dc=='-1' then (debitlocal-creditlocal)*-1 else debitlocal-creditlocal end as SY");

        FETCHJTYPE_ACCT.put("LJ", "case when dc=='-1' then (yeardebitlocal-yearcreditlocal)*-1 else yeardebitlocal-yearcreditlocal end as LJ");
        FETCHJTYPE_ACCT.put("SL", "case when dc=='-1' then (yeardebitlocal-yearcreditlocal)*-1 else yeardebitlocal-yearcreditlocal end as SL");

        // Lists exactly the codes whose expression tests dc, each with dc first and then the
        // amount columns that expression reads.
        FETCHJTYPE_DC = new HashMap<>();

        FETCHJTYPE_DC.put("C", Arrays.asList("dc", "beginlocal"));
        FETCHJTYPE_DC.put("Y", Arrays.asList("dc", "endlocal"));
        FETCHJTYPE_DC.put("QC", Arrays.asList("dc", "beginqty"));
        FETCHJTYPE_DC.put("QY", Arrays.asList("dc", "endqty"));
        FETCHJTYPE_DC.put("CY", Arrays.asList("dc", "endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_DC.put("FS", Arrays.asList("dc", "debitlocal", "creditlocal"));
        FETCHJTYPE_DC.put("SY", Arrays.asList("dc", "debitlocal", "creditlocal"));
        FETCHJTYPE_DC.put("LJ", Arrays.asList("dc", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_DC.put("SL", Arrays.asList("dc", "yeardebitlocal", "yearcreditlocal"));

        // Lists the codes whose expression returns the negated negative part of an amount (DFCY,
        // DC, DY), with the columns each reads.
        FETCHJTYPE_D = new HashMap<>();
        FETCHJTYPE_D.put("DFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_D.put("DC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_D.put("DY", Collections.singletonList("endlocal"));

        // Maps every code of both expression tables to the columns its expression reads, without
        // dc. Its key set equals the union of the key sets of FETCHJTYPE_BALANCE and
        // FETCHJTYPE_ACCT.
        FETCHJTYPE_FIELD = new HashMap<>();

        FETCHJTYPE_FIELD.put("C", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("Y", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("JF", Collections.singletonList("debitlocal"));
        FETCHJTYPE_FIELD.put("DF", Collections.singletonList("creditlocal"));
        FETCHJTYPE_FIELD.put("JL", Collections.singletonList("yeardebitlocal"));
        FETCHJTYPE_FIELD.put("DL", Collections.singletonList("yearcreditlocal"));

        FETCHJTYPE_FIELD.put("QC", Collections.singletonList("beginqty"));
        FETCHJTYPE_FIELD.put("QY", Collections.singletonList("endqty"));
        FETCHJTYPE_FIELD.put("QJF", Collections.singletonList("debitqty"));
        FETCHJTYPE_FIELD.put("QDF", Collections.singletonList("creditqty"));
        FETCHJTYPE_FIELD.put("QJL", Collections.singletonList("yeardebitqty"));
        FETCHJTYPE_FIELD.put("QDL", Collections.singletonList("yearcreditqty"));

        FETCHJTYPE_FIELD.put("CY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("JFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("DFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("JC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("DC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("JY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("DY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("FS", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("SY", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("LJ", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("SL", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
    }

    /**
     * Each getter returns a read-only view over the shared static map, so callers cannot put or
     * remove codes. The lists inside are fixed-size.
     */
    public static Map<String, String> getFetchTypeBalance() {
        return Collections.unmodifiableMap(FETCHJTYPE_BALANCE);
    }

    public static Map<String, String> getFetchTypeAcct() {
        return Collections.unmodifiableMap(FETCHJTYPE_ACCT);
    }

    public static Map<String, List<String>> getfetchjtype_dc() {
        return Collections.unmodifiableMap(FETCHJTYPE_DC);
    }

    public static Map<String, List<String>> getfetchjtype_d() {
        return Collections.unmodifiableMap(FETCHJTYPE_D);
    }

    public static Map<String, List<String>> getFetchjtype_field() {
        return Collections.unmodifiableMap(FETCHJTYPE_FIELD);
    }
}
