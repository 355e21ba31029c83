package kd.fi.gl.acctfloat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.Store;

/**
 * Example data (examples/acctfloat.sql), 2024/6 closing balances of 1122 by assist group: C001/R01/P01 1000,
 * C002/R01/P02 500 (1122.01), C001/R02/P01 300, C003/R02/P02 -200 (1122.02); of 2202: C001/R01 -500, C003/R01 100;
 * 2023/12 of 1122.01 C001/R01/P01 700.
 */
class AcctFloatQueryServiceImplTest {

    @BeforeEach
    void load() {
        Store.load("examples/acctfloat.sql");
    }

    @Test
    void fetchesAmountsPerFloatingValueForTheExample() throws Exception {
        JSONObject result = JSON.parseObject(
            new AcctFloatQueryServiceImpl().getBalance(Files.readString(Path.of("examples/acctfloat.json"))));
        assertEquals("{R01=1500.00, R02=100.00}", values(result, "k1"));
        assertEquals("{R01|P01=450.00, R02|P02=120.00}", values(result, "k2"));
        assertEquals("{R01=1500.00, R02=300.00}", values(result, "k3"));
        assertEquals("{C001=800.00, C003=0}", values(result, "k4"));
        assertEquals("公式设置的科目不存在，请检查公式", result.getJSONObject("k5").getString("failmsg"));
        assertEquals("取数类型不能为空", result.getJSONObject("k6").getString("failmsg"));
    }

    @Test
    void joinPathAndQueryPathSelectTheSameRows() throws Exception {
        // two assists are joined to the balance in memory, three go into the balance query as filters; "CUST|,"
        // is an empty value list, which only left-joins the assist rows; without a floating assist there is no key
        JSONObject result = run(formula("J", "1122|REGION|@|CUST|[C001,C002]", "Y"),
            formula("Q", "1122|REGION|@|CUST|[C001,C002]|PROJ|P01,P02", "Y"),
            formula("E", "1122|REGION|@|PROJ|P01|CUST|,", "Y"), formula("N", "1122|CUST|[C001,C002]", "Y"));
        assertEquals("{R01=1500.00, R02=300.00}", values(result, "J"));
        assertEquals("{R01=1500.00, R02=300.00}", values(result, "Q"));
        assertEquals("{R01=1000.00, R02=300.00}", values(result, "E"));
        assertEquals("{}", values(result, "N"));
        // a reclass fetch of all PROJ (text) values on the query path; group 901 carries a second text dimension
        Store.execute("INSERT INTO t_gl_assist_txt (fhg, fasstype, fassval) VALUES (901, 'f0005', 'T1')");
        assertEquals("{R01|C001=1000.00, R02|C001=300.00, R02|C003=0}",
            values(run(formula("T", "1122|REGION|@|CUST|@|PROJ|", "JY")), "T"));
    }

    @Test
    void groupRangesReadTheGroupOfTheirStandard() throws Exception {
        // standard CS01 puts C001 and C002 in group G01, standard CS02 puts C003 there
        JSONObject result = run(formula("CS01", "1122|REGION|@|PROJ|P01,P02|CUST|CS01#G01", "Y"),
            formula("CS02", "1122|REGION|@|PROJ|P01,P02|CUST|CS02#G01", "Y"));
        assertEquals("{R01=1500.00, R02=300.00}", values(result, "CS01"));
        assertEquals("{R02=-200.00}", values(result, "CS02"));

        // bos_user's members stand in bos_usergroupdetail under the property user: U1 (group UG1) on 901, U3 on 902
        Store.runScript("classpath:usergroups.sql");
        Store.execute("INSERT INTO T_BD_AccountAsstActItem VALUES (50024, 5002, 4, 603)");
        Store.execute("INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (901, 'f0004', 61), (902, 'f0004', 63)");
        assertEquals("{R01=1000.00}", values(run(formula("UG1", "1122.01|REGION|@|YG|UST#UG1", "Y")), "UG1"));
    }

    @Test
    void allValuesOfAnAssistStayUnfilteredWhenLaterFormulasNameValues() throws Exception {
        JSONObject result = run(formula("ALL", "1122|REGION|@|CUST|", "Y"),
            formula("ONE", "1122|REGION|@|CUST|C001", "Y"));
        assertEquals("{R01=1500.00, R02=100.00}", values(result, "ALL"));
        assertEquals("{R01=1000.00, R02=300.00}", values(result, "ONE"));
    }

    @Test
    void reclassTakesTheFetchSideOfRowsOrOfContraBuckets() throws Exception {
        // per customer C001: 1122 rows 1000 and 300, 2202 row -500; C003: 1122 row -200, 2202 row 100
        JSONObject result = run(formula("JY", "1122,2202|CUST|@", "JY"), contra(formula("JYC", "1122,2202|CUST|@", "JY")),
            formula("DY", "1122,2202|CUST|@", "DY"), contra(formula("DYC", "1122,2202|CUST|@", "DY")));
        assertEquals("{C001=1300.00, C003=100.00}", values(result, "JY"));
        assertEquals("{C001=800.00, C003=0}", values(result, "JYC"));
        assertEquals("{C001=500.00, C003=200.00}", values(result, "DY"));
        assertEquals("{C001=0, C003=100.00}", values(result, "DYC"));
    }

    @Test
    void periodsAreOffsetFromTheCommonYearAndPeriod() throws Exception {
        JSONObject result = run(period(formula("LASTYEAR", "1122|REGION|@", "Y"), "-1", "12"),
            period(formula("BACK6", "1122|REGION|@", "Y"), "", "-6"),
            period(formula("BACK18", "1122|REGION|@", "Y"), "", "-18"));
        assertEquals("{R01=700.00}", values(result, "LASTYEAR"));
        assertEquals("{R01=700.00}", values(result, "BACK6"));
        assertEquals("取不到期间，请查看公式期间设置是否正确", result.getJSONObject("BACK18").getString("failmsg"));
    }

    @Test
    void eachFormulaReportsItsOwnError() throws Exception {
        String[] org = formula("ORG", "1122|REGION|@", "Y");
        org[1] = "999999";
        // org 100002 keeps a book on account table 31 but uses none of its accounts
        Store.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1002, '100002', 'Org 100002')");
        Store.execute("INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid,"
            + " fperiodtypeid, fbasecurrencyid) VALUES (42, 'B42', 1002, 11, 31, 21, 1)");
        String[] bare = formula("BARE", "1122|REGION|@", "Y");
        bare[1] = "100002";
        JSONObject result = run(formula("RANGE", "1122|CUST|[C001]|REGION|@", "Y"), formula("BLANK", "1122|REGION|@", ""),
            formula("ZZ", "1122|REGION|@", "ZZ"), formula("ASSIST", "1122|XX|@", "Y"),
            formula("ACCOUNT", "1122,9999|REGION|@", "Y"), org, bare, formula("OK", "1122|REGION|@", "Y"));
        assertEquals("核算维度值：[C001]，格式不正确", result.getJSONObject("RANGE").getString("failmsg"));
        assertEquals("取数类型不能为空", result.getJSONObject("BLANK").getString("failmsg"));
        assertEquals("ZZ取数类型不支持", result.getJSONObject("ZZ").getString("failmsg"));
        assertEquals("无法解析编码为：XX的核算维度，请检查公式", result.getJSONObject("ASSIST").getString("failmsg"));
        assertEquals("100001组织无法解析编码为9999的科目，请检查公式", result.getJSONObject("ACCOUNT").getString("failmsg"));
        assertEquals("组织编码:999999，找不到对应组织信息;", result.getJSONObject("ORG").getString("failmsg"));
        assertEquals("100002组织无法解析编码为1122的科目，请检查公式", result.getJSONObject("BARE").getString("failmsg"));
        assertEquals("{R01=1500.00, R02=100.00}", values(result, "OK"));
    }

    @Test
    void accountsSharedWithAllAndAssistsNoAccountCarries() throws Exception {
        // 1122 and its leaves shared with all orgs, whichever row the account query returns first
        Store.execute("UPDATE T_BD_ACCOUNT SET fctrlstrategy = '5' WHERE fid IN (5001, 5002, 5003)");
        assertEquals("{R01=1500.00, R02=100.00}", values(run(formula("G", "1122|REGION|@", "Y")), "G"));
        // 6602 carries no customer: that formula finds nothing, the other one still sums
        JSONObject result = run(period(formula("N", "6602|CUST|@", "FS"), "", "5"),
            period(formula("OK", "6602|REGION|@", "FS"), "", "5"));
        assertEquals("{}", values(result, "N"));
        assertEquals("{R01=-30.00, R02=70.00}", values(result, "OK"));
        // an org with no accounts of its own in the table still reaches those shared with all
        Store.execute("DELETE FROM T_BD_ACCOUNT_U");
        assertEquals("{R01=1500.00, R02=100.00}", values(run(formula("G", "1122|REGION|@", "Y")), "G"));
    }

    private static String[] formula(String key, String accountAndAssists, String fetchType) {
        return new String[] {key, "", "", accountAndAssists, fetchType, "", "", "", "", ""};
    }

    private static String[] contra(String[] formula) {
        formula[9] = "Y";
        return formula;
    }

    private static String[] period(String[] formula, String year, String period) {
        formula[5] = year;
        formula[6] = period;
        return formula;
    }

    /** Runs the formulas (key first, then the formula's elements) with the example's common and floating values. */
    private static JSONObject run(String[]... formulas) {
        Map<String, Object> param = new LinkedHashMap<>();
        for (String[] f : formulas) {
            param.put(f[0], Arrays.asList(Arrays.copyOfRange(f, 1, f.length)));
        }
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("commParam", JSON.parseObject("{\"org\":\"100001\",\"fy\":2024,\"period\":6,\"accountreclass\":6}"));
        input.put("ref_param", JSON.parseObject("{\"REGION\":[\"R01\",\"R02\"],\"PROJ\":[\"P01\",\"P02\"],\"CUST\":[\"C001\",\"C003\"]}"));
        input.put("param", param);
        return JSON.parseObject(new AcctFloatQueryServiceImpl().getBalance(JSON.toJSONString(input)));
    }

    /** The formula's amounts by key, sorted. */
    private static String values(JSONObject result, String key) {
        assertEquals(Boolean.TRUE, result.getJSONObject(key).getBoolean("success"), result.toJSONString());
        return new java.util.TreeMap<>(result.getJSONObject(key).getJSONObject("v")).toString();
    }
}
