/*
 * Tests the cash-flow reads of CashflowServiceImpl against example data loaded before each test.
 * It covers the JSON query getCashFlowAmount, the parameter-object queries
 * getCashFlowYearAmountData and getCashFlowAmountData, and the formula entry
 * getCashFlowAmountFromBCM. BCM input is a commParam with fiscal year, org number, period and an
 * optional scopePeriod. It also has a param map from formula key to an array of book, book type,
 * item with its assist filters, fetch type, year and period. The helpers build that JSON and
 * reduce a result to each key's v value in key order, which holds either an amount or an error
 * message.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.Store;

class CashflowServiceImplTest {

    @BeforeEach
    void load() {
        Store.load("examples/cashflow-bcm.sql");
    }

    @Test
    void cashflowJob() throws Exception {
        // The example file holds two queries, plain and withAssgrp; each result row prints as
        // {cfitem=amount/yearamount}.
        JSONObject in = JSON.parseObject(Files.readString(Path.of("examples/cashflow.json")));
        assertEquals("[{5001=150.00/650.00}, {5002=240.00/940.00}]",
            amounts(new CashflowServiceImpl().getCashFlowAmount(in.getString("plain"))));
        // f0001 = C001 holds in groups 901 and 904 only.
        assertEquals("[{5001=120.00/620.00}, {5002=40.00/40.00}]",
            amounts(new CashflowServiceImpl().getCashFlowAmount(in.getString("withAssgrp"))));
    }

    @Test
    void cashflowReadsOnlyTheSelectedAmountAndNeedsItems() {
        // Item 5001 is queried with only yearamount selected, so the single row holds yearamount
        // and no amount key.
        CashflowQueryParam param = param(5001L);
        param.addSelector("yearamount");
        List<Map<String, Object>> rows = new CashflowServiceImpl().getCashFlowYearAmountData(param);
        assertEquals(1, rows.size());
        assertEquals(new BigDecimal("650.00"), rows.get(0).get("yearamount"));
        assertEquals(false, rows.get(0).containsKey("amount"));
        // A parameter without item ids gives null, and the JSON query that selects only org is
        // expected to return the text null.
        assertNull(new CashflowServiceImpl().getCashFlowAmountData(param()));
        assertEquals("null", new CashflowServiceImpl().getCashFlowAmount(
            "{\"orgId\":100001,\"bookTypeId\":200001,\"periodId\":202406,\"cfitemIds\":[5001],\"selector\":[\"org\"]}"));
    }

    @Test
    void cashflowBcmJob() throws Exception {
        // The example formulas are F1 to F8. The two type checks show an amount coming back with
        // type 1 and an error message with type -1, both under v.
        Map<String, Object> result = bcm(Files.readString(Path.of("examples/cashflow-bcm.json")));
        assertEquals("{F1=150.00, F2=750.00, F3=30.00, F4=公式的G02分类，不存在核算维度成员, F5=70.00, "
            + "F6=公式取数类型设置错误，只能是'LJ'或者'FS', F7=公式的现金流量项目设置错误, F8=40.00}", values(result).toString());
        assertEquals(1, ((Map<?, ?>) result.get("F1")).get("type"));
        assertEquals(-1, ((Map<?, ?>) result.get("F4")).get("type"));
    }

    @Test
    void bcmPeriodAndYearOffsets() {
        // Period 0 of -6 from June is the last period of 2023; an offset year "-1" and an absolute year 2023 agree.
        assertEquals("{A=960.00, B=80.00, C=80.00, D=650.00, E=150.00}", values(bcm(formulas(null,
            "\"A\":[\"\",\"\",\"CF01\",\"LJ\",\"0\",\"-6\"]", "\"B\":[\"\",\"\",\"CF01\",\"FS\",\"-1\",\"12\"]",
            "\"C\":[\"\",\"\",\"CF01\",\"FS\",\"2023\",\"12\"]", "\"D\":[\"\",\"\",\"CF01\",\"LJ\",\"0\",\"0\"]",
            "\"E\":[\"\",\"\",\"CF01\",\"FS\",\"\",\"\"]"))).toString());
        // An adjustment period 13 closing 2023 does not move its last period.
        Store.execute("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fisadjustperiod)"
            + " VALUES (202313, '202313', 1, 2023, 13, '1')");
        // Formula A still sums to 960.00 after a period 13 of 2023, flagged as an adjustment
        // period, is added.
        assertEquals("{A=960.00}", values(bcm(formulas(null, "\"A\":[\"\",\"\",\"CF01\",\"LJ\",\"0\",\"-6\"]"))).toString());
    }

    @Test
    void bcmScopePeriodSumsTheRangeForFsAndReadsTheEndForLj() {
        // With scopePeriod [4,6], FS formula A sums periods 4 to 6 to 300.00, while LJ formula B
        // reads the cumulative 650.00, the same as D gives without a scope.
        assertEquals("{A=300.00, B=650.00, C=240.00}", values(bcm(formulas("[4,6]",
            "\"A\":[\"\",\"\",\"CF01\",\"FS\",\"0\",\"0\"]", "\"B\":[\"\",\"\",\"CF01\",\"LJ\",\"\",\"0\"]",
            "\"C\":[\"\",\"\",\"CF02\",\"FS\",\"0\",\"6\"]"))).toString());
    }

    @Test
    void bcmMemberAndGroupFilters() {
        // KH with no members only asks for a value; R1 also takes R11 below it; G01 and C001 together.
        assertEquals("{A=150.00, B=40.00, C=120.00, D=150.00, E=40.00}", values(bcm(formulas(null,
            "\"A\":[\"\",\"\",\"CF01|KH\",\"FS\",\"0\",\"0\"]", "\"B\":[\"\",\"\",\"CF02|QY|R11\",\"FS\",\"0\",\"0\"]",
            "\"C\":[\"\",\"\",\"CF01|KH|C001\",\"FS\",\"0\",\"0\"]",
            "\"D\":[\"\",\"\",\"CF01|KH|C001|KH|STD#G01\",\"FS\",\"0\",\"0\"]",
            "\"E\":[\"\",\"\",\"CF02|KH|C001|QY\",\"FS\",\"0\",\"0\"]"))).toString());
        // Alone, KH with no members still takes every customer's rows.
        assertEquals("{A=150.00}", values(bcm(formulas(null, "\"A\":[\"\",\"\",\"CF01|KH\",\"FS\",\"0\",\"0\"]"))).toString());
    }

    @Test
    void bcmGroupsOfOneStandardDifferPerOrg() {
        // Org 100002 gets a book of book type 200001, access to item 5001 and customer 701, a
        // group entry for 701, and one cash-flow row of 11. Formula B, naming that org with group
        // G02, reads only that 11.00, while A on org 1001 keeps 30.00.
        Store.execute("INSERT INTO t_org_org VALUES (100002, '1002', 'Org 1002')");
        Store.execute("INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid,"
            + " fbasecurrencyid, fstartperiodid) VALUES (300002, 'B1002', 100002, 200001, 0, 1, 1, 202401)");
        Store.execute("INSERT INTO t_gl_cashflowitem_U VALUES (5001, 100002)");
        Store.execute("INSERT INTO t_bd_customer_u VALUES (701, 100002)");
        Store.execute("INSERT INTO t_bd_customergroupdetail (fid, fcustomerid, fgroupid) VALUES (823, 701, 812)");
        Store.execute("INSERT INTO t_gl_cashflow VALUES (9, 100002, 200001, 202406, 5001, 901, 1, 11, 11)");
        assertEquals("{A=30.00, B=11.00}", values(bcm(formulas(null,
            "\"A\":[\"1001\",\"BT01\",\"CF01|KH|STD#G01\",\"FS\",\"0\",\"0\"]",
            "\"B\":[\"1002\",\"BT01\",\"CF01|KH|STD#G02\",\"FS\",\"0\",\"0\"]"))).toString());
    }

    @Test
    void bcmGroupsOfAPlatformEntity() {
        // bos_user's members stand in bos_usergroupdetail under the property user
        Store.runScript("classpath:usergroups.sql");
        // Groups of the platform's user entity are read like the customer groups, giving 5.00 for
        // CF01.
        assertEquals("{A=5.00}", values(bcm(formulas(null, "\"A\":[\"\",\"\",\"CF01|YG|UST#UG1\",\"FS\",\"0\",\"0\"]")))
            .toString());
    }

    @Test
    void bcmErrorEntries() {
        // An unknown member keeps the placeholder id 0, so B matches no row and gets no entry.
        assertEquals("{A=公式的XX不存在, C=公式的现金流量项目设置错误, D=期间负数不能小于等于-12, E=150.00}", values(bcm(formulas(null,
            "\"A\":[\"\",\"\",\"CF01|XX|A1\",\"FS\",\"0\",\"0\"]", "\"B\":[\"\",\"\",\"CF01|KH|C999\",\"FS\",\"0\",\"0\"]",
            "\"C\":[\"\",\"\",\"CF99\",\"FS\",\"0\",\"0\"]", "\"D\":[\"\",\"\",\"CF01\",\"FS\",\"0\",\"-18\"]",
            "\"E\":[\"1001\",\"BT01\",\"CF01\",\"FS\",\"0\",\"0\"]"))).toString());
        // Without a main book, formulas that name no book type get the error.
        assertEquals("{A=公式获取不到账簿类型编码, B=150.00}", values(bcm("{\"commParam\":{\"fy\":2024,\"org\":\"9999\","
            + "\"period\":6},\"param\":{\"A\":[\"\",\"\",\"CF01\",\"FS\",\"0\",\"0\"],"
            + "\"B\":[\"1001\",\"BT01\",\"CF01\",\"FS\",\"0\",\"0\"]}}")).toString());
        // Alone, too, as does a formula without an item.
        assertEquals("{A=公式获取不到账簿类型编码}", values(bcm("{\"commParam\":{\"fy\":2024,\"org\":\"9999\","
            + "\"period\":6},\"param\":{\"A\":[\"\",\"\",\"CF01\",\"FS\",\"0\",\"0\"]}}")).toString());
        // An item part left empty before the first '|' gives the item error rather than an amount.
        assertEquals("{A=公式的现金流量项目设置错误}", values(bcm(formulas(null,
            "\"A\":[\"\",\"\",\"|KH|C001\",\"FS\",\"0\",\"0\"]"))).toString());
    }

    /**
     * Every parameter-object query uses org 100001, book type 200001 and period 202406, grouped by
     * cfitem; calling with no ids passes an empty item array.
     */
    private static CashflowQueryParam param(long... cfitemIds) {
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(100001L);
        param.setBookTypeId(200001L);
        param.setPeriodId(202406L);
        param.setCfitemIds(cfitemIds);
        param.addGroupBy("cfitem");
        return param;
    }

    /**
     * A null scopePeriod leaves the key out; otherwise its text goes in as raw JSON, so [4,6]
     * becomes an array. The org number is 1001, the year 2024 and the period 6.
     */
    private static String formulas(String scopePeriod, String... formulas) {
        return "{\"commParam\":{\"fy\":2024,\"org\":\"1001\",\"period\":6"
            + (scopePeriod == null ? "" : ",\"scopePeriod\":" + scopePeriod) + "},\"param\":{"
            + String.join(",", formulas) + "}}";
    }

    private static Map<String, Object> bcm(String json) {
        return JSON.parseObject(new CashflowServiceImpl().getCashFlowAmountFromBCM(json));
    }

    /**
     * Only the v entry of each result map is kept, in a TreeMap so that keys print in order. A
     * formula missing from the result, like B in bcmErrorEntries, is simply absent.
     */
    private static Map<String, Object> values(Map<String, Object> result) {
        Map<String, Object> values = new TreeMap<>();
        result.forEach((k, v) -> values.put(k, ((Map<?, ?>) v).get("v")));
        return values;
    }

    /** Each row as {cfitem=amount/yearamount}, ordered by item. */
    private static String amounts(String json) {
        // Every row must belong to org 100001, and the rows are sorted as strings so that the
        // comparison does not depend on the order they were returned in.
        List<String> rows = new java.util.ArrayList<>();
        for (Object o : JSON.parseArray(json)) {
            JSONObject row = (JSONObject) o;
            assertEquals(100001L, row.getLongValue("org"));
            rows.add("{" + row.get("cfitem") + "=" + row.get("amount") + "/" + row.get("yearamount") + "}");
        }
        rows.sort(null);
        return rows.toString();
    }
}
