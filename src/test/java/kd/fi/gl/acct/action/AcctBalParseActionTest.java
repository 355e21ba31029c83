/*
 * Tests AcctBalParseAction.parseParam. It takes a JSON of shared parameters plus a map from
 * formula key to parameter array, and answers per key with a type and a value v. Type 1 carries an
 * amount, possibly null, while -1 and -2 carry messages. Most tests build the JSON through run.
 * The expected amounts follow from the closing balances in the class comment.
 */
package kd.fi.gl.acct.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.fi.gl.acct.param.ReClassParam;

/**
 * Example data, closing balances in CNY (period 2 / period 3 of 2024):
 * 1122.01 C001 1300 / -200, 1122.01 C002 300 / 700, 1122.02 C003 100 / -50,
 * 2201.01 C001 -800 / -600, 2201.01 C002 - / 50, 2202 -500 / -300 (2201 and 2202 are credit accounts).
 */
class AcctBalParseActionTest {

    /**
     * Shared org, fiscal year and period. A formula array holds org, book type, accounts, fetch
     * type, year and period at positions 0 to 5, then the mode and contra flag at 7 and 8. Empty
     * positions fall back to these shared values.
     */
    private static final String COMM = "{\"org\": \"1001\", \"fy\": 2024, \"period\": 3}";

    @BeforeEach
    void load() {
        // Loads examples/acct.sql before every test.
        Store.load("examples/acct.sql");
    }

    @Test
    void fetchesTheExampleFormulas() throws Exception {
        Map<String, Map<String, Object>> result =
            new AcctBalParseAction().parseParam(new ReClassParam(Files.readString(Path.of("examples/acct.json"))));
        assertAmount("450", result, "A1");
        assertAmount("700", result, "A2");
        assertAmount("850", result, "A3");
        assertAmount("1700", result, "A4");
        // Error type -2 carries the org in its message.
        assertError(-2, "1001组织无法解析编码为9999的科目，请检查公式", result, "A5");
    }

    @Test
    void reclassModesPickTargetsAndStyles() throws Exception {
        // mode 1, leaf with a dimension, none selected: per assist group, debit rows only (C002 700)
        // mode 2, 1122 without a dimension, none selected: its leaves per assist group (C002 700)
        // modes 3 and 5, as mode 1: per assist group (700), per account (1122.01 -200 + 700 = 500)
        // mode 4, dimension selected: leaf accounts netted first (1122.01 500, 1122.02 -50)
        // mode 6, dimension selected: per leaf and value (C002 700)
        Map<String, Map<String, Object>> result = run(COMM,
            "M1", "[\"\", \"\", \"1122.01\", \"JY\", \"\", \"\", \"\", \"1\"]",
            "M2", "[\"\", \"\", \"1122\", \"JY\", \"\", \"\", \"\", \"2\"]",
            "M3", "[\"\", \"\", \"1122.01\", \"JY\", \"\", \"\", \"\", \"3\"]",
            "M4", "[\"\", \"\", \"1122|0002|\", \"JY\", \"\", \"\", \"\", \"4\"]",
            "M5", "[\"\", \"\", \"1122.01\", \"JY\", \"\", \"\", \"\", \"5\"]",
            "M6", "[\"\", \"\", \"1122|0002|\", \"JY\", \"\", \"\", \"\", \"6\"]",
            "M9", "[\"\", \"\", \"1122\", \"JY\", \"\", \"\", \"\", \"9\"]");
        assertAmount("700", result, "M1");
        assertAmount("700", result, "M2");
        assertAmount("700", result, "M3");
        assertAmount("500", result, "M4");
        assertAmount("500", result, "M5");
        assertAmount("700", result, "M6");
        // Mode 9 yields a type -2 message instead of an amount.
        assertError(-2, "1001组织没有分配1122科目权限", result, "M9");
    }

    @Test
    void contraAccountNetsEachValueAcrossAccounts() throws Exception {
        // period 2: without contra every positive row counts (1300 + 300 + 100); with contra C001 nets to
        // 1300 - 800 = 500, so 500 + 300 + 100
        Map<String, Map<String, Object>> result = run(COMM,
            "N", "[\"\", \"\", \"1122,2201|0002|\", \"JY\", \"\", \"-1\", \"\"]",
            "C", "[\"\", \"\", \"1122,2201|0002|\", \"JY\", \"\", \"-1\", \"\", \"\", \"y\"]");
        // The period offset -1 reads period 2.
        assertAmount("1700", result, "N");
        assertAmount("900", result, "C");
    }

    @Test
    void fetchTypesApplyTheirSignRules() throws Exception {
        Map<String, Map<String, Object>> result = run(COMM,
            "Y", "[\"\", \"\", \"2202\", \"Y\", \"\", \"\", \"\"]",
            "FS", "[\"\", \"\", \"2202\", \"FS\", \"\", \"\", \"\"]",
            "LY", "[\"\", \"\", \"2202\", \"ly\", \"\", \"\", \"\"]",
            "DF", "[\"\", \"\", \"2202\", \"DF\", \"\", \"\", \"\"]",
            "ZZ", "[\"\", \"\", \"2202\", \"ZZ\", \"\", \"\", \"\"]",
            "VAL", "[\"\", \"\", \"|0002|C002\", \"Y\", \"\", \"\", \"\"]",
            "RANGE", "[\"\", \"\", \"1122|0002|[C002,C003]\", \"Y\", \"\", \"\", \"\"]",
            "UNKNOWN", "[\"\", \"\", \"1122|0002|C009\", \"Y\", \"\", \"\", \"\"]");
        // credit account: closing -300 and movement 200 - 0 are turned by the account direction
        assertAmount("300", result, "Y");
        assertAmount("-200", result, "FS");
        assertAmount("300", result, "LY");
        assertAmount("0", result, "DF");
        assertError(-1, "ZZ取数类型不支持", result, "ZZ");
        // accounts carrying the customer dimension, mixed directions: 700 + 50
        assertAmount("750", result, "VAL");
        // C002 700 plus C003 -50 on 1122 gives 650.
        assertAmount("650", result, "RANGE");
        // An unknown dimension value gives type 1 with no amount, not an error.
        assertNull(result.get("UNKNOWN").get("v"));
    }

    @Test
    void periodsAreOffsetsRangesOrAbsolute() throws Exception {
        Map<String, Map<String, Object>> result = run(COMM,
            "PREV", "[\"\", \"\", \"1122\", \"Y\", \"\", \"-1\", \"\"]",
            "LASTYEAR", "[\"\", \"\", \"1122\", \"Y\", \"\", \"-3\", \"\"]",
            "TOOFAR", "[\"\", \"\", \"1122\", \"Y\", \"\", \"-15\", \"\"]",
            "MISSING", "[\"\", \"\", \"1122\", \"Y\", \"\", \"5\", \"\"]");
        // Period 2 closing of 1122: 1300 + 300 + 100 = 1700.
        assertAmount("1700", result, "PREV");
        // 2023/12 exists but holds no balance
        assertEquals(1, result.get("LASTYEAR").get("type"));
        assertNull(result.get("LASTYEAR").get("v"));
        // Offset -3 from period 3 reaches the prior year's period 12, while -15 is rejected.
        assertError(-1, "期间负数不能小于-12", result, "TOOFAR");
        assertError(-1, "取不到期间，请查看公式期间设置是否正确", result, "MISSING");

        // scope [2, 3]: opening of period 2, movements of both periods, closing of period 3
        result = run("{\"org\": \"1001\", \"fy\": 2024, \"period\": 3, \"scopePeriod\": [2, 3]}",
            "C", "[\"\", \"\", \"1122\", \"C\", \"\", \"0\", \"\"]",
            "FS", "[\"\", \"\", \"1122\", \"FS\", \"2024\", \"\", \"\"]",
            "Y", "[\"\", \"\", \"1122\", \"Y\", \"\", \"\", \"\"]",
            "P2", "[\"\", \"\", \"1122\", \"Y\", \"\", \"2\", \"\"]");
        assertAmount("1300", result, "C");
        assertAmount("-850", result, "FS");
        // These agree: opening 1300 plus movement -850 gives the period 3 closing -200 + 700 - 50
        // = 450.
        assertAmount("450", result, "Y");
        assertAmount("1700", result, "P2");
    }

    @Test
    void bookErrorsGoToEachFormula() throws Exception {
        Map<String, Map<String, Object>> result = run(COMM,
            "ORG", "[\"9\", \"\", \"1122\", \"Y\", \"\", \"\", \"\"]",
            "BOOKTYPE", "[\"\", \"0009\", \"1122\", \"Y\", \"\", \"\", \"\"]",
            "NOTYPE", "[\"\", \"\", \"1122\", \"\", \"\", \"\", \"\"]",
            "EMPTY", "[\"\", \"\", \"\", \"Y\", \"\", \"\", \"\"]");
        assertError(-1, "组织编码:9，找不到对应组织信息;", result, "ORG");
        assertError(-1, "账簿类型编码:0009，找不到对应组织信息;", result, "BOOKTYPE");
        assertError(-1, "取数类型不能为空", result, "NOTYPE");
        assertError(-1, "公式科目数参数为空", result, "EMPTY");

        result = new AcctBalParseAction().parseParam(new ReClassParam("{\"param\": {\"O\": [\"\", \"\", \"1122\", \"Y\", \"\", \"\", \"\"]}}"));
        // Without shared parameters, the type comes back as the string "-1", not an int.
        assertEquals("-1", result.get("O").get("type"));
        assertEquals("找不到组织", result.get("O").get("v"));
    }

    /**
     * Takes alternating key and array-text pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. It wraps them as {"commParam": comm, "param": {...}}.
     */
    private static Map<String, Map<String, Object>> run(String comm, String... formulas) throws Exception {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < formulas.length; i += 2) {
            param.append(i == 0 ? "" : ", ").append('"').append(formulas[i]).append("\": ").append(formulas[i + 1]);
        }
        return new AcctBalParseAction().parseParam(new ReClassParam("{\"commParam\": " + comm + ", \"param\": {" + param + "}}"));
    }

    private static void assertAmount(String expected, Map<String, Map<String, Object>> result, String key) {
        assertEquals(1, result.get(key).get("type"), key);
        // The failure message shows the whole result entry for that key.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) result.get(key).get("v")), key + ": " + result.get(key));
    }

    private static void assertError(int type, String message, Map<String, Map<String, Object>> result, String key) {
        assertEquals(type, result.get(key).get("type"), key);
        assertEquals(message, result.get(key).get("v"), key);
    }
}
