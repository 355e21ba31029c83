/*
 * Checks DataCollectMsServiceImpl's formula definition and its link-parameter answer for ACCT and
 * acctcf formulas against SQL fixtures loaded into Store. A link request is JSON with formulaName,
 * a commParam of org number, fiscal year and period, and a param map from a key to that formula's
 * argument array. getLinkParam answers with "pageParam", an array of JSON strings with one per
 * report page to open, and "error", a map from the formula's text to its message. Every link test
 * loads its fixture before calling link, because the ids it asserts come from that fixture. The
 * helpers link, pages, item and flex unpack the answer, and single isolates the currency argument.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.Store;

class DataCollectMsServiceImplTest {

    /**
     * Common part of the hand-built ACCT requests: org 1001, year 2024, period 3. Argument arrays
     * hold org at index 0, book type at 1, account at 2, fetch type at 3, year at 4, period at 5
     * and currency at 6. In the error keys, year and period appear without quotes.
     */
    private static final String COMM = "\"commParam\":{\"org\":\"1001\",\"fy\":2024,\"period\":3}";

    /**
     * The catalogue's first entry has id gl. ACCT's params are compared as one JSON text, which
     * pins all eight names and their order, although the requests below pass seven arguments.
     * acctcf's params are checked by count alone.
     */
    @Test
    void formulaDefListsTheCatalogueAndTheParsedFormulas() throws Exception {
        JSONObject def = JSON.parseObject(new DataCollectMsServiceImpl().getFormulaDef());
        assertEquals("gl", JSON.parseArray(def.getString("formula_catalog_list")).getJSONObject(0).getString("id"));
        List<JSONObject> formulas = JSON.parseArray(def.getString("formula_def_list"), JSONObject.class);
        assertEquals("ACCT", formulas.get(0).getString("name"));
        assertEquals("[\"org\",\"booktype\",\"account\",\"fetchtype\",\"year\",\"period\",\"currency\",\"acctreclass\"]",
            formulas.get(0).getString("params"));
        assertEquals("acctcf", formulas.get(1).getString("name"));
        assertEquals(7, formulas.get(1).getJSONArray("params").size());
    }

    /**
     * The example's pages may come in either order, so the ledger page is found by its formId and
     * the assist-total page is taken as the other one.
     */
    @Test
    void acctExampleOpensLedgerAndAssistBalanceAndReportsErrors() throws Exception {
        Store.load("examples/link-acct.sql");
        JSONObject result = link(java.nio.file.Files.readString(java.nio.file.Path.of("examples/link-acct.json")));
        List<JSONObject> pages = pages(result);
        assertEquals(2, pages.size());
        JSONObject ledger = pages.get(0).getString("formId").equals("gl_rpt_generalledger") ? pages.get(0) : pages.get(1);
        JSONObject assist = ledger == pages.get(0) ? pages.get(1) : pages.get(0);
        assertEquals("gl_rpt_generalledger", ledger.getString("formId"));
        assertEquals("MainNewTabPage", ledger.getJSONObject("openStyle").getString("showType"));
        // The currency filter holds the marker text basecurrency rather than a currency id.
        assertEquals("basecurrency", item(ledger, "currency"));
        assertEquals(100L, ((Number) item(ledger, "org")).longValue());
        assertEquals(200L, ((Number) item(ledger, "booktype")).longValue());
        assertEquals(500L, ((Number) item(ledger, "periodtype")).longValue());
        // Start and end period are both 503, which selects a single period.
        assertEquals(503L, ((Number) item(ledger, "startperiod")).longValue());
        assertEquals(503L, ((Number) item(ledger, "endperiod")).longValue());
        assertEquals(300L, ((Number) item(ledger, "accounttable")).longValue());
        // The account filter is a list of account ids. accountlevel comes back as an Integer and
        // is compared with a plain int, while the ids are read through Number.
        assertEquals("[1]", item(ledger, "account").toString());
        assertEquals(1, item(ledger, "accountlevel"));
        // The ledger page carries an empty flexFilterItems array.
        assertEquals("[]", flex(ledger).toString());

        assertEquals("gl_assisttotal", assist.getString("formId"));
        assertEquals(601L, ((Number) item(assist, "currency")).longValue());
        assertEquals("[4]", item(assist, "account").toString());
        // The assist page filters dimension column f0002 with one "in" item over ids 801 and 802.
        // The array is compared as JSON text, so the result depends on the key order that fastjson
        // writes.
        assertEquals("[{\"compareType\":\"in\",\"propName\":\"f0002\",\"value\":[801,802]}]", flex(assist).toString());

        // Two of the example's formulas give no page. The one with an empty fetch type gets "fetch
        // type must not be empty". The one with fetch type JF and period 0 gets the message that
        // quarterly fetching for acct cannot be linked yet. Keys are the formula text with the
        // name in lower case.
        JSONObject errors = result.getJSONObject("error");
        assertEquals(2, errors.size());
        assertEquals("取数类型不能为空", errors.getString("acct(\"\",\"\",\"1002\",\"\",,3,\"\")"));
        assertEquals("acct季度取数暂不支持联查", errors.getString("acct(\"\",\"\",\"1002\",\"JF\",,0,\"\")"));
    }

    /**
     * Goes through single, so each currency argument must still yield exactly one page. A blank
     * currency gives the basecurrency marker, CNY gives id 600, and EUR gives 0 rather than an
     * error.
     */
    @Test
    void currencyFilterIsTheBaseCurrencyTheFormulaCurrencyOrZero() {
        Store.load("examples/link-acct.sql");
        assertEquals("basecurrency", item(single(""), "currency"));
        assertEquals(600L, ((Number) item(single("CNY"), "currency")).longValue());
        assertEquals(0L, ((Number) item(single("EUR"), "currency")).longValue());
    }

    @Test
    void fetchTypeFlagsAndLevelFollowTheFormula() {
        Store.load("examples/link-acct.sql");
        // P names two accounts separated by a comma and uses fetch type sy in lower case. Q asks
        // for fetch type QC with period -1.
        JSONObject result = link("{\"formulaName\":\"ACCT\"," + COMM + ",\"param\":{"
            + "\"P\":[\"\",\"\",\"1002.01,1122.02\",\"sy\",\"\",\"3\",\"\"],"
            + "\"Q\":[\"\",\"\",\"1002\",\"QC\",\"\",\"-1\",\"\"]}}");
        List<JSONObject> pages = pages(result);
        // Pages are told apart by their flags: only the sy page carries issubstractpl and only the
        // QC page carries showqty, so item returning null marks the other page.
        JSONObject sy = pages.stream().filter(p -> item(p, "issubstractpl") != null).findFirst().get();
        assertEquals(true, item(sy, "issubstractpl"));
        assertNull(item(sy, "showqty"));
        // Both of P's accounts land in one page's account filter, with account level 2.
        assertEquals(2, item(sy, "accountlevel"));
        assertEquals(2, ((List<?>) item(sy, "account")).size());
        JSONObject qc = pages.stream().filter(p -> item(p, "showqty") != null).findFirst().get();
        assertEquals(true, item(qc, "showqty"));
        // Period -1 in Q gives start period 502.
        assertEquals(502L, ((Number) item(qc, "startperiod")).longValue());
    }

    @Test
    void formulaWithoutAccountsLinksTheAccountsCarryingItsDimensions() {
        Store.load("examples/link-acct.sql");
        // E's account argument is empty before its first '|' and names only dimension 0002 with
        // value C001. The assist-total page then lists accounts 5 and 6 at level 2, and K's plain
        // account gives the second page.
        List<JSONObject> pages = pages(link("{\"formulaName\":\"ACCT\"," + COMM + ",\"param\":{"
            + "\"E\":[\"\",\"\",\"|0002|C001\",\"Y\",\"\",\"3\",\"\"],"
            + "\"K\":[\"\",\"\",\"1002\",\"Y\",\"\",\"3\",\"\"]}}"));
        assertEquals(2, pages.size());
        JSONObject assist = pages.stream().filter(p -> p.getString("formId").equals("gl_assisttotal")).findFirst().get();
        assertEquals("[5,6]", item(assist, "account").toString());
        assertEquals(2, item(assist, "accountlevel"));
    }

    @Test
    void unsupportedFormulasGetErrorEntriesAndNoPage() {
        Store.load("examples/link-acct.sql");
        // an account that is not audited is found by its number alone
        Store.execute("INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, flevel, fisleaf, fparentid, fdc, fmasterid,"
            + " faccounttableid, fstartdate, fenddate, fstatus, fctrlstrategy) VALUES (9, '9001', '9001', 1, '1', 0, '1',"
            + " 9, 300, '2000-01-01', '2100-01-01', 'A', '5')");
        // Each formula fails a different check, and none opens a page. The unaudited 9001 gets
        // "org 1001 has not been assigned permission on account 9001". U, account 1122 followed by
        // dimension 0002 with value C009, gets "the current formula format cannot be linked yet".
        // Period -15 gets "a negative period cannot be below -12". Book type 9 gets "no org
        // information found for book type code 9".
        JSONObject result = link("{\"formulaName\":\"ACCT\"," + COMM + ",\"param\":{"
            + "\"P\":[\"\",\"\",\"9001\",\"Y\",\"\",\"3\",\"\"],"
            + "\"U\":[\"\",\"\",\"1122|0002|C009\",\"Y\",\"\",\"3\",\"\"],"
            + "\"N\":[\"\",\"\",\"1002\",\"Y\",\"\",\"-15\",\"\"],"
            + "\"B\":[\"\",\"9\",\"1002\",\"Y\",\"\",\"3\",\"\"]}}");
        assertEquals(0, pages(result).size());
        JSONObject errors = result.getJSONObject("error");
        assertEquals("当前公式格式暂不支持联查", errors.getString("acct(\"\",\"\",\"1122|0002|C009\",\"Y\",,3,\"\")"));
        assertEquals("1001组织没有分配9001科目权限", errors.getString("acct(\"\",\"\",\"9001\",\"Y\",,3,\"\")"));
        assertEquals("期间负数不能小于-12", errors.getString("acct(\"\",\"\",\"1002\",\"Y\",,-15,\"\")"));
        assertEquals("账簿类型编码:9，找不到对应组织信息;", errors.getString("acct(\"\",\"9\",\"1002\",\"Y\",,3,\"\")"));
    }

    @Test
    void aFailedRequestReturnsItsMessage() throws Exception {
        Store.load("examples/link-acct.sql");
        // Marking every book type with faccounttype '2' makes the whole request fail. No page is
        // opened, and the error map holds exactly one message, that the org of the fetch
        // parameters has no main book type.
        Store.execute("UPDATE t_bd_accountbookstype SET faccounttype = '2'");
        JSONObject result = link(java.nio.file.Files.readString(java.nio.file.Path.of("examples/link-acct.json")));
        assertEquals(0, pages(result).size());
        assertEquals("[取数参数的组织取不到主账簿类型]", result.getJSONObject("error").values().toString());
    }

    /**
     * The acctcf example gives two cash-flow pages, told apart by start period. Period ids in this
     * fixture read as year and month, so 202406 is June 2024.
     */
    @Test
    void acctcfExampleOpensTheCashFlowReportWithMemberAndGroupMemberIds() throws Exception {
        Store.load("examples/link-acctcf.sql");
        JSONObject result = link(java.nio.file.Files.readString(java.nio.file.Path.of("examples/link-acctcf.json")));
        List<JSONObject> pages = pages(result);
        assertEquals(2, pages.size());
        JSONObject june = ((Number) item(pages.get(0), "startperiod")).longValue() == 202406L ? pages.get(0) : pages.get(1);
        JSONObject may = june == pages.get(0) ? pages.get(1) : pages.get(0);
        assertEquals("gl_rpt_cashflow", june.getString("formId"));
        assertEquals(true, item(june, "showassist"));
        assertEquals(100001L, ((Number) item(june, "org")).longValue());
        assertEquals(200001L, ((Number) item(june, "booktype")).longValue());
        assertEquals(202406L, ((Number) item(june, "endperiod")).longValue());
        assertEquals(2, item(june, "itemlevel"));
        assertEquals(300L, ((Number) item(june, "accounttable")).longValue());
        assertEquals(10L, ((Number) item(june, "orgview")).longValue());
        assertEquals(2, item(june, "accountlevel"));
        assertEquals(1L, ((Number) item(june, "currency")).longValue());
        // Each member gets its own f0001 "in" item holding a one-id list, so the June page has two
        // items, for 701 and for 702.
        assertEquals(java.util.Set.of("[701]", "[702]"), flexValues(june));
        // G01 holds C002 and C003: the group members are resolved to their ids, not left at 0
        assertEquals(202405L, ((Number) item(may, "startperiod")).longValue());
        assertEquals(java.util.Set.of("[702]", "[703]"), flexValues(may));
        // Only the formula with period 0 fails, with the message that quarterly fetching for
        // acctcf cannot be linked yet. Its currency CNY shows quoted in the key.
        assertEquals(1, result.getJSONObject("error").size());
        assertEquals("acctcf季度取数暂不支持联查", result.getJSONObject("error").getString("acctcf(\"\",\"\",\"CF03\",\"FS\",,0,\"CNY\")"));

        // Org 1002's group G02 of the same standard holds C001: each org's page takes its own group's members
        Store.execute("INSERT INTO t_org_org VALUES (100002, '1002', 'Org 1002')");
        // These inserts give org 1002 a book on book type 200001 and account table 300, cash-flow
        // item 5001, and customer 701. The detail row places 701 in group 812, the group that B
        // reaches as STD#G02.
        Store.execute("INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid,"
            + " fbasecurrencyid, fstartperiodid) VALUES (300002, 'B1002', 100002, 200001, 300, 1, 1, 202401)");
        Store.execute("INSERT INTO t_gl_cashflowitem_U VALUES (5001, 100002)");
        Store.execute("INSERT INTO t_bd_customer_u VALUES (701, 100002)");
        Store.execute("INSERT INTO t_bd_customergroupdetail (fid, fcustomerid, fgroupid) VALUES (823, 701, 812)");
        // Account arguments here read item CF01, dimension KH and, after the '#', group G01 or G02
        // of standard STD. With two orgs, the pages are matched to orgs by their org filter.
        pages = pages(link("{\"formulaName\":\"acctcf\",\"commParam\":{\"org\":\"1001\",\"fy\":2024,\"period\":6},"
            + "\"param\":{\"A\":[\"1001\",\"BT01\",\"CF01|KH|STD#G01\",\"FS\",\"\",\"6\",\"\"],"
            + "\"B\":[\"1002\",\"BT01\",\"CF01|KH|STD#G02\",\"FS\",\"\",\"6\",\"\"]}}"));
        JSONObject org1 = ((Number) item(pages.get(0), "org")).longValue() == 100001L ? pages.get(0) : pages.get(1);
        assertEquals(java.util.Set.of("[702]", "[703]"), flexValues(org1));
        assertEquals(java.util.Set.of("[701]"), flexValues(org1 == pages.get(0) ? pages.get(1) : pages.get(0)));

        // bos_user's group members stand in bos_usergroupdetail under the property user
        Store.runScript("classpath:usergroups.sql");
        result = link("{\"formulaName\":\"acctcf\",\"commParam\":{\"org\":\"1001\",\"fy\":2024,\"period\":6},"
            + "\"param\":{\"U\":[\"\",\"\",\"CF01|YG|UST#UG1\",\"FS\",\"\",\"6\",\"\"]}}");
        // With dimension YG and group UG1 of standard UST, the flex filter goes on f0004 with one
        // item per member, 61 and 62. It is compared as text, so the member order is pinned.
        assertEquals("[{\"compareType\":\"in\",\"propName\":\"f0004\",\"value\":[61]},"
            + "{\"compareType\":\"in\",\"propName\":\"f0004\",\"value\":[62]}]", flex(pages(result).get(0)).toString());
    }

    @Test
    void acctcfFormulaErrorsLeaveTheOtherFormulasLinked() {
        Store.load("examples/link-acctcf.sql");
        // Moving every book's start period to 202406 puts period 5 of 2024 before it.
        Store.execute("UPDATE t_bd_accountbooks SET fstartperiodid = 202406");
        // Org 1002 keeps a book but is named only by F, a formula without an item.
        Store.execute("INSERT INTO t_org_org VALUES (100002, '1002', 'Org 1002')");
        Store.execute("INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid,"
            + " fbasecurrencyid, fstartperiodid) VALUES (300002, 'B1002', 100002, 200001, 300, 1, 1, 202401)");
        // Only C opens a page, and that page has no flex items. A, B and D give the three errors.
        // E and F begin their account argument with '|' and so name no item; they give neither a
        // page nor an error.
        JSONObject result = link("{\"formulaName\":\"acctcf\",\"commParam\":{\"org\":\"1001\",\"fy\":2024,\"period\":6},\"param\":{"
            + "\"A\":[\"\",\"\",\"CF01\",\"FS\",\"\",\"5\",\"\"],"
            + "\"B\":[\"\",\"\",\"CF01\",\"FS\",\"-1\",\"3\",\"\"],"
            + "\"C\":[\"\",\"\",\"CF01\",\"FS\",\"\",\"6\",\"\"],"
            + "\"D\":[\"9999\",\"BT01\",\"CF01\",\"FS\",\"\",\"6\",\"\"],"
            + "\"E\":[\"\",\"\",\"|KH|C001\",\"FS\",\"\",\"6\",\"\"],"
            + "\"F\":[\"1002\",\"BT01\",\"|KH|C001\",\"FS\",\"\",\"6\",\"\"]}}");
        assertEquals(1, pages(result).size());
        assertEquals("[]", flex(pages(result).get(0)).toString());
        JSONObject errors = result.getJSONObject("error");
        // A's period 5 gets "the queried period cannot be earlier than the start period". B with
        // year -1 and D with org 9999 both get "the queried period does not exist".
        assertEquals("查询的期间不能小于启用期间。", errors.getString("acctcf(\"\",\"\",\"CF01\",\"FS\",,5,\"\")"));
        assertEquals("查询的期间不存在。", errors.getString("acctcf(\"\",\"\",\"CF01\",\"FS\",-1,3,\"\")"));
        assertEquals("查询的期间不存在。", errors.getString("acctcf(\"9999\",\"BT01\",\"CF01\",\"FS\",,6,\"\")"));
        assertEquals(3, errors.size());
    }

    @Test
    void acctcfCountsBackFromTheLastRegularPeriod() {
        Store.load("examples/link-acctcf.sql");
        Store.execute("INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fisadjustperiod)"
            + " VALUES (202413, '202413', 1, 2024, 13, '1')");
        // -1 from January 2025 is the last period of 2024: December, not the adjustment period 13.
        List<JSONObject> pages = pages(link("{\"formulaName\":\"acctcf\",\"commParam\":{\"org\":\"1001\",\"fy\":2025,"
            + "\"period\":1},\"param\":{\"A\":[\"\",\"\",\"CF01\",\"FS\",\"\",\"-1\",\"\"]}}"));
        assertEquals(202412L, ((Number) item(pages.get(0), "startperiod")).longValue());
    }

    /**
     * Asserts that every flex item filters f0001 and returns the set of their value texts. Item
     * order therefore does not matter, and equal values collapse into one.
     */
    private static java.util.Set<String> flexValues(JSONObject page) {
        java.util.Set<String> values = new java.util.HashSet<>();
        for (Object item : (List<?>) flex(page)) {
            assertEquals("f0001", ((JSONObject) item).getString("propName"));
            values.add(((JSONObject) item).getString("value"));
        }
        return values;
    }

    /**
     * Builds a one-formula ACCT request for account 1002, fetch type JF, period 3 and the given
     * currency at index 6. It requires exactly one page back.
     */
    private static JSONObject single(String currency) {
        List<JSONObject> pages = pages(link("{\"formulaName\":\"ACCT\"," + COMM
            + ",\"param\":{\"K\":[\"\",\"\",\"1002\",\"JF\",\"\",\"3\",\"" + currency + "\"]}}"));
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /**
     * Passes the request text to getLinkParam and parses the answer text into a JSONObject.
     */
    static JSONObject link(String json) {
        return JSON.parseObject(new DataCollectMsServiceImpl().getLinkParam(json));
    }

    /**
     * pageParam holds each page as a JSON string, not as an object, so every element is parsed
     * again. A non-string element would fail the cast.
     */
    static List<JSONObject> pages(JSONObject result) {
        List<JSONObject> pages = new ArrayList<>();
        for (Object page : result.getJSONArray("pageParam")) {
            pages.add(JSON.parseObject((String) page));
        }
        return pages;
    }

    /**
     * Returns the value of the first filter item with the given propName as fastjson parsed it
     * (Number, String, Boolean or JSONArray). It returns null when the page has no such item, and
     * the tests use that null to tell pages apart.
     */
    static Object item(JSONObject page, String name) {
        for (Object item : page.getJSONObject("queryParam").getJSONObject("filter").getJSONArray("filterItems")) {
            if (name.equals(((JSONObject) item).getString("propName"))) {
                return ((JSONObject) item).get("value");
            }
        }
        return null;
    }

    /**
     * Returns the flexFilterItems array itself. Its toString is compact JSON text, which the tests
     * compare directly.
     */
    static Object flex(JSONObject page) {
        return page.getJSONObject("queryParam").getJSONObject("filter").getJSONArray("flexFilterItems");
    }
}
