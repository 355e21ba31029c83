/*
 * Tests the aging of open receivable items by BCMAcccurrentContext. Each test adds formulas for an
 * org and book type and runs complie. For each formula key it then checks either a type 1 amount,
 * a type -1 message, or that the key is absent. Expected amounts are traced from the open items in
 * the class comment, aged to the period end 2024-06-30.
 */
package kd.fi.gl.acccurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acccurrent.constant.BCMAcccurrentContext;

/**
 * Example data (period end 2024-06-30): open items after write-off are C001 CNY 1800 (biz 05-20, due 07-20),
 * C002 CNY 1500 (biz 06-15, due 07-15) and C002 USD 100 = 710 local (biz 06-25, due 07-25).
 */
class BCMAcccurrentContextTest {

    private BCMAcccurrentContext context;

    @BeforeEach
    void load() {
        // Runs before every test, loading examples/acccurrent.sql and building a new context.
        Store.load("examples/acccurrent.sql");
        context = new BCMAcccurrentContext();
        // Fiscal year 2024, period 6 gives the period end 2024-06-30 that aging counts to when a
        // formula names no date.
        context.setDefaultFy(2024);
        context.setDefaultPeriod(6);
    }

    @Test
    void sumsOpenItemsPerAgingFormula() throws Exception {
        // By business date, C002 CNY is 15 days old and the USD item 5 days, giving 1500 + 710 =
        // 2210 local. C001 is 41 days old and falls outside.
        add("1001", null, formula("AGE0_30", "1122", "basecurrency", 0, 30));
        // Only C001 falls in 31 to 60 days (41 days), giving 1800.
        add("1001", null, formula("AGE31_60_C001", "1122|0001|C001", "CNY", 31, 60));
        // By due date, the items fall due 20, 15 and 25 days after the period end. All are within
        // 0 to 30, giving 1800 + 1500 + 710 = 4010.
        AcccurrentFormula undue = formula("UNDUE0_30", "1122", "", 0, 30);
        undue.setUnDue(true);
        undue.setCaculatebyExpireDate(true);
        add("1001", null, undue);
        // An empty value after the dimension code takes every value. The USD currency gives the
        // original amount, 100, not the 710 local.
        add("1001", null, formula("USD0_30", "1122|0001|", "USD", 0, 30));
        add("9999", null, formula("NOBOOK", "1122", "CNY", 0, 30));
        // complie answers per formula key with a map holding type and v.
        Map<String, Map<String, Object>> result = context.complie();

        assertAmount("2210", result, "AGE0_30");
        assertAmount("1800", result, "AGE31_60_C001");
        assertAmount("4010", result, "UNDUE0_30");
        assertAmount("100", result, "USD0_30");
        assertEquals(-1, result.get("NOBOOK").get("type"));
        assertEquals("组织9999账簿类型01找不到对应的账簿；", result.get("NOBOOK").get("v"));
    }

    @Test
    void writeOffTakesTheLocalShareOfAPartlySettledItem() throws Exception {
        // A USD receipt of 40 at 7.20 takes 40 off the 100 USD item and the same share (284) of its 710 local.
        Store.execute("INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fbookeddate, fbizdate, flocalcurid)"
            + " VALUES (7, 100, 11, '2024-06-28', '2024-06-28', 1)");
        Store.execute("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid,"
            + " fcreditori, fcreditlocal) VALUES (71, 7, 1, 1122, 802, 2, 40, 288)");
        AcccurrentFormula usdLocal = formula("USD_LOCAL", "1122", "USD", 0, 30);
        usdLocal.setLocalCurrency(true);
        add("1001", null, usdLocal);
        Map<String, Map<String, Object>> result = context.complie();

        assertAmount("426", result, "USD_LOCAL");
    }

    @Test
    void agesByBusinessOrDueDateToTheFormulaDate() throws Exception {
        // Aged by business date up to 08-31, the items are 103, 77 and 67 days old. None is in 31
        // to 60, so the key is left out of the result rather than set to 0.
        AcccurrentFormula byBizDate = formula("BIZ", "1122", "", 31, 60);
        byBizDate.setExpireDate(date("2024-08-31"));
        // Aged by due date up to 08-31, the items are 42, 47 and 37 days old. All are in 31 to 60,
        // giving 4010.
        AcccurrentFormula byDueDate = formula("DUE", "1122", "", 31, 60);
        byDueDate.setExpireDate(date("2024-08-31"));
        byDueDate.setCaculatebyExpireDate(true);
        add("1001", null, byBizDate);
        add("1001", null, byDueDate);
        // Undue: due 15, 20 and 25 days after the period end; both bounds count.
        AcccurrentFormula undue = formula("UNDUE16_25", "1122", "", 16, 25);
        undue.setUnDue(true);
        undue.setCaculatebyExpireDate(true);
        add("1001", null, undue);
        // Parent account 11 stands for its leaf 1122.
        Store.execute("INSERT INTO T_BD_ACCOUNT (fid, fmasterid, fnumber, fparentid, fisleaf, faccounttableid, fstartdate,"
            + " fenddate, fctrlstrategy) VALUES (11, 11, '11', 0, '0', 500, '2000-01-01', '2999-12-31', '5')");
        Store.execute("UPDATE T_BD_ACCOUNT SET fparentid = 11 WHERE fid = 1122");
        // Both C002 items count under parent 11, aged 15 and 5 days: 1500 + 710 = 2210.
        add("1001", null, formula("PARENT", "11|0001|C002", "", 0, 30));
        Map<String, Map<String, Object>> result = context.complie();

        assertFalse(result.containsKey("BIZ"));
        assertAmount("4010", result, "DUE");
        assertAmount("2510", result, "UNDUE16_25");
        assertAmount("2210", result, "PARENT");
    }

    @Test
    void choosesCurrencyAndAmount() throws Exception {
        // Only CNY items count: C002 CNY 1500 is 15 days old, and C001 at 41 days is outside 0 to
        // 30.
        add("1001", null, formula("CNY", "1122", "CNY", 0, 30));
        AcccurrentFormula usdLocal = formula("USD_LOCAL", "1122", "USD", 0, 30);
        usdLocal.setLocalCurrency(true);
        add("1001", null, usdLocal);
        // A batch booked on 06-16 leaves out the receipt of 06-20, and still ages to the period end.
        add("1001", date("2024-06-16"), formula("EARLY61_90", "1122", "basecurrency", 61, 90));
        Map<String, Map<String, Object>> result = context.complie();

        assertAmount("1500", result, "CNY");
        assertAmount("710", result, "USD_LOCAL");
        assertAmount("1000", result, "EARLY61_90");
    }

    @Test
    void reportsFormulaFaults() throws Exception {
        // An unknown account, an unknown dimension code and an empty account string each give a
        // message. An unknown dimension value gives no entry at all.
        add("1001", null, formula("NOACCT", "9999", "", 0, 30));
        add("1001", null, formula("NODIM", "1122|0099|C001", "", 0, 30));
        add("1001", null, formula("EMPTY", "", "", 0, 30));
        add("1001", null, formula("NOVALUE", "1122|0001|C999", "", 0, 30));
        Map<String, Map<String, Object>> result = context.complie();

        assertEquals("公式设置的科目不存在，请检查公式", result.get("NOACCT").get("v"));
        assertEquals("无法解析编码为：0099的核算维度，请检查公式", result.get("NODIM").get("v"));
        assertEquals("公式科目数参数为空", result.get("EMPTY").get("v"));
        assertEquals(-1, result.get("EMPTY").get("type"));
        assertFalse(result.containsKey("NOVALUE"));
    }

    private void add(String org, Date bookedDate, AcccurrentFormula formula) {
        // Every formula uses book type "01".
        context.addFormula(org, "01", bookedDate, formula);
    }

    private static AcccurrentFormula formula(String key, String accts, String currency, int from, int to) {
        AcccurrentFormula formula = new AcccurrentFormula();
        formula.setKey(key);
        formula.setAcctAssistListStr(accts);
        formula.setCurrencyNumber(currency);
        formula.setAgingDayFrom(from);
        formula.setAgingDayTo(to);
        return formula;
    }

    private static Date date(String day) {
        return java.sql.Date.valueOf(day);
    }

    private static void assertAmount(String expected, Map<String, Map<String, Object>> result, String key) {
        // Type 1 marks an amount. compareTo ignores scale, so 1800 matches 1800.00.
        assertEquals(1, result.get(key).get("type"), key);
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) result.get(key).get("v")), key);
    }
}
